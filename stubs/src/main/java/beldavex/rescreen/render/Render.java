// Stand-in for BeldaVex's ReScreen framework (not published): shared drawing helpers; ScrollBar draws a vertical
// scroll bar per id and turns a press or drag on it into a pending scroll offset the widget picks up.
package beldavex.rescreen.render;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;

import java.util.HashMap;
import java.util.Map;

public class Render {
    public static class ScrollBar {
        private static final Map<String, Float> pending = new HashMap<>();
        private static final Map<String, int[]> tracks = new HashMap<>(); // id -> {y, height, total}
        private static String dragging;

        public static void render(String id, IDrawContext ctx, Screen screen, int mouseX, int mouseY,
                                  int totalContentHeight, float scrollOffset, int x, int y, int width, int height) {
            tracks.put(id, new int[]{y, height, totalContentHeight});
            if (id.equals(dragging)) pending.put(id, offsetAt(id, mouseY));
            int thumbH = thumb(height, totalContentHeight);
            int range = Math.max(1, totalContentHeight - height);
            int thumbY = y + (int) ((height - thumbH) * Math.max(0, Math.min(1, scrollOffset / range)));
            ctx.fill(x, y, x + width, y + height, ThemeManager.getColor(ThemeColor.innerBorder));
            ctx.fill(x, thumbY, x + width, thumbY + thumbH, ThemeManager.getColor(ThemeColor.textDark));
        }

        public static boolean handleMousePressed(String id, Screen screen, int mouseX, int mouseY, int totalContentHeight,
                                                 float scrollOffset, int x, int y, int width, int height) {
            if (totalContentHeight <= height || mouseX < x - 2 || mouseX > x + width + 2 || mouseY < y || mouseY > y + height) {
                return false;
            }
            tracks.put(id, new int[]{y, height, totalContentHeight});
            dragging = id;
            pending.put(id, offsetAt(id, mouseY));
            return true;
        }

        public static boolean handleMouseDragged(String id, Screen screen, int mouseY, int totalContentHeight, int viewHeight) {
            if (!id.equals(dragging)) return false;
            int[] t = tracks.get(id);
            tracks.put(id, new int[]{t[0], viewHeight, totalContentHeight});
            pending.put(id, offsetAt(id, mouseY));
            return true;
        }

        public static void handleMouseReleased() { dragging = null; }

        public static float getPendingOffset(String id) { return pending.getOrDefault(id, 0f); }

        public static void setPendingOffset(String id, float offset) { pending.put(id, offset); }

        private static int thumb(int height, int total) { return Math.max(10, height * height / Math.max(1, total)); }

        private static float offsetAt(String id, int mouseY) {
            int[] t = tracks.get(id);
            int thumbH = thumb(t[1], t[2]);
            float frac = (mouseY - t[0] - thumbH / 2f) / Math.max(1, t[1] - thumbH);
            return Math.max(0, Math.min(1, frac)) * Math.max(0, t[2] - t[1]);
        }
    }
}

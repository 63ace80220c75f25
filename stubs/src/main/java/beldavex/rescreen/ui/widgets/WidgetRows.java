// Stand-in for BeldaVex's ReScreen framework (not published): labelled rows of child widgets, shared by popups,
// settings groups and mountable buttons - lays them out, draws them and routes input and focus to them.
package beldavex.rescreen.ui.widgets;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Widget;

import java.util.ArrayList;
import java.util.List;

public class WidgetRows {
    public static final int GAP = 4;

    /** One row: an optional label, widgets side by side; with fill the widgets share the row's width. */
    public static class Row {
        public final String id, label;
        public final boolean fill;
        public final int height;
        public final List<Widget> widgets;
        public boolean visible = true;
        int y, h;

        public Row(String id, String label, boolean fill, int height, List<? extends Widget> widgets) {
            this.id = id;
            this.label = label == null ? "" : label;
            this.fill = fill;
            this.height = height;
            this.widgets = new ArrayList<>(widgets);
        }
    }

    /** Places the widgets of the visible rows from (x, y) within width w; returns the height used. */
    public static int layout(List<Row> rows, int x, int y, int w) {
        int labelW = 0;
        for (Row r : rows) if (r.visible && !r.label.isEmpty()) labelW = Math.max(labelW, TextRenderer.tr.getWidth(r.label) + 10);
        labelW = Math.min(labelW, w / 3);
        int cy = y;
        for (Row r : rows) {
            if (!r.visible) continue;
            int start = r.label.isEmpty() ? x : x + labelW, avail = x + w - start;
            int fixed = GAP * Math.max(0, r.widgets.size() - 1), flex = 0;
            for (Widget c : r.widgets) {
                if (!r.fill || keepsSize(c)) fixed += c.getWidth();
                else flex++;
            }
            int flexW = flex > 0 ? Math.max(10, (avail - fixed) / flex) : 0;
            r.y = cy;
            r.h = r.height;
            int cx = start;
            for (Widget c : r.widgets) {
                int cw = !r.fill || keepsSize(c) ? c.getWidth() : flexW;
                if (c instanceof MarkdownWidget) {
                    c.setPosition(cx, cy);
                    c.setWidth(cw);
                    r.h = Math.max(r.h, c.getHeight());
                } else {
                    int ch = keepsSize(c) ? Math.min(c.getHeight(), r.height) : r.height;
                    c.setPosition(cx, cy + (r.height - ch) / 2);
                    c.setSize(cw, ch);
                }
                cx += cw + GAP;
            }
            cy += r.h + GAP;
        }
        return cy - y;
    }

    private static boolean keepsSize(Widget w) {
        return w instanceof SquareButtonWidget || w instanceof ToggleWidget;
    }

    /** Row labels, then the widgets. */
    public static void render(List<Row> rows, IDrawContext ctx, int x, int mouseX, int mouseY, float delta) {
        for (Row r : rows) {
            if (!r.visible) continue;
            if (!r.label.isEmpty()) ctx.drawText(r.label, x, r.y + (r.height - 9) / 2 + 1, ThemeManager.getColor(ThemeColor.text), Config.shadow);
            for (Widget c : r.widgets) if (c.isVisible()) c.render(ctx, mouseX, mouseY, delta);
        }
    }

    /** The widgets of the visible rows. */
    public static List<Widget> widgets(List<Row> rows) {
        List<Widget> out = new ArrayList<>();
        for (Row r : rows) if (r.visible) out.addAll(r.widgets);
        return out;
    }

    public static void tick(List<Widget> ws) {
        for (Widget w : ws) if (w.isVisible()) w.tick();
    }

    public static void renderHints(List<Widget> ws, IDrawContext ctx) {
        for (Widget w : ws) if (w.isVisible()) w.renderHintOverlay(ctx);
    }

    /** Offers the click to each widget until one takes it; every other widget loses focus. */
    public static boolean mouseClicked(List<Widget> ws, double mx, double my, int button) {
        Widget hit = null;
        for (Widget w : ws) {
            if (hit == null && w.isVisible() && w.mouseClicked(mx, my, button)) hit = w;
            else if (w.isFocused()) w.setFocused(false);
        }
        if (hit != null && !hit.isFocused()) hit.setFocused(true); // the clicked widget takes focus
        return hit != null;
    }

    public static boolean mouseReleased(List<Widget> ws, double mx, double my, int button) {
        boolean any = false;
        for (Widget w : ws) if (w.isVisible()) any |= w.mouseReleased(mx, my, button);
        return any;
    }

    public static boolean mouseDragged(List<Widget> ws, double mx, double my, int button, double dx, double dy) {
        for (Widget w : ws) if (w.isVisible() && w.mouseDragged(mx, my, button, dx, dy)) return true;
        return false;
    }

    public static boolean mouseScrolled(List<Widget> ws, int mx, int my, double amount) {
        for (Widget w : ws) if (w.isVisible() && w.mouseScrolled(mx, my, amount)) return true;
        return false;
    }

    public static boolean keyPressed(List<Widget> ws, int key, int scan, int mods) {
        for (Widget w : ws) if (w.isVisible() && w.keyPressed(key, scan, mods)) return true;
        return false;
    }

    public static boolean charTyped(List<Widget> ws, char c, int mods) {
        for (Widget w : ws) if (w.isVisible() && w.charTyped(c, mods)) return true;
        return false;
    }

    public static void blur(List<Widget> ws) {
        for (Widget w : ws) if (w.isFocused()) w.setFocused(false);
    }
}

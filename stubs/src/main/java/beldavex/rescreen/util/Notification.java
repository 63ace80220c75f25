// Stand-in for BeldaVex's ReScreen framework (not published): a toast over the current screen; creating one shows
// it and prints "[TYPE] title: message" on standard output.
package beldavex.rescreen.util;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notification {
    private static final long SHOW_MS = 4000;
    private static final List<Notification> active = new CopyOnWriteArrayList<>();
    private final String title;
    private final String message;
    private final Type type;
    private final long shownAt = System.currentTimeMillis();

    public enum Type { INFO, SUCCESS, WARN, ERROR }

    public Notification(String title, String message, Type type) {
        this.title = title == null ? "" : title;
        this.message = message == null ? "" : message;
        this.type = type == null ? Type.INFO : type;
        System.out.println("[" + this.type + "] " + this.title + ": " + this.message);
        active.add(this);
        if (active.size() > 5) active.remove(0);
    }

    public Notification(String title, Type type) { this(title, "", type); }

    public static List<Notification> getActive() { return active; }

    /** Draws the live toasts stacked in the top-right corner of a screen of the given width. */
    public static void renderAll(IDrawContext ctx, int screenWidth) {
        long now = System.currentTimeMillis();
        active.removeIf(n -> now - n.shownAt > SHOW_MS);
        int y = 40;
        for (Notification n : active) {
            int w = Math.max(160, Math.max(TextRenderer.tr.getWidth(n.title), TextRenderer.tr.getWidth(n.message)) + 16);
            int x = screenWidth - w - 8;
            int h = n.message.isEmpty() ? 20 : 32;
            int accent = ThemeManager.getAccent(switch (n.type) {
                case INFO -> "info";
                case SUCCESS -> "nice";
                case WARN -> "warning";
                case ERROR -> "danger";
            }).getAccentColor();
            ctx.fill(x - 1, y - 1, x + w + 1, y + h + 1, ThemeManager.getColor(ThemeColor.globalOuterBorder));
            ctx.fill(x, y, x + w, y + h, ThemeManager.getColor(ThemeColor.elementBackground));
            ctx.fill(x, y, x + 3, y + h, accent);
            ctx.drawText(n.title, x + 8, y + 5, ThemeManager.getColor(ThemeColor.text), false);
            if (!n.message.isEmpty()) ctx.drawText(n.message, x + 8, y + 18, ThemeManager.getColor(ThemeColor.textDark), false);
            y += h + 6;
        }
    }
}

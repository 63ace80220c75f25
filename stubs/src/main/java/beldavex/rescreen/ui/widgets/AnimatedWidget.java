// Stand-in for BeldaVex's ReScreen framework (not published): the base of all widgets - theme/accent colours,
// hover, click-to-focus, hint tooltip, drawn as background, border, content; plus the self-typed Builder.
package beldavex.rescreen.ui.widgets;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class AnimatedWidget extends Widget {
    /** Vertical lift per widget (keyed by hashCode()); the stand-in does not lift widgets, so offsets stay 0. */
    protected static final Map<Integer, Float> elevationOffsets = new HashMap<>();
    protected final UUID uuid = UUID.randomUUID();
    protected String message;
    public String hint;
    public Accent accentType;
    protected boolean animateElevation = true;
    protected boolean enableHoverColors = true;
    protected boolean ClickableWhenInactive;
    protected boolean entranceAnimation;
    protected boolean elevateOnFocused;
    protected boolean cursorHoverReactive;
    protected boolean hovered;
    protected boolean selected;
    protected int bgColor, borderColor, outerBorderColor, textColor;
    protected Runnable onClickAction;

    protected AnimatedWidget(int x, int y, int width, int height, String message) {
        super(x, y, width, height);
        this.message = message == null ? "" : message;
        updateColors();
    }

    public void setMessage(String message) { this.message = message == null ? "" : message; }

    public void setAccent(Accent accent) { this.accentType = accent; }

    public void setSelected(boolean selected) { this.selected = selected; }

    public void setCursorHoverReactive(boolean reactive) { this.cursorHoverReactive = reactive; }

    /** Picks background, border and text colours from the accent (if any) or the theme, by hover and active state. */
    protected void updateColors() {
        boolean hot = enableHoverColors && (hovered || (elevateOnFocused && focused) || selected);
        if (accentType != null) {
            bgColor = hot ? accentType.getAccentDarkHoverColor() : accentType.getAccentDarkColor();
            borderColor = hot ? accentType.getAccentHoverColor() : accentType.getAccentColor();
            outerBorderColor = accentType.getOuterBorderColor();
        } else {
            bgColor = ThemeManager.getColor(hot ? ThemeColor.elementHoverBackground : ThemeColor.elementBackground);
            borderColor = ThemeManager.getColor(hot ? ThemeColor.elementHoverBorder : ThemeColor.elementBorder);
            outerBorderColor = ThemeManager.getColor(ThemeColor.globalOuterBorder);
        }
        textColor = ThemeManager.getColor(hot ? ThemeColor.textHover : ThemeColor.text);
        if (!active && !ClickableWhenInactive) {
            bgColor = ThemeManager.getColor(ThemeColor.inClickableBackground);
            borderColor = ThemeManager.getColor(ThemeColor.inClickableBorder);
            textColor = ThemeManager.getColor(ThemeColor.textDark);
        }
    }

    @Override
    public void tick() { updateColors(); }

    @Override
    public void render(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        hovered = isMouseOver(mouseX, mouseY);
        drawBackground(ctx);
        drawBorder(ctx);
        drawContent(ctx, mouseX, mouseY);
    }

    protected void drawBackground(IDrawContext ctx) { ctx.fill(x + 1, y + 1, x + width - 1, y + height - 1, bgColor); }

    protected void drawBorder(IDrawContext ctx) {
        frame(ctx, x - 1, y - 1, x + width + 1, y + height + 1, outerBorderColor);
        frame(ctx, x, y, x + width, y + height, borderColor);
    }

    /** A one-pixel rectangle outline. */
    protected static void frame(IDrawContext ctx, int x1, int y1, int x2, int y2, int color) {
        ctx.fill(x1, y1, x2, y1 + 1, color);
        ctx.fill(x1, y2 - 1, x2, y2, color);
        ctx.fill(x1, y1 + 1, x1 + 1, y2 - 1, color);
        ctx.fill(x2 - 1, y1 + 1, x2, y2 - 1, color);
    }

    /** Default content: the message centred. */
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        if (message.isEmpty()) return;
        int tw = TextRenderer.tr.getWidth(message);
        ctx.drawText(message, x + (width - tw) / 2, y + (height - 9) / 2 + 1, textColor, Config.shadow);
    }

    @Override
    public void renderHintOverlay(IDrawContext ctx) {
        if (!hovered || !visible || hint == null || hint.isEmpty()) return;
        int w = TextRenderer.tr.getWidth(hint) + 8;
        int screenW = ScreenManager.getInstance().getWidth();
        int hx = Math.max(2, Math.min(x, screenW - w - 2));
        int hy = y + height + 4;
        ctx.fill(hx - 1, hy - 1, hx + w + 1, hy + 16, ThemeManager.getColor(ThemeColor.globalOuterBorder));
        ctx.fill(hx, hy, hx + w, hy + 15, ThemeManager.getColor(ThemeColor.innerBackground));
        ctx.drawText(hint, hx + 4, hy + 3, ThemeManager.getColor(ThemeColor.text), false);
    }

    /** A click on the widget focuses it, calls onClick and is consumed; inactive widgets ignore clicks. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || !isMouseOver(mouseX, mouseY) || (!active && !ClickableWhenInactive)) return false;
        setFocused(true);
        onClick(mouseX, mouseY, button);
        return true;
    }

    public void onClick(double mouseX, double mouseY, int button) {
        if (button == 0 && onClickAction != null) onClickAction.run();
    }

    public abstract static class Builder<W extends AnimatedWidget, B extends Builder<W, B>> {
        protected W widget;

        public Builder(W widget) { this.widget = widget; }

        protected abstract B self();

        public B size(int width, int height) { widget.setSize(width, height); return self(); }

        public B pos(int x, int y) { widget.setPosition(x, y); return self(); }

        public B animateElevation(boolean animate) { widget.animateElevation = animate; return self(); }

        public B enableHoverColors(boolean enable) { widget.enableHoverColors = enable; return self(); }

        public B entranceAnimation(boolean enable) { widget.entranceAnimation = enable; return self(); }

        public B elevateOnFocused(boolean enable) { widget.elevateOnFocused = enable; return self(); }

        public B active(boolean active) { widget.setActive(active); return self(); }

        public B visible(boolean visible) { widget.setVisible(visible); return self(); }

        public B hint(String hint) { widget.hint = hint; return self(); }

        public B accentType(Accent accent) { widget.setAccent(accent); return self(); }

        public B onClick(Runnable action) { widget.onClickAction = action; return self(); }

        public B label(String label) { widget.setMessage(label); return self(); }

        public W build() { widget.updateColors(); return widget; }
    }
}

// Stand-in for BeldaVex's ReScreen framework (not published): a button with an optional icon and a label; can size
// itself to its text and be drawn without a frame (status bar items, label chips).
package beldavex.rescreen.ui.widgets;

import java.awt.image.BufferedImage;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.util.ImageUtils;

public class IconButton extends AnimatedWidget {
    private BufferedImage icon;
    private String iconName = "";
    private int iconSize = 12, iconPadding = 4;
    private boolean autoWidth, centered, transparent;

    public IconButton() {
        super(0, 0, 0, 0, "");
    }

    @Override
    public void setMessage(String message) {
        super.setMessage(message);
        if (autoWidth) setWidth(contentWidth() + 10);
    }

    public void setIcon(String path) {
        iconName = path == null ? "" : path;
        icon = iconName.isEmpty() ? null : ImageUtils.loadIcon(iconName);
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setOnClick(Runnable action) {
        this.onClickAction = action;
    }

    private int contentWidth() {
        int tw = TextRenderer.tr.getWidth(message);
        return iconName.isEmpty() ? tw : iconSize + (tw > 0 ? iconPadding + tw : 0);
    }

    @Override
    protected void drawBackground(IDrawContext ctx) {
        if (!transparent) super.drawBackground(ctx);
        else if (hovered && active) ctx.fill(x, y, x + width, y + height, 0x20FFFFFF);
    }

    @Override
    protected void drawBorder(IDrawContext ctx) {
        if (!transparent) super.drawBorder(ctx);
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int cw = contentWidth();
        int cx = centered || cw > width - 8 ? x + Math.max(4, (width - cw) / 2) : x + 4;
        ctx.enableScissor(x, y, x + width, y + height);
        if (!iconName.isEmpty()) {
            SquareButtonWidget.drawIcon(ctx, icon, iconName, cx, y + (height - iconSize) / 2, iconSize, textColor);
            cx += iconSize + iconPadding;
        }
        if (!message.isEmpty()) ctx.drawText(message, cx, y + (height - 9) / 2 + 1, textColor, Config.shadow);
        ctx.disableScissor();
    }

    public static class Builder extends AnimatedWidget.Builder<IconButton, Builder> {
        public Builder() {
            super(new IconButton());
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder imagePath(String path) {
            widget.setIcon(path);
            return this;
        }

        public Builder autoWidthOnTextChange(boolean auto) {
            widget.autoWidth = auto;
            return this;
        }

        public Builder centered(boolean centered) {
            widget.centered = centered;
            return this;
        }

        public Builder iconSize(int size) {
            widget.iconSize = size;
            return this;
        }

        public Builder iconPadding(int padding) {
            widget.iconPadding = padding;
            return this;
        }

        /** Text is always cut at the button's edges here. */
        public Builder scissorText(boolean scissor) {
            return this;
        }

        public Builder transparent(boolean transparent) {
            widget.transparent = transparent;
            return this;
        }

        @Override
        public IconButton build() {
            if (widget.autoWidth || widget.getWidth() <= 0) widget.setWidth(widget.contentWidth() + 10);
            if (widget.getHeight() <= 0) widget.setHeight(20);
            return super.build();
        }
    }
}

// Stand-in for BeldaVex's ReScreen framework (not published): a text button (or a small accent button with a hint).
package beldavex.rescreen.ui.widgets;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;

public class AnimatedButton extends AnimatedWidget {
    private boolean flat;
    private boolean centered = true;

    public AnimatedButton() {
        super(0, 0, 0, 0, "");
    }

    @Override
    protected void drawBorder(IDrawContext ctx) {
        if (flat) frame(ctx, x, y, x + width, y + height, borderColor);
        else super.drawBorder(ctx);
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        drawLabel(ctx, message, x, y, width, height, textColor, centered);
    }

    /** Text centred (or left-aligned) in a box, cut at the box's edges. */
    static void drawLabel(IDrawContext ctx, String text, int x, int y, int w, int h, int color, boolean centered) {
        if (text == null || text.isEmpty()) return;
        int tw = TextRenderer.tr.getWidth(text);
        int tx = centered && tw <= w - 8 ? x + (w - tw) / 2 : x + 4;
        ctx.enableScissor(x, y, x + w, y + h);
        ctx.drawText(text, tx, y + (h - 9) / 2 + 1, color, Config.shadow);
        ctx.disableScissor();
    }

    public static class Builder extends AnimatedWidget.Builder<AnimatedButton, Builder> {
        public Builder() {
            super(new AnimatedButton());
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder flat(boolean flat) {
            widget.flat = flat;
            return this;
        }

        public Builder centered(boolean centered) {
            widget.centered = centered;
            return this;
        }

        /** Unsized buttons fit their label. */
        @Override
        public AnimatedButton build() {
            if (widget.getWidth() <= 0) widget.setWidth(TextRenderer.tr.getWidth(widget.message) + 16);
            if (widget.getHeight() <= 0) widget.setHeight(20);
            return super.build();
        }
    }
}

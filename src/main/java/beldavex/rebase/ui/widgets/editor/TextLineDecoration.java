package beldavex.rebase.ui.widgets.editor;

import beldavex.rescreen.platform.IDrawContext;

/** Draws over each text line after it is drawn (underlines, markers) and may take clicks on them. */
public interface TextLineDecoration {
    void draw(TextLineDecorationContext context);

    default boolean mouseClicked(TextLineDecorationClickContext context) {
        return false;
    }

    /** monoCharWidth is -1 when the text is not drawn with the monospace font. */
    record TextLineDecorationContext(IDrawContext ctx, String text, int lineIndex, int drawX, int drawY, int lineHeight,
            float scrollOffsetX, float scrollOffsetY, boolean monospace, int monoCharWidth, int mouseX, int mouseY) {
    }

    record TextLineDecorationClickContext(double mouseX, double mouseY, int button) {
    }
}

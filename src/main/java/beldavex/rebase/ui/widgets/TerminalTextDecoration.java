package beldavex.rebase.ui.widgets;

import beldavex.rescreen.platform.IDrawContext;

/** A hook of the terminal widget that may draw its text segments itself (e.g. as links) and take clicks on them. */
public interface TerminalTextDecoration {
    /** Draws the segment if it wants to; true means it did, so the default drawing is skipped. */
    boolean draw(TerminalTextDecorationContext context);

    /** true when the click was used. */
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    /** One text segment: where it is drawn (x, y in pixels) and which buffer line it comes from. */
    record TerminalTextDecorationContext(IDrawContext ctx, String text, int bufferLine, int x, int y, int fgRgb,
                                         int charWidth, int lineHeight, int mouseX, int mouseY) {
    }
}

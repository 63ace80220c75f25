// Stand-in for BeldaVex's ReScreen framework (not published): the drawing surface. Rectangles are two corners
// (x1, y1, x2, y2), colours int ARGB, text y is the top of the glyph box.
package beldavex.rescreen.platform;

import beldavex.rescreen.text.StyledText;

import java.awt.image.BufferedImage;

public interface IDrawContext {
    void fill(int x1, int y1, int x2, int y2, int argb);

    void fillGradient(int x1, int y1, int x2, int y2, int argbStart, int argbEnd, boolean horizontal);

    void drawText(String text, int x, int y, int argb, boolean shadow);

    void drawStyledText(StyledText text, int x, int y, int flags, boolean shadow);

    void drawInvertedRect(int x1, int y1, int x2, int y2);

    void enableScissor(float x1, float y1, float x2, float y2);

    void disableScissor();

    void drawBufferedImage(BufferedImage img, float x, float y, float w, float h);

    void drawPixelArt(BufferedImage img, float x, float y, float w, float h);
}

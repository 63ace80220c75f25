// Stand-in for BeldaVex's ReScreen framework (not published): measures text with AWT font metrics; widths match
// what IDrawContext draws. Text is 9 px high on 11 px lines; mono text advances exactly getWidth("W", MONO) per char.
package beldavex.rescreen.render;

import beldavex.rescreen.text.FontRegistry;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class TextRenderer {
    public static TextRenderer tr = new TextRenderer();
    private final Graphics2D measure;

    protected TextRenderer() {
        measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        measure.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    }

    public synchronized FontMetrics metrics(Object font) {
        return measure.getFontMetrics(font instanceof Font f ? f : FontRegistry.DEFAULT_FONT);
    }

    public int getWidth(String text) { return getWidth(text, FontRegistry.DEFAULT_FONT); }

    public int getWidth(String text, Object font) {
        if (text == null || text.isEmpty()) return 0;
        if (font == FontRegistry.MONO_FONT) return text.length() * metrics(font).charWidth('W');
        return metrics(font).stringWidth(text);
    }
}

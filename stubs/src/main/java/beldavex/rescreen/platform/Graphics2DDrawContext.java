// Stand-in for BeldaVex's ReScreen framework (not published): IDrawContext drawn with plain Java2D.
package beldavex.rescreen.platform;

import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.text.FontRegistry;
import beldavex.rescreen.text.StyledText;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

public class Graphics2DDrawContext implements IDrawContext {
    private final Graphics2D g;
    private final Deque<Shape> clips = new ArrayDeque<>();

    public Graphics2DDrawContext(Graphics2D g) {
        this.g = g;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    }

    public Graphics2D graphics() { return g; }

    @Override
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    @Override
    public void fillGradient(int x1, int y1, int x2, int y2, int argbStart, int argbEnd, boolean horizontal) {
        g.setPaint(new GradientPaint(x1, y1, new Color(argbStart, true), horizontal ? x2 : x1, horizontal ? y1 : y2,
                new Color(argbEnd, true)));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    @Override
    public void drawText(String text, int x, int y, int argb, boolean shadow) {
        draw(text, x, y, argb, FontRegistry.DEFAULT_FONT, shadow);
    }

    @Override
    public void drawStyledText(StyledText text, int x, int y, int flags, boolean shadow) {
        draw(text.text, x, y, text.color, text.font instanceof Font f ? f : FontRegistry.DEFAULT_FONT, shadow);
    }

    private void draw(String text, int x, int y, int argb, Font font, boolean shadow) {
        if (text == null || text.isEmpty()) return;
        if ((argb & 0xFC000000) == 0) argb |= 0xFF000000; // like the original: near-zero alpha means opaque
        g.setFont(font);
        int base = y + TextRenderer.tr.metrics(font).getAscent() - 2;
        if (shadow) {
            g.setColor(new Color((argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2), true));
            g.drawString(text, x + 1, base + 1);
        }
        g.setColor(new Color(argb, true));
        g.drawString(text, x, base);
    }

    @Override
    public void drawInvertedRect(int x1, int y1, int x2, int y2) {
        g.setXORMode(Color.WHITE);
        g.setColor(Color.BLACK);
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        g.setPaintMode();
    }

    @Override
    public void enableScissor(float x1, float y1, float x2, float y2) {
        clips.push(g.getClip() == null ? new Rectangle(-100000, -100000, 200000, 200000) : g.getClip());
        g.clip(new Rectangle((int) x1, (int) y1, Math.max(0, (int) (x2 - x1)), Math.max(0, (int) (y2 - y1))));
    }

    @Override
    public void disableScissor() { g.setClip(clips.isEmpty() ? null : clips.pop()); }

    @Override
    public void drawBufferedImage(BufferedImage img, float x, float y, float w, float h) {
        image(img, x, y, w, h, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    @Override
    public void drawPixelArt(BufferedImage img, float x, float y, float w, float h) {
        image(img, x, y, w, h, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    private void image(BufferedImage img, float x, float y, float w, float h, Object interpolation) {
        if (img == null) return;
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
        g.setComposite(AlphaComposite.SrcOver);
        g.drawImage(img, Math.round(x), Math.round(y), Math.round(w), Math.round(h), null);
    }
}

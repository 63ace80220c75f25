// Stand-in for BeldaVex's ReScreen framework (not published): a text run with its colour and font.
package beldavex.rescreen.text;

public class StyledText {
    public final String text;
    public final int color;
    public final Object font;

    public StyledText(String text, int color, Object font) {
        this.text = text;
        this.color = color;
        this.font = font;
    }
}

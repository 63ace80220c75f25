// Stand-in for BeldaVex's ReScreen framework (not published): the fonts the UI draws with (AWT fonts).
package beldavex.rescreen.text;

import java.awt.Font;

public class FontRegistry {
    public static final Font DEFAULT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
    public static final Font MONO_FONT = new Font(Font.MONOSPACED, Font.PLAIN, 11);
}

// Stand-in for JetBrains' JediTerm (not on Maven Central): turns terminal colours into ARGB colours (xterm's palette).
package com.jediterm.terminal.emulator;

import com.jediterm.core.Color;
import com.jediterm.terminal.TerminalColor;

public class ColorPalette {
    private static final int[] XTERM = {0x000000, 0xcd0000, 0x00cd00, 0xcdcd00, 0x0000ee, 0xcd00cd, 0x00cdcd, 0xe5e5e5,
            0x7f7f7f, 0xff0000, 0x00ff00, 0xffff00, 0x5c5cff, 0xff00ff, 0x00ffff, 0xffffff};

    public Color getForeground(TerminalColor color) {
        return toColor(color);
    }

    public Color getBackground(TerminalColor color) {
        return toColor(color);
    }

    // 0-15 the table above, 16-231 a 6x6x6 cube, 232-255 a grey ramp.
    protected Color toColor(TerminalColor color) {
        if (!color.isIndexed()) return color.toColor();
        int i = color.getColorIndex() & 255, rgb;
        if (i < 16) rgb = XTERM[i];
        else if (i < 232) rgb = level((i - 16) / 36) << 16 | level((i - 16) / 6 % 6) << 8 | level((i - 16) % 6);
        else rgb = (8 + (i - 232) * 10) * 0x010101;
        return new Color(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255);
    }

    private static int level(int v) {
        return v == 0 ? 0 : 55 + v * 40;
    }
}

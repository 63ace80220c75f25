// Stand-in for JetBrains' JediTerm (not on Maven Central): a palette index (0..255) or a direct colour.
package com.jediterm.terminal;

import com.jediterm.core.Color;

public record TerminalColor(int colorIndex, Color color) {
    public static TerminalColor index(int index) {
        return new TerminalColor(index, null);
    }

    public static TerminalColor rgb(int r, int g, int b) {
        return new TerminalColor(-1, new Color(r, g, b));
    }

    public boolean isIndexed() {
        return color == null;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public Color toColor() {
        return color;
    }
}

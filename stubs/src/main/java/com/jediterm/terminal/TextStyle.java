// Stand-in for JetBrains' JediTerm (not on Maven Central): a cell's colours; null means the default colour.
package com.jediterm.terminal;

/**
 * Colours only here; JediTerm's TextStyle also carries font options.
 */
public record TextStyle(TerminalColor foreground, TerminalColor background) {
    public static final TextStyle EMPTY = new TextStyle(null, null);

    public TerminalColor getForeground() {
        return foreground;
    }

    public TerminalColor getBackground() {
        return background;
    }
}

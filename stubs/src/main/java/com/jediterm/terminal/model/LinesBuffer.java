// Stand-in for JetBrains' JediTerm (not on Maven Central): a list of lines (the screen, or the history with 0 the oldest).
package com.jediterm.terminal.model;

import java.util.ArrayList;

public class LinesBuffer extends ArrayList<TerminalLine> {
    public TerminalLine getLine(int index) {
        return get(index);
    }
}

// Stand-in for JetBrains' JediTerm (not on Maven Central): a selection from start to end (column, buffer line).
package com.jediterm.terminal.model;

import com.jediterm.core.compatibility.Point;

public class TerminalSelection {
    private final Point start;
    private Point end;

    public TerminalSelection(Point start) {
        this.start = start;
    }

    public Point getStart() {
        return start;
    }

    public Point getEnd() {
        return end;
    }

    public void updateEnd(Point end) {
        this.end = end;
    }
}

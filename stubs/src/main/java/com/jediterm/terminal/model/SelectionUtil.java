// Stand-in for JetBrains' JediTerm (not on Maven Central): the text between two buffer points.
package com.jediterm.terminal.model;

import com.jediterm.core.compatibility.Point;

public class SelectionUtil {
    // From start (inclusive) to end (exclusive); lines < 0 are history. A line break follows every line that
    // did not wrap, and the last line when end lies past its text.
    public static String getSelectionText(Point start, Point end, TerminalTextBuffer buffer) {
        if (start.y > end.y || start.y == end.y && start.x > end.x) {
            Point p = start;
            start = end;
            end = p;
        }
        StringBuilder sb = new StringBuilder();
        buffer.lock();
        try {
            for (int y = start.y; y <= end.y; y++) {
                TerminalLine line = buffer.getLine(y);
                String text = line.getText();
                int from = Math.min(y == start.y ? Math.max(0, start.x) : 0, text.length());
                int to = y == end.y ? end.x : Integer.MAX_VALUE;
                sb.append(text, from, Math.max(from, Math.min(to, text.length())));
                if (y < end.y ? !line.isWrapped() : to > text.length()) sb.append('\n');
            }
        } finally {
            buffer.unlock();
        }
        return sb.toString();
    }
}

// Stand-in for JetBrains' JediTerm (not on Maven Central): receives a buffer's lines as same-style runs.
package com.jediterm.terminal;

import com.jediterm.terminal.model.CharBuffer;

public interface StyledTextConsumer {
    // One run of cells from column x; (y - startRow) is the row on screen, y < 0 a history line.
    void consume(int x, int y, TextStyle style, CharBuffer characters, int startRow);

    // Called after the last run of each line; x is the column where the line's content ends.
    void consumeQueue(int x, int y, int nulIndex, int startRow);
}

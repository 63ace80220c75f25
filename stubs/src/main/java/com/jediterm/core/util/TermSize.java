// Stand-in for JetBrains' JediTerm (not on Maven Central): a terminal size in columns and rows.
package com.jediterm.core.util;

public record TermSize(int columns, int rows) {
    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }
}

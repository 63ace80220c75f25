// Stand-in for JetBrains' JediTerm (not on Maven Central): a run of a line's cells; never-written cells read as spaces.
package com.jediterm.terminal.model;

public class CharBuffer {
    private final char[] chars;
    private final int start;
    private final int length;

    public CharBuffer(char[] chars, int start, int length) {
        this.chars = chars;
        this.start = start;
        this.length = length;
    }

    public int length() {
        return length;
    }

    public char charAt(int i) {
        char c = chars[start + i];
        return c == 0 ? ' ' : c;
    }
}

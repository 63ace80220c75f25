// Stand-in for JetBrains' JediTerm (not on Maven Central): one line of cells (a char and a style each; char 0 = never written).
package com.jediterm.terminal.model;

import com.jediterm.terminal.StyledTextConsumer;
import com.jediterm.terminal.TextStyle;

import java.util.Arrays;

public class TerminalLine {
    char[] chars;
    TextStyle[] styles;
    boolean wrapped;

    TerminalLine(int width, TextStyle style) {
        chars = new char[width];
        styles = new TextStyle[width];
        Arrays.fill(styles, style != null ? style : TextStyle.EMPTY);
    }

    // The written text, up to the last written cell (cells skipped on the way read as spaces).
    public String getText() {
        return new String(chars, 0, end(false)).replace('\0', ' ');
    }

    // True when the text went on into the next line by auto-wrap.
    public boolean isWrapped() {
        return wrapped;
    }

    int end(boolean withBackground) {
        int n = chars.length;
        while (n > 0 && chars[n - 1] == 0 && (!withBackground || styles[n - 1].getBackground() == null)) n--;
        return n;
    }

    void set(int x, char c, TextStyle style) {
        if (x < chars.length) {
            chars[x] = c;
            styles[x] = style;
        }
    }

    void fill(int from, int to, TextStyle style) {
        from = Math.max(0, Math.min(from, chars.length));
        to = Math.max(from, Math.min(to, chars.length));
        Arrays.fill(chars, from, to, '\0');
        Arrays.fill(styles, from, to, style);
    }

    void insert(int x, int n, TextStyle style) {
        n = Math.min(n, chars.length - x);
        System.arraycopy(chars, x, chars, x + n, chars.length - x - n);
        System.arraycopy(styles, x, styles, x + n, chars.length - x - n);
        fill(x, x + n, style);
    }

    void delete(int x, int n, TextStyle style) {
        n = Math.min(n, chars.length - x);
        System.arraycopy(chars, x + n, chars, x, chars.length - x - n);
        System.arraycopy(styles, x + n, styles, x, chars.length - x - n);
        fill(chars.length - n, chars.length, style);
    }

    void resize(int width) {
        int old = chars.length;
        chars = Arrays.copyOf(chars, width);
        styles = Arrays.copyOf(styles, width);
        if (width > old) Arrays.fill(styles, old, width, TextStyle.EMPTY);
    }

    // Same-style runs up to the last written or coloured cell, then consumeQueue.
    void process(int y, StyledTextConsumer consumer, int startRow) {
        int end = end(true), x = 0;
        while (x < end) {
            int start = x;
            TextStyle style = styles[x];
            while (x < end && styles[x].equals(style)) x++;
            consumer.consume(start, y, style, new CharBuffer(chars, start, x - start), startRow);
        }
        consumer.consumeQueue(end, y, end, startRow);
    }
}

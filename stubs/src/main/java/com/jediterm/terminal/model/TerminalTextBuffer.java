// Stand-in for JetBrains' JediTerm (not on Maven Central): the screen (main or alternate) and the history above it,
// guarded by one lock that the emulator holds while it writes and the view while it reads.
package com.jediterm.terminal.model;

import com.jediterm.terminal.StyledTextConsumer;
import com.jediterm.terminal.TextStyle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class TerminalTextBuffer {
    private static final int MAX_HISTORY = 5000;
    private final ReentrantLock lock = new ReentrantLock();
    private final List<TerminalModelListener> listeners = new CopyOnWriteArrayList<>();
    private final LinesBuffer history = new LinesBuffer();
    private final LinesBuffer main = new LinesBuffer();
    private final LinesBuffer alternate = new LinesBuffer();
    LinesBuffer screen = main;
    int width;
    int height;

    public TerminalTextBuffer(int width, int height, StyleState styleState) {
        this.width = width;
        this.height = height;
        fill(main, null);
        fill(alternate, null);
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public void addModelListener(TerminalModelListener listener) {
        listeners.add(listener);
    }

    void fireModelChanged() {
        for (TerminalModelListener l : listeners) l.modelChanged();
    }

    public int getHistoryLinesCount() {
        return history.size();
    }

    public int getScreenLinesCount() {
        return height;
    }

    public LinesBuffer getHistoryBuffer() {
        return history;
    }

    public LinesBuffer getScreenBuffer() {
        return screen;
    }

    public boolean isUsingAlternateBuffer() {
        return screen == alternate;
    }

    // index >= 0: a screen row; index < 0: history (-1 the newest). Outside both: an empty line.
    public TerminalLine getLine(int index) {
        if (index < 0 && -index <= history.size()) return history.get(history.size() + index);
        if (index >= 0 && index < screen.size()) return screen.get(index);
        return new TerminalLine(0, null);
    }

    // The screen rows padded to the width, each followed by "\n".
    public String getScreenLines() {
        lock();
        try {
            StringBuilder sb = new StringBuilder();
            for (TerminalLine line : screen) {
                for (int x = 0; x < width; x++) sb.append(x < line.chars.length && line.chars[x] != 0 ? line.chars[x] : ' ');
                sb.append('\n');
            }
            return sb.toString();
        } finally {
            unlock();
        }
    }

    // Feeds maxLines lines from buffer line scrollOrigin (<= 0) on; each reaches the consumer with startRow = scrollOrigin.
    public void processHistoryAndScreenLines(int scrollOrigin, int maxLines, StyledTextConsumer consumer) {
        lock();
        try {
            for (int y = Math.max(scrollOrigin, -history.size()); y < scrollOrigin + maxLines && y < height; y++) {
                getLine(y).process(y, consumer, scrollOrigin);
            }
        } finally {
            unlock();
        }
    }

    private void fill(LinesBuffer lines, TextStyle style) {
        lines.clear();
        for (int i = 0; i < height; i++) lines.add(new TerminalLine(width, style));
    }

    private void toHistory(TerminalLine line) {
        line.resize(line.end(true));
        history.add(line);
        if (history.size() > MAX_HISTORY + 500) history.subList(0, 500).clear();
    }

    // Rows top..bottom move up n lines; the lines leaving the top go to the history if keep is set.
    void scrollUp(int top, int bottom, int n, TextStyle style, boolean keep) {
        for (int i = Math.min(n, bottom - top + 1); i > 0; i--) {
            TerminalLine line = screen.remove(top);
            screen.add(bottom, new TerminalLine(width, style));
            if (keep && screen == main) toHistory(line);
        }
    }

    void scrollDown(int top, int bottom, int n, TextStyle style) {
        for (int i = Math.min(n, bottom - top + 1); i > 0; i--) {
            screen.remove(bottom);
            screen.add(top, new TerminalLine(width, style));
        }
    }

    // Blanks the screen; with keep, its lines down to the last written one go to the history first.
    void clearScreen(boolean keep, TextStyle style) {
        if (keep && screen == main) {
            int n = height;
            while (n > 0 && screen.get(n - 1).end(true) == 0) n--;
            for (int i = 0; i < n; i++) toHistory(screen.get(i));
        }
        fill(screen, style);
    }

    void clearHistory() {
        history.clear();
    }

    void useAlternateBuffer(boolean on, TextStyle style) {
        if (on) fill(alternate, style);
        screen = on ? alternate : main;
    }

    // Returns how many top lines left the screen so the cursor row stays on it.
    int resize(int w, int h, int cursorY) {
        int shift = Math.max(0, cursorY + 1 - h);
        for (int i = 0; i < shift; i++) {
            TerminalLine line = screen.remove(0);
            if (screen == main) toHistory(line);
        }
        for (LinesBuffer lines : List.of(main, alternate)) {
            while (lines.size() > h) lines.remove(lines.size() - 1);
            while (lines.size() < h) lines.add(new TerminalLine(w, null));
            for (TerminalLine line : lines) line.resize(w);
        }
        width = w;
        height = h;
        return shift;
    }
}

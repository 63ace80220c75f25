package beldavex.rebase.ui.widgets.editor.plugins.impl;

import java.util.Arrays;
import java.util.List;

import beldavex.rebase.ui.widgets.editor.plugins.BracketService;
import beldavex.rebase.ui.widgets.editor.plugins.ColorTransformer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

/**
 * Bracket nesting of the text: colours ( [ { and their closers by depth (outside "..." strings) and gives each
 * line's starting depth for smart indentation; the bracket at (or just before) the caret and its partner take the
 * caret's colour.
 */
public class RainbowBracketsPlugin implements BracketService, ColorTransformer {
    private static final int[] COLORS = { 0xFFFFD700, 0xFFDA70D6, 0xFF179FFF };
    private boolean enabled = true;
    private boolean dirty = true;
    private List<String> built = List.of();
    private int[] depths = new int[0];
    private List<String> matchedIn;
    private int caretLine = -1, caretCol = -1;
    private int[] match; // line and column of the caret's bracket, then of its partner

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void markDirty() {
        dirty = true;
    }

    @Override
    public void ensureBuilt(List<String> lines) {
        if (!dirty && lines.equals(built))
            return;
        int[] d = new int[lines.size()];
        int depth = 0;
        for (int i = 0; i < d.length; i++) {
            d[i] = depth;
            depth = scan(lines.get(i), depth, null);
        }
        depths = d;
        built = lines;
        dirty = false;
    }

    @Override
    public void setCursor(int line, int col) {
        if (matchedIn == built && line == caretLine && col == caretCol)
            return;
        matchedIn = built;
        caretLine = line;
        caretCol = col;
        match = null;
        int[] here = line >= 0 && line < built.size() ? levels(built.get(line), depths[line]) : new int[0];
        int at = col >= 0 && col < here.length && here[col] >= 0 ? col : col > 0 && col <= here.length && here[col - 1] >= 0 ? col - 1 : -1;
        if (at < 0)
            return;
        boolean open = "([{".indexOf(built.get(line).charAt(at)) >= 0;
        int step = open ? 1 : -1;
        for (int l = line; l >= 0 && l < built.size(); l += step) {
            int[] lv = l == line ? here : levels(built.get(l), depths[l]);
            for (int c = l == line ? at + step : open ? 0 : lv.length - 1; c >= 0 && c < lv.length; c += step) {
                if (lv[c] != here[at])
                    continue;
                if (built.get(l).charAt(c) == ")]}([{".charAt("([{)]}".indexOf(built.get(line).charAt(at)))) // the first bracket at the same depth is the partner when of one kind
                    match = new int[] { line, at, l, c };
                return;
            }
        }
    }

    @Override
    public int baseDepthForLine(int line) {
        return line >= 0 && line < depths.length ? depths[line] : 0;
    }

    @Override
    public void transformColors(String lineText, int lineIndex, int[] colors) {
        if (!enabled)
            return;
        int[] lv = levels(lineText, baseDepthForLine(lineIndex));
        for (int i = 0; i < lv.length && i < colors.length; i++)
            if (lv[i] >= 0)
                colors[i] = match != null && (match[0] == lineIndex && match[1] == i || match[2] == lineIndex && match[3] == i)
                        ? ThemeManager.getColor(ThemeColor.cursorAnimated) : COLORS[lv[i] % COLORS.length];
    }

    /** The depth of each bracket of a line starting at the given depth, -1 where there is no bracket. */
    private static int[] levels(String line, int depth) {
        int[] lv = new int[line.length()];
        Arrays.fill(lv, -1);
        scan(line, depth, lv);
        return lv;
    }

    /** Walks the brackets of a line from the given depth, noting each one's depth if levels is given; returns the end depth. */
    private static int scan(String line, int depth, int[] levels) {
        boolean inString = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inString) {
                if (c == '\\')
                    i++;
                else if (c == '"')
                    inString = false;
                continue;
            }
            if (c == '"') {
                inString = true;
                continue;
            }
            boolean open = "([{".indexOf(c) >= 0;
            boolean close = ")]}".indexOf(c) >= 0;
            if (close)
                depth = Math.max(0, depth - 1);
            if ((open || close) && levels != null && i < levels.length)
                levels[i] = depth;
            if (open)
                depth++;
        }
        return depth;
    }
}

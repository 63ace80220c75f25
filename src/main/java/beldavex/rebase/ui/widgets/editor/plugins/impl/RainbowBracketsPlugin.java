package beldavex.rebase.ui.widgets.editor.plugins.impl;

import java.util.List;

import beldavex.rebase.ui.widgets.editor.plugins.BracketService;
import beldavex.rebase.ui.widgets.editor.plugins.ColorTransformer;

/**
 * Bracket nesting of the text: colours ( [ { and their closers by depth (outside "..." strings) and gives each
 * line's starting depth for smart indentation.
 */
public class RainbowBracketsPlugin implements BracketService, ColorTransformer {
    private static final int[] COLORS = { 0xFFFFD700, 0xFFDA70D6, 0xFF179FFF };
    private boolean enabled = true;
    private boolean dirty = true;
    private List<String> built = List.of();
    private int[] depths = new int[0];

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
    }

    @Override
    public int baseDepthForLine(int line) {
        return line >= 0 && line < depths.length ? depths[line] : 0;
    }

    @Override
    public void transformColors(String lineText, int lineIndex, int[] colors) {
        if (enabled)
            scan(lineText, baseDepthForLine(lineIndex), colors);
    }

    /** Walks the brackets of a line from the given depth, colouring them if colors is given; returns the end depth. */
    private static int scan(String line, int depth, int[] colors) {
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
            if ((open || close) && colors != null && i < colors.length)
                colors[i] = COLORS[depth % COLORS.length];
            if (open)
                depth++;
        }
        return depth;
    }
}

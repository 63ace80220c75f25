package beldavex.rebase.ui.widgets.editor.plugins;

import java.util.List;

/** Knows the bracket nesting of the text: rainbow colours and the indent depth of each line. */
public interface BracketService extends EditorPlugin {
    void setEnabled(boolean enabled);

    void markDirty();

    /** Rebuilds the per-line depths if the text changed since the last build. */
    void ensureBuilt(List<String> lines);

    void setCursor(int line, int col);

    /** Number of brackets still open at the start of the line. */
    int baseDepthForLine(int line);
}

package beldavex.rebase.ui.widgets.editor.plugins;

/** Changes the per-character ARGB colours of a line in place, after syntax highlighting. */
public interface ColorTransformer {
    void transformColors(String lineText, int lineIndex, int[] colors);
}

package beldavex.rebase.ui.widgets.editor.plugins;

import java.util.List;

/** Colours one line of text for a language (lower-case, never "plain"). */
public interface SyntaxHighlighter extends EditorPlugin {
    List<ColorSpan> highlight(String lineText, int lineIndex, String language);

    /** Characters start (inclusive) to end (exclusive) get the ARGB colour. */
    record ColorSpan(int start, int end, int color) {
    }
}

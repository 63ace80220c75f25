package beldavex.rebase.ui.widgets.editor.plugins;

/** Records the widget's edits (positions are where the edit starts) and undoes / redoes them. */
public interface EditorUndoManager extends EditorPlugin {
    void clear();

    void undo();

    void redo();

    void addInsertAction(int line, int col, String text);

    void addDeleteAction(int startLine, int startCol, int endLine, int endCol, String deletedText);

    void addReplaceAction(int startLine, int startCol, int endLine, int endCol, String oldText, String newText);
}

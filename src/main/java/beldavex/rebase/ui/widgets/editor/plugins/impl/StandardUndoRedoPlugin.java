/*
 * Records text edits in a bounded undo stack and replays them on the attached widget. Undo removes
 * an edit's new text and inserts its old text at the edit's start; redo does the reverse. Either
 * way the edit moves to the other stack, and recording any new edit empties the redo stack. undo
 * and redo do nothing until onAttach has given a widget.
 */
package beldavex.rebase.ui.widgets.editor.plugins.impl;

import java.util.ArrayDeque;
import java.util.Deque;

import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rebase.ui.widgets.editor.plugins.EditorUndoManager;

/**
 * Undo/redo history of a TextAreaWidget. Each edit is kept as "at (line, col) oldText became newText"; the end
 * of a range is always computed from its start and text. Typing that continues where the last insert ended joins
 * it, until a word starts after whitespace. After undo and redo it reports the change itself.
 */
public class StandardUndoRedoPlugin implements EditorUndoManager {
    /**
     * When a push makes the undo stack longer than this, the oldest edit is dropped from the
     * bottom.
     */
    private static final int LIMIT = 1000;
    private final Deque<Edit> undoStack = new ArrayDeque<>();
    private final Deque<Edit> redoStack = new ArrayDeque<>();
    private TextAreaWidget widget;

    private record Edit(int line, int col, String oldText, String newText) {
    }

    @Override
    public void onAttach(TextAreaWidget widget) {
        this.widget = widget;
    }

    @Override
    public void clear() {
        undoStack.clear();
        redoStack.clear();
    }

    @Override
    public void addInsertAction(int line, int col, String text) {
        Edit last = undoStack.peek();
        // Only a pure insert (no old text) can absorb new typing.
        if (last != null && last.oldText.isEmpty() && !last.newText.isEmpty()) {
            int[] end = end(last.line, last.col, last.newText);
            // After "foo " typing "b" starts a new edit, so undo removes one word at a time.
            boolean wordStarts = Character.isWhitespace(last.newText.charAt(last.newText.length() - 1))
                    && !Character.isWhitespace(text.charAt(0));
            // The new text must begin exactly where the last insert ended: "ab" inserted at (2, 4)
            // ends at (2, 6).
            if (end[0] == line && end[1] == col && !wordStarts) {
                undoStack.pop();
                push(new Edit(last.line, last.col, "", last.newText + text));
                return;
            }
        }
        push(new Edit(line, col, "", text));
    }

    @Override
    public void addDeleteAction(int startLine, int startCol, int endLine, int endCol, String deletedText) {
        // Only the start is stored; on replay the end of the range is recomputed from deletedText.
        push(new Edit(startLine, startCol, deletedText, ""));
    }

    @Override
    public void addReplaceAction(int startLine, int startCol, int endLine, int endCol, String oldText, String newText) {
        push(new Edit(startLine, startCol, oldText, newText));
    }

    @Override
    public void undo() {
        apply(undoStack, redoStack, true);
    }

    @Override
    public void redo() {
        apply(redoStack, undoStack, false);
    }

    private void push(Edit e) {
        undoStack.push(e);
        if (undoStack.size() > LIMIT)
            undoStack.removeLast();
        redoStack.clear();
    }

    private void apply(Deque<Edit> from, Deque<Edit> to, boolean backwards) {
        if (widget == null || from.isEmpty())
            return;
        Edit e = from.pop();
        String remove = backwards ? e.newText : e.oldText;
        String insert = backwards ? e.oldText : e.newText;
        int[] end = end(e.line, e.col, remove);
        // Deleting first and then moving the cursor to the start makes the insert land where the
        // removed text was.
        if (!remove.isEmpty())
            widget.performDelete(e.line, e.col, end[0], end[1], false);
        widget.setCursor(e.line, e.col);
        widget.performInsert(insert, false);
        to.push(e);
        widget.notifyTextChanged();
    }

    /**
     * For "ab" at (3, 5) the end is (3, 7). For "ab\ncd" there is one newline, so the end is (4,
     * 2), counted from the last newline.
     */
    private static int[] end(int line, int col, String text) {
        int nl = text.lastIndexOf('\n');
        if (nl < 0)
            return new int[] { line, col + text.length() };
        return new int[] { line + (int) text.chars().filter(c -> c == '\n').count(), text.length() - nl - 1 };
    }
}

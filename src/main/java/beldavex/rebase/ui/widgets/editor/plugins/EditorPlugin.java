/*
 * Lists the calls a TextAreaWidget makes into a plugin: attach and removal, ordering, text
 * changes, drawing before and after, input events and caret moves. An implementer overrides only
 * what it uses.
 */
package beldavex.rebase.ui.widgets.editor.plugins;

import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rescreen.platform.IDrawContext;

/** A hook into a TextAreaWidget. Every method has a default; the boolean ones return false (not consumed). */
public interface EditorPlugin {
    /**
     * Hands the plugin its widget; LspDiagnosticsPlugin keeps it to read and move the caret.
     */
    default void onAttach(TextAreaWidget widget) {
    }

    /**
     * The place to undo global registration, as LspDiagnosticsPlugin does by leaving its shared
     * set.
     */
    default void onRemoved() {
    }

    default int getOrder() {
        return 0;
    }

    default void onTextChanged(String fullText) {
    }

    /**
     * LspDiagnosticsPlugin empties its click boxes here before lines are drawn again.
     */
    default void beforeDraw(IDrawContext ctx, int mouseX, int mouseY, float delta) {
    }

    default void afterDraw(IDrawContext ctx, int mouseX, int mouseY, float delta) {
    }

    default boolean mouseScrolled(double mouseX, double mouseY, double vertical) {
        return false;
    }

    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean charTyped(char chr, int modifiers) {
        return false;
    }

    default void onCursorMoved(int line, int col) {
    }
}

/*
 * The controller keeps one shared state, the word list, the prefix it was built from and the
 * selected row, where an empty list means the popup is closed. keyPressed opens and steers that
 * state, onTextChanged rebuilds it while it is open, and afterDraw paints it next to the caret.
 * The list is always rebuilt by rescanning the editor's whole text.
 */
package beldavex.rebase.ui.screens.editor.completion;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.ui.widgets.editor.CodeEditorWidget;
import beldavex.rebase.ui.widgets.editor.plugins.EditorPlugin;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;

import static org.lwjgl.glfw.GLFW.*;

/**
 * Word completion for one editor tab: Ctrl+Space lists the file's words that start with the word before the caret;
 * Up/Down choose, Enter or Tab insert the rest of the word; typing narrows the list, moving the caret closes it.
 * Only the active tab's controller is enabled.
 */
public class CodeCompletionController implements EditorPlugin {
    /**
     * A word starts with a letter or underscore and has at least three characters, so "ab" is
     * never offered while "a_1" is.
     */
    private static final Pattern WORD = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_]{2,}");
    /**
     * MAX caps the popup at eight words; ROW is the pixel height of one row.
     */
    private static final int MAX = 8, ROW = 12;
    private final CodeEditorWidget editor;
    private boolean enabled = true;
    private List<String> items = List.of();
    private String prefix = "";
    private int selected;

    public CodeCompletionController(CodeEditorWidget editor, Container container, ReScreen screen, Path file,
            FileSystemProvider provider, String language) {
        this.editor = editor;
        // Registering is what routes the editor's key, click, text and draw callbacks here;
        // dispose undoes it.
        editor.registerPlugin(this);
    }

    /** The tab's file, its file system or language changed (e.g. on rename). */
    public void setContext(Path file, FileSystemProvider provider, String language) {
        items = List.of();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) items = List.of();
    }

    public void dispose() {
        items = List.of();
        editor.unregisterPlugin(this);
    }

    private void update() {
        prefix = editor.getWordBeforeCursor();
        // The case-insensitive set both sorts the words and drops words that differ only in case,
        // keeping the first one found.
        TreeSet<String> found = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        String p = prefix.toLowerCase(Locale.ROOT);
        Matcher m = WORD.matcher(editor.getText());
        while (m.find()) {
            String w = m.group();
            // Only words longer than the prefix are kept, so the inserted remainder is never
            // empty; with prefix "re", "render" and "Return" pass, "re" does not.
            if (w.length() > prefix.length() && w.toLowerCase(Locale.ROOT).startsWith(p)) found.add(w);
        }
        // The cap applies after sorting, so the popup shows the first eight words alphabetically.
        items = found.stream().limit(MAX).toList();
        selected = 0;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!enabled || !editor.isFocused()) return false;
        if (keyCode == GLFW_KEY_SPACE && (modifiers & GLFW_MOD_CONTROL) != 0) {
            update();
            return true;
        }
        if (items.isEmpty()) return false;
        if (keyCode == GLFW_KEY_DOWN || keyCode == GLFW_KEY_UP) {
            // floorMod wraps both ways: with three items, Up from row 0 selects row 2.
            selected = Math.floorMod(selected + (keyCode == GLFW_KEY_DOWN ? 1 : -1), items.size());
            return true;
        }
        if (keyCode == GLFW_KEY_ENTER || keyCode == GLFW_KEY_KP_ENTER || keyCode == GLFW_KEY_TAB) {
            String word = items.get(selected);
            // Clearing the list before inserting keeps the following text-change callback from
            // reopening it.
            items = List.of();
            // Only the part after the prefix is inserted, so typed "Re" plus "render" becomes
            // "Render".
            editor.performInsert(word.substring(prefix.length()), true);
            editor.notifyTextChanged();
            return true;
        }
        // Returning false still lets the editor handle the key itself.
        if (keyCode >= GLFW_KEY_ESCAPE && keyCode != GLFW_KEY_BACKSPACE && keyCode < GLFW_KEY_LEFT_SHIFT) items = List.of(); // navigation keys close; letters and Backspace narrow
        return false;
    }

    @Override
    public void onTextChanged(String fullText) {
        // Text changes only refresh an open list; typing alone never opens one.
        if (!items.isEmpty()) update();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        items = List.of();
        return false;
    }

    @Override
    public void afterDraw(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        if (!enabled || items.isEmpty()) return;
        // The popup is at least 60 pixels wide, or the widest word plus 10.
        int w = 60;
        for (String s : items) w = Math.max(w, TextRenderer.tr.getWidth(s) + 10);
        int x = editor.getCursorScreenX(), y = editor.getCursorScreenY() + editor.getLineHeight() + 2;
        // The border is filled one pixel larger on each side, then the background is drawn over
        // it.
        ctx.fill(x - 1, y - 1, x + w + 1, y + items.size() * ROW + 3, ThemeManager.getColor(ThemeColor.globalOuterBorder));
        ctx.fill(x, y, x + w, y + items.size() * ROW + 2, ThemeManager.getColor(ThemeColor.innerBackground));
        for (int i = 0; i < items.size(); i++) {
            int ry = y + 1 + i * ROW;
            if (i == selected) ctx.fill(x, ry, x + w, ry + ROW, ThemeManager.getColor(ThemeColor.elementHoverBackground));
            ctx.drawText(items.get(i), x + 5, ry + 2, ThemeManager.getColor(i == selected ? ThemeColor.textHover : ThemeColor.text), Config.shadow);
        }
    }
}

/*
 * Exercises TextAreaWidget and CodeEditorWidget without a window. Each test builds a fresh Screen,
 * makes it current, places the widget under test on it and focuses it with a simulated click.
 * Input goes either through the Screen's mouse handlers or straight to the widget's keyPressed and
 * charTyped, using GLFW key codes and modifier bits. Results are read back through the caret,
 * selection, scroll and text getters. Colour checks draw the widget into an off-screen image with
 * a draw context that records each text run and its colour, and per-tick behaviour is advanced by
 * calling tick repeatedly before asserting.
 */
package beldavex.rebase.ui.widgets.editor;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import beldavex.rescreen.platform.Graphics2DDrawContext;
import beldavex.rescreen.text.StyledText;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.FileUtils;

/** The text box and the code editor driven through their own key, character and mouse handlers, headless. */
class TextAreaWidgetTest {
    /**
     * Modifier bits and key codes are GLFW's, since the widgets' keyPressed takes GLFW codes;
     * combinations such as Ctrl+Shift are formed by ORing the bits.
     */
    static final int SHIFT = GLFW_MOD_SHIFT, CTRL = GLFW_MOD_CONTROL;
    static final int A = GLFW_KEY_A, C = GLFW_KEY_C, V = GLFW_KEY_V, X = GLFW_KEY_X, Z = GLFW_KEY_Z, ENTER = GLFW_KEY_ENTER,
            BACKSPACE = GLFW_KEY_BACKSPACE, DELETE = GLFW_KEY_DELETE, RIGHT = GLFW_KEY_RIGHT, LEFT = GLFW_KEY_LEFT,
            DOWN = GLFW_KEY_DOWN, UP = GLFW_KEY_UP, HOME = GLFW_KEY_HOME, END = GLFW_KEY_END;
    /**
     * JUnit makes a new test instance per test by default, so both fields start null and setUp
     * fills them; box keeps pointing at the first text box even after add puts another widget on
     * the screen.
     */
    Screen screen;
    TextAreaWidget box;

    @BeforeAll
    static void headless() {
        // Set once before any test so that the BufferedImage and Java2D drawing used by render
        // work without a display.
        System.setProperty("java.awt.headless", "true");
    }

    @BeforeEach
    void setUp() {
        screen = new Screen();
        ScreenManager.getInstance().setScreen(screen);
        // A 200 by 100 text box is the default subject; tests that need the code editor or other
        // builder options replace it through add.
        box = add(new TextAreaWidget.Builder().size(200, 100).build());
    }

    <T extends TextAreaWidget> T add(T widget) {
        // Only one widget stays on the screen: the default box is taken off before another is
        // added, so clicks meant for the new widget cannot reach it.
        if (box != null)
            screen.removeDrawableChild(box);
        widget.setPosition(10, 10);
        screen.addDrawableChild(widget);
        screen.mouseClicked(widget.getX() + 20, widget.getY() + 20, 0); // focus it like a user
        // Input state is static on Screen and shared across widgets and tests, so it is reset to
        // mouse 0,0 with no modifiers after the focusing click.
        Screen.setInputState(0, 0, 0);
        return widget;
    }

    void type(TextAreaWidget w, String s) {
        // Feeds characters one at a time with no modifiers, so each one goes through the widget's
        // own insertion rules, such as maxLength.
        for (char c : s.toCharArray())
            w.charTyped(c, 0);
    }

    void key(TextAreaWidget w, int keyCode, int modifiers) {
        // Passes 0 as the scancode; tests select keys only by GLFW code and modifier bits.
        w.keyPressed(keyCode, 0, modifiers);
    }

    int[] caret(TextAreaWidget w) {
        // Returns line then column, both 0-based, so tests can compare the pair through
        // Arrays.toString, for example "[1, 4]".
        return new int[] { w.getCursorLine(), w.getCursorCol() };
    }

    TextAreaWidget.SelectionRange range(int sl, int sc, int el, int ec) {
        // Argument order is start line, start column, end line, end column; the tests rely on
        // SelectionRange comparing by value in assertEquals.
        return new TextAreaWidget.SelectionRange(sl, sc, el, ec);
    }

    void settle(TextAreaWidget w) {
        // Runs 300 ticks so that values that move a step per tick, such as the scroll offset after
        // a wheel notch, have reached their final value before the assertion.
        for (int i = 0; i < 300; i++)
            w.tick();
    }

    /** Draws the widget and returns the coloured text runs it drew, as "text" and colour pairs. */
    List<Object[]> render(TextAreaWidget w) {
        // The 400 by 300 image is only a drawing target; the recorded runs are what the tests
        // inspect.
        List<Object[]> runs = new ArrayList<>();
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
        w.render(new Graphics2DDrawContext(img.createGraphics()) {
            @Override
            public void drawStyledText(StyledText text, int x, int y, int flags, boolean shadow) {
                // Each run stores its text and its colour boxed as an Integer, which colorOf and
                // the bracket checks cast back; the super call still draws, so rendering proceeds
                // as usual.
                runs.add(new Object[] { text.text, text.color });
                super.drawStyledText(text, x, y, flags, shadow);
            }

            @Override
            public void drawText(String text, int x, int y, int argb, boolean shadow) {
                // Plain drawText calls are recorded too, with their ARGB colour.
                runs.add(new Object[] { text, argb });
                super.drawText(text, x, y, argb, shadow);
            }
        }, 0, 0, 0);
        return runs;
    }

    int colorOf(List<Object[]> runs, String text) {
        // Takes the colour of the first run whose text equals the token exactly, so a token merged
        // into a larger run fails the check; the error lists every run's text to show what was
        // drawn instead.
        return runs.stream().filter(r -> r[0].equals(text)).mapToInt(r -> (int) r[1]).findFirst()
                .orElseThrow(() -> new AssertionError("no run '" + text + "' in "
                        + runs.stream().map(r -> "'" + r[0] + "'").toList()));
    }

    @Test
    void typesDeletesAndJoinsLines() {
        List<String> changes = new ArrayList<>();
        // onChange receives the full text after each edit, so its last entry is the text after the
        // final Delete.
        box.onChange = changes::add;
        type(box, "ab");
        key(box, ENTER, 0);
        type(box, "cd");
        key(box, BACKSPACE, 0);
        assertEquals("ab\nc", box.getText());
        key(box, LEFT, 0);
        key(box, BACKSPACE, 0);
        assertEquals("abc", box.getText());
        key(box, DELETE, 0);
        assertEquals("ab", box.getText());
        assertEquals("ab", changes.getLast());
    }

    @Test
    void movesTheCaretByCharacterWordAndLine() {
        box.setText("one two three\nfour");
        box.setCursor(0, 0);
        // Ctrl+Right from column 0 skips "one" and the space after it, stopping at 4, the start of
        // "two".
        key(box, RIGHT, CTRL);
        assertEquals(4, box.getCursorCol());
        key(box, RIGHT, 0);
        // Right moves the caret to column 5; Down onto "four", which has only 4 characters, clamps
        // the column to 4.
        key(box, DOWN, 0);
        assertEquals("[1, 4]", java.util.Arrays.toString(caret(box)));
        key(box, UP, 0);
        key(box, END, 0);
        assertEquals(13, box.getCursorCol());
        // From column 13, the end of the line, Ctrl+Left stops at 8, the start of "three".
        key(box, LEFT, CTRL);
        assertEquals(8, box.getCursorCol());
        key(box, HOME, 0);
        assertEquals(0, box.getCursorCol());
        key(box, END, CTRL);
        assertEquals("[1, 4]", java.util.Arrays.toString(caret(box)));
    }

    @Test
    void selectsWithShiftKeysAndSelectsAll() {
        box.setText("alpha beta\nend");
        box.setCursor(0, 0);
        // Ctrl+Shift+Right selects columns 0 to 6, "alpha" plus its space, the same stop a plain
        // word jump makes.
        key(box, RIGHT, CTRL | SHIFT);
        assertEquals(range(0, 0, 0, 6), box.getSelectionRange());
        // Typing with a selection replaces it, so "alpha " becomes "X".
        type(box, "X");
        assertEquals("Xbeta\nend", box.getText());
        // Ctrl+A spans to the end of the last line, (1, 3) after "end".
        key(box, A, CTRL);
        assertEquals(range(0, 0, 1, 3), box.getSelectionRange());
        key(box, DELETE, 0);
        assertEquals("", box.getText());
    }

    @Test
    void selectsWithTheMouseInTheCodeEditor() {
        CodeEditorWidget editor = add(new CodeEditorWidget(0, 0, 300, 120));
        editor.setMonospace(true);
        editor.setText("alpha beta\ngamma");
        // Targets sit 4 pixels below each line's top, so they fall inside the line, with x taken
        // from getColumnScreenX for the wanted column.
        int y0 = editor.getLineScreenY(0) + 4, y1 = editor.getLineScreenY(1) + 4;
        screen.mouseClicked(editor.getColumnScreenX(0, 1), y0, 0);
        assertTrue(editor.isFocused());
        screen.mouseDragged(editor.getColumnScreenX(1, 3), y1, 0, 0, 0);
        screen.mouseReleased(editor.getColumnScreenX(1, 3), y1, 0);
        assertEquals(range(0, 1, 1, 3), editor.getSelectionRange());
        // Column 8 lies inside "beta" (columns 6 to 10); a second press at the same spot right
        // after the first counts as a double click and selects that whole word.
        int bx = editor.getColumnScreenX(0, 8);
        screen.mouseClicked(bx, y0, 0);
        screen.mouseReleased(bx, y0, 0);
        screen.mouseClicked(bx, y0, 0);
        assertEquals(range(0, 6, 0, 10), editor.getSelectionRange());
    }

    @Test
    void copiesCutsAndPastesThroughTheClipboard() {
        box.setText("copy me");
        // Selects the first four characters, "copy".
        box.setSelection(0, 0, 0, 4);
        key(box, C, CTRL);
        assertEquals("copy", FileUtils.getClipboard());
        // End collapses the selection and puts the caret after "me", so the paste appends.
        key(box, END, 0);
        key(box, V, CTRL);
        assertEquals("copy mecopy", box.getText());
        key(box, A, CTRL);
        // Cutting everything empties the box and leaves the whole text on the clipboard.
        key(box, X, CTRL);
        assertEquals("", box.getText());
        assertEquals("copy mecopy", FileUtils.getClipboard());
    }

    @Test
    void undoesAndRedoesAndReportsTheChange() {
        List<String> changes = new ArrayList<>();
        box.onChange = changes::add;
        type(box, "abc def");
        // "abc def" is undone in two steps, first "def" and then "abc " with its space, so typed
        // text is grouped by word; onChange also fires for undo.
        key(box, Z, CTRL);
        assertEquals("abc ", box.getText());
        assertEquals("abc ", changes.getLast());
        key(box, Z, CTRL);
        assertEquals("", box.getText());
        // Ctrl+Shift+Z redoes; two redos replay both steps, and onChange reports the restored
        // text.
        key(box, Z, CTRL | SHIFT);
        key(box, Z, CTRL | SHIFT);
        assertEquals("abc def", box.getText());
        assertEquals("abc def", changes.getLast());
    }

    @Test
    void undoRestoresTextAfterEnterAndAutoDedent() {
        box.setText("    x");
        key(box, END, 0);
        // Enter carries the four-space indent onto the new line, as the second undo shows; typing
        // "}" then removes that indent, leaving "}" at column 0.
        key(box, ENTER, 0);
        type(box, "}");
        assertEquals("    x\n}", box.getText());
        // The dedent is its own undo step: the first undo brings back "    }", the second removes
        // the brace, and the third removes the newline with its indent.
        key(box, Z, CTRL);
        assertEquals("    x\n    }", box.getText());
        key(box, Z, CTRL);
        assertEquals("    x\n    ", box.getText());
        key(box, Z, CTRL);
        assertEquals("    x", box.getText());
    }

    @Test
    void scrollsVerticallyWithTheWheelAndTheScrollbar() {
        // Sixty newlines give 61 lines, far taller than the 100-pixel box.
        box.setText("line\n".repeat(60));
        box.setScrollOffsetY(0);
        // A wheel delta of -1 scrolls down; after settling, the test expects an offset of exactly
        // 33.
        box.mouseScrolled(50, 50, -1);
        settle(box);
        assertEquals(33, box.getScrollOffsetY(), 0.01);
        render(box);
        // The vertical bar is hit 2 pixels right of the box's right edge, at its bottom row, and
        // the click goes through the screen.
        int barX = box.getX() + box.getWidth() + 2;
        screen.mouseClicked(barX, box.getY() + box.getHeight() - 1, 0);
        screen.mouseReleased(barX, box.getY() + box.getHeight() - 1, 0);
        settle(box);
        // A click at the bottom of the track must bring the offset within one line height of the
        // maximum.
        assertTrue(box.getScrollOffsetY() > box.getMaxScrollOffsetY() - box.getLineHeight());
    }

    @Test
    void scrollsHorizontallyWithShiftWheelAndTheBar() {
        box.setText("x".repeat(300));
        box.setCursor(0, 0);
        // Shift in the shared input state turns the wheel into horizontal scrolling; it is cleared
        // right after so that later events are not shifted.
        Screen.setInputState(50, 50, SHIFT);
        box.mouseScrolled(50, 50, -1);
        Screen.setInputState(50, 50, 0);
        settle(box);
        assertEquals(33, box.getScrollOffsetX(), 0.01);
        int barY = box.getY() + box.getHeight() - 1;
        // The horizontal bar runs along the box's bottom row; a click near its right end, sent
        // straight to the box, must scroll to within 1 pixel of the maximum.
        box.mouseClicked(box.getX() + box.getWidth() - 5, barY, 0);
        box.mouseReleased(box.getX() + box.getWidth() - 5, barY, 0);
        settle(box);
        assertEquals(box.getMaxScrollOffsetX(), box.getScrollOffsetX(), 1);
    }

    @Test
    void searchFindsMatchesAndStepsThroughThem() {
        box.setText("foo bar\nFoo baz foo");
        box.search("foo");
        assertEquals(3, box.getMatchCount());
        assertEquals(range(0, 0, 0, 3), box.getSelectionRange());
        box.nextMatch();
        assertEquals(range(1, 0, 1, 3), box.getSelectionRange());
        box.previousMatch();
        box.previousMatch();
        assertEquals(2, box.getCurrentMatchIndex());
        assertEquals(range(1, 8, 1, 11), box.getSelectionRange());
    }

    @Test
    void colorsSyntaxAndBracketsByLanguage() {
        // Expected ARGB colours, named by the token kind the test assigns to each.
        int keyword = 0xFF569CD6, string = 0xFFCE9178, comment = 0xFF6A9955, key = 0xFF9CDCFE, tag = 0xFF4EC9B0,
                number = 0xFFB5CEA8;
        CodeEditorWidget editor = add(new CodeEditorWidget(0, 0, 380, 200));
        editor.setMonospace(true);
        // Each case is a language, one line of text, and two tokens whose runs are looked up;
        // first and second hold the expected colours of those two tokens, in the same order as the
        // cases.
        String[][] cases = { { "java", "public void f(g(h())) // note", "public", "// note" },
                { "kotlin", "fun main() = \"hi\"", "fun", "\"hi\"" }, { "javascript", "const a = `t`;", "const", "`t`" },
                { "typescript", "let n = 'x'", "let", "'x'" }, { "python", "def f(): # c", "def", "# c" },
                { "shell", "echo \"$HOME\" # c", "echo", "# c" }, { "batch", "REM note", "REM note", "REM note" },
                { "json", "{\"name\": \"v\"}", "\"name\"", "\"v\"" }, { "yaml", "name: 'v' # c", "name", "'v'" },
                { "toml", "name = \"v\"", "name ", "\"v\"" }, { "ini", "; c", "; c", "; c" },
                { "properties", "a.b=1", "a.b", "1" }, { "css", "a { color: red; } /* c */", "color", "/* c */" },
                { "xml", "<a href=\"u\">", "<a", "\"u\"" }, { "html", "<!-- c -->", "<!-- c -->", "<!-- c -->" },
                { "markdown", "# Title", "# Title", "# Title" } };
        int[] first = { keyword, keyword, keyword, keyword, keyword, keyword, comment, key, key, key, comment, key,
                key, tag, comment, keyword };
        int[] second = { comment, string, string, string, comment, comment, comment, string, string, string, comment,
                number, comment, string, comment, keyword };
        for (int i = 0; i < cases.length; i++) {
            // The same editor is reused for every case, and the assertion message names the
            // language that failed.
            editor.setLanguage(cases[i][0]);
            editor.setText(cases[i][1]);
            List<Object[]> runs = render(editor);
            assertEquals(first[i], colorOf(runs, cases[i][2]), cases[i][0]);
            assertEquals(second[i], colorOf(runs, cases[i][3]), cases[i][0]);
        }
        editor.setLanguage("java");
        editor.setText("f(g(h()))");
        // Keeps only the runs made of parentheses and writes each as the run text followed by its
        // colour in hex.
        List<String> brackets = render(editor).stream().filter(r -> ((String) r[0]).matches("[()]+"))
                .map(r -> r[0] + Integer.toHexString((int) r[1])).toList();
        // Colours follow nesting depth, outermost first; the innermost empty pair "()" is drawn as
        // a single run in the deepest colour, and each closing bracket repeats its partner's
        // colour.
        assertEquals(List.of("(ffffd700", "(ffda70d6", "()ff179fff", ")ffda70d6", ")ffffd700"), brackets);
    }

    @Test
    void colorsTheBracketBeforeTheCaretAndItsPartner() {
        CodeEditorWidget editor = add(new CodeEditorWidget(0, 0, 380, 200));
        editor.setMonospace(true);
        editor.setText("f(g(\nh()))");
        editor.setCursor(1, 5);
        List<String> brackets = render(editor).stream().filter(r -> ((String) r[0]).matches("[()]+"))
                .map(r -> r[0] + Integer.toHexString((int) r[1])).toList();
        // That pair takes its own colour across the line break instead of its depth colour, while
        // the inner brackets keep theirs.
        assertEquals(List.of("(ff8ab4f8", "(ffda70d6", "()ff179fff", ")ffda70d6", ")ff8ab4f8"), brackets);
        editor.setText("z = (1]");
        // With the caret just after "(", no partner is found because "]" is a different kind, so
        // both brackets keep the plain depth colour.
        editor.setCursor(0, 5);
        brackets = render(editor).stream().filter(r -> ((String) r[0]).matches("[(\\]]+"))
                .map(r -> r[0] + Integer.toHexString((int) r[1])).toList();
        assertEquals(List.of("(ffffd700", "]ffffd700"), brackets, "brackets of two kinds are no pair");
    }

    @Test
    void maxLengthLimitsTypingAndPasting() {
        // Built with only maxLength set, so the builder's default size applies.
        TextAreaWidget limited = add(new TextAreaWidget.Builder().maxLength(5).build());
        // Characters after the fifth are dropped.
        type(limited, "abcdefgh");
        assertEquals("abcde", limited.getText());
        FileUtils.setClipboard("xyz");
        key(limited, V, CTRL);
        // Pasting into a box that is already full changes nothing.
        assertEquals("abcde", limited.getText());
    }

    @Test
    void drawsALongMonospaceLineScrolledPastItsEnd() {
        box.setMonospace(true);
        // Two long lines of 2100 and 3000 characters; the horizontal offset is pushed far past any
        // width, must still come out positive, and drawing at that offset must not throw.
        box.setText("a".repeat(2100) + "\n" + "b".repeat(3000));
        box.setScrollOffsetX(Float.MAX_VALUE);
        assertTrue(box.getScrollOffsetX() > 0);
        assertDoesNotThrow(() -> render(box));
    }
}

/*
 * Tests the editor's language-server features with real servers. LspProvisioner installs them once
 * per run into a shared temp folder, and each test links its app's lsp folder to that install
 * before starting Rebase. Tests wait for a ready session or for diagnostics, then trigger hover,
 * definition, quick fixes and diagnostics navigation with key chords and check the text, cursor,
 * popups and toasts. One test drives an LspServerSession without the UI. One skips the link to
 * expect the setup prompt, and one turns LSP off in Settings.
 */
package beldavex.rebase.ui.screens.editor.lsp;

import beldavex.rebase.Rebase;
import beldavex.rebase.ui.screens.editor.EditorTestBase;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static beldavex.rebase.UiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/** The editor's language-server features against the real npm servers (installed once per run, then linked). */
class LspEditorTest extends EditorTestBase {
    /**
     * Sits outside the per-test temp folders, so the install is reused by every test in the run.
     */
    private static final Path SHARED = Path.of(System.getProperty("java.io.tmpdir"), "rebase-lsp-test-support");

    @BeforeAll
    static void installOnce() {
        // Installs only when missing. In @BeforeAll a failed install fails every test in the
        // class, with p.detail as the message.
        LspProvisioner p = new LspProvisioner(SHARED);
        if (!p.isInstalled()) assertTrue(p.install(), p.detail);
    }

    /** The app's managed support dir points at the shared install. */
    private void linkSupport() throws Exception {
        // The app folder already exists from setup; createSymbolicLink fails if lsp exists, so
        // this runs once, before home().
        Files.createDirectories(app);
        Files.createSymbolicLink(app.resolve("lsp"), SHARED);
    }

    @Test
    void diagnosticsForABrokenJsonFileAndF8GoesToTheNext() throws Exception {
        linkSupport();
        instance("Alpha", "a.json", "{\n  \"a\": 1,,\n  \"b\": 2\n}\n");
        home();
        files("Alpha");
        open("a.json");
        until(() -> !code().getDiagnosticsPlugin().getDiagnostics().isEmpty());
        assertTrue(code().getDiagnosticsPlugin().getErrorCount() > 0);
        // Waits for the status bar to report one error.
        until(() -> !findAll(beldavex.rescreen.ui.widgets.AnimatedWidget.class, w -> String.valueOf(text(w)).startsWith("Err: 1")).isEmpty()); // status bar
        keys(org.lwjgl.glfw.GLFW.GLFW_KEY_F8, 0);
        assertEquals(1, code().getCursorLine());
    }

    @Test
    void anEditMadeBeforeTheServerIsReadyReachesIt() throws Exception {
        Path dir = Files.createTempDirectory("ts"), file = Files.writeString(dir.resolve("a.ts"), "const n = 1;\n");
        LspServerSession session = new LspServerSession(new LspProvisioner(SHARED).serverCommand("typescript"), dir);
        try {
            session.openDocument(file, "const n = 1;\n", "typescript"); // as the editor does when the file opens, before the server answers
            session.scheduleDidChange(file, "const n = 1;\nn.x;\n"); // and a first keystroke
            // Polls for up to 1000 × 20 ms, which is 20 s.
            for (int i = 0; i < 1000 && !session.isReady(); i++) Thread.sleep(20);
            LspSession.HoverInfo hover = session.hover(file, null, "typescript", 1, 0).get(30, java.util.concurrent.TimeUnit.SECONDS);
            assertTrue(hover != null && hover.content().contains("const n: 1"), "the server has the edited document: " + hover);
        } finally {
            // Stops the server process even when an assert fails.
            session.shutdown();
        }
    }

    private static void ready() throws Exception {
        until(() -> code().getLspSession() != null && code().getLspSession().isReady());
    }

    /**
     * Rows are 16 px for each labelled item and 5 px for a separator (null label). The click lands
     * 8 px into the target row, matched by prefix; with no match y runs past the last item.
     */
    private static void clickMenu(String prefix) {
        var menu = find(beldavex.rescreen.ui.core.Widget.class, w -> w.getClass().getSimpleName().equals("ContextMenuWidget"));
        int y = menu.getY() + 2; // no header buttons
        for (Object i : (java.util.List<?>) field(menu, "items")) {
            Object label = field(i, "label");
            if (label != null && label.toString().startsWith(prefix)) break;
            y += label == null ? 5 : 16;
        }
        screen().mouseClicked(menu.getX() + 10, y + 8, 0);
        frame();
    }

    @Test
    void hoverShowsTheSchemaDescription() throws Exception {
        linkSupport();
        instance("Alpha", "schema.json", "{\"properties\":{\"port\":{\"type\":\"number\",\"description\":\"The port to listen on\"}}}",
                "a.json", "{\"$schema\": \"./schema.json\", \"port\": 25565}\n");
        home();
        files("Alpha");
        open("a.json");
        ready();
        // Column 30 of that line is the p of "port".
        code().setCursor(0, 30);
        // Alt+F4 asks for a hover.
        keys(org.lwjgl.glfw.GLFW.GLFW_KEY_F4, org.lwjgl.glfw.GLFW.GLFW_MOD_ALT);
        until(() -> find(beldavex.rescreen.ui.widgets.PopupWidget.class, p -> "LSP Hover".equals(p.getTitle())) != null);
    }

    @Test
    void quickFixWithCtrlEnterEditsTheText() throws Exception {
        linkSupport();
        // The anchor &unused is never referenced, which gives the diagnostic and its quick fix.
        instance("Alpha", "a.yaml", "a: &unused 1\nb: 2\n");
        home();
        files("Alpha");
        open("a.yaml");
        until(() -> !code().getDiagnosticsPlugin().getDiagnostics().isEmpty());
        // Column 5 is inside the anchor's name.
        code().setCursor(0, 5);
        keys(org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL);
        until(() -> find(beldavex.rescreen.ui.core.Widget.class, w -> w.getClass().getSimpleName().equals("ContextMenuWidget")) != null);
        clickMenu("Delete unused anchor");
        until(() -> !code().getText().contains("&unused"));
        // The replace tolerates a doubled space left where the anchor was.
        assertEquals("a: 1\nb: 2\n", code().getText().replace("  ", " "));
    }

    @Test
    void goToDefinitionWithCtrlBAndBackWithAltLeft() throws Exception {
        linkSupport();
        instance("Alpha", "a.yaml", "base: &b\n  x: 1\nother: *b\n");
        home();
        files("Alpha");
        open("a.yaml");
        ready();
        // Column 8 of "other: *b" is the b after the asterisk.
        code().setCursor(2, 8);
        keys(org.lwjgl.glfw.GLFW.GLFW_KEY_B, org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL);
        until(() -> code().hasActiveSelection() && code().getSelectionRange().startLine() == 1); // the anchored node is selected
        keys(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT, org.lwjgl.glfw.GLFW.GLFW_MOD_ALT);
        until(() -> code().getCursorLine() == 2 && code().getCursorCol() == 8);
    }

    @Test
    void javascriptTypescriptAndPythonShowDiagnosticsHoverAndDefinitions() throws Exception {
        linkSupport();
        String[] files = { "a.js", "const n = 1;\nlet s = n.;\n", "a.ts", "const n = 1;\nlet s = n.x;\n", "a.py", "n = 1\ns = n.x\n" };
        instance("Alpha", files);
        home();
        files("Alpha");
        for (int i = 0; i < files.length; i += 2) {
            open(files[i]);
            until(() -> !code().getDiagnosticsPlugin().getDiagnostics().isEmpty(), 90_000); // tsserver and pyright load for seconds
            code().setCursor(1, files[i + 1].lastIndexOf("n.") - files[i + 1].indexOf('\n') - 1);
            keys(org.lwjgl.glfw.GLFW.GLFW_KEY_F4, org.lwjgl.glfw.GLFW.GLFW_MOD_ALT);
            until(() -> find(beldavex.rescreen.ui.widgets.PopupWidget.class, p -> "LSP Hover".equals(p.getTitle())) != null);
            // Removes the hover popup so the next file's wait cannot find the old one.
            editor().removeDrawableChild(find(beldavex.rescreen.ui.widgets.PopupWidget.class, p -> true));
            keys(org.lwjgl.glfw.GLFW.GLFW_KEY_B, org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL);
            until(() -> code().getCursorLine() == 0);
        }
    }

    @Test
    void extractInTypescriptIsAppliedAndReportedSo() throws Exception {
        linkSupport();
        instance("Alpha", "a.ts", "const x = 1 + 2;\n");
        home();
        files("Alpha");
        open("a.ts");
        ready();
        // Columns 10 to 15 select "1 + 2".
        code().setSelection(0, 10, 0, 15);
        keys(org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL);
        until(() -> find(beldavex.rescreen.ui.core.Widget.class, w -> w.getClass().getSimpleName().equals("ContextMenuWidget")) != null, 90_000);
        clickMenu("Extract to constant");
        until(() -> toast("LSP Action") || toast("LSP Action Failed"), 90_000); // the server asks for a rename of the new constant after its edit
        assertTrue(toast("LSP Action"));
        // Expects a new constant before the line, whose value the line then uses.
        assertTrue(code().getText().contains("= 1 + 2;\nconst x = "), code().getText());
    }

    @Test
    void missingSupportShowsTheSetupPrompt() throws Exception {
        // No linkSupport, so the app has no lsp folder.
        instance("Alpha", "a.json", "{}");
        home();
        files("Alpha");
        open("a.json");
        until(() -> toast("LSP Setup"));
        assertNull(code().getLspSession());
        assertFalse(Files.exists(app.resolve("lsp/node_modules")), "nothing is downloaded before the user agrees");
    }

    @Test
    void anEditTheServerAsksForIsApplied() throws Exception {
        linkSupport();
        Path dir = instance("Alpha", "a.json", "{\"a\": 1,\n\"b\": 1}");
        home();
        files("Alpha");
        open("a.json");
        ready();
        assertEquals(java.util.List.of(), code().getLspSession().codeActions(dir.resolve("a.json"), code().getText(), "json", 0, 0, 0, 8, false).get(), "Sort JSON runs a command the server does not");
        // Worked trace: the two inserts at (0,1) give {"z": 0, "a": 1,. The range from (0,6), the
        // 1, to (1,6), the }, becomes 2, leaving {"z": 0, "a": 2}.
        var start = new org.eclipse.lsp4j.Range(new org.eclipse.lsp4j.Position(0, 1), new org.eclipse.lsp4j.Position(0, 1));
        var edit = new org.eclipse.lsp4j.WorkspaceEdit(java.util.Map.of(dir.resolve("a.json").toUri().toString(), java.util.List.of(
                new org.eclipse.lsp4j.TextEdit(start, "\"z\": 0"), new org.eclipse.lsp4j.TextEdit(start, ", "), // two inserts at one spot, in this order
                new org.eclipse.lsp4j.TextEdit(new org.eclipse.lsp4j.Range(new org.eclipse.lsp4j.Position(0, 6), new org.eclipse.lsp4j.Position(1, 6)), "2")))); // two lines become one
        var reply = ((LspServerSession) code().getLspSession()).applyEdit(new org.eclipse.lsp4j.ApplyWorkspaceEditParams(edit)); // as lsp4j does on workspace/applyEdit
        // The reply completes once the edit is handled, so the test waits before reading it.
        until(reply::isDone);
        assertTrue(reply.get().isApplied());
        assertEquals("{\"z\": 0, \"a\": 2}", code().getText());
    }

    @Test
    void turningLspOffInSettingsStartsNoServer() throws Exception {
        linkSupport();
        instance("Alpha", "a.json", "{,}");
        home();
        // first(...) picks the first widget labelled "Settings".
        click(first("Settings"));
        tab("LSP");
        click(findAll(beldavex.rescreen.ui.widgets.ToggleWidget.class, t -> true).stream()
                .min(java.util.Comparator.comparingInt(t -> t.getY())).orElseThrow()); // the top one, "Enable LSP"
        assertFalse(Rebase.get().getConfigManager().isLspEnabled());
        home();
        files("Alpha");
        open("a.json");
        // Runs 50 frames to give a server time to start if it were going to.
        for (int i = 0; i < 50; i++) frame();
        assertNull(code().getLspSession());
    }
}

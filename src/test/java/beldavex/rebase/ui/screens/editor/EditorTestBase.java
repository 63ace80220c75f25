package beldavex.rebase.ui.screens.editor;

import beldavex.rebase.Rebase;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rebase.ui.widgets.FileEntryWidget;
import beldavex.rebase.ui.widgets.editor.CodeEditorWidget;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.Notification;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static beldavex.rebase.UiDriver.*;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.lwjgl.glfw.GLFW.*;

/** Each test: a Rebase folder in a temp dir, its instances made before the start; helpers to drive the editor. */
public abstract class EditorTestBase {
    /**
     * The real home, read before any test redirects it, so leave() can put it back.
     */
    private static final String USER_HOME = System.getProperty("user.home");
    protected Path app, home;

    @BeforeEach
    void newApp() throws Exception {
        // Lets any AWT use under test run without a display.
        System.setProperty("java.awt.headless", "true");
        app = Files.createTempDirectory("rebase-editor");
        home = Files.createTempDirectory("home"); // new workspaces and untitled files of the universal one start there
        // New workspaces and untitled files default to this folder, so they land in a fresh temp
        // dir and never in the real home.
        System.setProperty("user.home", home.toString());
        // Toasts left by an earlier test would otherwise satisfy toast() here.
        Notification.getActive().clear();
        // Clears any modifiers left held by an earlier test.
        Screen.setInputState(0, 0, 0);
    }

    /** Leaves the editor while this test's application is current (leaving saves its tabs). */
    @AfterEach
    void leave() {
        // This runs before user.home is restored, so whatever leaving writes still resolves
        // against this test's temp home.
        ScreenManager.getInstance().setScreen(null);
        System.setProperty("user.home", USER_HOME);
    }

    /** An instance folder with files (name, content, name, content, ...); a name ending in / is a folder. */
    protected Path instance(String name, String... files) throws Exception {
        Path dir = Files.createDirectories(app.resolve("instances").resolve(name));
        // Entries come in pairs, and a folder's content slot is still consumed. With an odd count,
        // a trailing file name reads past the end.
        for (int i = 0; i < files.length; i += 2) {
            // A name may hold subfolders, as in "mods/a.jar"; the parents are created before the
            // file is written.
            Path f = dir.resolve(files[i]);
            if (files[i].endsWith("/")) Files.createDirectories(f);
            else Files.writeString(Files.createDirectories(f.getParent()).resolve(f.getFileName()), files[i + 1]);
        }
        return dir;
    }

    /** Starts Rebase on the folder and shows Home. */
    protected void home() {
        // Each test has a new temp app dir, so each test gets a new Rebase. A second home() in the
        // same test keeps the same one and its settings.
        if (Rebase.get() == null || !app.equals(Rebase.get().getConfigManager().getApplicationDir())) new Rebase(app);
        show(new HomeScreen());
    }

    protected static void files(String instance) throws Exception {
        click(labelled(instance, "Files"));
        // Waits for a listed row as well as the screen, since the tree fills in after the screen
        // appears.
        until(() -> screen() instanceof FileEditorScreen && !rows().isEmpty());
    }

    protected static FileEditorScreen editor() { return (FileEditorScreen) screen(); }

    protected static List<String> rows() {
        return findAll(FileEntryWidget.class, w -> true).stream().map(w -> w.getFileEntry().name).toList();
    }

    protected static FileEntryWidget row(String name) { return find(FileEntryWidget.class, w -> w.getFileEntry().name.equals(name)); }

    protected static List<String> tabNames() { return editor().tabs().getTabs().stream().map(t -> t.getName()).toList(); }

    protected static CodeEditorWidget code() { return find(CodeEditorWidget.class, w -> true); }

    protected static FileEditorScreen.EditorContext active() {
        // The contexts are keyed by the active tab.
        return editor().getTabContexts().get(editor().tabs().getActiveTab());
    }

    /** Opens a file from the explorer and waits for its tab. */
    protected static void open(String name) throws Exception {
        // The row can appear some frames after the tree is shown.
        until(() -> rows().contains(name));
        click(row(name));
        until(() -> tabNames().contains(name));
    }

    protected static void keys(int key, int modifiers) {
        // The modifiers go both into the shared input state and into the key event. The state is
        // reset afterwards so later plain keys do not count as held with Ctrl or Alt.
        Screen.setInputState(0, 0, modifiers);
        key(key, modifiers);
        Screen.setInputState(0, 0, 0);
    }

    protected static AnimatedWidget hinted(String hint) { return find(AnimatedWidget.class, w -> hint.equals(w.hint)); }

    /** Replaces an input's text as a user would: click, Ctrl+A, type. */
    protected static void fill(Widget input, String text) {
        click(input);
        // Ctrl+A selects the whole text, so typing replaces it instead of appending.
        keys(GLFW_KEY_A, GLFW_MOD_CONTROL);
        type(text);
    }

    protected static Widget header(String icon) {
        // Matches by simple class name and its iconPath field, e.g. "newFile.png" or "panel.png".
        return find(Widget.class, w -> w.getClass().getSimpleName().equals("HeaderIcon") && icon.equals(field(w, "iconPath")));
    }

    /** Right-clicks the explorer row and runs the menu entry (a header button's hint or an item's label). */
    protected static void menu(String row, String entry) {
        // Button 1 is the right button.
        click(row(row), 1);
        List<SquareButtonWidget> b = findAll(SquareButtonWidget.class, w -> entry.equals(w.hint));
        // The menu's header buttons carry their entry as a hint. Anything else is a listed item.
        if (!b.isEmpty()) click(b.getFirst());
        else clickMenuItem(entry);
    }

    private static void clickMenuItem(String label) {
        Widget menu = find(Widget.class, w -> w.getClass().getSimpleName().equals("ContextMenuWidget"));
        List<?> items = (List<?>) field(menu, "items");
        // Item layout: the menu top, plus 2, plus a 20 px header row. Each labelled item is 16 px
        // and each item without a label is 5 px. For the third item after one labelled item and
        // one unlabelled one: y = top + 22 + 16 + 5 = top + 43, and the click lands mid-item at
        // top + 51. A missing label clicks below the last item.
        int y = menu.getY() + 2 + 20;
        for (Object i : items) {
            if (label.equals(field(i, "label"))) break;
            y += field(i, "label") == null ? 5 : 16;
        }
        screen().mouseClicked(menu.getX() + 10, y + 8, 0);
        frame();
    }

    protected static boolean toast(String title) {
        return Notification.getActive().stream().anyMatch(n -> title.equals(field(n, "title")));
    }

    /** The run's sshd (.ci/run starts it) as the JSON of an SSH backend config; CI must have it, a local run without it skips. */
    protected static String sshConfig() {
        String port = System.getenv("REBASE_TEST_SSH_PORT");
        if (port == null) {
            // On CI a missing port fails the test. Locally assumeTrue(false) aborts it as skipped.
            assertNotEquals("true", System.getenv("CI"), "CI needs the test sshd: REBASE_TEST_SSH_PORT, _KEY and _USER (see .ci/run)");
            assumeTrue(false, "no test sshd (REBASE_TEST_SSH_PORT is not set)");
        }
        return "{\"type\":\"SSH\",\"credentials\":{\"host\":\"127.0.0.1\",\"port\":\"" + port + "\",\"user\":\"" + System.getenv("REBASE_TEST_SSH_USER")
                + "\",\"authMode\":\"key\",\"keyPath\":\"" + System.getenv("REBASE_TEST_SSH_KEY") + "\",\"hostId\":\"test-host\"}}";
    }
}

/*
 * Tests drive the file editor through its UI the way a user would. Each test writes instance
 * folders to disk, opens Home and then the editor, and clicks, types and presses key chords
 * through the EditorTestBase and UiDriver helpers. It then checks tab names, status-bar text and
 * the files on disk. Steps the editor finishes later, such as listing, saving or renaming, are
 * awaited with until(...); the other checks follow directly.
 */
package beldavex.rebase.ui.screens.editor;

import beldavex.rebase.Rebase;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rebase.ui.screens.editor.workspace.WorkspaceManager;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static beldavex.rebase.UiDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

/** The editor's features, reached from Home through "Editor" or an instance's "Files". */
class FileEditorScreenTest extends EditorTestBase {
    /**
     * Reads the private "unsaved" flag, by reflection, from the tab at the same index as its name
     * in tabNames(). A name that is not open gives index -1, so get throws.
     */
    private static boolean unsaved(String tab) {
        return (boolean) field(editor().tabs().getTabs().get(tabNames().indexOf(tab)), "unsaved");
    }

    /**
     * Returns the full text of the first IconButton whose text starts with the prefix, so asserts
     * compare a whole status entry such as "Lang: json" or "Ln: 2 Col: 3".
     */
    private static String status(String prefix) { return text(find(IconButton.class, w -> text(w).startsWith(prefix))); }

    @Test
    void openAnInstanceAndItsFilesInTabs() throws Exception {
        // "config/" makes an empty folder, so the listing also shows a folder with no children.
        Path dir = instance("Alpha", "server.properties", "motd=Hi\n", "config/", "", "notes.md", "# Notes");
        home();
        files("Alpha");
        // The instance's own folder is the first row, then its entries in the order expected here.
        assertEquals(List.of("Alpha", "config", "notes.md", "server.properties"), rows());
        open("notes.md");
        open("server.properties");
        assertEquals(List.of("notes.md", "server.properties"), tabNames());
        // code() shows the active tab, which is the one opened last.
        assertEquals("motd=Hi\n", code().getText());
        assertEquals(dir.resolve("server.properties"), active().path);
    }

    @Test
    void createUntitledFilesAndSaveOne() throws Exception {
        Path dir = instance("Alpha", "a.txt", "");
        home();
        files("Alpha");
        click(header("newFile.png"));
        // The second click finds "Untitled.txt" taken and names the new tab "Untitled (2).txt".
        click(header("newFile.png"));
        assertEquals(List.of("Untitled.txt", "Untitled (2).txt"), tabNames());
        assertTrue(unsaved("Untitled.txt") && unsaved("Untitled (2).txt"), "new files are unsaved");
        // The typing and Ctrl+S go to the active tab, the second untitled file, so only "Untitled
        // (2).txt" is expected on disk.
        click(code());
        type("draft");
        keys(GLFW_KEY_S, GLFW_MOD_CONTROL);
        until(() -> Files.exists(dir.resolve("Untitled (2).txt")));
        assertEquals("draft", Files.readString(dir.resolve("Untitled (2).txt")));
        assertFalse(Files.exists(dir.resolve("Untitled.txt")));
    }

    @Test
    void saveWithCtrlS() throws Exception {
        Path dir = instance("Alpha", "a.txt", "one");
        home();
        files("Alpha");
        open("a.txt");
        click(code());
        type(" two");
        assertTrue(unsaved("a.txt"));
        keys(GLFW_KEY_S, GLFW_MOD_CONTROL);
        // The save can finish after the key event, so the test waits for the flag to clear before
        // it reads the file.
        until(() -> !unsaved("a.txt"));
        assertEquals("one two", Files.readString(dir.resolve("a.txt")));
        assertTrue(toast("Saved"));
    }

    @Test
    void closeTabsWithCtrlWAndTheLastClosesTheEditor() throws Exception {
        instance("Alpha", "a.txt", "a", "b.txt", "b");
        home();
        files("Alpha");
        open("a.txt");
        open("b.txt");
        // Ctrl+W closes the active tab, b.txt, which was opened last.
        keys(GLFW_KEY_W, GLFW_MOD_CONTROL);
        assertEquals(List.of("a.txt"), tabNames());
        keys(GLFW_KEY_W, GLFW_MOD_CONTROL);
        assertInstanceOf(HomeScreen.class, screen());
    }

    @Test
    void reorderTabsByDragging() throws Exception {
        instance("Alpha", "a.txt", "a", "b.txt", "b");
        home();
        files("Alpha");
        open("a.txt");
        open("b.txt");
        TabsManager bar = editor().tabs();
        // Presses 4 px below the bar's top and 4 px right of each tab's "tx" field, so the points
        // fall inside the first and second tabs.
        int y = bar.getY() + 4, from = (int) field(bar.getTabs().get(0), "tx") + 4, to = (int) field(bar.getTabs().get(1), "tx") + 4;
        screen().mouseClicked(from, y, 0);
        // The drag passes the distance moved, to - from, as its x delta.
        screen().mouseDragged(to, y, 0, to - from, 0);
        screen().mouseReleased(to, y, 0);
        assertEquals(List.of("b.txt", "a.txt"), tabNames());
    }

    @Test
    void renameTheFileThroughItsTab() throws Exception {
        Path dir = instance("Alpha", "a.txt", "{}");
        home();
        files("Alpha");
        open("a.txt");
        // Two tab(...) calls on the tab start editing its name, as the keys below expect.
        tab("a.txt");
        tab("a.txt");
        // Three backspaces remove "txt" from "a.txt", and typing "json" makes it "a.json".
        for (int i = 0; i < 3; i++) key(GLFW_KEY_BACKSPACE, 0);
        type("json");
        key(GLFW_KEY_ENTER, 0);
        until(() -> Files.exists(dir.resolve("a.json")));
        assertFalse(Files.exists(dir.resolve("a.txt")));
        assertEquals(dir.resolve("a.json"), active().path);
        // The language shown follows the new extension.
        assertEquals("Lang: json", status("Lang: "));
    }

    @Test
    void addSwitchAndManageWorkspaces() throws Exception {
        // A folder outside the temporary home, so the new workspace's folder has to be changed by
        // hand.
        Path other = Files.createTempDirectory("ws");
        Files.writeString(other.resolve("x.yml"), "x: 1");
        home();
        click("Editor");
        click(hinted("Manage Workspaces"));
        click("New Workspace");
        assertEquals("New Workspace", find(DropDownWidget.class, d -> true).getSelectedItem());
        click(hinted("Manage Workspaces"));
        fill(find(TextInputWidget.class, w -> w.getText().equals("New Workspace")), "Mods");
        // The new workspace's folder starts as home (the user.home set before each test). Its
        // input is found by that text and replaced.
        fill(find(TextInputWidget.class, w -> w.getText().equals(home.toString())), other.toString());
        click("Save Changes");
        until(() -> rows().contains("x.yml"));
        // Checks the active workspace through a new WorkspaceManager, not through the screen.
        assertEquals("Mods", new WorkspaceManager().getActiveWorkspace().name);
        choose(find(DropDownWidget.class, d -> true), "Universal");
        // The explorer empties at once on Universal, so there is no wait here.
        assertTrue(rows().isEmpty(), "the universal workspace has no folder");
        choose(find(DropDownWidget.class, d -> true), "Mods");
        until(() -> rows().contains("x.yml"));
        click(hinted("Manage Workspaces"));
        click("Delete This Workspace");
        assertEquals(List.of("Universal"), entries(find(DropDownWidget.class, d -> true)));
    }

    @Test
    void toggleTheExplorerAndKeepItHidden() throws Exception {
        // Created in home, where new workspaces start, so their explorer lists h.txt.
        Files.writeString(home.resolve("h.txt"), "h");
        home();
        click("Editor");
        click(hinted("Manage Workspaces"));
        click("New Workspace");
        click(hinted("Manage Workspaces"));
        click("New Workspace"); // "New Workspace 2", on the same folder: the editor shows the first one found for it
        until(() -> rows().contains("h.txt"));
        // The panel.png header icon toggles the explorer.
        click(header("panel.png"));
        assertTrue(rows().isEmpty());
        choose(find(DropDownWidget.class, d -> true), "Universal");
        choose(find(DropDownWidget.class, d -> true), "New Workspace 2");
        // One frame lets the switch settle before the explorer is checked.
        frame();
        assertTrue(rows().isEmpty(), "the explorer stays hidden");
        click(header("panel.png"));
        until(() -> rows().contains("h.txt"));
    }

    @Test
    void searchInTheActiveFile() throws Exception {
        instance("Alpha", "a.txt", "red\nblue\nred green\n");
        home();
        files("Alpha");
        open("a.txt");
        click(editor().header().searchBox);
        type("red");
        assertEquals(2, code().getMatchCount());
    }

    @Test
    void statusBarShowsPathSelectionLanguageAndCursor() throws Exception {
        instance("Alpha", "config/opts.json", "{\n  \"a\": 1\n}");
        home();
        files("Alpha");
        // Expands config so that opts.json gets a row.
        click(row("config"));
        open("opts.json");
        assertEquals("config/opts.json", status("config"));
        assertEquals("Lang: json", status("Lang: "));
        // Positions are zero-based: (1, 2) shows as "Ln: 2 Col: 3".
        code().setCursor(1, 2);
        frame();
        assertEquals("Ln: 2 Col: 3", status("Ln: "));
        code().setSelection(1, 2, 1, 5);
        frame();
        assertEquals("Sel: 1Ln 3Ch 1Wd", status("Sel: "));
        Rebase.get().getConfigManager().setLspShowProblemSummary(false); // the cursor is followed without the problem summary too
        code().setCursor(2, 0);
        frame();
        assertEquals("Ln: 3 Col: 1", status("Ln: "));
    }

    @Test
    void escClosesTheEditor() throws Exception {
        home();
        click("Editor");
        assertInstanceOf(FileEditorScreen.class, screen());
        // With the editor opened through "Editor" and no file open, Esc goes straight back to
        // Home.
        key(GLFW_KEY_ESCAPE, 0);
        assertInstanceOf(HomeScreen.class, screen());
    }
}

/*
 * Tests the explorer beside the editor: expanding folders, and the copy, cut, paste, rename,
 * delete and create actions reached through menu(...) from EditorTestBase. Names are entered in
 * dialogs through popup(...). Tree changes appear after a new listing, so the tests wait on rows()
 * before checking files on disk. Two tests need the test sshd from sshConfig() and are skipped on
 * a local run without it.
 */
package beldavex.rebase.ui.screens.editor;

import beldavex.rescreen.ui.widgets.TextInputWidget;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static beldavex.rebase.UiDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

/** The explorer beside the editor: the tree of the workspace's folder and its right-click menu. */
class WorkspaceTreeExplorerTest extends EditorTestBase {
    /**
     * Finds the dialog's input by its prefilled text (the current name, or a default such as
     * "newfile.txt"), replaces the text and clicks the named button.
     */
    private static void popup(String field, String value, String button) {
        fill(find(TextInputWidget.class, w -> w.getText().equals(field)), value);
        click(button);
    }

    @Test
    void showTheTreeExpandAndCollapse() throws Exception {
        // Folders start collapsed, so mods is listed without its two jars.
        instance("Alpha", "mods/a.jar", "", "mods/b.jar", "", "z.txt", "");
        home();
        files("Alpha");
        assertEquals(List.of("Alpha", "mods", "z.txt"), rows());
        click(row("mods"));
        // Rows are a flat list, so the children appear between mods and z.txt.
        until(() -> rows().equals(List.of("Alpha", "mods", "a.jar", "b.jar", "z.txt")));
        click(row("mods"));
        assertEquals(List.of("Alpha", "mods", "z.txt"), rows());
    }

    @Test
    void revealTheFoldersExpandedBefore() throws Exception {
        instance("Alpha", "a/x.txt", "", "b/y.txt", "", "c/z.txt", "");
        home();
        files("Alpha");
        for (String folder : List.of("a", "b", "c")) click(row(folder));
        until(() -> rows().containsAll(List.of("x.txt", "y.txt", "z.txt")));
        // Esc leaves the editor; reopening Files checks that the three folders are still expanded.
        key(GLFW_KEY_ESCAPE, 0);
        files("Alpha");
        until(() -> rows().containsAll(List.of("x.txt", "y.txt", "z.txt")));
    }

    @Test
    void copyCutAndPaste() throws Exception {
        Path dir = instance("Alpha", "a.txt", "A", "b.txt", "B", "dir/c.txt", "C");
        home();
        files("Alpha");
        click(row("dir"));
        until(() -> rows().contains("c.txt"));
        menu("a.txt", "Copy");
        menu("dir", "Paste");
        // a.txt is listed twice: the copy inside dir, sorted before c.txt, and the original at the
        // root.
        until(() -> rows().equals(List.of("Alpha", "dir", "a.txt", "c.txt", "a.txt", "b.txt")));
        menu("b.txt", "Cut");
        menu("dir", "Paste");
        // The first five rows are the root, dir and its three children; b.txt must be gone from
        // the root.
        until(() -> rows().subList(0, 5).equals(List.of("Alpha", "dir", "a.txt", "b.txt", "c.txt")));
        assertFalse(Files.exists(dir.resolve("b.txt")));
        assertEquals("A", Files.readString(dir.resolve("a.txt")));
        assertEquals("A", Files.readString(dir.resolve("dir/a.txt")));
    }

    @Test
    void copyFromAnSshHostToTheLocalDiskAndCutBack() throws Exception {
        // The instance.json backendConfig makes Remote an SSH instance. Results are read from the
        // local folders, which the test expects to match what the host lists.
        Path remote = instance("Remote", "instance.json", "{\"name\":\"Remote\",\"backendConfig\":" + sshConfig() + "}", "r.txt", "from ssh");
        Files.writeString(home.resolve("l.txt"), "from here");
        home();
        files("Remote");
        // Confirms that the explorer really goes through the SSH backend.
        assertEquals("SSH", editor().getInstanceContext().getBackend().getFileSystem().getMetadata("type"));
        menu("r.txt", "Copy");
        // The copied entry has to survive leaving the editor and switching workspaces.
        key(GLFW_KEY_ESCAPE, 0);
        click("Editor");
        click(hinted("Manage Workspaces"));
        click("New Workspace"); // on the home folder, a workspace of this computer
        until(() -> rows().contains("l.txt"));
        menu("l.txt", "Paste");
        until(() -> rows().contains("r.txt"));
        assertEquals("from ssh", Files.readString(home.resolve("r.txt")));
        menu("l.txt", "Cut");
        key(GLFW_KEY_ESCAPE, 0);
        files("Remote");
        menu("r.txt", "Paste");
        until(() -> rows().contains("l.txt"));
        assertEquals("from here", Files.readString(remote.resolve("l.txt")));
        // A cut entry is moved, so its source is removed after the paste.
        assertFalse(Files.exists(home.resolve("l.txt")), "a cut file leaves its folder");
    }

    @Test
    void pasteOnAnotherSshHostIsRefused() throws Exception {
        instance("Remote", "instance.json", "{\"name\":\"Remote\",\"backendConfig\":" + sshConfig() + "}", "r.txt", "from ssh");
        // Same sshd, but under a different host and hostId, so the editor treats it as another
        // host.
        Path other = instance("Other", "instance.json", "{\"name\":\"Other\",\"backendConfig\":"
                + sshConfig().replace("127.0.0.1", "localhost").replace("test-host", "other-host") + "}", "o.txt", "o");
        home();
        files("Remote");
        menu("r.txt", "Copy");
        key(GLFW_KEY_ESCAPE, 0);
        files("Other");
        menu("o.txt", "Paste");
        until(() -> toast("Paste failed")); // a copy made on 127.0.0.1 would not reach the other host
        assertFalse(Files.exists(other.resolve("r.txt")));
    }

    @Test
    void renameAFile() throws Exception {
        Path dir = instance("Alpha", "a.txt", "A");
        home();
        files("Alpha");
        menu("a.txt", "Rename");
        // The Rename dialog's input starts with the current name.
        popup("a.txt", "b.txt", "Save");
        until(() -> rows().contains("b.txt"));
        assertEquals("A", Files.readString(dir.resolve("b.txt")));
        assertFalse(Files.exists(dir.resolve("a.txt")));
    }

    @Test
    void deleteFiles() throws Exception {
        Path dir = instance("Alpha", "a.txt", "A", "dir/x.txt", "X");
        home();
        files("Alpha");
        // Deleting a folder removes what it contains too.
        menu("dir", "Delete");
        until(() -> !rows().contains("dir"));
        assertFalse(Files.exists(dir.resolve("dir")));
        assertTrue(Files.exists(dir.resolve("a.txt")));
    }

    @Test
    void newFileAndNewFolder() throws Exception {
        Path dir = instance("Alpha", "dir/", "");
        home();
        files("Alpha");
        menu("dir", "New File");
        // Keeps the row widget so that a new listing can be detected by identity.
        Object listed = row("dir");
        popup("newfile.txt", "notes.txt", "Create");
        until(() -> row("dir") != listed); // the tree is listed again (else a late listing could drop the next right-click's selection)
        assertTrue(Files.isRegularFile(dir.resolve("dir/notes.txt")));
        click(row("dir"));
        until(() -> rows().contains("notes.txt"));
        menu("dir", "New Folder");
        // "NewFolder" is the dialog's default name.
        popup("NewFolder", "sub", "Create");
        // The folder sub is listed before the file notes.txt even though it sorts after it.
        until(() -> rows().equals(List.of("Alpha", "dir", "sub", "notes.txt")));
        assertTrue(Files.isDirectory(dir.resolve("dir/sub")));
    }
}

/*
 * Checks that the editor's open tabs and their unsaved text come back after it is closed and
 * opened again. The tests cover tabs from a local workspace, from an instance folder, from an SSH
 * host and from a BeldaVex server. Each test builds folders and instances with EditorTestBase
 * helpers and types into tabs. It reopens the editor from Home, then checks each restored tab's
 * text, dirty flag and provider metadata, and that the files on disk are unchanged.
 */
package beldavex.rebase.ui.screens.editor;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.StubFixture;
import beldavex.rebase.beldavex.api.models.ServerModels;
import org.junit.jupiter.api.Test;
import stubs.server.StubServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import static beldavex.rebase.UiDriver.*;
import static beldavex.rebase.beldavex.StubFixture.join;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

/** Open tabs and their unsaved text come back when the editor opens again, each through its file system. */
class EditorStateManagerTest extends EditorTestBase {
    /** Leaves the editor and opens it again from Home on the universal workspace. */
    private static void reopen(int tabs) throws Exception {
        // Escape leaves the editor for Home; the test then polls until the expected number of tabs
        // is restored.
        key(GLFW_KEY_ESCAPE, 0);
        click("Editor");
        until(() -> tabNames().size() == tabs);
    }

    private static FileEditorScreen.EditorContext tab(String name) {
        // A tab is found by its file name only; orElseThrow fails if there is none, and if two
        // tabs share a name the first in map order is returned.
        return editor().getTabContexts().entrySet().stream().filter(e -> e.getKey().getName().equals(name)).findFirst().orElseThrow().getValue();
    }

    private static void edit(String file, String typed) throws Exception {
        open(file);
        click(code());
        type(typed);
    }

    @Test
    void localTabsAndUnsavedText() throws Exception {
        String unsaved = "why???.txt"; // one '?' ends a group of three bytes, which standard Base64 writes as '/'
        // Checks the premise that the encoded full path contains a '/'; without one, the test
        // would not cover that case.
        assertTrue(Base64.getEncoder().encodeToString(home.resolve(unsaved).toString().getBytes(StandardCharsets.UTF_8)).contains("/"));
        Files.writeString(home.resolve(unsaved), "text");
        Files.writeString(home.resolve("clean.txt"), "clean");
        home();
        click("Editor");
        // A new workspace is made on the home folder, so the files below are opened as local
        // files.
        click(hinted("Manage Workspaces"));
        click("New Workspace");
        open("clean.txt");
        edit(unsaved, " more");
        reopen(2);
        assertEquals("clean", tab("clean.txt").editor.getText());
        assertTrue(tab(unsaved).editor.getText().contains(" more"), "the unsaved text is back");
        assertTrue(tab(unsaved).dirty);
        assertEquals("LOCAL", tab(unsaved).provider.getMetadata("type"));
        // The file on disk still holds its old content, so the unsaved text was restored without
        // being written to the file.
        assertEquals("text", Files.readString(home.resolve(unsaved)));
    }

    @Test
    void tabsOfAnInstance() throws Exception {
        Path dir = instance("Alpha", "a.txt", "one");
        home();
        files("Alpha");
        edit("a.txt", "+");
        reopen(1);
        assertEquals("UNIFIED", tab("a.txt").provider.getMetadata("type"), "reopened through the instance");
        assertTrue(tab("a.txt").editor.getText().contains("+"));
        // Ctrl+S saves the restored tab; the test waits until it is no longer dirty before reading
        // the file.
        keys(GLFW_KEY_S, GLFW_MOD_CONTROL);
        until(() -> !tab("a.txt").dirty);
        assertTrue(Files.readString(dir.resolve("a.txt")).contains("+"));
    }

    @Test
    void tabsOnAnSshHost() throws Exception {
        // This instance's backendConfig comes from sshConfig(), so its files are reached over SSH;
        // r.txt and s.txt are created in its folder.
        Path dir = instance("Remote", "instance.json", "{\"name\":\"Remote\",\"backendConfig\":" + sshConfig() + "}", "r.txt", "remote", "s.txt", "s");
        instance("Alpha", "a.txt", "a");
        home();
        files("Remote");
        open("s.txt");
        edit("r.txt", "!");
        key(GLFW_KEY_ESCAPE, 0);
        files("Alpha"); // another instance's editor, then the universal one: the tabs stay on the SSH host
        // Two tabs are expected here: s.txt and the edited r.txt.
        until(() -> tabNames().size() == 2);
        assertEquals("127.0.0.1", tab("r.txt").provider.getMetadata("host"), "reopened over SSH");
        reopen(2);
        assertEquals("127.0.0.1", tab("r.txt").provider.getMetadata("host"));
        assertEquals("s", tab("s.txt").editor.getText());
        assertTrue(tab("r.txt").editor.getText().contains("!"));
        // The remote file is unchanged, so the typed text exists only as unsaved state.
        assertEquals("remote", Files.readString(dir.resolve("r.txt")));
    }

    @Test
    void oneFileOnAnSshHostAndOnThisComputerIsTwoTabs() throws Exception {
        Path dir = instance("Remote", "instance.json", "{\"name\":\"Remote\",\"backendConfig\":" + sshConfig() + "}", "r.txt", "r");
        home();
        files("Remote");
        edit("r.txt", "ssh");
        key(GLFW_KEY_ESCAPE, 0);
        // Setting user.home to the instance folder makes the new local workspace cover the same
        // folder that the SSH instance uses.
        System.setProperty("user.home", dir.toString()); // a workspace of this computer on the same folder
        click("Editor");
        click(hinted("Manage Workspaces"));
        click("New Workspace");
        until(() -> rows().contains("r.txt"));
        click(row("r.txt"));
        until(() -> tabNames().size() == 2);
        click(code());
        type("here");
        reopen(2);
        for (var tab : editor().getTabContexts().values()) {
            boolean overSsh = "127.0.0.1".equals(tab.provider.getMetadata("host"));
            // Each tab keeps its own typed text after the "r": "rssh" over SSH and "rhere"
            // locally. Newlines are removed before the comparison.
            assertEquals(overSsh ? "rssh" : "rhere", tab.editor.getText().replace("\n", ""), "each tab has its own unsaved text");
        }
        assertEquals("r", Files.readString(dir.resolve("r.txt")));
    }

    @Test
    void tabsOnABeldaVexServer() throws Exception {
        // This test starts its own stub, points app at a new folder served by it, and stops the
        // stub in finally even if an assertion fails.
        StubServer stub = StubServer.start(0);
        try {
            app = StubFixture.newApp(stub);
            StubFixture.login(app);
            ServerModels.ClientServerView server = join(BeldaVex.getInstance().getApi().getServers()).getFirst();
            home();
            until(() -> labelled(server.name + " (BeldaVex)") != null);
            files(server.name + " (BeldaVex)");
            open("server.properties");
            reopen(1);
            FileEditorScreen.EditorContext tab = tab("server.properties");
            assertEquals(server.identifier, tab.provider.getMetadata("serverId"));
            // The text must start with "motd=", which shows the restored tab read
            // server.properties from the server again.
            assertTrue(tab.editor.getText().startsWith("motd="), "read again from the server");
        } finally {
            stub.stop();
        }
    }
}

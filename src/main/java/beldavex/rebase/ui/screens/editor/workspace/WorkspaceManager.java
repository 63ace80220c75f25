package beldavex.rebase.ui.screens.editor.workspace;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import beldavex.rebase.Rebase;
import beldavex.rebase.util.RebaseLogger;

/**
 * The editor's workspaces (named folders), kept in {@value #FILE_NAME} in the application folder with the one
 * last made active. A manager reads the file when it is made and writes it on every change; the "universal"
 * workspace (no folder) always exists.
 */
public class WorkspaceManager {
    public static final String FILE_NAME = "workspaces.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file = Rebase.get().getConfigManager().getApplicationDir().resolve(FILE_NAME);
    private State state;

    private static class State {
        String active;
        List<Workspace> workspaces = new ArrayList<>();
    }

    public static class Workspace {
        public String id;
        public String name;
        public String path;
        public boolean showExplorer = true;
        public List<String> expandedPaths;
        public boolean remote;
        public String remoteHost;

        /** The folder, or null for a workspace without one (the universal one). */
        public Path getPath() { return path == null || path.isBlank() ? null : Path.of(path); }
    }

    public WorkspaceManager() {
        try {
            if (Files.isRegularFile(file)) state = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), State.class);
        } catch (Exception e) {
            RebaseLogger.log("Could not read " + file + ": " + e.getMessage());
        }
        if (state == null) state = new State();
        if (state.workspaces == null) state.workspaces = new ArrayList<>();
        state.workspaces.removeIf(w -> w == null || w.id == null);
        if (find("universal") == null) {
            Workspace u = new Workspace();
            u.id = "universal";
            u.name = "Universal";
            u.path = "";
            state.workspaces.addFirst(u);
        }
    }

    private Workspace find(String id) {
        for (Workspace w : state.workspaces) if (w.id.equals(id)) return w;
        return null;
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(state), StandardCharsets.UTF_8);
        } catch (IOException e) {
            RebaseLogger.log("Could not save " + file + ": " + e.getMessage());
        }
    }

    public List<Workspace> getWorkspaces() { return state.workspaces; }

    /** The active workspace; the universal one when none was chosen. */
    public Workspace getActiveWorkspace() {
        Workspace w = state.active == null ? null : find(state.active);
        return w != null ? w : find("universal");
    }

    public void setActiveWorkspace(String id) {
        if (find(id) == null) return;
        state.active = id;
        save();
    }

    /** The first workspace whose folder is this path. */
    public Workspace findByPath(String path) {
        if (path == null || path.isBlank()) return null;
        Path p = Path.of(path).normalize();
        for (Workspace w : state.workspaces) if (w.getPath() != null && w.getPath().normalize().equals(p)) return w;
        return null;
    }

    public Workspace findByName(String name) {
        for (Workspace w : state.workspaces) if (w.name != null && w.name.equals(name)) return w;
        return null;
    }

    /** The universal workspace always exists (it is made when the manager is); nothing else is needed. */
    public void ensureDefaults() {
        save();
    }

    /** Stores the workspace's fields in place of the one with its id. */
    public void updateWorkspace(Workspace ws) {
        List<Workspace> list = state.workspaces;
        for (int i = 0; i < list.size(); i++) if (list.get(i).id.equals(ws.id)) list.set(i, ws);
        save();
    }

    /** A new workspace on a folder of this computer; its name is made unique ("Name 2", ...), as names pick workspaces. */
    public Workspace addLocalWorkspace(String name, String path, boolean showExplorer) {
        Workspace w = new Workspace();
        w.id = UUID.randomUUID().toString();
        w.name = name;
        for (int n = 2; findByName(w.name) != null; n++) w.name = name + " " + n;
        w.path = path;
        w.showExplorer = showExplorer;
        state.workspaces.add(w);
        save();
        return w;
    }

    public void removeWorkspace(String id) {
        if ("universal".equals(id)) return;
        state.workspaces.removeIf(w -> w.id.equals(id));
        if (id.equals(state.active)) state.active = "universal";
        save();
    }
}

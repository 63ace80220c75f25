/*
 * Saves and restores the file editor's open tabs and explorer expansion across sessions, through
 * TabsPersistenceManager keys of the form "editor:<workspace key>". saveState files each open tab
 * under the first workspace it belongs to (same local or remote origin and host, path under the
 * root), or under the global key. It also writes each dirty buffer's text into a file in the
 * unsaved directory, named by an encoded file key. loadState reads the current workspace's state,
 * the global state and every other workspace's state, opens each distinct file once with its
 * provider rebuilt from stored metadata and any unsaved text, then selects the remembered active
 * tab after all opens finish. populateDescriptor writes provider metadata and resolveProvider
 * reads it back, so the two must agree on type names and extras keys.
 */
package beldavex.rebase.ui.screens.editor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.Rebase;
import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.api.unified.adapter.UnifiedFileSystemProvider;
import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.impl.LocalBackend;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.ui.screens.editor.workspace.WorkspaceManager;
import beldavex.rebase.ui.session.TabsPersistenceManager;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.TabsManager;

public class EditorStateManager {
    private final FileEditorScreen screen;

    /**
     * Workspace key for tabs outside every known workspace; it is saved as "editor:ws:global", and
     * its saved active index is always -1.
     */
    private static final String GLOBAL_KEY = "ws:global";
    /**
     * Holds one file per dirty tab, named by its URL-safe Base64 content id, so a later save
     * overwrites the earlier text for the same file on the same provider.
     */
    private final Path unsavedDir;

    public EditorStateManager(FileEditorScreen screen) {
        this.screen = screen;
        // Resolved beside the instances directory: its parent, then data/editor, then unsaved
        // below that.
        Path configDir = Rebase.get().getInstancesDir().getParent().resolve("data").resolve("editor");
        this.unsavedDir = configDir.resolve("unsaved");
        try {
            // A failure here is only logged; saveState creates the directory again before each
            // write, so a later save can still succeed.
            Files.createDirectories(unsavedDir);
        } catch (IOException e) {
            RebaseLogger.log("Could not create editor session directory: " + e.getMessage());
        }
    }

    /**
     * Persist open files per workspace. Tabs are stored under the key of the workspace that
     * contains them, or under the global key if no workspace does.
     */
    public void saveState() {
        // Editor state is not persisted when running inside a desktop window
    	if (screen.isDesktopWindow()) {
            return;
    	}

        WorkspaceManager wm = new WorkspaceManager();
        List<WorkspaceManager.Workspace> allWorkspaces = wm.getWorkspaces();

        // categorize open tabs by workspace membership so tabs persist independent of active selection
        Map<String, List<TabsManager.Tab>> perWorkspace = new HashMap<>();
        List<TabsManager.Tab> globalTabs = new ArrayList<>();

        Map<TabsManager.Tab, FileEditorScreen.EditorContext> openTabs = screen.getTabContexts();
        for (Map.Entry<TabsManager.Tab, FileEditorScreen.EditorContext> entry : openTabs.entrySet()) {
            FileEditorScreen.EditorContext context = entry.getValue();
            if (context == null) continue;

            boolean assigned = false;
            // Only the first matching workspace in list order takes the tab, so when workspace
            // roots are nested the tab goes to whichever of them comes first.
            for (WorkspaceManager.Workspace w : allWorkspaces) {
                if (belongsToWorkspace(context, w)) {
                    String wk = getWorkspaceKeyFor(w);
                    perWorkspace.computeIfAbsent(wk, k -> new ArrayList<>()).add(entry.getKey());
                    assigned = true;
                    break;
                }
            }
            if (!assigned) {
                globalTabs.add(entry.getKey());
            }
        }

        // Save tabs per workspace; if a workspace has zero tabs, write an explicit empty state
        Set<String> allWorkspaceKeys = new HashSet<>();
        for (WorkspaceManager.Workspace w : allWorkspaces) allWorkspaceKeys.add(getWorkspaceKeyFor(w));

        // Looping over every known workspace key, rather than over perWorkspace, is what makes a
        // workspace whose tabs were all closed get its old list replaced.
        for (String wk : allWorkspaceKeys) {
            List<TabsManager.Tab> list = perWorkspace.getOrDefault(wk, new ArrayList<>());
            List<TabsPersistenceManager.TabDescriptor> tdList = new ArrayList<>();

            for (TabsManager.Tab tab : list) {
                FileEditorScreen.EditorContext context = screen.getTabContexts().get(tab);
                if (context == null) continue;

                TabsPersistenceManager.TabDescriptor td = new TabsPersistenceManager.TabDescriptor();
                td.path = context.path.toString();
                populateDescriptor(td, context.provider);

                // The content id is the URL-safe Base64 of fileKey, so it contains no '/' and
                // works as a single file name under unsavedDir. loadState reads it back from the
                // extras rather than recomputing it. A clean tab gets no id, and any older unsaved
                // file for it is left in place.
                String contentId = Base64.getUrlEncoder().encodeToString(fileKey(context.path, context.provider).getBytes(StandardCharsets.UTF_8));
                if (context.dirty) {
                    td.extras.put("unsaved_content_id", contentId);
                    try {
                        Path unsavedPath = unsavedDir.resolve(contentId);
                        Files.createDirectories(unsavedDir);
                        // Write failures are swallowed: the descriptor still carries the id, and
                        // on load the file is opened with whatever that unsaved file holds, or
                        // with no unsaved text if the file is absent.
                        Files.writeString(unsavedPath, context.editor.getText());
                    } catch (IOException ignored) {
                    }
                }
                tdList.add(td);
            }

            // Find index of active tab
            int activeIdx = -1;
            // The active tab is searched for only in this workspace's own list, so only the
            // workspace that holds it saves an index; every other workspace saves -1.
            TabsManager.Tab activeTab = screen.tabs() != null ? screen.tabs().getActiveTab() : null;
            if (activeTab != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) == activeTab) {
                        activeIdx = i;
                        break;
                    }
                }
            }

            // Workspaces without tabs are saved with an empty list
            TabsPersistenceManager.save("editor:" + wk, tdList, activeIdx);
        }

        // Save global tabs (tabs not associated to any known workspace)
        List<TabsPersistenceManager.TabDescriptor> gList = new ArrayList<>();
        // Same descriptor building as in the workspace loop, applied to the tabs that no workspace
        // claimed.
        for (TabsManager.Tab tab : globalTabs) {
            FileEditorScreen.EditorContext context = screen.getTabContexts().get(tab);
            if (context == null) continue;
            TabsPersistenceManager.TabDescriptor td = new TabsPersistenceManager.TabDescriptor();
            td.path = context.path.toString();
            populateDescriptor(td, context.provider);

            String contentId = Base64.getUrlEncoder().encodeToString(fileKey(context.path, context.provider).getBytes(StandardCharsets.UTF_8));
            if (context.dirty) {
                td.extras.put("unsaved_content_id", contentId);
                try {
                    Path unsavedPath = unsavedDir.resolve(contentId);
                    Files.createDirectories(unsavedDir);
                    Files.writeString(unsavedPath, context.editor.getText());
                } catch (IOException ignored) {
                }
            }
            gList.add(td);
        }
        // The global scope never stores an active index; loadState restores only the current
        // workspace's index.
        TabsPersistenceManager.save("editor:" + GLOBAL_KEY, gList, -1);
    }

    /**
     * Loads persisted state (workspace + global) and returns a future that completes when
     * all files have been opened (active tab selection happens after opens).
     */
    public CompletableFuture<Void> loadState() {
        // Never load/replace global state when inside a desktop window
        if (screen.isDesktopWindow()) {
            return CompletableFuture.completedFuture(null);
        }
        
        // The current key comes from the screen rather than from WorkspaceManager, and this
        // state's active index is the one restored at the end.
        TabsPersistenceManager.LoadedState wsState = TabsPersistenceManager.load("editor:" + getWorkspaceKey());
        TabsPersistenceManager.LoadedState gState = TabsPersistenceManager.load("editor:" + GLOBAL_KEY);

        // Aggregate all persisted tabs across workspaces so tabs follow the user even when switching workspace
        WorkspaceManager wm = new WorkspaceManager();
        List<WorkspaceManager.Workspace> wlist = wm.getWorkspaces();

        // Order matters: deduplication below keeps the first descriptor for each file, so the
        // current workspace's entry, with its unsaved text, wins over the global and other
        // workspaces' entries.
        List<TabsPersistenceManager.TabDescriptor> allDescriptors = new ArrayList<>();
        // include current workspace persisted state first
        allDescriptors.addAll(wsState.tabs());
        allDescriptors.addAll(gState.tabs());

        // then include tabs from all other workspaces so they are available when user switches workspace
        String currentWorkspaceKey = getWorkspaceKey();
        for (WorkspaceManager.Workspace w : wlist) {
            String key = getWorkspaceKeyFor(w);
            // Skipped because this workspace's state was already added first.
            if (key.equals(currentWorkspaceKey)) continue;
            TabsPersistenceManager.LoadedState other = TabsPersistenceManager.load("editor:" + key);
            allDescriptors.addAll(other.tabs());
        }

        Set<String> openedPaths = new HashSet<>();
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (TabsPersistenceManager.TabDescriptor td : allDescriptors) {
            if (td.path == null || td.path.isBlank()) continue;
            Path path = Paths.get(td.path);
            FileSystemProvider provider = resolveProvider(td);
            // The key includes the provider's place, so the same path on two different hosts opens
            // as two tabs, while the same file saved in two scopes opens once.
            if (!openedPaths.add(fileKey(path, provider))) continue; // deduplicate across scopes

            String unsavedContentId = td.extras.get("unsaved_content_id");
            String unsavedContent = null;
            // A missing or unreadable unsaved file leaves unsavedContent null, and openFile then
            // receives null for it.
            if (unsavedContentId != null) {
                try {
                    Path unsavedPath = unsavedDir.resolve(unsavedContentId);
                    if (Files.exists(unsavedPath)) {
                        unsavedContent = Files.readString(unsavedPath);
                    }
                } catch (IOException ignored) {
                }
            }

            // Each returned future is collected so that tab selection waits until every file has
            // been opened.
            futures.add(screen.openFile(path, provider, unsavedContent, false));
        }

        // With nothing to open, no tab selection is attempted.
        if (futures.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        // allOf completes exceptionally if any open fails, and thenRun's selection is then
        // skipped. The selection is handed to ScreenManager.execute instead of running on the
        // completing thread.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    int idx = wsState.activeIndex();
                    // The saved index points into wsState.tabs(), not into the open tab list, so
                    // it is resolved through that descriptor's path rather than used as a tab
                    // position.
                    if (idx >= 0 && wsState.tabs().size() > idx) {
                        TabsPersistenceManager.TabDescriptor atd = wsState.tabs().get(idx);
                        if (atd.path != null) {
                            int target = findTabIndexByPath(atd.path);
                            if (target >= 0) screen.setActiveTab(target);
                        }
                    } else if (!screen.tabs().getTabs().isEmpty()) {
                        screen.setActiveTab(0);
                    }
                }));
    }

    /**
     * A non-blank serverId marks the descriptor as type "beldavex" and is kept in extras;
     * otherwise the provider's type is lowercased, or "local" when the provider reports none.
     * host, hostId, user and port are copied only when present. A null descriptor or provider is
     * left as it is.
     */
    private void populateDescriptor(TabsPersistenceManager.TabDescriptor td, FileSystemProvider provider) {
        if (td == null || provider == null) return;
        String type = provider.getMetadata("type");
        String host = provider.getMetadata("host");
        String hostId = provider.getMetadata("hostId");
        String user = provider.getMetadata("user");
        String port = provider.getMetadata("port");
		String serverId = provider.getMetadata("serverId");
		if (serverId != null && !serverId.isBlank()) {
			td.apiType = "beldavex";
			td.extras.put("serverId", serverId);
		} else {
			td.apiType = type == null ? "local" : type.toLowerCase(Locale.ROOT);
		}
        if (host != null) td.apiHost = host;
        if (hostId != null) td.extras.put("hostId", hostId);
        if (user != null) td.extras.put("user", user);
        if (port != null) td.extras.put("port", port);

        if (provider instanceof UnifiedFileSystemProvider unified) { // the instance whose files these are, not the editor's
            // Matching is by identity of the file system object; when several instances match, the
            // last one in the list sets instanceId.
            for (Instance i : InstanceManager.getInstance().getLocalInstances()) if (i.getBackend().getFileSystem() == unified.getFiles()) td.extras.put("instanceId", i.getInstanceId());
        }
    }

    /**
     * Reverses populateDescriptor: a serverId forces "beldavex", "ssh" and "remote" both build an
     * SSH backend, and "unified" uses an instance when one is found. Every other type, including
     * "local" and unknown ones, and every case that cannot be resolved falls back to a local
     * provider.
     */
    private FileSystemProvider resolveProvider(TabsPersistenceManager.TabDescriptor td) {
        if (td == null) return createLocalProvider();
        String serverId = td.extras.get("serverId");
        String type = td.apiType == null ? "local" : td.apiType.toLowerCase(Locale.ROOT);
        if (serverId != null && !serverId.isBlank()) {
            type = "beldavex";
        }

		if ("beldavex".equalsIgnoreCase(type)) {
			return createRemoteProvider("BELDAVEX", td, serverId);
		}

		if ("ssh".equalsIgnoreCase(type) || "remote".equalsIgnoreCase(type)) {
			return createRemoteProvider("SSH", td, null);
		}

		if ("unified".equalsIgnoreCase(type)) {
            FileSystemProvider unified = resolveUnifiedProvider(td);
            if (unified != null) return unified;
        }
        return createLocalProvider();
    }

    /**
     * Starts from the screen's current instance, but a non-blank stored instanceId replaces it
     * even when that lookup yields null. A null result makes resolveProvider fall back to a local
     * provider.
     */
    private FileSystemProvider resolveUnifiedProvider(TabsPersistenceManager.TabDescriptor td) {
        Instance instance = screen.getInstanceContext();
        if (td.extras.get("instanceId") != null) {
            String instanceId = td.extras.get("instanceId");
            if (instanceId != null && !instanceId.isBlank()) {
                instance = InstanceManager.getInstance().getInstanceById(instanceId);
            }
        }
        if (instance != null) {
            return new UnifiedFileSystemProvider(InstanceApi.of(instance).files());
        }
        return null;
    }

	/**
	 * Falls back to local when the credentials lack what the backend needs: a serverId for
	 * BELDAVEX, or for SSH either a hostId or both host and user. Example: an SSH descriptor with
	 * a host but no user or hostId, and no saved remote host to supply them, opens locally.
	 */
	private FileSystemProvider createRemoteProvider(String backendType, TabsPersistenceManager.TabDescriptor td, String serverId) {
		Map<String, String> creds = buildCredentials(td);
		if ("BELDAVEX".equalsIgnoreCase(backendType) && (serverId == null || serverId.isBlank())) {
			return createLocalProvider();
		}

		String host = creds.get("host");
		String hostId = creds.get("hostId");
		String user = creds.get("user");
		if (!"BELDAVEX".equalsIgnoreCase(backendType) && (hostId == null || hostId.isBlank()) && (host == null || host.isBlank() || user == null || user.isBlank())) {
			return createLocalProvider();
		}

		if (serverId != null && !serverId.isBlank()) {
			// The server id reaches the backend as the identifier credential.
			creds.put("identifier", serverId);
		}

		BackendConfig config = new BackendConfig(backendType, creds);
		// The backend is obtained through an Instance given this config, named after the backend
		// type and rooted at "/". A null backend also falls back to local.
		Instance dummy = new Instance(backendType + " Host", "", "/");
		dummy.setBackendConfig(config);
		ServerBackend backend = dummy.getBackend();
		return backend != null ? backend.getFileSystem() : createLocalProvider();
	}

    @SuppressWarnings("deprecation")
    private Map<String, String> buildCredentials(TabsPersistenceManager.TabDescriptor td) {
        Map<String, String> creds = new HashMap<>();
        if (td.apiHost != null && !td.apiHost.isBlank()) creds.put("host", td.apiHost);
        String hostId = td.extras.get("hostId");
        String user = td.extras.get("user");
        String port = td.extras.get("port");
        if (hostId != null && !hostId.isBlank()) creds.put("hostId", hostId);
        if (user != null && !user.isBlank()) creds.put("user", user);
        if (port != null && !port.isBlank()) creds.put("port", port);

        RemoteHost resolved = findRemoteHost(hostId, td.apiHost, user);
        if (resolved != null) {
            if (resolved.hostId != null)
                creds.putIfAbsent("hostId", resolved.hostId);
            if (resolved.getIp() != null)
                creds.putIfAbsent("host", resolved.getIp());
            if (resolved.getUser() != null)
                creds.putIfAbsent("user", resolved.getUser());
            // When the descriptor had no port, the host's numeric port is filled in as a decimal
            // string.
            creds.putIfAbsent("port", String.valueOf(resolved.getPort()));
			String password = resolved.getPassword();
			if (password != null && !password.isBlank())
				creds.putIfAbsent("password", password);
			creds.putIfAbsent("authMode", resolved.getAuthMode());
			if (resolved.getKeyPath() != null && !resolved.getKeyPath().isBlank())
				creds.putIfAbsent("keyPath", resolved.getKeyPath());
			String passphrase = resolved.getKeyPassphrase();
			if (passphrase != null && !passphrase.isBlank())
				creds.putIfAbsent("keyPassphrase", passphrase);
		}

		return creds;
	}
	
	/**
	 * Makes three passes over the saved hosts in falling precision: exact hostId, then IP and user
	 * together, then IP alone. The first host in list order wins each pass. Any exception while
	 * reading the hosts ends the search with null.
	 */
	private RemoteHost findRemoteHost(String hostId, String host, String user) {
		try {
			for (RemoteHost h : InstanceManager.getInstance().getRemoteHosts()) {
				if (hostId != null && hostId.equals(h.hostId))
					return h;
			}
			if (host != null && user != null) {
				for (RemoteHost h : InstanceManager.getInstance().getRemoteHosts()) {
					if (host.equals(h.getIp()) && user.equals(h.getUser()))
						return h;
				}
			}
			if (host != null) {
				for (RemoteHost h : InstanceManager.getInstance().getRemoteHosts()) {
					if (host.equals(h.getIp()))
						return h;
				}
			}
		} catch (Exception ignored) {
		}
		return null;
	}

    /**
     * Builds a new LOCAL backend with empty settings on every call and returns its file system.
     */
    private FileSystemProvider createLocalProvider() {
        return new LocalBackend(new BackendConfig("LOCAL", new HashMap<>()), null).getFileSystem();
    }

    /**
     * Persist explorer expanded paths for this workspace.
     */
    public void saveExplorerState(List<Path> expanded) {
        String wk = getWorkspaceKey();
        List<TabsPersistenceManager.TabDescriptor> tdList = new ArrayList<>();
        screen.getActiveWorkspaceEntry();
        // Type and host come from the screen's instance context, not from the paths, so all
        // expanded paths in one save share them; with no instance or backend the type is "local"
        // and no host is set.
        String apiType = (screen.getInstanceContext() != null && screen.getInstanceContext().getBackend() != null)
                ? screen.getInstanceContext().getBackend().getFileSystem().getMetadata("type") : "local";
        if (apiType == null) apiType = "local";
        String apiHost = (screen.getInstanceContext() != null && screen.getInstanceContext().getBackend() != null)
                ? screen.getInstanceContext().getBackend().getFileSystem().getMetadata("host") : null;
        for (Path p : expanded) {
            TabsPersistenceManager.TabDescriptor td = new TabsPersistenceManager.TabDescriptor();
            // Paths are stored with forward slashes, and loadExplorerState turns them back into
            // Paths unchanged.
            td.path = normalize(p);
            td.apiType = apiType;
            if (apiHost != null) td.apiHost = apiHost;
            tdList.add(td);
        }
        // Explorer state reuses the tab store under its own ":explorer" suffix, so it stays
        // separate from the workspace's tab list; no active index is kept.
        TabsPersistenceManager.save("editor:" + wk + ":explorer", tdList, -1);
    }

    /**
     * Load explorer expanded paths for this workspace.
     */
    public List<Path> loadExplorerState() {
        String wk = getWorkspaceKey();
        TabsPersistenceManager.LoadedState state = TabsPersistenceManager.load("editor:" + wk + ":explorer");
        List<Path> paths = new ArrayList<>();
        // Only each descriptor's path is used on load; the stored type and host are ignored, and
        // blank paths are skipped.
        for (TabsPersistenceManager.TabDescriptor td : state.tabs()) {
            if (td.path == null || td.path.isBlank()) continue;
            paths.add(Paths.get(td.path));
        }
        return paths;
    }

    /**
     * A tab counts as remote when its provider type is set and is not LOCAL in any letter case, so
     * a null type counts as local. Remote workspaces accept only remote tabs with exactly the same
     * host string, and local ones accept only local tabs.
     */
    private boolean belongsToWorkspace(FileEditorScreen.EditorContext context, WorkspaceManager.Workspace w) {
        if (w == null || w.getPath() == null) return false;
        // Workspace remote/local flag must match tab origin
        boolean wsRemote = w.remote;
        String providerType = context.provider.getMetadata("type");
        boolean isTabRemote = providerType != null && !"LOCAL".equalsIgnoreCase(providerType);
        if (wsRemote) {
            // only tabs from same remote host
            if (!isTabRemote) return false;
            String tabHost = context.provider.getMetadata("host");
            if (tabHost == null || w.remoteHost == null || !Objects.equals(tabHost, w.remoteHost)) return false;
        } else {
            if (isTabRemote) return false;
        }
        // The comparison is case-insensitive and uses forward slashes, and the trailing slash on
        // the root stops matches on sibling folders. Example: root C:\Work becomes c:/work/, so
        // c:/work/a.txt and c:/work itself match, but c:/workbench/x does not.
        String rootStr = normalize(w.getPath()).toLowerCase(Locale.ROOT);
        String pathStr = normalize(context.path).toLowerCase(Locale.ROOT);
        if (!rootStr.endsWith("/")) rootStr = rootStr + "/";
        return pathStr.equals(rootStr.substring(0, rootStr.length() - 1)) || pathStr.startsWith(rootStr);
    }

    /**
     * Compares the stored path string exactly with each tab's path, ignoring the provider, and
     * returns the first hit or -1.
     */
    private int findTabIndexByPath(String path) {
        List<TabsManager.Tab> tabs = screen.tabs().getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            FileEditorScreen.EditorContext ctx = screen.getTabContexts().get(tabs.get(i));
            if (ctx != null && Objects.equals(ctx.path.toString(), path)) return i;
        }
        return -1;
    }

    // A file on one host (or BeldaVex server): the same path on another is another file
    private static String fileKey(Path path, FileSystemProvider provider) {
        // Used both for load-time deduplication and, Base64-encoded, as the unsaved-content file
        // name. Example: /srv/a.yml on a provider whose place is P gives "/srv/a.yml@P".
        return path + "@" + WorkspaceTreeExplorer.place(provider);
    }

    private String normalize(Path p) {
        // Only backslashes change; letter case and trailing slashes are kept, and callers
        // lowercase when they need to.
        return p.toString().replace('\\', '/');
    }

    private void clearPrefixDummy(String prefix) {
    }

    private String getWorkspaceKey() {
        // Delegates to the screen, so the current scope is whatever the screen reports at call
        // time.
        return screen.getWorkspaceKeyForPersistence();
    }

    private String getWorkspaceKeyFor(WorkspaceManager.Workspace w) {
        // Example: id 7 gives "ws:7"; no id with root /home/u/proj gives "ws:path:/home/u/proj";
        // no id and no root gives "ws:path:universal".
        if (w != null && w.id != null) return "ws:" + w.id;
        // fallback: derive from path only if id missing
        Path root = w != null ? w.getPath() : null;
        String rootStr = root != null ? root.toString() : "universal";
        return "ws:path:" + rootStr;
    }
	
}

/*
 * Runs a tabbed code editor over files reached through a FileSystemProvider, which is either an
 * instance's files or the local disk. Each tab has one EditorContext holding its path, editor
 * widget, completion controller, dirty flag and status-bar widgets. Opening, saving and renaming
 * go through the provider's futures and return to the UI thread through ScreenManager.execute
 * before touching widgets or the tab map. Language-server features come from LspManager sessions
 * that bindLsp attaches per tab, and edits or document requests from the server arrive through
 * EditorClientBridge. Files requested before init has built the tabs wait in pendingOpens and are
 * opened once the saved editor state has finished loading.
 */
package beldavex.rebase.ui.screens.editor;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.lsp4j.ApplyWorkspaceEditResponse;
import org.eclipse.lsp4j.CreateFile;
import org.eclipse.lsp4j.DeleteFile;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.RenameFile;
import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.ShowDocumentResult;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

import beldavex.rebase.Rebase;
import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.api.unified.adapter.UnifiedFileSystemProvider;
import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.impl.LocalBackend;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.ui.screens.editor.completion.CodeCompletionController;
import beldavex.rebase.ui.screens.editor.lsp.LspDiagnosticEntry;
import beldavex.rebase.ui.screens.editor.lsp.LspManager;
import beldavex.rebase.ui.screens.editor.lsp.LspProvisioner;
import beldavex.rebase.ui.screens.editor.lsp.LspSession;
import beldavex.rebase.ui.screens.editor.workspace.WorkspaceManager;
import beldavex.rebase.ui.widgets.editor.CodeEditorWidget;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rescreen.Main;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.desktop.DesktopWindowBehaviorProvider;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.SidePanel;
import beldavex.rescreen.ui.rescreen.StatusBarBuilder;
import beldavex.rescreen.ui.rescreen.TabStatusContext;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.rescreen.layout.FillLayout;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.ContextMenuWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.Notification;

/**
 * Screen that also acts as a desktop-window app: the three getters supply its id, title and icon,
 * and getDesktopWindowBehavior with mergeIntoExistingDesktopWindow let a second open request reuse
 * an existing editor window.
 */
public class FileEditorScreen extends ReScreen implements DesktopWindowBehaviorProvider {
    /**
     * Static, so one binder is shared by every editor screen; bindEditorDecorations hands it each
     * tab after creation and after each save, and does nothing while it is null.
     */
    private static Consumer<EditorDecorationBinding> editorDecorationBinder;
	private static final int STATUS_PAD = 15;
	private final Screen parent;
	private final Instance instanceContext;
    /**
     * Keyed by the tab objects themselves; createFileTab adds entries, onTabClosed removes them,
     * and the screen closes once the map becomes empty.
     */
    private final Map<TabsManager.Tab, EditorContext> tabContexts = new HashMap<>();
	private WorkspaceTreeExplorer treeExplorer;
	private final Path workspaceRoot;
	private final FileSystemProvider workspaceProvider;
	private final Path initialOpenFile;
	private final Path configDir;
	private final LspManager lspManager;
	private EditorStateManager stateManager;
	private WorkspaceManager workspaceManager;
    private WorkspaceManager.Workspace activeWorkspace;
	private SidePanel explorerSidePanel;
	/**
	 * Files requested through requestOpenFile before init has built the tabs manager; init copies,
	 * clears and opens them after the saved state loads.
	 */
	private final List<PendingOpen> pendingOpens = new ArrayList<>();
	/**
	 * One search mode is shared by the header and by every tab container, so the header query
	 * applies to whichever editor is active.
	 */
	private final ReScreen.SearchMode editorSearchMode = new ReScreen.SearchMode(false);
	/**
	 * Used as a stack: openDefinitionTarget appends the position being left and navigateBack pops
	 * the newest one.
	 */
	private final Deque<NavigationPoint> navigationHistory = new ArrayDeque<>();
	/**
	 * A single bridge serves every LSP session; bindLsp hands it to each session it attaches.
	 */
	private final LspSession.ClientBridge lspClientBridge = new EditorClientBridge();

	@Override
	public String getDesktopAppId() {
        return "file-editor";
	}

	@Override
	public String getDesktopAppTitle() {
        return "File Editor";
	}

	@Override
	public String getDesktopAppIconPath() {
		return "edit.png";
	}

	/**
	 * Convenience constructor with no file to open. When an instance is given the provider wraps
	 * that instance's files, otherwise it is the local backend's file system built from a "LOCAL"
	 * config.
	 */
	public FileEditorScreen(Screen parent, Instance instanceContext, Path workspaceRoot, Path configDir) {
		this(parent, instanceContext, instanceContext != null
				? new UnifiedFileSystemProvider(InstanceApi.of(instanceContext).files())
				: new LocalBackend(new BackendConfig("LOCAL", new HashMap<>()), null).getFileSystem(), workspaceRoot,
				null, configDir);
	}

	/**
	 * Same provider choice as the shorter constructor, but also records a file for init to open
	 * once the saved state has loaded.
	 */
	public FileEditorScreen(Screen parent, Instance instanceContext, Path workspaceRoot, Path initialFileToOpen,
			Path configDir) {
		this(parent, instanceContext, instanceContext != null
				? new UnifiedFileSystemProvider(InstanceApi.of(instanceContext).files())
				: new LocalBackend(new BackendConfig("LOCAL", new HashMap<>()), null).getFileSystem(), workspaceRoot,
				initialFileToOpen, configDir);
	}

	/**
	 * Order matters here. The workspace manager must exist before resolveActiveWorkspace and the
	 * dropdown read it. The tabs manager is built before loadState, so the pending and initial
	 * files opened in its callback have a tab bar to go into, and they are opened only after that
	 * load completes.
	 */
	@Override	public void init() {
		super.init();
		Main.setTitle(Rebase.get().getName() +" | "+ "Editing");
		workspaceManager = new WorkspaceManager();
		activeWorkspace = resolveActiveWorkspace();
		stateManager = new EditorStateManager(this);
		DropDownWidget<String> workspaceDropdown = buildWorkspaceDropdown();
		header().reset();
		header().addLeft(workspaceDropdown);
		header().addLeft(new SquareButtonWidget.Builder().imagePath("edit.png").hint("Manage Workspaces").onClick(this::openWorkspaceManager).build());
		// Only outside desktop mode does the header get its own close button; Escape still reaches
		// closeScreen in both modes.
		if(!Config.desktopMode) header().addRight("close.png", this::closeScreen, "");
		header().addRight("panel.png", this::toggleExplorer, "Toggle Explorer");
		header().addLeft("save.png", this::saveActive, "Save");
		header().addLeft("newFile.png", this::createUntitled, "New File");
		setupEditorSearch();
		header().setSearchMode(editorSearchMode, true);
		header().build();
		statusBar().size(14).build();

		explorerSidePanel = createSidePanel("explorer");
		// The panel sits below the 60-pixel header and tab strip and stops above the status bar.
		// For a 480-pixel-high screen its height is 480 - 60 - 5 - 15 = 400.
		explorerSidePanel.width(200).y(60).height(this.height - 60 - 5 - STATUS_PAD);
		// Without a workspace path there is nothing to browse, so the explorer stays hidden and
		// treeExplorer stays null; later uses check for that null.
		boolean showExplorer = activeWorkspace != null && activeWorkspace.getPath() != null;
		if (showExplorer) {
			if(activeWorkspace.showExplorer) explorerSidePanel.show();
			explorerSidePanel.container().layout(new ManagedLayout()).columns(1).padding(0).scrolling(true);
			treeExplorer = new WorkspaceTreeExplorer(this, explorerSidePanel.container(), this::onExplorerOpenFile);
			treeExplorer.setWorkspace(activeWorkspace.getPath(), resolveProviderForWorkspace(activeWorkspace), false);
			// Stores the expanded folders as path strings on the workspace, so the loop below can
			// expand the same folders on the next init.
			treeExplorer.setOnExpandedStateChanged(paths -> {
				if(activeWorkspace != null) {
					List<String> list = new ArrayList<String>();
					for(Path p : paths) list.add(p.toString());
					activeWorkspace.expandedPaths = list;
					workspaceManager.updateWorkspace(activeWorkspace);
				}
			});
			if(activeWorkspace != null && activeWorkspace.expandedPaths != null) {
				for(String s : activeWorkspace.expandedPaths) {
					Path p = Paths.get(s);
					treeExplorer.expandToPath(p);
				}
			}
		} else {
            explorerSidePanel.hide();
		}

		tabs().builder()
				.position(5, 36)
				.size(this.width - 10, 18)
				.allowAdd(false)
				.allowClose(true)
				.allowReorder(true)
				.allowRename(true)
				.onTabSelected(this::onTabSelected)
				.onTabClosed(this::onTabClosed)
				.onTabRenamed(this::onTabRenamed)
				.onTabsReordered(this::onTabsReordered)
				.build();

		// The callback's widget work is posted through execute. Pending opens are copied and the
		// list cleared before opening, so each queued request is handled once.
		stateManager.loadState().thenRun(() -> ScreenManager.getInstance().execute(() -> {
			if(!pendingOpens.isEmpty()) {
				List<PendingOpen> toOpen = new ArrayList<PendingOpen>(pendingOpens);
				pendingOpens.clear();
				for(PendingOpen po : toOpen) {
					openFile(po.path, po.provider, null, true);
				}
			}
			if(initialOpenFile != null) {
				Path parentDir = initialOpenFile.getParent();
				// Expands the explorer down to the initial file's folder so the file is visible in
				// the tree; the parent is null for a bare file name, and then this step is
				// skipped.
				if(treeExplorer != null && parentDir != null) treeExplorer.expandToPath(parentDir);
				openFile(initialOpenFile, workspaceProvider, null, true);
			}
			updateCompletionEnabledForActive();
			updateActiveStatusBar();
		}));
	}

	/**
	 * Switching tabs moves the visible container and enables completion only for the new tab. It
	 * also runs the header's current search text against the newly active editor.
	 */
	private void onTabSelected(TabsManager.Tab tab) {
		setActiveContainer(tab.getContainer());
		updateHeaderButtons();
		stateManager.saveState();
		updateCompletionEnabledForActive();
		updateActiveStatusBar();
		applyEditorSearchFromHeader();
	}

    /**
     * Main constructor. It only stores collaborators; the workspace manager, state manager and all
     * UI pieces stay null until init runs.
     */
    public FileEditorScreen(Screen parent, Instance instanceContext, FileSystemProvider provider, Path workspaceRoot,
							Path initialFileToOpen, Path configDir) {
        this.parent = parent;
        this.instanceContext = instanceContext;
		this.configDir = configDir;
		this.lspManager = new LspManager(configDir);
        this.workspaceProvider = provider;
        // Local roots are made absolute and normalized so that later startsWith and equals checks
        // against file paths compare like with like; remote roots are kept as given.
        this.workspaceRoot = normalizeWorkspaceRoot(workspaceRoot, provider);
		this.initialOpenFile = initialFileToOpen;
	}
	
	/**
	 * Saves the new visibility on the workspace, so the next init shows or hides the explorer the
	 * same way through showExplorer.
	 */
	private void toggleExplorer() {
		if(explorerSidePanel == null) return;
		explorerSidePanel.toggle();
		WorkspaceManager.Workspace w = activeWorkspace;
		if(w != null) {
			w.showExplorer = explorerSidePanel.isVisible();
			workspaceManager.updateWorkspace(w);
		}
	}
	
	private Path normalizeWorkspaceRoot(Path root, FileSystemProvider provider) {
		if(root == null) return null;
		if(isLocalProvider(provider)) {
			return root.toAbsolutePath().normalize();
		}
		return root;
	}
	
	/**
	 * A null provider, or one without a "type" metadata entry, counts as local; any type other
	 * than "LOCAL" (ignoring case) counts as remote.
	 */
	private boolean isLocalProvider(FileSystemProvider provider) {
		if(provider == null) return true;
		String type = provider.getMetadata("type");
		return type == null || "LOCAL".equalsIgnoreCase(type);
	}

	/**
	 * A null workspace falls back to the screen's own provider. Otherwise a fresh provider is
	 * built on each call, chosen only by whether an instance context exists.
	 */
	private FileSystemProvider resolveProviderForWorkspace(WorkspaceManager.Workspace ws) {
		if(ws == null) return workspaceProvider;
		if(instanceContext != null) {
			return new UnifiedFileSystemProvider(InstanceApi.of(instanceContext).files());
		}
		return new LocalBackend(new BackendConfig("LOCAL", new HashMap<>()), null).getFileSystem();
	}
	
	/**
	 * A workspace whose stored path matches the root this screen was opened with wins over the
	 * manager's active workspace, so opening the editor on a folder selects that folder's
	 * workspace.
	 */
	private WorkspaceManager.Workspace resolveActiveWorkspace() {
        WorkspaceManager.Workspace current = workspaceManager.getActiveWorkspace();
		if(workspaceRoot != null) {
			WorkspaceManager.Workspace fromPath = workspaceManager.findByPath(workspaceRoot.toString());
			if(fromPath != null) {
				return fromPath;
			}
		}
		return current;
	}
	
	/**
	 * If no workspaces exist, defaults are created and the list is read again. An active name not
	 * found in the list gives index -1, which Math.max turns into the first entry.
	 */
	private DropDownWidget<String> buildWorkspaceDropdown() {
        List<WorkspaceManager.Workspace> list = workspaceManager.getWorkspaces();
        List<String> names = new ArrayList<String>();
        for(WorkspaceManager.Workspace w : list) names.add(w.name);
		if(names.isEmpty()) {
			workspaceManager.ensureDefaults();
			list = workspaceManager.getWorkspaces();
			for(WorkspaceManager.Workspace w : list) names.add(w.name);
		}
		String activeName = workspaceManager.getActiveWorkspace() != null ? workspaceManager.getActiveWorkspace().name : names.getFirst();
		int selectedIndex = Math.max(0, names.indexOf(activeName));
		DropDownWidget<String> widget = new DropDownWidget.Builder<>(names)
				.selectedItem(names.get(selectedIndex))
				.onSelectionChanged(this::switchWorkspaceByName)
				.size(60, 18)
				.build();
		widget.setPriority(1);
		return widget;
	}

	/**
	 * Saves the current tabs before changing the active workspace. It then replaces this whole
	 * screen with a new editor rooted at the target workspace instead of reloading in place.
	 */
	private void switchWorkspaceByName(String name) {
		if(stateManager != null) stateManager.saveState();
        WorkspaceManager.Workspace target = workspaceManager.findByName(name);
		if(target == null) return;
		workspaceManager.setActiveWorkspace(target.id);
        WorkspaceManager.Workspace ws = workspaceManager.getActiveWorkspace();
        FileSystemProvider provider = resolveProviderForWorkspace(ws);
        Path root = ws.getPath();
        FileEditorScreen next = new FileEditorScreen(parent, instanceContext, provider, root, null, configDir);
        ScreenManager.getInstance().setScreen(next);
	}

	/**
	 * Lambdas can only capture effectively final locals, so the selected index and the edited
	 * values live in one-element arrays that the dropdown, fields and buttons all read and write.
	 */
	private void openWorkspaceManager() {
        List<WorkspaceManager.Workspace> list = workspaceManager.getWorkspaces();
        List<String> names = new ArrayList<String>();
        for(WorkspaceManager.Workspace w : list) names.add(w.name);
        int activeIdx = Math.max(0, list.indexOf(workspaceManager.getActiveWorkspace()));
		int[] selIndex = new int[] { activeIdx };
        WorkspaceManager.Workspace sel = list.get(selIndex[0]);
        String[] nameRef = new String[] { sel.name };
        String[] pathRef = new String[] { sel.path == null ? "" : sel.path };
        boolean[] showExpRef = new boolean[] { sel.showExplorer };
		IconButton save = new IconButton.Builder()
				.label("Save Changes")
				.onClick(() -> {
                    // Reads the workspace list again at click time and edits the entry at the
                    // selected index. A blank name keeps the old one, and a null path is stored as
                    // an empty string.
                    WorkspaceManager.Workspace w = workspaceManager.getWorkspaces().get(selIndex[0]);
                    w.name = nameRef[0] != null && !nameRef[0].isBlank() ? nameRef[0] : w.name;
                    w.path = pathRef[0] == null ? "" : pathRef[0];
                    w.showExplorer = showExpRef[0];
                    workspaceManager.updateWorkspace(w);
					workspaceManager.setActiveWorkspace(w.id);
                    new Notification("Workspace Saved", w.name, Notification.Type.SUCCESS);
                    switchWorkspaceByName(w.name);
				})
				.imagePath("save.png")
				.build();
		IconButton newBtn = new IconButton.Builder()
				.label("New Workspace")
				.imagePath("newFile.png")
                .onClick(() -> {
                    WorkspaceManager.Workspace nw = workspaceManager.addLocalWorkspace("New Workspace", System.getProperty("user.home"), true);
					workspaceManager.setActiveWorkspace(nw.id);
                    switchWorkspaceByName(nw.name);
				})
				.build();
		IconButton deleteBtn = new IconButton.Builder()
				.label("Delete This Workspace")
				.imagePath("delete.png")
				.onClick(() -> {
                    WorkspaceManager.Workspace w = workspaceManager.getWorkspaces().get(selIndex[0]);
                    // The workspace with id "universal" (compared ignoring case) is never removed.
                    // After another one is removed, the screen switches to whatever the manager
                    // then reports as active.
                    if(!"universal".equalsIgnoreCase(w.id)) {
						workspaceManager.removeWorkspace(w.id);
                        WorkspaceManager.Workspace after = workspaceManager.getActiveWorkspace();
						if(after != null) switchWorkspaceByName(after.name);
					}
				})
				.build();
		PopupWidget popup = new PopupWidget.Builder("Workspaces")
				.size(460, 250)
				.addDropdown("Select", names, names.get(selIndex[0]), s -> s, v -> {
					int idx = names.indexOf(v);
					if(idx >= 0) {
						selIndex[0] = idx;
                        WorkspaceManager.Workspace w = list.get(selIndex[0]);
						nameRef[0] = w.name;
						pathRef[0] = w.path == null ? "" : w.path;
						showExpRef[0] = w.showExplorer;
					}
				})
				.addTextField("Name", nameRef[0], v -> nameRef[0] = v)
				.addTextField("Path", pathRef[0], v -> pathRef[0] = v)
				.addToggle("Show Explorer", showExpRef[0], b -> showExpRef[0] = b)
				.addRow("Options", true, 18, new Widget[] { save, newBtn, deleteBtn })
				.build();
		addDrawableChild(popup);
		popup.show();
	}
	
	private void onExplorerOpenFile(Path path) {
		openFile(path, resolveProviderForWorkspace(activeWorkspace), null, true);
	}

    /**
     * Disposes the tab's completion and closes its LSP document before dropping its status
     * context; closeLsp returns at once for a null context. Closing the last tab closes the whole
     * screen.
     */
    private void onTabClosed(TabsManager.Tab tab) {
        EditorContext ctx = tabContexts.remove(tab);
        if (ctx != null && ctx.completion != null) ctx.completion.dispose();
		closeLsp(ctx);
        statusContexts.remove(tab);
        if (tabContexts.isEmpty()) setActiveContainer(null);
        updateHeaderButtons();
        stateManager.saveState();
        updateCompletionEnabledForActive();
        updateActiveStatusBar();

        if(tabContexts.isEmpty()) closeScreen();
    }

    /**
     * The new tab name is used as a file name in the same folder: renaming "A.java" to "B.kt"
     * moves the file to parent/B.kt and switches the language to kotlin. A blank name or a path
     * without a parent does nothing, and a failed rename only shows a notification.
     */
    private void onTabRenamed(TabsManager.Tab tab) {
        EditorContext ctx = getContextForTab(tab); if (ctx == null) return;
        String newName = tab.getName(); if (newName == null || newName.isBlank()) return;
        Path parentDir = ctx.path.getParent(); if (parentDir == null) return;
		Path oldPath = ctx.path;
        Path newPath = parentDir.resolve(newName);
        ctx.provider.rename(ctx.path, newPath).thenRun(() -> ScreenManager.getInstance().execute(() -> {
            ctx.path = newPath;
            ctx.language = detectLanguage(newName);
            ctx.editor.setLanguage(ctx.language);
            if (ctx.completion != null) ctx.completion.setContext(ctx.path, ctx.provider, ctx.language);
			// Closes the document under the old path before binding again, so the session does not
			// keep both paths open.
			rebindLsp(ctx, oldPath);
            new Notification("File Renamed", newName, Notification.Type.SUCCESS);
            stateManager.saveState();
			ctx.refreshStatusBarDynamic();
        })).exceptionally(e -> { ScreenManager.getInstance().execute(() -> new Notification("Rename Failed", e.getMessage(), Notification.Type.ERROR)); return null; });
    }

    /**
     * Dirty means the current text hashes differently from originalContentHash; typing a change
     * and undoing back to the saved text clears the flag again.
     */
    private void updateDirtyState(EditorContext ctx) {
        String currentHash = computeHash(ctx.editor.getText());
        boolean isDirty = !currentHash.equals(ctx.originalContentHash);
        ctx.dirty = isDirty;
        for(Map.Entry<TabsManager.Tab, EditorContext> et : tabContexts.entrySet()) {
            if (et.getValue() == ctx) { markTabDirty(et.getKey(), isDirty); break; }
        }
		ctx.refreshStatusBarDynamic();
    }

	private void onTabsReordered(List<TabsManager.Tab> newTabsOrder) { stateManager.saveState(); updateCompletionEnabledForActive(); }

	private void updateHeaderButtons() {}

	/**
	 * Picks the first unused tab name: with "Untitled.txt" and "Untitled (2).txt" open it yields
	 * "Untitled (3).txt". The path lies under the workspace root or the user's home folder,
	 * nothing is written until a save, and the tab starts empty and dirty.
	 */
	private void createUntitled() {
        String base = "Untitled";
        String name = base + ".txt";
        int suffix = 2;
        Set<String> names = new HashSet<String>();
        for(TabsManager.Tab t : this.tabs().getTabs()) names.add(t.getName());
        while(names.contains(name)) { name = base + " (" + (suffix++) + ").txt"; }
        Path pseudoPath = (activeWorkspace != null && activeWorkspace.getPath() != null ? activeWorkspace.getPath() : Paths.get(System.getProperty("user.home"))).resolve(name);
        createFileTab(pseudoPath, resolveProviderForWorkspace(activeWorkspace), "", true, true);
	}

	/**
	 * A clean tab is not written. The new hash comes from the text captured before the write, so
	 * anything typed while the write was running keeps the tab dirty afterwards.
	 */
	private void saveActive() {
        TabsManager.Tab tab = this.tabs().getActiveTab(); if (tab == null) return;
        EditorContext ctx = getContextForTab(tab); if (ctx == null) return;
        if (!ctx.dirty) return; String content = ctx.editor.getText();
        ctx.provider.write(ctx.path, content).thenRun(() -> ScreenManager.getInstance().execute(() -> {
            ctx.originalContentHash = computeHash(content); updateDirtyState(ctx); bindEditorDecorations(ctx); new Notification("Saved", tab.getName(), Notification.Type.SUCCESS); stateManager.saveState();
        })).exceptionally(e -> { ScreenManager.getInstance().execute(() -> new Notification("Save Failed", e.getMessage(), Notification.Type.ERROR)); return null; });
	}

	/**
	 * Starts all writes at once and handles each completion on its own; when a write completes,
	 * the hash is taken from the editor's text at that moment. The "Saving" notice and the state
	 * save run right away, before any write finishes.
	 */
	private void saveAll() {
        List<CompletableSave> pending = new ArrayList<CompletableSave>();
        for(Map.Entry<TabsManager.Tab, EditorContext> et : tabContexts.entrySet()) {
            EditorContext ctx = et.getValue(); if (!ctx.dirty) continue;
            pending.add(new CompletableSave(et.getKey(), ctx.provider.write(ctx.path, ctx.editor.getText())));
        }
        if (pending.isEmpty()) { new Notification("All Saved", "Nothing to save.", Notification.Type.INFO); return; }
        for(CompletableSave cs : pending) {
            cs.future.thenRun(() -> ScreenManager.getInstance().execute(() -> { EditorContext ctx = getContextForTab(cs.tab); if (ctx != null) { ctx.originalContentHash = computeHash(ctx.editor.getText()); updateDirtyState(ctx); bindEditorDecorations(ctx); } }))
            .exceptionally(e -> { ScreenManager.getInstance().execute(() -> new Notification("Save Failed", e.getMessage(), Notification.Type.ERROR)); return null; });
        }
        new Notification("Saving", "Saving " + pending.size() + " file(s)...", Notification.Type.INFO); stateManager.saveState();
	}

    /**
     * Only the first tab whose path is equal gets marked.
     */
    private void markTabDirtyByPath(Path path, boolean dirty) { for(Map.Entry<TabsManager.Tab, EditorContext> et : tabContexts.entrySet()) { if (et.getValue().path.equals(path)) { markTabDirty(et.getKey(), dirty); break; } } }
	private void markTabDirty(TabsManager.Tab tab, boolean dirty) { tab.setUnsaved(dirty); }

    /**
     * Builds a tab in this order: container and editor, change listener, completion controller,
     * LSP binding, then the tab itself and its status context. Completion is created before
     * bindLsp because bindLsp passes it the path and language. setActive brings the new tab to
     * front, and isDirty marks it unsaved from the start.
     */
    private void createFileTab(Path path, FileSystemProvider provider, String content, boolean isDirty, boolean setActive) {
        EditorContext ctx = new EditorContext();
        ctx.provider = provider; ctx.path = path; ctx.language = detectLanguage(path.getFileName().toString());
        // For an 800x480 screen the container starts at (5, 60), is 790 wide and 480 - 60 - 5 - 15
        // = 400 high.
        ctx.container = createContainer(5, 60, this.width - 10, this.height - 60 - 5 - STATUS_PAD);
        ctx.container.layout(new FillLayout()).columns(1).padding(0);
		ctx.container.setSearchMode(editorSearchMode);
        ctx.editor = new CodeEditorWidget(0, 0, ctx.container.getEffectiveWidth(), ctx.container.getHeight());
		ctx.editor.setDimNonMatchingLines(true);
        ctx.editor.setText(content); ctx.editor.setMonospace(true); ctx.editor.setLanguage(ctx.language); bindEditorDecorations(ctx);
		// Clicking a diagnostic shows its full details when Shift is held, and otherwise requests
		// quick fixes for its range.
		ctx.editor.setDiagnosticClickHandler(diagnostic -> {
			if(this.hasShiftDown()) {
				showDiagnosticDetailsFor(ctx, diagnostic);
			} else {
				showCodeActionsForDiagnostic(ctx, diagnostic, true);
			}
		});
		// Dirty or empty content gets an empty hash. computeHash always returns a decimal number,
		// so no text matches it, and the first change marks such a tab dirty.
		if(!isDirty && !content.isEmpty()) {
			ctx.originalContentHash = computeHash(content);
		} else {
			ctx.originalContentHash = "";
		}
		// Runs on every edit: updates the dirty mark, queues a didChange for the bound session,
		// saves editor state and refreshes the status bar.
		ctx.editor.onChange = s -> { updateDirtyState(ctx);
			LspSession lspSession = ctx.editor.getLspSession();
			if(lspSession != null) lspSession.scheduleDidChange(ctx.path, s);
			stateManager.saveState(); ctx.refreshStatusBarDynamic(); };
        ctx.container.addWidget(ctx.editor);
		ctx.completion = new CodeCompletionController(ctx.editor, ctx.container, this, ctx.path, ctx.provider, ctx.language);
		bindLsp(ctx);
        String tabName = path.getFileName().toString(); TabsManager.Tab tab = this.tabs().addTab(tabName, ctx.container);
        tabContexts.put(tab, ctx);
        registerStatusContext(tab, ctx);
        if (setActive) { this.tabs().setActiveTab(tab.getContainer()); setActiveContainer(ctx.container); updateActiveStatusBar(); }
		if (isDirty) { ctx.dirty = true; markTabDirty(tab, true); }
        stateManager.saveState();
	}

	/**
	 * Static hook shared by all editor screens; setting a binder replaces any earlier one.
	 */
	public static void setEditorDecorationBinder(Consumer<EditorDecorationBinding> binder) {
		editorDecorationBinder = binder;
	}

	private void bindEditorDecorations(EditorContext ctx) {
		Consumer<EditorDecorationBinding> binder = editorDecorationBinder;
		if(binder == null || ctx == null || ctx.editor == null) return;
		binder.accept(new EditorDecorationBinding(instanceContext, ctx.provider, getWorkspaceRoot(), ctx.path, ctx.language, ctx.editor));
	}

	/**
	 * The hash is the decimal form of String.hashCode; the empty text, for example, gives "0".
	 */
	private String computeHash(String text) { return String.valueOf(text.hashCode()); }
	/**
	 * Returns a future that completes once the tab exists, so callers can look up the new context
	 * afterwards. Unsaved content opens a dirty tab without reading. Otherwise the file is read
	 * first, and a read error shows a notification and fails the future.
	 */
	public CompletableFuture<Void> openFile(Path path, FileSystemProvider provider, String unsavedContent, boolean setActive) {
		if (path == null) return CompletableFuture.completedFuture(null);

		for (var entry : tabContexts.entrySet()) {
			// A file counts as already open only when the path and WorkspaceTreeExplorer.place of
			// both providers are equal, so the same path on different providers gets separate
			// tabs; a match only reactivates that tab.
			if (entry.getValue().path.equals(path) && WorkspaceTreeExplorer.place(entry.getValue().provider).equals(WorkspaceTreeExplorer.place(provider))) {
				if (setActive) this.tabs().setActiveTab(entry.getKey().getContainer());
				return CompletableFuture.completedFuture(null);
			}
		}

		CompletableFuture<Void> future = new CompletableFuture<>();

		if (unsavedContent != null) {
			// Posted through execute like the read branch, so in both branches the tab is created
			// on the UI thread.
			ScreenManager.getInstance().execute(() -> {
				try {
					createFileTab(path, provider, unsavedContent, true, setActive);
					updateCompletionEnabledForActive();
					future.complete(null);
				} catch (Exception e) {
					future.completeExceptionally(e);
				}
			});
		} else {
			provider.read(path).whenComplete((content, e) -> ScreenManager.getInstance().execute(() -> {
				if (e != null) {
					new Notification("Open Failed", e.getMessage(), Notification.Type.ERROR);
					future.completeExceptionally(e);
				} else {
					try {
						createFileTab(path, provider, content, false, setActive);
						updateCompletionEnabledForActive();
						future.complete(null);
					} catch (Exception ex) {
						future.completeExceptionally(ex);
					}
				}
			}));
		}
		return future;
	}

	public void setActiveTab(int index) {
		this.tabs().setActiveTab(index);
		updateActiveStatusBar();
	}

	/**
	 * Matches by lower-cased suffix, so "Main.KT" gives "kotlin"; names with no listed suffix,
	 * including names without a dot, give "plain".
	 */
	private String detectLanguage(String fileName) {
		String n = fileName.toLowerCase(Locale.ROOT);
		if (n.endsWith(".java")) return "java";
		if (n.endsWith(".kt") || n.endsWith(".kts")) return "kotlin";
		if (n.endsWith(".json") || n.endsWith(".json5") || n.endsWith(".jsonc")) return "json";
		if (n.endsWith(".yml") || n.endsWith(".yaml")) return "yaml";
		if (n.endsWith(".toml")) return "toml";
		if (n.endsWith(".xml")) return "xml";
		if (n.endsWith(".md")) return "markdown";
		if (n.endsWith(".js") || n.endsWith(".mjs") || n.endsWith(".cjs") || n.endsWith(".jsx")) return "javascript";
		if (n.endsWith(".ts") || n.endsWith(".tsx")) return "typescript";
		if (n.endsWith(".css")) return "css";
		if (n.endsWith(".html") || n.endsWith(".htm")) return "html";
		if (n.endsWith(".sh") || n.endsWith(".bash")) return "shell";
		if (n.endsWith(".bat") || n.endsWith(".cmd")) return "batch";
		if (n.endsWith(".py")) return "python";
		if (n.endsWith(".properties")) return "properties";
		if (n.endsWith(".ini")) return "ini";
		return "plain";
	}

	/**
	 * Escape is checked before any other key and closes the screen. Ctrl+W with no active tab is
	 * not consumed and falls through to the base handler.
	 */
	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if(keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
			closeScreen();
			return true;
		}
		if(keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_F8) {
			focusNextDiagnostic();
			return true;
		}
		if(keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_F4 && this.hasAltDown()) {
			showHoverForActive();
			return true;
		}
		if(keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER && this.hasControlDown()) {
			showCodeActionsForActive();
			return true;
		}
		if(keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_B && this.hasControlDown()) {
			goToDefinitionForActive();
			return true;
		}
		if(keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT && this.hasAltDown()) {
			navigateBack();
			return true;
		}
		if (this.hasControlDown() && keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_S) {
			saveActive();
			return true;
		}
		if (this.hasControlDown() && keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_W) {
			TabsManager.Tab tab = this.tabs().getActiveTab();
			if (tab != null) {
				this.tabs().removeTab(this.tabs().getActiveTabIndex());
				return true;
			}
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	/**
	 * Releases every tab's completion and LSP document, then the LSP manager itself, and saves
	 * state while the tab map still holds every tab.
	 */
	@Override
	public void removed() {
		for(EditorContext ctx : tabContexts.values()) {
			if(ctx.completion != null) ctx.completion.dispose();
			closeLsp(ctx);
		}
		lspManager.close();
		if(stateManager != null) stateManager.saveState();
		super.removed();
	}

	/**
	 * Saves first. A screen shown in a desktop window asks the overlay to close that window, and
	 * it falls back to showing the parent screen only when there is no overlay.
	 */
	private void closeScreen() {
		if(stateManager != null) stateManager.saveState();
        if(Config.desktopMode && isDesktopWindow()) {
            DesktopWindowsOverlay overlay = ScreenManager.getInstance().getDesktopWindowsOverlay();
            if(overlay != null) {
                overlay.requestCloseWindowForScreen(this);
                return;
            }
        }
        ScreenManager.getInstance().setScreen(parent);
	}

    /**
     * A file queued by requestOpenFile together with the provider to read it from.
     */
    private record PendingOpen(Path path, FileSystemProvider provider) {}
    /**
     * Ties a pending write to its tab so the completion handler can look up the tab's current
     * context.
     */
    private static class CompletableSave {
        TabsManager.Tab tab;
        CompletableFuture<Void> future;
        CompletableSave(TabsManager.Tab tab, CompletableFuture<Void> future) { this.tab = tab; this.future = future; }
    }

    private EditorContext getContextForTab(TabsManager.Tab tab) { return tabContexts.get(tab); }
    public Map<TabsManager.Tab, EditorContext> getTabContexts() { return tabContexts; }
    public int getActiveTabIndex() { return this.tabs().getActiveTabIndex(); }
    public Path getWorkspaceRoot() { return activeWorkspace != null ? activeWorkspace.getPath() : workspaceRoot; }
    public Instance getInstanceContext() { return instanceContext; }

    /**
     * Reads the tabsManager field directly, so it returns null before the tabs exist instead of
     * calling tabs(); the search callbacks use it.
     */
    private CodeEditorWidget getActiveEditor() {
        TabsManager.Tab active = (tabsManager != null) ? tabsManager.getActiveTab() : null;
        if (active == null) return null;
        EditorContext ctx = tabContexts.get(active);
        return ctx != null ? ctx.editor : null;
    }

	public Path getConfigDir() { return configDir; }

	/**
	 * Only the active tab's completion controller is enabled and all others are disabled, so
	 * suggestions only come from the visible editor.
	 */
	private void updateCompletionEnabledForActive() {
        TabsManager.Tab active = this.tabs().getActiveTab();
        for(Map.Entry<TabsManager.Tab, EditorContext> entry : tabContexts.entrySet()) {
            boolean enable = entry.getKey() == active;
            if (entry.getValue().completion != null) entry.getValue().completion.setEnabled(enable);
        }
	}

	/**
	 * Asks LspManager for a session matching the provider, workspace root, path and language; the
	 * callback passed in runs this binding again on the UI thread. With no session, the document
	 * is closed on any previous session and diagnostics are unbound. With a session, the bridge,
	 * diagnostics and completion are attached, and the document is opened only for a new session
	 * or one that is not ready.
	 */
	private void bindLsp(EditorContext ctx) {
		if(ctx == null || ctx.editor == null || ctx.path == null) return;
		LspSession previousSession = ctx.editor.getLspSession();
		Path workspace = getWorkspaceRoot();
		LspSession session = lspManager.acquireSession(this, ctx.provider, workspace, ctx.path, ctx.language,
				() -> ScreenManager.getInstance().execute(() -> {
					if(ctx.editor == null || ctx.path == null) return;
					bindLsp(ctx);
					updateActiveStatusBar();
				}), false);
		if(session == null) {
			if(previousSession != null && ctx.path != null) previousSession.closeDocument(ctx.path);
			ctx.editor.getDiagnosticsPlugin().bind(null, null);
			ctx.editor.setLspSession(null);
			if(ctx.completion != null) ctx.completion.setContext(ctx.path, ctx.provider, ctx.language);
			ctx.refreshStatusBarDynamic();
			return;
		}
		ctx.editor.setLspSession(session);
		session.setClientBridge(lspClientBridge);
		ctx.editor.getDiagnosticsPlugin().bind(session, ctx.path);
		if(ctx.completion != null) ctx.completion.setContext(ctx.path, ctx.provider, ctx.language);
		if(session != previousSession || !session.isReady()) {
			session.openDocument(ctx.path, ctx.editor.getText(), ctx.language);
		}
		ctx.refreshStatusBarDynamic();
	}

	/**
	 * The old path must be closed on the session bound before, because bindLsp only knows the new
	 * path.
	 */
	private void rebindLsp(EditorContext ctx, Path oldPath) {
		if(ctx == null || ctx.editor == null) return;
		LspSession oldSession = ctx.editor.getLspSession();
		if(oldSession != null && oldPath != null) oldSession.closeDocument(oldPath);
		bindLsp(ctx);
	}

	/**
	 * Also detaches diagnostics and the session from the editor, so later LSP requests for this
	 * context report that no session is available.
	 */
	private void closeLsp(EditorContext ctx) {
		if(ctx == null || ctx.editor == null) return;
		LspSession session = ctx.editor.getLspSession();
		if(session != null && ctx.path != null) {
			session.closeDocument(ctx.path);
		}
		ctx.editor.getDiagnosticsPlugin().bind(null, null);
		ctx.editor.setLspSession(null);
	}

	/**
	 * Requests hover at the cursor with the current text; an empty or blank reply shows a notice
	 * instead of an empty popup.
	 */
	private void showHoverForActive() {
		EditorContext ctx = getActiveEditorContext();
		if(ctx == null || ctx.editor == null || ctx.path == null) return;
		LspSession session = ctx.editor.getLspSession();
		if(session == null) {
			new Notification("LSP Unavailable", "Open A Supported File", Notification.Type.INFO);
			return;
		}
		int line = ctx.editor.getCursorLine();
		int col = ctx.editor.getCursorCol();
		session.hover(ctx.path, ctx.editor.getText(), ctx.language, line, col).thenAccept(info ->
			ScreenManager.getInstance().execute(() -> {
				if(info == null || info.content() == null || info.content().isBlank()) {
					new Notification("LSP Hover", "Nothing Available", Notification.Type.INFO);
					return;
				}
				showHoverPopup(ctx, info);
			})
        ).exceptionally(error -> {
			ScreenManager.getInstance().execute(() ->
					new Notification("LSP Hover Failed", rootMessage(error), Notification.Type.ERROR));
			return null;
        });
	}

	private void showCodeActionsForActive() {
		showCodeActionsForActive(false);
	}

	/**
	 * quickFixOnly limits the request to quick-fix actions; the range is the selection, or the
	 * cursor when nothing is selected.
	 */
	private void showCodeActionsForActive(boolean quickFixOnly) {
		EditorContext ctx = getActiveEditorContext();
		if(ctx == null || ctx.editor == null || ctx.path == null) return;
		int[] range = resolveActionRange(ctx);
		requestCodeActions(ctx, range[0], range[1], range[2], range[3], quickFixOnly);
	}

	/**
	 * Uses the diagnostic picked by resolvePrimaryDiagnostic, and falls back to the selection or
	 * cursor range when the file has no diagnostics.
	 */
	private void showCodeActionsForPrimaryDiagnostic(boolean quickFixOnly) {
		EditorContext ctx = getActiveEditorContext();
		if(ctx == null || ctx.editor == null || ctx.path == null) return;
		LspDiagnosticEntry diagnostic = resolvePrimaryDiagnostic(ctx);
		if(diagnostic == null) {
			showCodeActionsForActive(quickFixOnly);
			return;
		}
		requestCodeActions(ctx, diagnostic.startLine(), diagnostic.startCol(), diagnostic.safeEndLine(), diagnostic.safeEndCol(), quickFixOnly);
	}

	private void showCodeActionsForDiagnostic(EditorContext ctx, LspDiagnosticEntry diagnostic, boolean quickFixOnly) {
		if(ctx == null || diagnostic == null) return;
		requestCodeActions(ctx, diagnostic.startLine(), diagnostic.startCol(),
				diagnostic.safeEndLine(), diagnostic.safeEndCol(), quickFixOnly);
	}

	/**
	 * Shows the results in a context menu near the cursor on the UI thread; errors show the
	 * innermost cause's message.
	 */
	private void requestCodeActions(EditorContext ctx, int startLine, int startCol, int endLine, int endCol, boolean quickFixOnly) {
		if(ctx == null || ctx.editor == null || ctx.path == null) return;
		LspSession session = ctx.editor.getLspSession();
		if(session == null) {
			new Notification(quickFixOnly ? "Quick Fixes" : "LSP Actions", "Open A Supported File", Notification.Type.INFO);
			return;
		}
		session.codeActions(ctx.path, ctx.editor.getText(), ctx.language, startLine, startCol, endLine, endCol, quickFixOnly)
				.thenAccept(actions -> ScreenManager.getInstance().execute(() -> showCodeActionsMenu(ctx, actions)))
				.exceptionally(error -> {
					ScreenManager.getInstance().execute(() ->
							new Notification(quickFixOnly ? "Quick Fixes Failed" : "LSP Actions Failed", rootMessage(error), Notification.Type.ERROR));
					return null;
				});
	}

	/**
	 * Shift+click on the problems widget leads here; it lists all diagnostics of the active tab.
	 */
	private void showDiagnosticDetailsForActive() {
		EditorContext ctx = getActiveEditorContext();
		if(ctx == null || ctx.editor == null) return;
		List<LspDiagnosticEntry> diagnostics = ctx.editor.getDiagnosticsPlugin().getDiagnostics();
		if(diagnostics.isEmpty()) {
			new Notification("Problems", "No Problems", Notification.Type.INFO);
			return;
		}
		showDiagnosticDetailsPopup(ctx, diagnostics);
	}

	private void showDiagnosticDetailsFor(EditorContext ctx, LspDiagnosticEntry diagnostic) {
		if(ctx == null || diagnostic == null) return;
		showDiagnosticDetailsPopup(ctx, List.of(diagnostic));
	}

	/**
	 * Results go to handleDefinitions, where one target opens directly and several show a chooser.
	 */
	private void goToDefinitionForActive() {
		EditorContext ctx = getActiveEditorContext();
		if(ctx == null || ctx.editor == null || ctx.path == null) return;
		LspSession session = ctx.editor.getLspSession();
		if(session == null) {
			new Notification("Go To Definition", "Open A Supported File", Notification.Type.INFO);
			return;
		}
		int line = ctx.editor.getCursorLine();
		int col = ctx.editor.getCursorCol();
		session.definitions(ctx.path, ctx.editor.getText(), ctx.language, line, col).thenAccept(definitions ->
				ScreenManager.getInstance().execute(() -> handleDefinitions(ctx, definitions))
		).exceptionally(error -> {
			ScreenManager.getInstance().execute(() ->
					new Notification("Definition Failed", rootMessage(error), Notification.Type.ERROR));
			return null;
        });
	}

	/**
	 * Reopens the newest saved position without recording a new one, so repeated presses walk back
	 * through the stack.
	 */
	private void navigateBack() {
		NavigationPoint point = navigationHistory.pollLast();
		if(point == null) {
			new Notification("Navigation", "Nothing To Go Back To", Notification.Type.INFO);
			return;
		}
		openDefinitionTarget(point.definitionTarget(), false);
	}

	private EditorContext getActiveEditorContext() {
		TabsManager.Tab active = this.tabs().getActiveTab();
		return active == null ? null : tabContexts.get(active);
	}

	private LspDiagnosticEntry resolvePrimaryDiagnostic(EditorContext ctx) {
		if(ctx == null || ctx.editor == null) return null;
		List<LspDiagnosticEntry> diagnostics = new ArrayList<>(ctx.editor.getDiagnosticsPlugin().getDiagnostics());
		if(diagnostics.isEmpty()) return null;
		diagnostics.sort(Comparator
				.comparingInt(LspDiagnosticEntry::startLine)
				.thenComparingInt(LspDiagnosticEntry::startCol));
		int line = ctx.editor.getCursorLine();
		int col = ctx.editor.getCursorCol();
		for(LspDiagnosticEntry diagnostic : diagnostics) {
			if(diagnosticContains(diagnostic, line, col)) return diagnostic;
		}
		for(LspDiagnosticEntry diagnostic : diagnostics) {
			if(diagnostic.startLine() > line || (diagnostic.startLine() == line && diagnostic.startCol() >= col)) {
				return diagnostic;
			}
		}
		return diagnostics.getFirst();
	}

	private boolean diagnosticContains(LspDiagnosticEntry diagnostic, int line, int col) {
		if(diagnostic == null) return false;
		int startLine = diagnostic.startLine();
		int startCol = diagnostic.startCol();
		int endLine = diagnostic.safeEndLine();
		int endCol = diagnostic.safeEndCol();
		if(line < startLine || line > endLine) return false;
		if(line == startLine && col < startCol) return false;
		return line != endLine || col <= endCol;
	}

	/**
	 * Returns {startLine, startCol, endLine, endCol}; without a selection it is an empty range at
	 * the cursor.
	 */
	private int[] resolveActionRange(EditorContext ctx) {
		if(ctx.editor.hasActiveSelection()) {
			TextAreaWidget.SelectionRange range = ctx.editor.getSelectionRange();
			if(range != null) {
				return new int[] { range.startLine(), range.startCol(), range.endLine(), range.endCol() };
			}
		}
		int line = ctx.editor.getCursorLine();
		int col = ctx.editor.getCursorCol();
		return new int[] { line, col, line, col };
	}

	/**
	 * Popup size follows the screen: width 1000 gives 880, capped to 720, and width 400 gives 280,
	 * raised to 360. The details area is 80 pixels shorter than the popup, and markdown replies
	 * are rendered as markdown, others as plain text.
	 */
	private void showHoverPopup(EditorContext ctx, LspSession.HoverInfo info) {
		int popupWidth = Math.min(720, Math.max(360, this.width - 120));
		int popupHeight = Math.min(420, Math.max(180, this.height - 140));
		PopupWidget.Builder builder = new PopupWidget.Builder("LSP Hover")
				.size(popupWidth, popupHeight)
				.setResizable(true)
				.setMinSize(320, 160);
		if(info.markdown()) {
			builder.addMarkdown("Details", info.content(), popupHeight - 80);
		} else {
			builder.addTextArea("Details", info.content(), popupHeight - 80, null);
		}
		PopupWidget popup = builder.build();
		addDrawableChild(popup);
		popup.show();
	}

	/**
	 * Lists at most 12 actions; a longer list gets a "More Actions" entry that opens the popup
	 * with up to 20. Preferred actions get " *", and disabled ones only show their reason when
	 * clicked.
	 */
	private void showCodeActionsMenu(EditorContext ctx, List<LspSession.CodeActionItem> actions) {
		if(actions == null || actions.isEmpty()) {
			new Notification("Quick Fixes", "Nothing Available For Current Issue", Notification.Type.INFO);
			return;
		}
		// Keeps the menu on screen. On an 800-wide screen, cursor x 30 gives 42, while x 795 gives
		// 807, which is clamped to 788; y stays between 60 and height - 20.
		int menuX = Math.max(12, Math.min(this.width - 12, ctx.editor.getCursorScreenX() + 12));
		int menuY = Math.max(60, Math.min(this.height - 20, ctx.editor.getCursorScreenY() + 12));
		ContextMenuWidget.Builder builder = new ContextMenuWidget.Builder(this);
		int max = Math.min(actions.size(), 12);
		for(int i = 0; i < max; i++) {
			LspSession.CodeActionItem action = actions.get(i);
			String label = action.title();
			if(action.preferred()) label += " *";
			String hint = action.disabledReason();
			if(hint == null || hint.isBlank()) {
				hint = action.kind() == null || action.kind().isBlank() ? "Apply Action" : action.kind();
			}
			String icon = action.isDisabled() ? "close.png" : (action.isQuickFix() ? "checkmark.png" : "edit.png");
			if(action.isDisabled()) {
				builder.addIconItem(label, icon, () ->
						new Notification("Action Disabled", action.disabledReason(), Notification.Type.INFO), hint);
			} else {
				builder.addIconItem(label, icon, () -> applyCodeAction(ctx, action), hint);
			}
		}
		if(actions.size() > max) {
			builder.addSeparator();
			builder.addItem("More Actions", () -> showCodeActionsPopup(ctx, actions), "Open Full List");
		}
		this.showContextMenu(menuX, menuY, builder);
	}

	/**
	 * Shows up to 16 diagnostics, each titled with its severity and 1-based position.
	 */
	private void showDiagnosticDetailsPopup(EditorContext ctx, List<LspDiagnosticEntry> diagnostics) {
		PopupWidget.Builder builder = new PopupWidget.Builder("Problems")
				.size(Math.min(720, Math.max(420, this.width - 80)), Math.min(540, Math.max(240, this.height - 100)))
				.setResizable(true)
				.setMinSize(360, 220);
		int shown = 0;
		for(LspDiagnosticEntry diagnostic : diagnostics) {
			if(shown >= 16) break;
			String title = formatDiagnosticLabel(diagnostic);
			String message = diagnostic.message() == null || diagnostic.message().isBlank() ? "No details" : diagnostic.message();
			builder.addMarkdown(title, escapeDiagnosticMarkdown(message), 74);
			shown++;
		}
		PopupWidget popup = builder.build();
		addDrawableChild(popup);
		popup.show();
	}

	/**
	 * Up to 20 rows; disabled actions appear as inactive buttons.
	 */
	private void showCodeActionsPopup(EditorContext ctx, List<LspSession.CodeActionItem> actions) {
		PopupWidget.Builder builder = new PopupWidget.Builder("LSP Actions")
				.size(Math.min(680, Math.max(420, this.width - 80)), Math.min(520, Math.max(220, this.height - 100)))
				.setResizable(true)
				.setMinSize(360, 180);
		int shown = 0;
		for(LspSession.CodeActionItem action : actions) {
			if(shown >= 20) break;
			AnimatedButton button = new AnimatedButton.Builder()
					.label(action.preferred() ? action.title() + " *" : action.title())
					.onClick(() -> applyCodeAction(ctx, action))
					.build();
			button.setActive(!action.isDisabled());
			builder.addRow(action.kind() == null || action.kind().isBlank() ? "Action" : action.kind(), true, 20, new Widget[] { button });
			shown++;
		}
		PopupWidget popup = builder.build();
		addDrawableChild(popup);
		popup.show();
	}

	/**
	 * Runs the action through the session with the current text; the result's message is shown as
	 * a success or an error.
	 */
	private void applyCodeAction(EditorContext ctx, LspSession.CodeActionItem action) {
		if(ctx == null || ctx.editor == null || ctx.path == null) return;
		LspSession session = ctx.editor.getLspSession();
		if(session == null) {
			new Notification("LSP Action", "Session Unavailable", Notification.Type.INFO);
			return;
		}
		session.executeCodeAction(ctx.path, ctx.editor.getText(), ctx.language, action).thenAccept(result ->
				ScreenManager.getInstance().execute(() -> {
					if(result == null) {
						new Notification("LSP Action Failed", "Unknown Error", Notification.Type.ERROR);
						return;
					}
					Notification.Type type = result.success() ? Notification.Type.SUCCESS : Notification.Type.ERROR;
					new Notification(result.success() ? "LSP Action" : "LSP Action Failed", result.message(), type);
					ctx.refreshStatusBarDynamic();
				})
		).exceptionally(error -> {
			ScreenManager.getInstance().execute(() ->
					new Notification("LSP Action Failed", rootMessage(error), Notification.Type.ERROR));
			return null;
		});
	}

	/**
	 * Several results get a menu of up to 12 entries labelled "file:line" with the full path as
	 * hint, plus a "More Results" entry when there are more.
	 */
	private void handleDefinitions(EditorContext ctx, List<LspSession.DefinitionTarget> definitions) {
		if(definitions == null || definitions.isEmpty()) {
			new Notification("Go To Definition", "Nothing Found", Notification.Type.INFO);
			return;
		}
		if(definitions.size() == 1) {
			openDefinitionTarget(definitions.getFirst(), true);
			return;
		}
		int menuX = Math.max(12, Math.min(this.width - 12, ctx.editor.getCursorScreenX() + 12));
		int menuY = Math.max(60, Math.min(this.height - 20, ctx.editor.getCursorScreenY() + 12));
		ContextMenuWidget.Builder builder = new ContextMenuWidget.Builder(this);
		int max = Math.min(definitions.size(), 12);
		for(int i = 0; i < max; i++) {
			LspSession.DefinitionTarget target = definitions.get(i);
			builder.addIconItem(formatDefinitionLabel(target), "edit.png", () -> openDefinitionTarget(target, true), target.path().toString());
		}
		if(definitions.size() > max) {
			builder.addSeparator();
			builder.addItem("More Results", () -> showDefinitionsPopup(definitions), "Open Full List");
		}
		this.showContextMenu(menuX, menuY, builder);
	}

	/**
	 * Up to 20 targets, each row titled with the target's full path.
	 */
	private void showDefinitionsPopup(List<LspSession.DefinitionTarget> definitions) {
		PopupWidget.Builder builder = new PopupWidget.Builder("Definitions")
				.size(Math.min(680, Math.max(420, this.width - 80)), Math.min(520, Math.max(220, this.height - 100)))
				.setResizable(true)
				.setMinSize(360, 180);
		int shown = 0;
		for(LspSession.DefinitionTarget target : definitions) {
			if(shown >= 20) break;
			AnimatedButton button = new AnimatedButton.Builder()
					.label(formatDefinitionLabel(target))
					.onClick(() -> openDefinitionTarget(target, true))
					.build();
			builder.addRow(target.path().toString(), true, 20, new Widget[] { button });
			shown++;
		}
		PopupWidget popup = builder.build();
		addDrawableChild(popup);
		popup.show();
	}

	/**
	 * With pushHistory, the current cursor is first saved as an empty range inside a
	 * DefinitionTarget so navigateBack can reopen it. Once the file is open, the cursor moves to
	 * the start of selectionRange, or of range when that is absent, and the range is selected.
	 */
	private void openDefinitionTarget(LspSession.DefinitionTarget target, boolean pushHistory) {
		if(target == null || target.path() == null) return;
		EditorContext current = getActiveEditorContext();
		if(pushHistory && current != null && current.path != null && current.editor != null) {
			Range currentRange = new Range(
					new Position(current.editor.getCursorLine(), current.editor.getCursorCol()),
					new Position(current.editor.getCursorLine(), current.editor.getCursorCol()));
			navigationHistory.addLast(new NavigationPoint(
					new LspSession.DefinitionTarget(current.path, currentRange, currentRange,
							current.path.toUri().toString())));
		}
		openFile(target.path(), resolveProviderForPath(target.path()), null, true).thenRun(() ->
				ScreenManager.getInstance().execute(() -> {
					EditorContext opened = findContextByPath(target.path());
					if(opened == null || opened.editor == null) return;
					Range selection = target.selectionRange() != null ? target.selectionRange() : target.range();
					if(selection != null) {
						opened.editor.setCursor(selection.getStart().getLine(), selection.getStart().getCharacter());
						opened.editor.setSelection(selection.getStart().getLine(), selection.getStart().getCharacter(),
								selection.getEnd().getLine(), selection.getEnd().getCharacter());
					}
					updateActiveStatusBar();
				})
        ).exceptionally(error -> {
			ScreenManager.getInstance().execute(() ->
					new Notification("Open Definition Failed", rootMessage(error), Notification.Type.ERROR));
			return null;
        });
	}

	/**
	 * Paths under the current workspace root use the workspace's provider; any other path uses the
	 * provider this screen was built with.
	 */
	private FileSystemProvider resolveProviderForPath(Path path) {
		Path workspace = getWorkspaceRoot();
		if(path != null && workspace != null && path.startsWith(workspace)) {
			return resolveProviderForWorkspace(activeWorkspace);
		}
		return workspaceProvider;
	}

	/**
	 * Returns the first context with an equal path. Path.equals does not normalize, so two
	 * differently written forms of one file do not match.
	 */
	private EditorContext findContextByPath(Path path) {
		if(path == null) return null;
		for(EditorContext value : tabContexts.values()) {
			if(path.equals(value.path)) return value;
		}
		return null;
	}

	private String formatDefinitionLabel(LspSession.DefinitionTarget target) {
		if(target == null || target.path() == null) return "Unknown";
		Range selection = target.selectionRange() != null ? target.selectionRange() : target.range();
		int line = selection != null ? selection.getStart().getLine() + 1 : 1;
		Path fileName = target.path().getFileName();
		return (fileName != null ? fileName.toString() : target.path().toString()) + ":" + line;
	}

	/**
	 * Walks down the cause chain to the innermost throwable, stopping at a cause that points to
	 * itself, since futures wrap the real error in completion exceptions. A null or blank message
	 * gives "Unknown Error".
	 */
	private String rootMessage(Throwable error) {
		Throwable cause = error;
		while(cause != null && cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		if(cause != null && cause.getMessage() != null && !cause.getMessage().isBlank()) {
			return cause.getMessage();
		}
		return "Unknown Error";
	}

	/**
	 * Severity follows the LSP numbering 1 error, 2 warning, 3 information; anything else,
	 * including 4, shows "Hint". Positions are shown 1-based, so (0,0) prints "Ln 1 Col 1".
	 */
	private String formatDiagnosticLabel(LspDiagnosticEntry diagnostic) {
		if(diagnostic == null) return "Problem";
		String severity = switch(diagnostic.severity()) {
			case 1 -> "Error";
			case 2 -> "Warning";
			case 3 -> "Info";
			default -> "Hint";
		};
		return severity + " Ln " + (diagnostic.startLine() + 1) + " Col " + (diagnostic.startCol() + 1);
	}

	/**
	 * Doubles each backslash so the markdown view shows it as written: a\b becomes a\\b.
	 */
	private String escapeDiagnosticMarkdown(String text) {
		if(text == null || text.isBlank()) return "No details";
		return text.replace("\\", "\\\\");
	}

	/**
	 * Menu for the LSP status widget, placed just under it and kept on screen. "Go Back" only
	 * appears when there is history, and the support-folder entry only once managed support is
	 * installed.
	 */
	private void showLspActionsMenu(EditorContext ctx) {
		if(ctx == null || ctx.editor == null || ctx.lspWidget == null) return;
		int menuX = Math.max(8, Math.min(this.width - 8, ctx.lspWidget.getX() + 6));
		int menuY = Math.max(54, Math.min(this.height - 8, ctx.lspWidget.getY() + ctx.lspWidget.getHeight() + 4));
		ContextMenuWidget.Builder builder = new ContextMenuWidget.Builder(this)
				.addIconItem("Hover Details", "edit.png", this::showHoverForActive, "Alt+F4")
				.addIconItem("Quick Fixes", "checkmark.png", () -> showCodeActionsForActive(true), "Ctrl+Enter")
				.addIconItem("All Actions", "panel.png", this::showCodeActionsForActive, "Ctrl+Enter")
				.addIconItem("Go To Definition", "edit.png", this::goToDefinitionForActive, "Ctrl+B");
		if(!navigationHistory.isEmpty()) {
			builder.addIconItem("Go Back", "goback.png", this::navigateBack, "Alt+Left");
		}
		if(lspManager.isManagedSupportInstalled()) {
			builder.addSeparator();
			builder.addIconItem("Open Support Dir", "explorer.png", this::openManagedSupportDir, "Managed Support");
		}
		this.showContextMenu(menuX, menuY, builder);
	}

	/**
	 * The edit is applied on the UI thread through execute. The returned future is only ever
	 * completed normally: errors become applied=false with the innermost message.
	 */
	private CompletableFuture<ApplyWorkspaceEditResponse> applyWorkspaceEdit(WorkspaceEdit edit, String label) {
		CompletableFuture<ApplyWorkspaceEditResponse> future = new CompletableFuture<>();
		ScreenManager.getInstance().execute(() ->
				applyWorkspaceEditOnUi(edit).whenComplete((ignored, error) -> {
					ApplyWorkspaceEditResponse response = new ApplyWorkspaceEditResponse();
					if(error != null) {
						response.setApplied(false);
						response.setFailureReason(rootMessage(error));
					} else {
						response.setApplied(true);
					}
					future.complete(response);
				})
        );
		return future;
	}

	/**
	 * When documentChanges is present and non-empty, only it is applied and the plain changes map
	 * is ignored. The status bar is refreshed after all steps finish.
	 */
	private CompletableFuture<Void> applyWorkspaceEditOnUi(WorkspaceEdit edit) {
		if(edit == null) return CompletableFuture.completedFuture(null);
		CompletableFuture<Void> future = CompletableFuture.completedFuture(null);
		if(edit.getDocumentChanges() != null && !edit.getDocumentChanges().isEmpty()) {
			future = future.thenCompose(ignored -> applyDocumentChanges(edit.getDocumentChanges()));
		} else if(edit.getChanges() != null && !edit.getChanges().isEmpty()) {
			future = future.thenCompose(ignored -> applyUriChanges(edit.getChanges()));
		}
		return future.thenRun(() -> ScreenManager.getInstance().execute(this::updateActiveStatusBar));
	}

	/**
	 * Edits for each URI run one after another in a single chain; URIs that do not map to a file
	 * path are skipped.
	 */
	private CompletableFuture<Void> applyUriChanges(Map<String, List<TextEdit>> changes) {
		CompletableFuture<Void> future = CompletableFuture.completedFuture(null);
		for(Map.Entry<String, List<TextEdit>> entry : changes.entrySet()) {
			Path path = uriToPath(entry.getKey());
			if(path == null) continue;
			future = future.thenCompose(ignored -> applyTextEdits(path, entry.getValue()));
		}
		return future;
	}

	/**
	 * Each change waits for the one before it, so a file created or renamed by an earlier resource
	 * operation exists before later text edits target it.
	 */
	private CompletableFuture<Void> applyDocumentChanges(List<Either<TextDocumentEdit, ResourceOperation>> changes) {
		CompletableFuture<Void> future = CompletableFuture.completedFuture(null);
		for(Either<TextDocumentEdit, ResourceOperation> change : changes) {
			if(change == null) continue;
			if(change.isLeft()) {
				future = future.thenCompose(ignored -> applyTextDocumentEdit(change.getLeft()));
			} else {
				future = future.thenCompose(ignored -> applyResourceOperation(change.getRight()));
			}
		}
		return future;
	}

	private CompletableFuture<Void> applyTextDocumentEdit(TextDocumentEdit edit) {
		if(edit == null || edit.getTextDocument() == null || edit.getTextDocument().getUri() == null) {
			return CompletableFuture.completedFuture(null);
		}
		Path path = uriToPath(edit.getTextDocument().getUri());
		if(path == null) return CompletableFuture.completedFuture(null);
		return applyTextEdits(path, edit.getEdits());
	}

	/**
	 * An open file is edited in its editor only, without writing to disk, and the last edit's
	 * range as given is then selected. A file that is not open is read, edited and written back,
	 * and a failed or null read counts as empty content.
	 */
	private CompletableFuture<Void> applyTextEdits(Path path, List<? extends TextEdit> edits) {
		if(path == null || edits == null || edits.isEmpty()) return CompletableFuture.completedFuture(null);
		EditorContext open = findContextByPath(path);
		if(open != null && open.editor != null) {
			String updated = applyTextEditsToContent(open.editor.getText(), edits);
			open.editor.setText(updated);
			TextEdit last = edits.getLast();
			if(last != null && last.getRange() != null) {
				Range range = last.getRange();
				open.editor.setSelection(range.getStart().getLine(), range.getStart().getCharacter(),
						range.getEnd().getLine(), range.getEnd().getCharacter());
				open.editor.setCursor(range.getEnd().getLine(), range.getEnd().getCharacter());
			}
			open.refreshStatusBarDynamic();
			return CompletableFuture.completedFuture(null);
		}
		FileSystemProvider provider = resolveProviderForPath(path);
		return provider.read(path)
				.handle((content, error) -> error != null ? "" : (content == null ? "" : content))
				.thenCompose(content -> provider.write(path, applyTextEditsToContent(content, edits)));
	}

	/**
	 * Null edits and edits without a range are dropped, and a null original counts as empty text.
	 */
	private String applyTextEditsToContent(String original, List<? extends TextEdit> edits) {
		String content = original == null ? "" : original;
		List<TextEdit> sorted = new ArrayList<>();
		for(TextEdit edit : edits) {
			if(edit == null || edit.getRange() == null) continue;
			sorted.addFirst(edit); // reversed, so inserts at one position are applied last-first and end up in array order
		}
		// Apply from the end of the document backwards so earlier offsets stay valid
		sorted.sort((a, b) -> {
			int line = Integer.compare(b.getRange().getStart().getLine(), a.getRange().getStart().getLine());
			if(line != 0) return line;
			int col = Integer.compare(b.getRange().getStart().getCharacter(), a.getRange().getStart().getCharacter());
			if(col != 0) return col;
			int endLine = Integer.compare(b.getRange().getEnd().getLine(), a.getRange().getEnd().getLine());
			if(endLine != 0) return endLine;
			return Integer.compare(b.getRange().getEnd().getCharacter(), a.getRange().getEnd().getCharacter());
		});
		// Example: for "ab\ncd", replacing (0,0)-(0,1) with "X" and (1,0)-(1,2) with "Y" applies
		// the line-1 edit first, giving "ab\nY", then "Xb\nY". A null new text deletes the range.
		String updated = content;
		for(TextEdit edit : sorted) {
			int start = offsetFor(updated, edit.getRange().getStart());
			int end = offsetFor(updated, edit.getRange().getEnd());
			updated = updated.substring(0, start) + (edit.getNewText() == null ? "" : edit.getNewText()) + updated.substring(end);
		}
		return updated;
	}

	/**
	 * Turns a line and column into a character index, counting only '\n' as a line break; in
	 * "ab\ncd", (1,1) gives 4. Columns past a line's end stop at its newline, lines past the end
	 * give the text length, and negative values count as 0.
	 */
	private int offsetFor(String text, Position position) {
		if(position == null || text == null || text.isEmpty()) return 0;
		int targetLine = Math.max(0, position.getLine());
		int targetCol = Math.max(0, position.getCharacter());
		int line = 0;
		int offset = 0;
		while(line < targetLine && offset < text.length()) {
			if(text.charAt(offset++) == '\n') line++;
		}
		int lineStart = offset;
		while(offset < text.length() && text.charAt(offset) != '\n' && (offset - lineStart) < targetCol) {
			offset++;
		}
		return offset;
	}

	/**
	 * Errors from creating a file are swallowed so the chain goes on; renames and deletes update
	 * any open tab afterwards on the UI thread. Operation types other than these three complete
	 * without doing anything.
	 */
	private CompletableFuture<Void> applyResourceOperation(ResourceOperation operation) {
		if(operation == null) return CompletableFuture.completedFuture(null);
		if(operation instanceof CreateFile createFile) {
			Path path = uriToPath(createFile.getUri());
			if(path == null) return CompletableFuture.completedFuture(null);
			FileSystemProvider provider = resolveProviderForPath(path);
			return provider.createFile(path).exceptionally(error -> null);
		}
		if(operation instanceof RenameFile renameFile) {
			Path oldPath = uriToPath(renameFile.getOldUri());
			Path newPath = uriToPath(renameFile.getNewUri());
			if(oldPath == null || newPath == null) return CompletableFuture.completedFuture(null);
			FileSystemProvider provider = resolveProviderForPath(oldPath);
			return provider.rename(oldPath, newPath).thenRun(() ->
					ScreenManager.getInstance().execute(() -> handleRenamedOpenFile(oldPath, newPath)));
		}
		if(operation instanceof DeleteFile deleteFile) {
			Path path = uriToPath(deleteFile.getUri());
			if(path == null) return CompletableFuture.completedFuture(null);
			FileSystemProvider provider = resolveProviderForPath(path);
			return provider.delete(java.util.List.of(path)).thenRun(() ->
					ScreenManager.getInstance().execute(() -> handleDeletedOpenFile(path)));
		}
		return CompletableFuture.completedFuture(null);
	}

	/**
	 * Moves an open tab to the new path: language, completion context, tab name and LSP document
	 * all follow. A path without a file name uses the whole path string.
	 */
	private void handleRenamedOpenFile(Path oldPath, Path newPath) {
		TabsManager.Tab tab = findTabByPath(oldPath);
		if(tab == null) return;
		EditorContext ctx = tabContexts.get(tab);
		if(ctx == null) return;
		ctx.path = newPath;
		ctx.language = detectLanguage(newPath.getFileName() != null ? newPath.getFileName().toString() : newPath.toString());
		ctx.editor.setLanguage(ctx.language);
		if(ctx.completion != null) ctx.completion.setContext(ctx.path, ctx.provider, ctx.language);
		tab.setName(newPath.getFileName() != null ? newPath.getFileName().toString() : newPath.toString());
		rebindLsp(ctx, oldPath);
		ctx.refreshStatusBarDynamic();
	}

	/**
	 * Closes the tab of a deleted file when one is open.
	 */
	private void handleDeletedOpenFile(Path path) {
		TabsManager.Tab tab = findTabByPath(path);
		if(tab == null) return;
		int index = this.tabs().getTabs().indexOf(tab);
		if(index >= 0) {
			this.tabs().removeTab(index);
		}
	}

	private TabsManager.Tab findTabByPath(Path path) {
		if(path == null) return null;
		for(Map.Entry<TabsManager.Tab, EditorContext> entry : tabContexts.entrySet()) {
			if(path.equals(entry.getValue().path)) return entry.getKey();
		}
		return null;
	}

	/**
	 * Opens the URI's file and selects the given range. The result is false for a URI that maps to
	 * no path or for a failed open, true otherwise, and the future is completed on the UI thread.
	 */
	private CompletableFuture<ShowDocumentResult> showDocument(String uri, org.eclipse.lsp4j.Range selection) {
		CompletableFuture<ShowDocumentResult> future = new CompletableFuture<>();
		ScreenManager.getInstance().execute(() -> {
			Path path = uriToPath(uri);
			if(path == null) {
				future.complete(new ShowDocumentResult(false));
				return;
			}
			openFile(path, resolveProviderForPath(path), null, true)
					.whenComplete((ignored, error) ->
							ScreenManager.getInstance().execute(() -> {
								if(error != null) {
									future.complete(new ShowDocumentResult(false));
									return;
								}
								EditorContext opened = findContextByPath(path);
								if(opened != null && opened.editor != null && selection != null) {
									opened.editor.setCursor(selection.getStart().getLine(), selection.getStart().getCharacter());
									opened.editor.setSelection(selection.getStart().getLine(), selection.getStart().getCharacter(),
											selection.getEnd().getLine(), selection.getEnd().getCharacter());
								}
								updateActiveStatusBar();
								future.complete(new ShowDocumentResult(true));
							}));
		});
		return future;
	}

	/**
	 * Only "file" URIs (any case) become paths; other schemes and malformed strings give null. The
	 * path is made absolute and normalized.
	 */
	private Path uriToPath(String uri) {
		try {
			URI parsed = URI.create(uri);
			if(!"file".equalsIgnoreCase(parsed.getScheme())) return null;
			return Path.of(parsed).toAbsolutePath().normalize();
		} catch(Exception ignored) {
			return null;
		}
	}

	/**
	 * Moves to the next diagnostic; the status bar is refreshed only when the plugin returns one.
	 */
	private void focusNextDiagnostic() {
		TabsManager.Tab active = this.tabs().getActiveTab();
		if(active == null) return;
		EditorContext ctx = tabContexts.get(active);
		if(ctx == null || ctx.editor == null) return;
		if(ctx.editor.getDiagnosticsPlugin().focusNextDiagnostic() != null) {
			updateActiveStatusBar();
		}
	}

	/**
	 * Returns null when the config manager cannot be obtained; callers treat a null config as
	 * every option turned on.
	 */
	private RebaseConfigManager getLspConfig() {
		try {
			return Rebase.get().getConfigManager();
		} catch(Exception ignored) {
			return null;
		}
	}

	/**
	 * Checks in order: LSP disabled, language without managed support, managed support disabled,
	 * install already running, support installed (then its folder opens). Only when none of these
	 * apply does it start installing, binding this tab again when done.
	 */
	private void handleLspWidgetAction(EditorContext ctx) {
		if(ctx == null) return;
		RebaseConfigManager config = getLspConfig();
		if(config != null && !config.isLspEnabled()) {
			new Notification("LSP Disabled", "Enable LSP In Settings", Notification.Type.INFO);
			return;
		}
		if(ctx.language == null || ctx.language.isBlank() || !lspManager.supportsProvisioning(ctx.language)) {
			String languageName = ctx.language == null || ctx.language.isBlank() ? "plain" : ctx.language;
			new Notification("LSP Unavailable", "No managed support for " + languageName, Notification.Type.INFO);
			return;
		}
		if(config != null && !config.isLspManagedSupportEnabled()) {
			new Notification("Managed Support Disabled", "Enable Managed Support In Settings", Notification.Type.INFO);
			return;
		}
		LspProvisioner.ProvisionState state = lspManager.getProvisionState(ctx.language);
		if(state == LspProvisioner.ProvisionState.INSTALLING) {
			String detail = lspManager.getProvisionDetail(ctx.language);
			new Notification("LSP Setup", detail == null || detail.isBlank() ? "Installing managed support" : detail, Notification.Type.INFO);
			return;
		}
		if(lspManager.isManagedSupportInstalled()) {
			openManagedSupportDir();
			return;
		}
		lspManager.installManagedSupport(this, () ->
				ScreenManager.getInstance().execute(() -> {
					bindLsp(ctx);
					updateActiveStatusBar();
				}), true);
	}

	/**
	 * The folder is created first so opening it works on a fresh install. Without Desktop OPEN
	 * support, a command picked from os.name opens it instead.
	 */
	private void openManagedSupportDir() {
		Path dir = lspManager.getManagedSupportDir();
		if(dir == null) {
			new Notification("Open Failed", "Support dir unavailable", Notification.Type.ERROR);
			return;
		}
		try {
			Files.createDirectories(dir);
			if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				Desktop.getDesktop().open(dir.toFile());
				return;
			}
			String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
			if(os.contains("win")) {
				Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", dir.toString() });
			} else if(os.contains("mac")) {
				Runtime.getRuntime().exec(new String[] { "open", dir.toString() });
			} else {
				Runtime.getRuntime().exec(new String[] { "xdg-open", dir.toString() });
			}
		} catch(IOException e) {
			new Notification("Open Failed", e.getMessage(), Notification.Type.ERROR);
		}
	}

	/**
	 * With live update on, each keystroke searches the active editor. Otherwise Enter runs the
	 * search, and Enter moves to the next match in both cases.
	 */
	private void setupEditorSearch() {
		editorSearchMode.setPlaceholder("Search Text...");
		editorSearchMode.setOnTextChange(query -> {
			CodeEditorWidget editor = getActiveEditor();
			if(editor == null) return;
			if(header().liveUpdate) {
				editor.search(query);
			}
		});
		editorSearchMode.setOnSearchEnter(query -> {
			CodeEditorWidget editor = getActiveEditor();
			if(editor == null) return;
			if(!header().liveUpdate) editor.search(query);
			editor.nextMatch();
		});
	}

	/**
	 * Applies the header's current text to the editor that just became active.
	 */
	private void applyEditorSearchFromHeader() {
		if(header().searchBox == null) return;
		CodeEditorWidget editor = getActiveEditor();
		if(editor == null) return;
		String query = header().searchBox.getText();
		editor.search(query);
	}

	/**
	 * Key format: "ws:<id>" when the workspace has an id, else "ws:path:<root>", with "universal"
	 * in place of a missing root.
	 */
	public String getWorkspaceKeyForPersistence() {
        WorkspaceManager.Workspace w = activeWorkspace;
		if(w != null && w.id != null) return "ws:" + w.id;
		Path root = getWorkspaceRoot();
        String rootStr = (root != null ? root.toString() : "universal");
		return "ws:path:" + rootStr;
	}

	public WorkspaceManager.Workspace getActiveWorkspaceEntry() {
		return this.activeWorkspace;
	}

	/**
	 * Refreshes the active tab's status widgets every frame before drawing.
	 */
	@Override
	public void render(IDrawContext context, int mouseX, int mouseY, float delta) {
		TabsManager.Tab active = (tabsManager != null) ? tabsManager.getActiveTab() : null;
		if(active != null) {
			EditorContext ctx = tabContexts.get(active);
			if(ctx != null) ctx.refreshStatusBarDynamic();
		}
		super.render(context, mouseX, mouseY, delta);
	}

	/**
	 * Per-tab state plus that tab's status bar. The last* fields cache what each widget shows, so
	 * refreshStatusBarDynamic, which runs every frame, calls setters only when a value changes.
	 */
	class EditorContext implements TabStatusContext {
		Path path;
		FileSystemProvider provider;
		Container container;
		CodeEditorWidget editor;
		boolean dirty;
		String language;
		boolean external;
		CodeCompletionController completion;
        String originalContentHash;
		/**
		 * How long the copy widget shows "Copied" after a click.
		 */
		private static final long COPIED_DISPLAY_MS = 2000L;
		private IconButton copyWidget;
		private IconButton lspWidget;
		private IconButton problemsWidget;
		private IconButton languageWidget;
        private IconButton cursorWidget;
		private int lastCursorLine = -1;
		private int lastCursorCol = -1;
		private String lastCopyLabel;
		private String lastLspLabel;
		private String lastProblemsLabel;
		private String lastLspHint;
		private String lastLspIcon;
		private String lastProblemsHint;
		private String lastProblemsIcon;
		private Boolean lastProblemsVisible;
		private String currentCopyValue;
		private long copiedUntilMs;
		/**
		 * Counts copy clicks so a delayed revert can tell whether it belongs to the latest click.
		 */
		private long copyActionToken;
		private String lastLanguage;

		/**
		 * Empty when no path is set.
		 */
		@Override
        public String getContextId() { return path != null ? path.toString() : ""; }

		/**
		 * The widgets are created once and reused each time the status bar is rebuilt for this
		 * tab.
		 */
		@Override
        public void setupStatusBar(StatusBarBuilder builder) {
			if(copyWidget == null) {
				// Width is half the screen, clamped to 240..520: 800 wide gives 400, 2000 gives
				// 520 and 300 gives 240.
				copyWidget = new IconButton.Builder()
						.imagePath("clipboard")
						.label("")
						.hint("Click To Copy")
						.size(Math.min(520, Math.max(240, FileEditorScreen.this.width / 2)), 14)
						.iconSize(12)
						.iconPadding(2)
						.scissorText(true)
						.transparent(true)
						.animateElevation(false)
						.entranceAnimation(false)
						.elevateOnFocused(false)
						.build();
				copyWidget.setOnClick(this::copyCurrent);
			}
			if(languageWidget == null) {
				languageWidget = new IconButton.Builder()
						.label("")
						.autoWidthOnTextChange(true)
						.transparent(true)
						.animateElevation(false)
						.entranceAnimation(false)
						.elevateOnFocused(false)
						.build();
			}
            if(lspWidget == null) {
				lspWidget = new IconButton.Builder()
						.label("")
						.autoWidthOnTextChange(true)
						.transparent(true)
						.animateElevation(false)
						.entranceAnimation(false)
						.elevateOnFocused(false)
						.build();
				lspWidget.setOnClick(() -> FileEditorScreen.this.handleLspWidgetAction(this));
			}
			if(problemsWidget == null) {
				problemsWidget = new IconButton.Builder()
						.label("")
						.autoWidthOnTextChange(true)
						.transparent(true)
						.animateElevation(false)
						.entranceAnimation(false)
						.elevateOnFocused(false)
						.onClick(() -> {
							if(FileEditorScreen.this.hasShiftDown()) {
								FileEditorScreen.this.showDiagnosticDetailsForActive();
							} else {
								FileEditorScreen.this.showCodeActionsForPrimaryDiagnostic(true);
							}
						})
						.build();
			}
            if(cursorWidget == null) {
				cursorWidget = new IconButton.Builder()
						.label("")
						.autoWidthOnTextChange(true)
						.transparent(true)
						.animateElevation(false)
						.entranceAnimation(false)
						.elevateOnFocused(false)
						.build();
			}
			builder.addLeft(copyWidget);
            builder.addRight(lspWidget);
			builder.addRight(problemsWidget);
			builder.addRight(languageWidget);
			builder.addRight(cursorWidget);
			refreshStatusBarDynamic(); }

		/**
		 * Updates each widget from current state, calling label, hint and icon setters only when
		 * the value differs from the cached one.
		 */
		void refreshStatusBarDynamic() {
			if(copyWidget != null) {
				int maxW = Math.min(520, Math.max(240, FileEditorScreen.this.width / 2));
				if(copyWidget.getWidth() != maxW) copyWidget.setWidth(maxW);
				CopyView view = getCopyView();
				currentCopyValue = view.copyValue;
				boolean showCopied = System.currentTimeMillis() < copiedUntilMs;
				copyWidget.setMessage(showCopied ? "Copied" : view.label);
				copyWidget.setIcon(showCopied ? "checkmark.png" : "clipboard.png");
				if(!Objects.equals(view.label, lastCopyLabel)) lastCopyLabel = view.label;
			}

			if(languageWidget != null) {
				String l = language == null ? "plain" : language;
				if(!Objects.equals(l, lastLanguage)) {
					lastLanguage = l;
					languageWidget.setMessage("Lang: " + l);
				}
			}

            if(lspWidget != null) {
				String label = resolveLspStatusLabel();
				if(!Objects.equals(label, lastLspLabel)) {
					lastLspLabel = label;
					lspWidget.setMessage(label);
				}
				String hint = resolveLspStatusHint();
				if(!Objects.equals(hint, lastLspHint)) {
					lastLspHint = hint;
					lspWidget.setHint(hint);
				}
				String icon = resolveLspStatusIcon();
				if(!Objects.equals(icon, lastLspIcon)) {
					lastLspIcon = icon;
					lspWidget.setIcon(icon);
				}
			}

			// The labelled block lets the code skip the counts with break once the summary is
			// hidden, while the cursor widget below still updates.
			problems: if(problemsWidget != null && editor != null) {
				RebaseConfigManager config = FileEditorScreen.this.getLspConfig();
				boolean showProblemSummary = config == null || config.isLspShowProblemSummary();
				if(!Objects.equals(showProblemSummary, lastProblemsVisible)) {
					lastProblemsVisible = showProblemSummary;
					problemsWidget.setVisible(showProblemSummary);
				}
				if(!showProblemSummary) break problems;
				int errors = editor.getDiagnosticsPlugin().getErrorCount();
				int warnings = editor.getDiagnosticsPlugin().getWarningCount();
				int infos = editor.getDiagnosticsPlugin().getInfoCount();
				// No problems gives "Diag: 0"; 2 errors and 1 warning give "Err: 2 Warn: 1"; the
				// info count is appended only when above zero.
				String label = (errors == 0 && warnings == 0 && infos == 0) ? "Diag: 0" :
						(infos > 0 ? ("Err: " + errors + " Warn: " + warnings + " Info: " + infos) :
								("Err: " + errors + " Warn: " + warnings));
				if(!Objects.equals(label, lastProblemsLabel)) {
					lastProblemsLabel = label;
					problemsWidget.setMessage(label);
				}
				String hint = resolveProblemsHint(errors, warnings, infos);
				if(!Objects.equals(hint, lastProblemsHint)) {
					lastProblemsHint = hint;
					problemsWidget.setHint(hint);
				}
				String icon = resolveProblemsIcon(errors, warnings, infos);
				if(!Objects.equals(icon, lastProblemsIcon)) {
					lastProblemsIcon = icon;
					problemsWidget.setIcon(icon);
				}
			}

            if(cursorWidget != null && editor != null) {
                int line = editor.getCursorLine();
				int col = editor.getCursorCol();
				if(line != lastCursorLine || col != lastCursorCol) {
					lastCursorLine = line;
					lastCursorCol = col;
					// Shown 1-based, so the internal (0,0) reads "Ln: 1 Col: 1".
					cursorWidget.setMessage("Ln: " + (line + 1) + " Col: " + (col + 1));
				}
			} }

		/**
		 * Nothing is copied for a blank value, and clipboard errors are ignored.
		 */
		private void copyCurrent() {
			if(currentCopyValue == null || currentCopyValue.isBlank()) return;
			try {
				FileUtils.setClipboard(currentCopyValue);
				copiedUntilMs = System.currentTimeMillis() + COPIED_DISPLAY_MS;
				final long token = ++copyActionToken;
				refreshStatusBarDynamic();
				// Revert the "Copied" label later unless a newer copy happened meanwhile
				java.util.concurrent.CompletableFuture.runAsync(() -> ScreenManager.getInstance().execute(() -> {
					if(copyActionToken != token) return;
					copiedUntilMs = 0;
					refreshStatusBarDynamic();
				}), java.util.concurrent.CompletableFuture.delayedExecutor(COPIED_DISPLAY_MS, TimeUnit.MILLISECONDS));
			} catch(Exception ignored) {}
		}

		/**
		 * With a non-empty selection, the stats text is both shown and copied. Otherwise the label
		 * is the path relative to the workspace while the full path is copied.
		 */
		private CopyView getCopyView() {
			if(editor != null) {
				TextAreaWidget.SelectionStats stats = editor.getSelectionStats();
				if(stats != null && stats.chars() > 0) {
                    String label = "Sel: " + stats.lines() + "Ln " + stats.chars() + "Ch " + stats.words() + "Wd";
					return new CopyView(label, label);
				}
			}
			String label = formatPathLabel();
			String value = path != null ? path.toString() : "";
			return new CopyView(label, value);
		}

		/**
		 * A path equal to the root relativizes to an empty string, so the full path is shown then;
		 * any error also falls back to the full path.
		 */
		private String formatPathLabel() {
			if(path == null) return "";
			Path root = FileEditorScreen.this.getWorkspaceRoot();
            if(root != null) {
                try {
                    if(path.startsWith(root)) {
                        Path rel = root.relativize(path);
                        String relStr = rel.toString();
                        if(!relStr.isBlank()) return relStr;
                    }
                } catch(Exception ignored) {}
            }
			return path.toString();
		}

		/**
		 * A bound session's own label comes first; otherwise the label shows the managed-support
		 * provisioning state for the language.
		 */
		private String resolveLspStatusLabel() {
            if(!FileEditorScreen.this.lspManager.isLspEnabled()) return "LSP: Off";
            if(editor != null && editor.getLspSession() != null) {
                return editor.getLspSession().getStatusLabel();
            }
            if(language == null || language.isBlank() || !FileEditorScreen.this.lspManager.supportsProvisioning(language)) {
                return "LSP: None";
            }
            LspProvisioner.ProvisionState state = FileEditorScreen.this.lspManager.getProvisionState(language);
            return switch(state) {
                case WAITING_CONSENT -> "LSP: Setup";
                case INSTALLING -> "LSP: Installing";
                case READY -> "LSP: Ready";
                case FAILED -> "LSP: Error";
                case DECLINED -> "LSP: Later";
                default -> "LSP: None";
            };
        }

		/**
		 * Checks in order: LSP disabled, managed support disabled for a language that supports
		 * provisioning, an active session (its detail only when status details are on), an
		 * unsupported language, then the provisioning state.
		 */
		private String resolveLspStatusHint() {
            RebaseConfigManager config = FileEditorScreen.this.getLspConfig();
			boolean showDetails = config == null || config.isLspShowStatusDetails();
            if(!FileEditorScreen.this.lspManager.isLspEnabled()) return "Enable LSP In Settings";
            if(config != null && !config.isLspManagedSupportEnabled() && FileEditorScreen.this.lspManager.supportsProvisioning(language)) {
                return "Enable Managed Support In Settings";
            }
            if(editor != null && editor.getLspSession() != null) {
				String detail = showDetails ? editor.getLspSession().getStatusDetail() : "";
				if(detail != null && !detail.isBlank()) return detail + "\nClick To Open Support Dir";
                return FileEditorScreen.this.lspManager.isManagedSupportInstalled() ? "Click To Open Support Dir" : "LSP Active";
			}
            if(language == null || language.isBlank() || !FileEditorScreen.this.lspManager.supportsProvisioning(language)) {
                return "No managed support for this file";
            }
			String detail = showDetails ? FileEditorScreen.this.lspManager.getProvisionDetail(language) : "";
            LspProvisioner.ProvisionState state = FileEditorScreen.this.lspManager.getProvisionState(language);
            return switch(state) {
                case WAITING_CONSENT -> "Click To Setup Managed Support";
                case INSTALLING -> (detail == null || detail.isBlank() ? "Installing managed support" : detail);
                case READY -> "Managed support ready\nClick To Open Support Dir";
                case FAILED -> (detail == null || detail.isBlank() ? "Setup failed" : detail) + "\nClick To Retry";
                case DECLINED -> "Setup skipped\nClick To Retry";
                default -> FileEditorScreen.this.lspManager.isManagedSupportInstalled() ? "Click To Open Support Dir" : "Click To Setup Managed Support";
            };
        }

        /**
         * With a session, the icon is chosen from its label text: "Error" gives close, "Starting"
         * or "Detecting" give download, anything else a checkmark.
         */
        private String resolveLspStatusIcon() {
            if(!FileEditorScreen.this.lspManager.isLspEnabled()) return "close.png";
            if(editor != null && editor.getLspSession() != null) {
                String label = editor.getLspSession().getStatusLabel();
                if(label.contains("Error")) return "close.png";
                if(label.contains("Starting") || label.contains("Detecting")) return "download.png";
				return "checkmark.png";
			}
            if(language == null || language.isBlank() || !FileEditorScreen.this.lspManager.supportsProvisioning(language)) {
                return "edit.png";
            }
            return switch(FileEditorScreen.this.lspManager.getProvisionState(language)) {
                case READY -> "checkmark.png";
                case FAILED -> "close.png";
                case WAITING_CONSENT, INSTALLING, DECLINED -> "download.png";
                default -> "edit.png";
            };
        }

		/**
		 * Uses the same diagnostic a quick-fix click would target. Its message is put on one line
		 * and cut to 120 characters plus "...".
		 */
		private String resolveProblemsHint(int errors, int warnings, int infos) {
			LspDiagnosticEntry diagnostic = FileEditorScreen.this.resolvePrimaryDiagnostic(this);
			if(diagnostic == null) return "No Problems";
			String prefix = "Err: " + errors + " Warn: " + warnings + (infos > 0 ? " Info: " + infos : "");
			String message = diagnostic.message() == null ? "" : diagnostic.message().replace('\n', ' ').replace('\r', ' ');
			if(message.length() > 120) message = message.substring(0, 120) + "...";
			return prefix
					+ "\nHover For Issue Details"
					+ "\nClick For Quick Fixes"
					+ (message.isBlank() ? "" : "\n" + message)
					+ "\nShift+Click For All Details";
		}

		/**
		 * Errors outrank warnings and infos, and no problems shows a checkmark.
		 */
		private String resolveProblemsIcon(int errors, int warnings, int infos) {
			if(errors > 0) return "close.png";
			if(warnings > 0 || infos > 0) return "edit.png";
			return "checkmark.png";
		}

		/**
		 * label is what the widget shows; copyValue is what a click copies.
		 */
		private record CopyView(String label, String copyValue) {}
    }

	/**
	 * Reads the file and accepts it as text when fewer than 5% of its characters are control
	 * characters other than newline, carriage return and tab: 4 in 100 passes, 5 in 100 does not.
	 * Empty files pass; read errors, null content and paths without a file name do not.
	 */
	public static java.util.concurrent.CompletableFuture<Boolean> canOpen(FileSystemProvider provider, Path path) {
		if(provider == null || path == null || path.getFileName() == null) return java.util.concurrent.CompletableFuture.completedFuture(false);
		return provider.read(path).handle((content, e) -> {
			if(e != null) return false;
			if(content == null) return false;
			if(content.isEmpty()) return true;
			int len = content.length();
			int np = 0;
			for(int i = 0; i < len; i++) {
				char c = content.charAt(i);
				if(Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') np++;
			}
			double ratio = (double) np / len;
			return ratio < 0.05;
		});
	}

	/**
	 * A further editor request merges into an existing editor window instead of opening a second
	 * one.
	 */
	@Override
	public DesktopWindowBehaviorProvider.DesktopWindowBehavior getDesktopWindowBehavior() {
		return DesktopWindowBehaviorProvider.DesktopWindowBehavior.MERGE_INTO_EXISTING;
	}

	/**
	 * Merges only into another FileEditorScreen, which is handed this screen's initial file when
	 * there is one.
	 */
	@Override
	public boolean mergeIntoExistingDesktopWindow(Screen existingScreen) {
		if(!(existingScreen instanceof FileEditorScreen existing)) return false;
		if(initialOpenFile == null) return true;
		existing.requestOpenFile(initialOpenFile, workspaceProvider);
		return true;
	}

	/**
	 * Before init builds the tabs manager the request is queued for init; after that the file is
	 * opened and brought to front at once.
	 */
	public void requestOpenFile(Path path, FileSystemProvider provider) {
		if(path == null || provider == null) return;
		if(tabsManager == null) {
			pendingOpens.add(new PendingOpen(path, provider));
			return;
		}
		openFile(path, provider, null, true);
	}

	/**
	 * Lets sessions apply workspace edits and show documents in this screen by forwarding to its
	 * methods.
	 */
	private class EditorClientBridge implements LspSession.ClientBridge {
		@Override
		public CompletableFuture<ApplyWorkspaceEditResponse> applyWorkspaceEdit(WorkspaceEdit edit, String label) {
			return FileEditorScreen.this.applyWorkspaceEdit(edit, label);
		}

		@Override
		public CompletableFuture<ShowDocumentResult> showDocument(String uri, org.eclipse.lsp4j.Range selection) {
			return FileEditorScreen.this.showDocument(uri, selection);
		}
	}

	/**
	 * Wraps a saved position so navigateBack can reopen it through openDefinitionTarget.
	 */
	private record NavigationPoint(LspSession.DefinitionTarget definitionTarget) {}
}

/*
 * Shows a workspace directory tree in a scrollable, selectable container and offers a right-click
 * menu for clipboard and file operations. The tree is loaded lazily from a FileSystemProvider.
 * Node objects form the tree, and nodeMap indexes every node built by its path so that row-widget
 * callbacks can find their node again. Each directory listing arrives asynchronously from
 * provider.ls and is applied on the screen thread through ScreenManager.execute; a continuation
 * then usually calls refresh, which rebuilds every row from a depth-first walk of the expanded
 * nodes. User expand and collapse actions are reported to an optional callback as a sorted path
 * list.
 */
package beldavex.rebase.ui.screens.editor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import beldavex.rebase.api.unified.adapter.UnifiedFileSystemProvider;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.ui.widgets.FileEntryWidget;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.ContextMenuWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.util.Notification;

public class WorkspaceTreeExplorer {
    private final Container container;
    private final ReScreen screen;
    private final Consumer<Path> onOpenFile;
    private Consumer<List<Path>> onExpandedStateChanged;

    private FileSystemProvider provider;
    private Path rootPath;
    /**
     * Filled only by buildNode. A later node built for the same path replaces the earlier entry,
     * and nothing in this class removes entries, so nodes from an earlier root stay here.
     */
    private final Map<Path, Node> nodeMap = new HashMap<>();
    private Node rootNode;

    private ContextMenuWidget menu;
    /**
     * Static, so it is shared by every explorer instance: a copy in one explorer can be pasted in
     * another that has a different provider, which is why the source provider is stored with the
     * paths.
     */
    private static final Clipboard clipboard = new Clipboard();

    private static class Clipboard {
        List<Path> paths;
        FileSystemProvider srcProvider;
        boolean cut;
    }

    /**
     * The expanded flag can be true while loaded is still false, during a pending listing.
     * Children are replaced and re-sorted on each listing.
     */
    private static class Node {
        Path path;
        boolean directory;
        String name;
        String size;
        String date;
        boolean expanded;
        boolean loaded;
        Node parent;
        final List<Node> children = new ArrayList<>();
    }

    private final boolean showMeta = false;

    public record NodeRef(
            Path path,
            boolean directory,
            String name,
            String size,
            String date,
            boolean expanded
    ) {}

    public WorkspaceTreeExplorer(ReScreen screen, Container container, Consumer<Path> onOpenFile) {
        this.screen = screen;
        this.container = container;
        this.onOpenFile = onOpenFile;

        // Selection is enabled so that the context menu can act on several rows at once through
        // selectedNodes.
        this.container.enableSelecting(true).padding(2);
        buildContextMenu();
    }

    public void setOnExpandedStateChanged(Consumer<List<Path>> callback) {
        this.onExpandedStateChanged = callback;
    }

    /**
     * Replaces the root with a fresh node and lists it. After expandAll, each nested listing that
     * completes later triggers its own refresh. The first refresh shows only what is already
     * loaded.
     */
    public void setWorkspace(Path root, FileSystemProvider provider, boolean expandAll) {
        this.provider = provider;
        this.rootPath = root;
        this.rootNode = buildNode(root, true, null);
        this.rootNode.expanded = true;
        loadChildren(rootNode, () -> {
            if (expandAll) {
                expandAll(rootNode);
            }
            refresh();
        });
    }

    /**
     * Does the same as setWorkspace without expand-all and keeps the current provider. It does
     * nothing until a provider has been set.
     */
    public void openPath(Path path) {
        if (path == null || provider == null) return;
        this.rootPath = path;
        this.rootNode = buildNode(path, true, null);
        rootNode.expanded = true;
        loadChildren(rootNode, this::refresh);
    }

    public void expandToPath(Path path) {
        if (rootNode == null || path == null) return;
        // Path.startsWith compares whole name elements, so a target of /w/srcx is not treated as
        // lying inside /w/src. Targets outside the root are ignored.
        if (!path.startsWith(rootNode.path)) return;
        expandNodePath(rootNode, path);
    }

    // Expands each directory on the way down to target, loading children lazily.
    private void expandNodePath(Node node, Path target) {
        if (!target.startsWith(node.path)) return;
        if (!node.directory) return;

        node.expanded = true;
        // Runs once the node's children are known. It descends into the first child that is a
        // prefix of the target. Example: root /w and target /w/src/main expand /w, then /w/src,
        // then /w/src/main, which equals the target and triggers refresh. If no child matches, the
        // walk stops and refreshes. Expansions made here are not sent to onExpandedStateChanged.
        Runnable continuation = () -> {
            if (node.path.equals(target)) {
                refresh();
                return;
            }
            Node nextNode = null;
            for (Node child : node.children) {
                if (target.startsWith(child.path)) {
                    nextNode = child;
                    break;
                }
            }
            if (nextNode != null) {
                expandNodePath(nextNode, target);
            } else {
                refresh();
            }
        };

        if (node.loaded) {
            continuation.run();
        } else {
            loadChildren(node, continuation);
        }
    }

    private Node buildNode(Path p, boolean isDir, Node parent) {
        Node n = new Node();
        n.path = p;
        n.directory = isDir;
        // A path such as a filesystem root has no file name, so the whole path string is used as
        // the label.
        n.name = p.getFileName() != null ? p.getFileName().toString() : p.toString();
        n.size = "-";
        n.date = "";
        n.parent = parent;
        nodeMap.put(p, n);
        return n;
    }

    private void loadChildren(Node n, Runnable then) {
        if (!n.directory) {
            then.run();
            return;
        }
        // The listing completes off the screen thread. All tree mutation and the continuation are
        // posted through ScreenManager.execute so they run where the widgets are rebuilt.
        provider.ls(n.path)
                .thenAccept(entries -> ScreenManager.getInstance().execute(() -> {
                    List<Node> old = new ArrayList<>(n.children); // kept, with their expanded state, when still there
                    n.children.clear();
                    for (FileSystemProvider.FileEntry fe : entries) {
                        // An existing child is reused only when both its path and its
                        // file-or-directory kind match, which keeps its expanded flag, its loaded
                        // flag and its subtree. Any other entry gets a new node, registered in
                        // nodeMap.
                        Node c = old.stream().filter(o -> o.path.equals(fe.path) && o.directory == fe.isDirectory).findFirst().orElseGet(() -> buildNode(fe.path, fe.isDirectory, n));
                        c.size = fe.size;
                        c.date = fe.created;
                        n.children.add(c);
                    }
                    // Directories first, then case-insensitive by name
                    n.children.sort(Comparator
                            .comparing((Node x) -> !x.directory)
                            .thenComparing(x -> x.name.toLowerCase(Locale.ROOT)));
                    // Set only on a successful listing. On failure, the continuation never runs,
                    // so the node stays unloaded and no refresh follows.
                    n.loaded = true;
                    then.run();
                }))
                .exceptionally(e -> {
                    ScreenManager.getInstance().execute(() -> {
                        // Missing paths are recognised by substring checks on the exception
                        // message text, not by exception type.
                        String msg = e.getMessage();
                        // Missing paths are silently ignored
                        if (msg != null && (msg.contains("No such file") || msg.contains("does not exist"))) {
                            return;
                        }
                        new Notification("Explorer Error", msg, Notification.Type.ERROR);
                    });
                    return null;
                });
    }

    /**
     * Recurses only through directories. For a node that is already loaded, no refresh happens
     * here, because the caller's refresh covers it. Each unloaded node refreshes after its own
     * listing arrives, and its children are then expanded in turn.
     */
    private void expandAll(Node n) {
        if (!n.directory) return;
        n.expanded = true;
        if (!n.loaded) {
            loadChildren(n, () -> {
                for (Node c : n.children) expandAll(c);
                refresh();
            });
        } else {
            for (Node c : n.children) expandAll(c);
        }
    }

    private List<Node> visibleNodes() {
        List<Node> out = new ArrayList<>();
        traverse(rootNode, 0, out);
        return out;
    }

    /**
     * Pre-order walk that starts with the root itself. Children of a collapsed directory are
     * skipped but kept in memory, so re-expanding that directory needs no new listing.
     */
    private void traverse(Node n, int depth, List<Node> out) {
        if (n == null) return;
        out.add(n);
        if (n.directory && n.expanded) {
            for (Node c : n.children) traverse(c, depth + 1, out);
        }
    }

    /**
     * Counts ancestors through parent links. The root gives 0 and its direct children give 1.
     */
    private int depthOf(Node n) {
        int d = 0;
        Node p = n.parent;
        while (p != null) { d++; p = p.parent; }
        return d;
    }

    private void refresh() {
        // Every row widget is discarded and rebuilt. The scroll offset is saved first so that the
        // view does not jump back to the top.
        float prevOffset = container.getScrollOffset();
        container.clearWidgets();

        var flat = visibleNodes();

        for (Node n : flat) {
            boolean isRoot = (n == rootNode);
            int depth = Math.max(0, depthOf(n) - (isRoot ? 1 : 0));

            FileSystemProvider.FileEntry fe = new FileSystemProvider.FileEntry(
                    n.path, n.directory, n.size, n.date, n.name
            );

            FileEntryWidget w = new FileEntryWidget.Builder(
                    fe,
                    provider,
                    Collections.emptyList(),
                    new Object()
            )
                    .size(container.getEffectiveWidth() - 4, 18)
                    .minimal(true)
                    .indent(depth)
                    .toggleVisible(n.directory)
                    .toggleExpanded(n.expanded)
                    .onToggle(fw -> {
                        // The node is looked up by the row's path at click time instead of being
                        // captured, so the row acts on whatever node nodeMap currently holds for
                        // that path.
                        Node target = nodeMap.get(fw.getFileEntry().path);
                        if (target != null) toggleExpand(target);
                    })
                    .onClick(fw -> {
                        Node target = nodeMap.get(fw.getFileEntry().path);
                        if (target != null) openNode(target);
                    })
                    .onRightClick(fw -> {
                        // Right-clicking a row that is already selected keeps the multi-selection,
                        // so menu actions apply to all of it. Right-clicking an unselected row
                        // selects that row alone.
                        if (!container.getSelectedWidgets().contains(fw)) {
                            container.clearSelection();
                            container.addSelectedWidget(fw);
                        }
                        menu.show(screen.getMouseX(), screen.getMouseY());
                    })
                    .entranceAnimation(false)
                    .build();

            container.addWidget(w);
        }

        // Restore the previous scroll position after rebuilding the list
        container.updateWidgetPositions();
        container.setScrollOffset(prevOffset);
        container.updateWidgetPositions();
    }

    /**
     * Reads the expanded flags across all of nodeMap. A directory hidden under a collapsed
     * ancestor is still listed if its own flag is set. Sorting by string gives a stable order.
     */
    public List<Path> getExpandedDirectories() {
        List<Path> out = new ArrayList<>();
        for (Node n : nodeMap.values()) {
            if (n.directory && n.expanded && n.path != null && !Objects.equals(n.path, rootPath)) {
                out.add(n.path);
            }
        }
        out.sort(Comparator.comparing(Path::toString));
        return out;
    }

    private void notifyExpandedStateChanged() {
        if (onExpandedStateChanged != null) {
            onExpandedStateChanged.accept(getExpandedDirectories());
        }
    }

    private void openNode(Node n) {
        if (n.directory) {
            toggleExpand(n);
        } else if (onOpenFile != null) {
            onOpenFile.accept(n.path);
        }
    }

    /**
     * An unloaded directory is marked expanded and the callback fires only after its listing
     * arrives. A loaded one flips at once. If the listing fails, neither refresh nor the callback
     * runs.
     */
    private void toggleExpand(Node n) {
        if (!n.directory) return;
        if (!n.loaded) {
            n.expanded = true;
            loadChildren(n, () -> {
                refresh();
                notifyExpandedStateChanged();
            });
        } else {
            n.expanded = !n.expanded;
            refresh();
            notifyExpandedStateChanged();
        }
    }

    /**
     * Built once and added to the screen. The right-click handler in refresh only repositions and
     * shows it.
     */
    private void buildContextMenu() {
        this.menu =
                new ContextMenuWidget.Builder(screen)
                        .addHeaderButton("copy.png", this::copy, "Copy")
                        .addHeaderButton("cut.png", this::cut, "Cut")
                        .addHeaderButton("paste.png", this::paste, "Paste")
                        .addHeaderButton("edit.png", this::rename, "Rename")
                        .addHeaderButton("delete.png", this::deleteSel, "Delete")
                        .addIconItem("New File", "newFile.png", this::newFile, "")
                        .addIconItem("New Folder", "folder.png", this::newFolder, "")
                        .build();

        screen.addDrawableChild(menu);
    }

    /**
     * Selected widgets are mapped back to nodes through their entry paths. Non-file widgets and
     * paths missing from nodeMap are skipped.
     */
    private List<Node> selectedNodes() {
        List<Node> list = new ArrayList<>();
        for (AnimatedWidget w : container.getSelectedWidgets()) {
            if (w instanceof FileEntryWidget few) {
                Node n = nodeMap.get(few.getFileEntry().path);
                if (n != null) list.add(n);
            }
        }
        return list;
    }

    private void copy() {
        List<Node> sel = selectedNodes();
        if (sel.isEmpty()) return;
        clipboard.paths = sel.stream().map(s -> s.path).toList();
        clipboard.srcProvider = provider;
        clipboard.cut = false;
        new Notification("Files Copied!", sel.size() + " items", Notification.Type.SUCCESS);
    }

    private void cut() {
        List<Node> sel = selectedNodes();
        if (sel.isEmpty()) return;
        clipboard.paths = sel.stream().map(s -> s.path).toList();
        clipboard.srcProvider = provider;
        clipboard.cut = true;
        new Notification("Files Cut!", sel.size() + " items", Notification.Type.SUCCESS);
    }

    /**
     * The destination folder is the first selected node if it is a directory, otherwise its
     * parent, otherwise the root. Example: a selected /w/src/A.java pastes into /w/src.
     */
    private void paste() {
        if (clipboard.paths == null || clipboard.paths.isEmpty()) {
            new Notification("Clipboard empty", Notification.Type.WARN);
            return;
        }
        List<Node> sel = selectedNodes();
        Node target = sel.stream().findFirst().orElse(rootNode);
        Path dest = target.directory ? target.path : (target.parent != null ? target.parent.path : rootNode.path);
        // The clipboard fields are copied into locals because the clipboard is cleared below,
        // before the asynchronous operation finishes.
        FileSystemProvider dst = provider;
        List<Path> srcPaths = new ArrayList<>(clipboard.paths);
        FileSystemProvider src = clipboard.srcProvider;
        boolean isCut = clipboard.cut;

        // Same provider type and place: native copy/move; across SSH and local: transfer, then delete the source on cut
        CompletableFuture<Void> op;
        // Example: two local providers both give the same place string, so the provider's own move
        // or copy is used. An SSH source pasted into a local destination is downloaded into dest
        // instead.
        if (Objects.equals(type(src), type(dst)) && place(src).equals(place(dst))) {
            op = isCut ? src.move(srcPaths, dest) : src.copy(srcPaths, dest);
        } else if ("SSH".equalsIgnoreCase(type(src)) && "LOCAL".equalsIgnoreCase(type(dst))) {
            op = src.download(srcPaths, dest);
            if (isCut) {
                // The source is deleted only after the download completes, through thenCompose. A
                // failed transfer therefore leaves the source in place.
                op = op.thenCompose(v -> src.delete(srcPaths));
            }
        } else if ("LOCAL".equalsIgnoreCase(type(src)) && "SSH".equalsIgnoreCase(type(dst))) {
            op = dst.upload(srcPaths, dest);
            if (isCut) {
                op = op.thenCompose(v -> src.delete(srcPaths));
            }
        } else {
            // Any other pair of provider types ends in a failed future, so it reaches the same
            // error notification as a failed transfer.
            op = CompletableFuture.failedFuture(new IllegalStateException("Unsupported paste"));
        }

        // The clipboard is cleared whatever the outcome, so copied paths can be pasted only once.
        // A following paste reports an empty clipboard.
        clipboard.paths = null;
        clipboard.srcProvider = null;

        op.thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    // If the target is a parentless file, reloadNode receives null and only
                    // redraws.
                    reloadNode(target.directory ? target : target.parent);
                    new Notification("Pasted", "Done", Notification.Type.SUCCESS);
                }))
                .exceptionally(e -> {
                    ScreenManager.getInstance().execute(() -> new Notification("Paste failed", e.getMessage(), Notification.Type.ERROR));
                    return null;
                });
    }

    // An instance's files (UNIFIED) are those of its backend: this computer, an SSH host, ...
    private static String type(FileSystemProvider p) { return (p instanceof UnifiedFileSystemProvider u ? u.getFiles() : p).getMetadata("type"); }

    // Where the files are: the host and port, or the BeldaVex server ("null:null/null" on this computer)
    static String place(FileSystemProvider p) { return p.getMetadata("host") + ":" + p.getMetadata("port") + "/" + p.getMetadata("serverId"); }

    private void rename() {
        List<Node> sel = selectedNodes();
        // Renaming acts only when exactly one row is selected.
        if (sel.size() != 1) return;
        Node n = sel.getFirst();
        String base = n.path.getFileName() != null ? n.path.getFileName().toString() : n.path.toString();
        // A one-element array lets the text-field lambda store the latest typed value for the Save
        // action to read.
        String[] newName = {base};

        PopupWidget popup = new PopupWidget.Builder("Rename")
                .size(320, 110)
                .addTextField("New name", base, v -> newName[0] = v)
                .addIconButton("Save", "save.png", () -> {
                    Path parent = n.path.getParent();
                    // A path with no parent cannot be resolved to a sibling, so Save does nothing
                    // for it.
                    if (parent == null) return;
                    // Example: /w/a.txt with the new name b.txt becomes /w/b.txt. After the parent
                    // is re-listed, the old node is not reused because its path differs.
                    Path dest = parent.resolve(newName[0]);
                    provider.rename(n.path, dest)
                            .thenRun(() -> ScreenManager.getInstance().execute(() -> reloadNode(n.parent)))
                            .exceptionally(e -> {
                                ScreenManager.getInstance().execute(() -> new Notification("Rename failed", e.getMessage(), Notification.Type.ERROR));
                                return null;
                            });
                })
                .build();
        popup.show();
    }

    private void deleteSel() {
        List<Node> sel = selectedNodes();
        if (sel.isEmpty()) return;
        List<Path> paths = sel.stream().map(s -> s.path).toList();
        // Only the first selected node's parent is re-listed afterwards. If that parent is null,
        // reloadNode just redraws.
        Node parent = sel.getFirst().parent;
        provider.delete(paths)
                .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    reloadNode(parent);
                    new Notification("Deleted", "Items removed", Notification.Type.SUCCESS);
                }))
                .exceptionally(e -> {
                    ScreenManager.getInstance().execute(() -> new Notification("Delete failed", e.getMessage(), Notification.Type.ERROR));
                    return null;
                });
    }

    private void newFile() {
        List<Node> sel = selectedNodes();
        // The target folder is chosen as in paste. It falls back to the root when the selected
        // node is not a directory and has no parent.
        Node where = sel.stream().findFirst().orElse(rootNode);
        Node folderCandidate = where.directory ? where : where.parent;
        Node folder = (folderCandidate != null) ? folderCandidate : rootNode;
        String[] name = {"newfile.txt"};
        PopupWidget popup = new PopupWidget.Builder("New File")
                .size(320, 110)
                .addTextField("Name", name[0], v -> name[0] = v)
                .addIconButton("Create", "newFile.png", () -> {
                    // name[0] is read when Create is pressed, so it holds the last value typed
                    // into the field.
                    provider.createFile(folder.path.resolve(name[0]))
                            .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                                reloadNode(folder);
                                new Notification("Created", name[0], Notification.Type.SUCCESS);
                            }))
                            .exceptionally(e -> {
                                ScreenManager.getInstance().execute(() -> new Notification("Create failed", e.getMessage(), Notification.Type.ERROR));
                                return null;
                            });
                })
                .build();
        popup.show();
    }

    private void newFolder() {
        List<Node> sel = selectedNodes();
        // The folder choice matches newFile: the selected directory, else its parent, else the
        // root.
        Node where = sel.stream().findFirst().orElse(rootNode);
        Node folderCandidate = where.directory ? where : where.parent;
        Node folder = (folderCandidate != null) ? folderCandidate : rootNode;
        String[] name = {"NewFolder"};
        PopupWidget popup = new PopupWidget.Builder("New Folder")
                .size(320, 110)
                .addTextField("Name", name[0], v -> name[0] = v)
                .addIconButton("Create", "folder.png", () -> {
                    // The new directory name comes from the field's latest value. The parent
                    // folder is re-listed on success.
                    provider.createDirectory(folder.path.resolve(name[0]))
                            .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                                reloadNode(folder);
                                new Notification("Created", name[0], Notification.Type.SUCCESS);
                            }))
                            .exceptionally(e -> {
                                ScreenManager.getInstance().execute(() -> new Notification("Create failed", e.getMessage(), Notification.Type.ERROR));
                                return null;
                            });
                })
                .build();
        popup.show();
    }

    /**
     * Re-listing through loadChildren keeps child nodes that still exist together with their
     * expanded state. A null node, such as the root's parent, only redraws.
     */
    private void reloadNode(Node n) {
        if (n == null) {
            refresh();
            return;
        }
        loadChildren(n, this::refresh);
    }
}

/*
 * Tracks the resources installed in each instance through an index JSON file in the instance
 * folder, read and written through the instance backend's filesystem. getResources builds one
 * cached future per instance: it reads the index, keeps the entries whose files still exist, then
 * asks each entry's provider for updates. record and delete change the index under the manager's
 * lock, then drop the cached list and fire an event through the application's ResourceStateManager
 * so listeners reload. Each new load is bracketed by LOAD_STARTED and LOAD_COMPLETED or
 * LOAD_FAILED.
 */
package beldavex.rebase.resource;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.provider.CurseForgeProvider;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.ModrinthProvider;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import com.google.gson.Gson;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * The resources installed in each instance. Installing records them in the instance's index {@value #INDEX};
 * listing keeps the entries whose files are still there and looks up their updates.
 */
public class ResourceManager {
    public static final String INDEX = ".rebase/resources.json";
    static final Gson GSON = new Gson();
    /**
     * Holding the future rather than the list lets concurrent callers share a single load.
     */
    private final Map<Instance, CompletableFuture<List<InstanceResource>>> cache = new ConcurrentHashMap<>();
    /**
     * getProvider matches these names ignoring case and returns null for an unknown name.
     */
    private final List<IResourceProvider> providers = List.of(new ModrinthProvider(), new CurseForgeProvider());

    public List<IResourceProvider> getProviders() { return providers; }

    public IResourceProvider getProvider(String name) {
        return providers.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private static FileSystemProvider fs(Instance instance) { return instance.getBackend().getFileSystem(); }

    /**
     * Index paths are relative to the instance folder.
     */
    private static Path path(Instance instance, String file) { return Path.of(instance.getPath(), file); }

    /** The installed resources, each with its available update; the list is kept until {@link #invalidateCache}. */
    public synchronized CompletableFuture<List<InstanceResource>> getResources(Instance instance) {
        CompletableFuture<List<InstanceResource>> known = cache.get(instance);
        if (known != null) return known;
        // Fired on the caller's thread, only when a new load starts, not on cache hits.
        fire(ResourceEvent.EventType.LOAD_STARTED, instance);
        CompletableFuture<List<InstanceResource>> load = readIndex(instance)
                .thenCompose(list -> present(instance, list))
                .thenCompose(list -> withUpdates(instance, list));
        cache.put(instance, load);
        load.whenComplete((list, e) -> {
            // The two-argument remove drops the entry only if it is still this future, so a newer
            // load started after invalidateCache survives; a failed load is forgotten so the next
            // call retries.
            if (e != null) cache.remove(instance, load);
            fire(e == null ? ResourceEvent.EventType.LOAD_COMPLETED : ResourceEvent.EventType.LOAD_FAILED, instance);
        });
        return load;
    }

    /** The index's entries (none when there is no index yet). */
    private static CompletableFuture<List<InstanceResource>> readIndex(Instance instance) {
        // Any read or parse failure, including a missing index, yields an empty list; the list is
        // mutable because edit() changes it in place.
        return fs(instance).read(path(instance, INDEX))
                .<List<InstanceResource>>thenApply(json -> new ArrayList<>(Arrays.asList(GSON.fromJson(json, InstanceResource[].class))))
                .exceptionally(missing -> new ArrayList<>());
    }

    /** The entries whose files are still in the instance. */
    private CompletableFuture<List<InstanceResource>> present(Instance instance, List<InstanceResource> list) {
        // Lists each distinct folder once, e.g. three entries in mods/ and one in resourcepacks/
        // need two listings; a failed listing counts as empty and drops that folder's entries.
        Map<Path, CompletableFuture<Set<String>>> folders = new HashMap<>();
        for (InstanceResource r : list) {
            folders.computeIfAbsent(Path.of(r.file).getParent(), dir -> fs(instance).ls(path(instance, dir.toString()))
                    .thenApply(entries -> entries.stream().map(e -> e.name).collect(Collectors.toSet())).exceptionally(e -> Set.of()));
        }
        // The join() inside the filter cannot block, since allOf has already completed; entries
        // are matched by file name within their folder.
        return CompletableFuture.allOf(folders.values().toArray(CompletableFuture[]::new)).thenApply(v -> list.stream()
                .filter(r -> folders.get(Path.of(r.file).getParent()).join().contains(Path.of(r.file).getFileName().toString())).toList());
    }

    /** Marks each resource whose provider has a newer compatible version than the installed one. */
    private CompletableFuture<List<InstanceResource>> withUpdates(Instance instance, List<InstanceResource> list) {
        List<CompletableFuture<?>> checks = new ArrayList<>();
        for (InstanceResource r : list) {
            IResourceProvider provider = getProvider(r.provider);
            // Entries with an unknown provider or no project id get no update check.
            if (provider == null || r.projectId == null) continue;
            ResourceType type = ResourceType.getTypeFromString(r.type);
            checks.add(provider.getResourceVersions(r.projectId, IResourceProvider.loadersFor(instance, type), IResourceProvider.gameVersionsFor(instance), type)
                    .thenAccept(versions -> {
                        List<String> ids = versions.stream().map(v -> v.id).toList();
                        // The first "release" in the provider's order, or else its first version
                        // of any type.
                        OnlineResourceVersion latest = versions.stream().filter(v -> "release".equals(v.versionType)).findFirst()
                                .orElse(versions.isEmpty() ? null : versions.getFirst());
                        int installed = ids.indexOf(r.versionId);
                        // An update is set when latest differs from the installed version and the
                        // installed one is missing or listed after it; e.g. ids [c, b, a] with b
                        // installed (index 1) and latest c (index 0) sets c.
                        if (latest != null && !latest.id.equals(r.versionId) && (installed < 0 || ids.indexOf(latest.id) < installed)) r.availableUpdate = latest;
                    }).exceptionally(e -> null));
        }
        return CompletableFuture.allOf(checks.toArray(CompletableFuture[]::new)).thenApply(v -> list);
    }

    /** Forgets the instance's listed resources; the next {@link #getResources} reads them again. */
    public void invalidateCache(Instance instance) { cache.remove(instance); }

    /** Deletes the resource's file and its entry. */
    public CompletableFuture<Void> delete(Instance instance, InstanceResource resource) {
        // The index is changed only after the file deletion succeeds; every entry with that file
        // path is removed.
        return fs(instance).delete(List.of(path(instance, resource.file))).thenRun(() -> {
            edit(instance, list -> list.removeIf(r -> r.file.equals(resource.file)));
            changed(instance, ResourceEvent.EventType.REMOVED);
        });
    }

    /** Records an installed file (blocking); an older file of the same project is deleted. */
    public void record(Instance instance, InstanceResource entry) {
        List<Path> replaced = new ArrayList<>();
        edit(instance, list -> {
            for (InstanceResource r : List.copyOf(list)) {
                // The new entry replaces any entry with the same file, or with the same non-null
                // project id; e.g. installing mods/b-2.jar for project P removes P's mods/b-1.jar
                // entry and queues that file for deletion.
                if (r.file.equals(entry.file) || (entry.projectId != null && Objects.equals(r.projectId, entry.projectId))) {
                    list.remove(r);
                    if (!r.file.equals(entry.file)) replaced.add(path(instance, r.file));
                }
            }
            list.add(entry);
        });
        // Old files are deleted only after the index is written, and deletion failures are
        // ignored.
        if (!replaced.isEmpty()) fs(instance).delete(replaced).exceptionally(e -> null).join();
        changed(instance, ResourceEvent.EventType.INSTALLED);
    }

    /** Reads, changes and writes the index, one change at a time. */
    private synchronized void edit(Instance instance, Consumer<List<InstanceResource>> change) {
        List<InstanceResource> list = readIndex(instance).join();
        change.accept(list);
        fs(instance).write(path(instance, INDEX), GSON.toJson(list)).join();
    }

    /**
     * The cache is cleared before firing, so a listener that calls getResources starts a fresh
     * load.
     */
    private void changed(Instance instance, ResourceEvent.EventType type) {
        invalidateCache(instance);
        fire(type, instance);
    }

    private static void fire(ResourceEvent.EventType type, Instance instance) {
        Rebase.get().getResourceStateManager().fire(new ResourceEvent(type, instance));
    }
}

/*
 * Puts resources into instances, and tells BeldaVex servers to reinstall themselves with a
 * modpack. installResource chooses a file and a download URL. It then downloads the file to a
 * temporary folder, uploads it through the instance backend's filesystem, and records it with the
 * resource manager. When no URL can be had, the destination is remembered in awaitingBrowser. A
 * later downloadWithFallback to that same path records the resource once the browser download
 * finishes. installWithDependencies chains an install with resolveDependencies, and download
 * performs the blocking, hash-checked transfer.
 */
package beldavex.rebase.service;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.InstanceResource;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.CurseForgeProvider;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.ui.widgets.ExternalDownloadCenter;
import beldavex.rebase.util.BeldaVexJavaRuntimeResolver;
import beldavex.rebase.util.FileUtils;
import beldavex.rescreen.ui.rescreen.ReScreen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/** Downloads resources into instances (through their backends) and has BeldaVex servers install modpacks. */
public class ResourceInstallationService {
    private static final ResourceInstallationService INSTANCE = new ResourceInstallationService();
    /**
     * This client is separate from the provider client and is used only by download for file
     * transfers. It follows redirects.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    private record Awaiting(Instance instance, InstanceResource entry) {}

    /** Files refused for direct download, by where they go; recorded once fetched in the browser. */
    private final Map<Path, Awaiting> awaitingBrowser = new ConcurrentHashMap<>();

    public static ResourceInstallationService getInstance() { return INSTANCE; }

    /** The instance's folder for the type (e.g. mods). */
    public Path resolveDestinationPath(Instance instance, ResourceType type) { return Path.of(instance.getPath(), type.getDirectoryName()); }

    /** Installs a version whose type and title come from its project (e.g. a dependency); progress may be null. */
    public CompletableFuture<Void> installResource(Instance instance, IResourceProvider provider, OnlineResourceVersion version, BiConsumer<Long, Long> progress) {
        // Project details supply the type and title a bare version lacks. A mod goes into the
        // plugins folder instead when the instance is a server set to install mods as plugins.
        return provider.getResourceDetails(version.projectId).thenCompose(details -> {
            ResourceType type = ResourceType.getTypeFromString(details.projectType);
            if (type == ResourceType.MOD && instance.isServer() && instance.shouldInstallModsAsPlugins()) type = ResourceType.PLUGIN;
            return installResource(instance, provider, version, progress, type, details.title);
        });
    }

    /** Downloads the version's primary file into the type's folder and records it; a previous version's file goes. */
    public CompletableFuture<Void> installResource(Instance instance, IResourceProvider provider, OnlineResourceVersion version,
                                                   BiConsumer<Long, Long> progress, ResourceType type, String title) {
        // Types without a folder, and versions without files, fail at once rather than partway
        // through.
        if (type == null || type.getDirectoryName() == null || version.files.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(title + " cannot be installed into an instance"));
        }
        // The primary file is chosen, or the first file when none is marked primary.
        OnlineResourceVersion.VersionFile file = version.files.stream().filter(f -> f.primary).findFirst().orElse(version.files.getFirst());
        // Only the last path element of the provider's filename is kept, so the file always lands
        // directly in the type's folder.
        String name = Path.of(file.filename).getFileName().toString();
        Path dir = resolveDestinationPath(instance, type);
        // The recorded path is relative to the instance, for example mods/example.jar.
        InstanceResource entry = new InstanceResource(version.projectId, version.id, title, provider.getName(), type, type.getDirectoryName() + "/" + name);
        // The URL is chosen in this order: the file's own URL, then CurseForge's download URL
        // looked up by file id, then null, which means the file must be fetched in the browser.
        CompletableFuture<String> url = file.url != null && !file.url.isBlank() ? CompletableFuture.completedFuture(file.url)
                : provider instanceof CurseForgeProvider cf ? cf.getFileDownloadUrl(version.projectId, file.id) : CompletableFuture.completedFuture(null);
        // Runs on another thread because download and the joins below block.
        return url.thenAcceptAsync(address -> {
            if (address == null) {
                // The entry is stored before failing so that a later downloadWithFallback to
                // dir/name can still record the resource.
                awaitingBrowser.put(dir.resolve(name), new Awaiting(instance, entry));
                throw new IllegalStateException(name + " can only be downloaded on " + provider.getName() + "'s site");
            }
            Path temp = null;
            try {
                // The file goes to a local temporary folder first and only reaches the instance
                // through its backend's upload.
                temp = Files.createTempDirectory("rebase-download");
                download(address, temp.resolve(name), file.hashes.get("sha1"), progress);
                FileSystemProvider fs = instance.getBackend().getFileSystem();
                fs.createDirectory(dir).join();
                fs.upload(List.of(temp.resolve(name)), dir).join();
            } catch (Exception e) {
                // A CompletionException passes through unchanged, so the future's cause is the
                // original error rather than a doubly wrapped one.
                throw e instanceof CompletionException c ? c : new CompletionException(e);
            } finally {
                try {
                    FileUtils.deleteDirectory(temp);
                } catch (IOException ignored) {
                }
            }
            // The resource is recorded only after the upload succeeded.
            Rebase.get().getResourceManager().record(instance, entry);
        });
    }

    /** Installs the version and its required dependencies that are not installed yet. */
    public CompletableFuture<Void> installWithDependencies(Instance instance, IResourceProvider provider, OnlineResourceVersion version, ResourceType type, String title) {
        // Steps run in order: install the version, read the installed list, resolve the required
        // dependencies, then install in parallel every dependency whose project is not in that
        // list. Dependencies go through the details-based overload, which installs them without
        // resolving their own dependencies. allOf fails if any of them fails.
        return installResource(instance, provider, version, null, type, title)
                .thenCompose(v -> Rebase.get().getResourceManager().getResources(instance))
                .thenCompose(installed -> resolveDependencies(provider, version, instance).thenCompose(dependencies -> CompletableFuture.allOf(dependencies.stream()
                        .filter(d -> installed.stream().noneMatch(r -> d.projectId.equals(r.getProjectId())))
                        .map(d -> installResource(instance, provider, d, null)).toArray(CompletableFuture[]::new))));
    }

    /** The versions of the version's required dependencies (the pinned one, else the newest compatible one). */
    public CompletableFuture<List<OnlineResourceVersion>> resolveDependencies(IResourceProvider provider, OnlineResourceVersion version, Instance instance) {
        // Only required dependencies are followed. A pinned version id is fetched directly;
        // otherwise the newest compatible version is looked up with a null type, which keeps the
        // instance's loaders as the filter.
        List<CompletableFuture<Optional<OnlineResourceVersion>>> found = version.dependencies.stream().filter(d -> "required".equals(d.dependencyType))
                .map(d -> d.versionId != null ? provider.getResourceVersion(d.versionId).thenApply(Optional::ofNullable)
                        : provider.getLatestCompatibleVersion(d.projectId, instance, null)).toList();
        // allOf has already completed when join runs, so join does not block. Dependencies with no
        // compatible version drop out through the empty Optional.
        return CompletableFuture.allOf(found.toArray(CompletableFuture[]::new))
                .thenApply(v -> found.stream().map(CompletableFuture::join).flatMap(Optional::stream).toList());
    }

    /** Fetches a file in the browser through the manual-downloads popup; a refused resource download is recorded then. */
    public CompletableFuture<Void> downloadWithFallback(ReScreen parent, String label, String url, String expectedFilename, Path destination, Runnable onDone) {
        // The entry is taken out before anything else happens, so a resource is recorded at most
        // once per refused download.
        Awaiting awaiting = awaitingBrowser.remove(destination);
        try {
            Files.createDirectories(destination.getParent());
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
        // When the popup reports the file is done, the resource is recorded first and then onDone
        // runs.
        return ExternalDownloadCenter.getInstance().enqueue(parent, label, url, expectedFilename, destination, () -> {
            if (awaiting != null) Rebase.get().getResourceManager().record(awaiting.instance(), awaiting.entry());
            if (onDone != null) onDone.run();
        });
    }

    /** Has the BeldaVex server of the template reinstall itself with the modpack version (prepared: its resolved download). */
    public CompletableFuture<Void> installModpack(Instance template, String providerName, String projectId, String versionId,
                                                  OnlineResourceVersion prepared, BiConsumer<Long, Long> progress) {
        // Only instances whose backend metadata has a serverId are BeldaVex servers.
        String serverId = template.getBackend().getFileSystem().getMetadata("serverId");
        if (serverId == null) return CompletableFuture.failedFuture(new IllegalArgumentException(template.getName() + " is not a BeldaVex server"));
        // Progress has two steps: 0 of 1 before the request and 1 of 1 once the server accepts it.
        progress.accept(0L, 1L);
        // The first loader, upper-cased, names the server software; for example fabric becomes
        // FABRIC. With no loader the software is null.
        String software = prepared.loaders.isEmpty() ? null : prepared.loaders.getFirst().toUpperCase(Locale.ROOT);
        // The server is given the first file's URL, a single game version chosen from the
        // version's list, and the resolution id of any files uploaded for it.
        return BeldaVex.getInstance().getApi().installModpack(serverId, providerName.toLowerCase(Locale.ROOT), projectId, versionId, prepared.files.getFirst().url,
                BeldaVexJavaRuntimeResolver.resolveMinecraftVersion(prepared.gameVersions), software, prepared.modpackResolutionId)
                .thenRun(() -> progress.accept(1L, 1L));
    }

    /** Downloads to the file, reporting (bytes so far, total or -1); checks the SHA-1 when one is given. */
    public static void download(String url, Path target, String sha1, BiConsumer<Long, Long> progress) throws IOException, InterruptedException {
        HttpResponse<InputStream> response = HTTP.send(HttpRequest.newBuilder(URI.create(url)).header("User-Agent", "BeldaVex/Rebase").build(),
                HttpResponse.BodyHandlers.ofInputStream());
        // The total is -1 when the server sends no Content-Length, so progress then has no known
        // end.
        long total = response.headers().firstValueAsLong("Content-Length").orElse(-1);
        try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(target)) {
            // The status is checked inside the try, so the response stream and the output file are
            // still closed on failure.
            if (response.statusCode() / 100 != 2) throw new IOException("HTTP " + response.statusCode() + " for " + url);
            byte[] buffer = new byte[65536];
            long done = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // Progress is reported after every chunk written, with the running byte count and
                // the total.
                if (progress != null) progress.accept(done, total);
            }
        }
        // The comparison ignores case, so uppercase and lowercase hex digests match. No check runs
        // when no SHA-1 is given.
        if (sha1 != null && !sha1.equalsIgnoreCase(FileUtils.calculateSHA1(target))) throw new IOException(target.getFileName() + " does not match its SHA-1");
    }
}

/*
 * Turns one modpack version into a new instance, all on a background thread: it downloads the pack
 * archive, reads either its Modrinth index or its CurseForge manifest, fetches the listed files
 * into a temporary staging folder and lays the pack's override folders over them. It then writes a
 * resource index and the instance file into that folder and uploads everything through the new
 * instance's backend filesystem. The progress callback gets a label and a percentage, or -1 when
 * no percentage is known. The staging folder is removed in every case, and any failure surfaces as
 * a CompletionException from the returned future.
 */
package beldavex.rebase.resource;

import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.resource.provider.CurseForgeProvider;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.service.ResourceInstallationService;
import beldavex.rebase.util.FileUtils;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.ReScreen;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs a modpack version (a Modrinth .mrpack or a CurseForge zip) as a new instance: on this computer, or on the
 * host of an SSH template. The files are gathered in a temporary folder, then copied through the instance's backend.
 */
public final class ModpackInstaller {
    /** Modrinth's download addresses name the project and version: .../data/{project}/versions/{version}/{file}. */
    private static final Pattern MODRINTH_FILE = Pattern.compile("/data/([^/]+)/versions/([^/]+)/");
    /**
     * Maps loader keys from a pack's index to a ModLoader; any key not listed here falls back to
     * VANILLA at the getOrDefault below.
     */
    private static final Map<String, ModLoader> LOADERS = Map.of("fabric-loader", ModLoader.FABRIC, "fabric", ModLoader.FABRIC,
            "forge", ModLoader.FORGE, "neoforge", ModLoader.NEOFORGE);

    private ModpackInstaller() {}

    /**
     * specificFile, when given, overrides the version's own file choice; a non-null template
     * places the instance on the template's backend instead of in instancesDir; server selects
     * server-side file filtering, server overrides and a server software type; existing is only
     * used to avoid name clashes.
     */
    public static CompletableFuture<Instance> install(Path instancesDir, List<Instance> existing, IResourceProvider provider, OnlineResource resource,
                                               OnlineResourceVersion version, OnlineResourceVersion.VersionFile specificFile, Instance template,
                                               BiConsumer<String, Integer> progress, boolean server) {
        return CompletableFuture.supplyAsync(() -> {
            Path stage = null;
            try {
                // stage is declared outside the try so the finally block can remove it; it holds
                // "instance" (what gets uploaded) and "pack.zip" (the downloaded archive).
                stage = Files.createTempDirectory("rebase-modpack");
                Path root = Files.createDirectories(stage.resolve("instance")), archive = stage.resolve("pack.zip");
                // The file is chosen in this order: the caller's file, else the first file flagged
                // primary, else the version's first file.
                OnlineResourceVersion.VersionFile file = specificFile != null ? specificFile
                        : version.files.stream().filter(f -> f.primary).findFirst().orElse(version.files.getFirst());
                String url = file.url;
                // CurseForge versions can have a blank url, so the API is asked for the address;
                // that call yields null when the author allows only site downloads, which the next
                // line turns into an error.
                if ((url == null || url.isBlank()) && provider instanceof CurseForgeProvider cf) url = cf.getFileDownloadUrl(resource.id, file.id).join();
                if (url == null) throw new IllegalStateException("No download address for " + file.filename);
                // The percentage is done * 100 / total, e.g. 5 MB of 20 MB gives 25; when the
                // total is unknown (0 or less) -1 is reported.
                ResourceInstallationService.download(url, archive, file.hashes.get("sha1"),
                        (done, total) -> progress.accept("Downloading " + file.filename, total > 0 ? (int) (done * 100 / total) : -1));
                List<InstanceResource> resources = new ArrayList<>();
                String mc, loader = null, loaderVersion = null;
                List<String> overrides;
                try (ZipFile zip = new ZipFile(archive.toFile())) {
                    // When both index files are present, the Modrinth one is used.
                    ZipEntry modrinth = zip.getEntry("modrinth.index.json"), curseForge = zip.getEntry("manifest.json");
                    if (modrinth == null && curseForge == null) throw new IllegalStateException(file.filename + " is not a modpack");
                    JsonObject index;
                    try (InputStream in = zip.getInputStream(modrinth != null ? modrinth : curseForge)) {
                        index = ResourceManager.GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                    }
                    // Every dependency key other than "minecraft" is taken as the loader, and the
                    // last such key wins; e.g. {"minecraft": m, "fabric-loader": v} gives game
                    // version m, loader "fabric-loader" (FABRIC) and loader version v.
                    if (modrinth != null) {
                        JsonObject dependencies = index.getAsJsonObject("dependencies");
                        mc = dependencies.get("minecraft").getAsString();
                        for (String key : dependencies.keySet()) {
                            if (!key.equals("minecraft")) {
                                loader = key;
                                loaderVersion = dependencies.get(key).getAsString();
                            }
                        }
                        List<JsonElement> files = index.getAsJsonArray("files").asList();
                        // Per-file progress is i * 100 / size, e.g. the fourth of 12 files (i = 3)
                        // reports 25.
                        for (int i = 0; i < files.size(); i++) {
                            JsonObject f = files.get(i).getAsJsonObject(), env = f.getAsJsonObject("env");
                            // inside() returns null for paths that leave root, such as "../x";
                            // those files are skipped.
                            Path target = inside(root, f.get("path").getAsString());
                            String side = server ? "server" : "client";
                            // A file is skipped only when its env marks the side being installed
                            // as "unsupported"; with no env, or no entry for that side, it is
                            // installed.
                            if (target == null || env != null && env.has(side) && "unsupported".equals(env.get(side).getAsString())) continue;
                            // Only the first download address is used; rel always uses '/' so the
                            // folder-prefix test below and the stored index path look the same on
                            // every platform.
                            String from = f.getAsJsonArray("downloads").get(0).getAsString(), rel = root.relativize(target).toString().replace('\\', '/');
                            progress.accept("Downloading " + target.getFileName(), i * 100 / files.size());
                            Files.createDirectories(target.getParent());
                            ResourceInstallationService.download(from, target, f.getAsJsonObject("hashes").get("sha1").getAsString(), null);
                            Matcher m = MODRINTH_FILE.matcher(from);
                            ResourceType type = ResourceType.MOD;
                            // The type comes from the top folder, e.g. "resourcepacks/a.zip" gives
                            // RESOURCEPACK; MODPACK has no folder and is never matched, and files
                            // in any other folder stay MOD.
                            for (ResourceType t : ResourceType.values()) if (t.getDirectoryName() != null && rel.startsWith(t.getDirectoryName() + "/")) type = t;
                            // Only files whose address matches MODRINTH_FILE get an index entry,
                            // with project and version ids taken from the address; other files are
                            // still downloaded but stay unrecorded.
                            if (m.find()) resources.add(new InstanceResource(m.group(1), m.group(2), target.getFileName().toString(), "Modrinth", type, rel));
                        }
                        // Prefixes are applied in list order, so a side-specific override replaces
                        // a common override at the same path (copies use REPLACE_EXISTING).
                        overrides = List.of("overrides/", server ? "server-overrides/" : "client-overrides/");
                    } else {
                        JsonObject minecraft = index.getAsJsonObject("minecraft");
                        mc = minecraft.get("version").getAsString();
                        for (JsonElement l : minecraft.getAsJsonArray("modLoaders")) {
                            String id = l.getAsJsonObject().get("id").getAsString();
                            // A CurseForge loader id is split at its first '-', e.g. "forge-X"
                            // gives loader "forge" and version "X"; an id with no '-' gives loader
                            // "" and the whole id as version. The last loader in the array wins.
                            loader = id.substring(0, Math.max(0, id.indexOf('-')));
                            loaderVersion = id.substring(id.indexOf('-') + 1);
                        }
                        // A manifest pack requires the provider to be the CurseForgeProvider,
                        // because curseForgeFiles casts it.
                        List<String> ids = index.getAsJsonArray("files").asList().stream().map(f -> f.getAsJsonObject().get("fileID").getAsString()).toList();
                        curseForgeFiles((CurseForgeProvider) provider, ids, root, resources, progress);
                        // The manifest may name its own overrides folder; without one, "overrides"
                        // is used.
                        overrides = List.of(index.has("overrides") ? index.get("overrides").getAsString() + "/" : "overrides/");
                    }
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        for (String prefix : overrides) {
                            // Directory entries and entries outside the prefix are skipped; the
                            // rest are copied with the prefix stripped, e.g.
                            // "overrides/config/a.toml" becomes "config/a.toml".
                            Path target = e.isDirectory() || !e.getName().startsWith(prefix) ? null : inside(root, e.getName().substring(prefix.length()));
                            if (target == null) continue;
                            Files.createDirectories(target.getParent());
                            try (InputStream in = zip.getInputStream(e)) {
                                Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                }
                progress.accept("Creating Instance", -1);
                String name = resource.title;
                // Tries the title, then "title (2)", "title (3)" and so on until nothing clashes;
                // existing folders are checked only for local installs, while remote installs are
                // checked only against existing names.
                for (int n = 2; nameTaken(name, existing, template == null ? instancesDir : null); n++) name = resource.title + " (" + n + ")";
                // Every character outside letters, digits, ". _ ( ) space -" becomes '_', e.g.
                // "Pack: One" gives "Pack_ One"; nameTaken applies the same replacement, so its
                // folder check matches the folder made here.
                String folder = name.replaceAll("[^A-Za-z0-9._() -]", "_");
                // A local instance gets an absolute path under instancesDir; a templated one gets
                // a relative "rebase-instances/" path on the template's host, and copying the
                // template's backend config makes getBackend() below target that host.
                Instance instance = new Instance(name, mc, template == null ? instancesDir.resolve(folder).toAbsolutePath().toString() : "rebase-instances/" + folder);
                if (template != null) instance.setBackendConfig(template.getBackendConfig());
                instance.setServer(server);
                ModLoader modLoader = LOADERS.getOrDefault(loader, ModLoader.VANILLA);
                instance.setModLoader(modLoader);
                instance.setModLoaderVersion(loaderVersion);
                // Servers record the loader's enum name as software type, e.g. "FABRIC", or
                // "VANILLA" when no loader was recognised.
                if (server) instance.setServerSoftwareType(modLoader.name());
                // Writes resources.json into the parent folder of ResourceManager.INDEX, which is
                // the same file ResourceManager reads, so the pack's files are listed and checked
                // for updates like individually installed ones.
                Files.writeString(Files.createDirectories(root.resolve(ResourceManager.INDEX).getParent()).resolve("resources.json"), ResourceManager.GSON.toJson(resources));
                Files.writeString(root.resolve(Instance.FILE_NAME), new GsonBuilder().setPrettyPrinting().create().toJson(instance));
                FileSystemProvider fs = instance.getBackend().getFileSystem();
                // Creates the instance folder on the backend, then uploads the staging root's
                // top-level entries into it; both join() calls block this background thread until
                // the backend finishes.
                fs.createDirectory(Path.of(instance.getPath())).join();
                try (Stream<Path> files = Files.list(root)) {
                    fs.upload(files.toList(), Path.of(instance.getPath())).join();
                }
                progress.accept("Installed " + name, 100);
                return instance;
            } catch (Exception e) {
                // Rethrows an existing CompletionException as is and wraps anything else, so
                // callers see one CompletionException whose cause is the original error.
                throw e instanceof CompletionException c ? c : new CompletionException(e);
            } finally {
                try {
                    // Cleanup errors are swallowed so they cannot replace either the returned
                    // instance or the original failure.
                    FileUtils.deleteDirectory(stage);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /** The CurseForge pack's files into mods/; those refused for direct download are fetched in the browser, all at once. */
    private static void curseForgeFiles(CurseForgeProvider provider, List<String> ids, Path root, List<InstanceResource> resources,
                                        BiConsumer<String, Integer> progress) throws Exception {
        // One batch request covers every file; replies may come in any order, so the progress
        // percentage follows reply order, not manifest order.
        List<OnlineResourceVersion> files = provider.getFiles(ids).join();
        List<CompletableFuture<Void>> manual = new ArrayList<>();
        Path mods = Files.createDirectories(root.resolve("mods"));
        for (int i = 0; i < files.size(); i++) {
            OnlineResourceVersion v = files.get(i);
            // CurseForge versions built by toVersion always hold exactly one file.
            OnlineResourceVersion.VersionFile f = v.files.getFirst();
            Path target = inside(mods, f.filename);
            if (target == null) continue;
            // The entry is recorded before downloading, for manual downloads too; every CurseForge
            // pack file goes to mods/ and is typed MOD.
            resources.add(new InstanceResource(v.projectId, v.id, f.filename, provider.getName(), ResourceType.MOD, "mods/" + target.getFileName()));
            // A null url means the author refused direct download, so the file is fetched through
            // a download page instead.
            if (f.url != null) {
                progress.accept("Downloading " + f.filename, i * 100 / files.size());
                ResourceInstallationService.download(f.url, target, f.hashes.get("sha1"), null);
                continue;
            }
            // One details request per manual file builds the page address: the project's website
            // address + "/download/" + the file id.
            String page = provider.getResourceDetails(v.projectId).join().projectUrl + "/download/" + v.id;
            CompletableFuture<CompletableFuture<Void>> queued = new CompletableFuture<>();
            // downloadWithFallback is called on the screen manager's thread with its current
            // screen; queued carries that call's future, or its synchronous exception, back to
            // this thread.
            ScreenManager.getInstance().execute(() -> {
                try {
                    queued.complete(ResourceInstallationService.getInstance().downloadWithFallback((ReScreen) ScreenManager.getInstance().getCurrentScreen(),
                            "Manual Download " + f.filename, page, f.filename, target, null));
                } catch (RuntimeException e) {
                    queued.completeExceptionally(e);
                }
            });
            // thenCompose(x -> x) unwraps the nested future, so each entry completes when that
            // manual download itself finishes.
            manual.add(queued.thenCompose(x -> x));
        }
        if (!manual.isEmpty()) progress.accept("Waiting For Manual Downloads...", -1);
        // Blocks until every manual download finishes; a failure in any of them makes join() throw
        // and fails the whole install. With no manual downloads this returns at once.
        CompletableFuture.allOf(manual.toArray(CompletableFuture[]::new)).join();
    }

    /** The path below root, or null for one that would leave it. */
    private static Path inside(Path root, String relative) {
        // normalize() removes "..", so "mods/../../x" ends up outside root and fails startsWith,
        // which compares whole path components; root itself (e.g. "" or ".") is rejected too,
        // since no file can be written there.
        Path p = root.resolve(relative).normalize();
        return p.startsWith(root) && !p.equals(root) ? p : null;
    }

    /**
     * A name is taken when an existing instance has it, ignoring case, or, when localDir is given,
     * when a folder with the sanitised name already exists there.
     */
    private static boolean nameTaken(String name, List<Instance> existing, Path localDir) {
        return existing.stream().anyMatch(i -> i.getName().equalsIgnoreCase(name))
                || localDir != null && Files.exists(localDir.resolve(name.replaceAll("[^A-Za-z0-9._() -]", "_")));
    }
}

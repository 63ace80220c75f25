/*
 * Serves resource search, details, versions and authors from CurseForge's REST API. Every request
 * goes through call(), which prefixes the configured base address, sends the configured key and
 * unwraps the reply's "data" member. toResource and toVersion turn that JSON into OnlineResource
 * and OnlineResourceVersion objects, and filters() adds the game version and loader conditions to
 * searches and file listings. ModpackInstaller uses getFiles and getFileDownloadUrl for CurseForge
 * packs.
 */
package beldavex.rebase.resource.provider;

import beldavex.rebase.Rebase;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.resource.ResourceType;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import static beldavex.rebase.resource.provider.ProviderHttp.*;

/** CurseForge's API v1 for Minecraft (settings curseForgeApiUrl and curseForgeApiKey). */
public class CurseForgeProvider implements IResourceProvider {
    /**
     * Each type's classId: search sends it, and toResource maps it back to a lowercase type name.
     */
    private static final Map<ResourceType, Integer> CLASSES = Map.of(ResourceType.MOD, 6, ResourceType.PLUGIN, 5, ResourceType.MODPACK, 4471,
            ResourceType.RESOURCEPACK, 12, ResourceType.SHADER, 6552, ResourceType.DATAPACK, 6945);
    /** CurseForge's modLoaderType numbers. */
    private static final List<String> LOADERS = List.of("any", "forge", "cauldron", "liteloader", "fabric", "quilt", "neoforge");

    @Override
    public String getName() { return "CurseForge"; }

    /** The answer's "data". */
    private static CompletableFuture<JsonElement> call(String path, String body) {
        RebaseConfigManager config = Rebase.get().getConfigManager();
        // body is null for every request except getFiles, which sends a JSON body; the result is
        // the "data" member, or null when the reply has none.
        return send(config.getCurseForgeApiUrl() + path, body, "x-api-key", config.getCurseForgeApiKey()).thenApply(j -> j.getAsJsonObject().get("data"));
    }

    private static List<JsonObject> list(JsonElement e) {
        List<JsonObject> out = new ArrayList<>();
        // A null or non-array element gives an empty list, so missing keys become empty
        // collections.
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsJsonObject());
        return out;
    }

    private static String filters(List<String> gameVersions, List<String> loaders) {
        // Only the first game version and the first loader are used; e.g. loaders ["fabric",
        // "forge"] adds "&modLoaderType=4", while an unknown loader (-1) or "any" (0) adds
        // nothing.
        int loader = loaders.isEmpty() ? -1 : LOADERS.indexOf(loaders.getFirst().toLowerCase(Locale.ROOT));
        return (gameVersions.isEmpty() ? "" : "&gameVersion=" + enc(gameVersions.getFirst())) + (loader > 0 ? "&modLoaderType=" + loader : "");
    }

    @Override
    public CompletableFuture<List<OnlineResource>> search(String query, ResourceType type, List<String> gameVersions, List<String> loaders, int offset, int limit) {
        // A null query is searched as empty; offset and limit go out as index and pageSize.
        return call("/mods/search?gameId=432&classId=" + CLASSES.get(type) + "&searchFilter=" + enc(query == null ? "" : query)
                + filters(gameVersions, loaders) + "&index=" + offset + "&pageSize=" + limit, null)
                .thenApply(d -> list(d).stream().map(CurseForgeProvider::toResource).toList());
    }

    private static OnlineResource toResource(JsonObject m) {
        OnlineResource r = new OnlineResource();
        r.id = str(m, "id");
        r.slug = str(m, "slug");
        r.title = str(m, "name");
        r.description = str(m, "summary");
        r.downloads = num(m, "downloadCount");
        r.followers = num(m, "thumbsUpCount");
        r.iconUrl = str(obj(m, "logo"), "thumbnailUrl");
        JsonObject links = obj(m, "links");
        r.projectUrl = str(links, "websiteUrl");
        r.wikiUrl = str(links, "wikiUrl");
        r.issuesUrl = str(links, "issuesUrl");
        r.sourceUrl = str(links, "sourceUrl");
        // The type whose classId equals the reply's, e.g. 6 gives "mod"; null when none matches.
        r.projectType = CLASSES.entrySet().stream().filter(e -> e.getValue() == num(m, "classId")).map(e -> e.getKey().name().toLowerCase(Locale.ROOT))
                .findFirst().orElse(null);
        r.gallery = new ArrayList<>();
        for (JsonObject s : list(m.get("screenshots"))) {
            GalleryImage image = new GalleryImage();
            image.url = str(s, "thumbnailUrl");
            image.raw_url = str(s, "url");
            image.title = str(s, "title");
            image.description = str(s, "description");
            r.gallery.add(image);
        }
        // The banner is the first screenshot's full-size image.
        if (!r.gallery.isEmpty()) r.bannerUrl = r.gallery.getFirst().raw_url;
        r.authors = new ArrayList<>();
        // Maps author name to id in reply order; getAuthor looks names up by id here.
        r.authorIds = new LinkedHashMap<>();
        for (JsonObject a : list(m.get("authors"))) {
            r.authors.add(str(a, "name"));
            r.authorIds.put(str(a, "name"), str(a, "id"));
        }
        r.categories = list(m.get("categories")).stream().map(c -> str(c, "name")).toList();
        List<JsonObject> latest = list(m.get("latestFilesIndexes"));
        // Game versions and loaders come from latestFilesIndexes, with duplicates removed; loader
        // 0 is left out.
        r.supportedMcVersions = latest.stream().map(i -> str(i, "gameVersion")).distinct().toList();
        r.loaders = latest.stream().filter(i -> num(i, "modLoader") > 0).map(i -> LOADERS.get((int) num(i, "modLoader"))).distinct().toList();
        r.dateCreated = str(m, "dateCreated");
        r.dateUpdated = str(m, "dateModified");
        return r;
    }

    @Override
    public CompletableFuture<OnlineResource> getResourceDetails(String projectId) {
        // Sends the project and description requests together and combines the two replies.
        return call("/mods/" + enc(projectId), null).thenCombine(call("/mods/" + enc(projectId) + "/description", null), (m, html) -> {
            OnlineResource r = toResource(m.getAsJsonObject());
            // Turns the HTML into text: line breaks, paragraph, heading and list-item ends become
            // newlines, tags are stripped, then three entities are unescaped with &amp; last, so
            // "&amp;lt;" becomes "&lt;" rather than "<".
            r.body = html == null || html.isJsonNull() ? null : html.getAsString().replaceAll("(?i)<br\\s*/?>|</p>|</h\\d>|</li>", "\n")
                    .replaceAll("<[^>]+>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
            // Cached under "CurseForge" plus the project id, so its details page can show at once
            // when opened again.
            Rebase.get().getCacheManager().put(getName(), r);
            return r;
        });
    }

    private static OnlineResourceVersion toVersion(JsonObject f) {
        OnlineResourceVersion v = new OnlineResourceVersion();
        v.id = str(f, "id");
        v.projectId = str(f, "modId");
        v.versionNumber = str(f, "displayName");
        v.name = str(f, "fileName");
        // ResourceManager's update check prefers versions mapped to "release" here.
        v.versionType = switch ((int) num(f, "releaseType")) { case 2 -> "beta"; case 3 -> "alpha"; default -> "release"; };
        v.datePublished = str(f, "fileDate");
        // CurseForge mixes game versions and loader names in one array: entries starting with a
        // digit become game versions, and lowercased names found in LOADERS (except "any") become
        // loaders; e.g. "Fabric" gives loader "fabric", and "Client" is dropped from both.
        v.gameVersions = strings(f, "gameVersions").stream().filter(g -> g.matches("\\d.*")).toList();
        v.loaders = strings(f, "gameVersions").stream().map(g -> g.toLowerCase(Locale.ROOT)).filter(g -> LOADERS.indexOf(g) > 0).toList();
        OnlineResourceVersion.VersionFile file = new OnlineResourceVersion.VersionFile();
        // The single file shares the version's id; ModpackInstaller passes it to
        // getFileDownloadUrl.
        file.id = v.id;
        file.projectId = v.projectId;
        file.url = str(f, "downloadUrl");
        file.filename = v.name;
        file.primary = true;
        file.size = num(f, "fileLength");
        file.isServerPack = f.has("isServerPack") && f.get("isServerPack").getAsBoolean();
        // Only a hash with algo 1 is kept, as "sha1"; if several match, the last one wins.
        for (JsonObject h : list(f.get("hashes"))) if (num(h, "algo") == 1) file.hashes = Map.of("sha1", str(h, "value"));
        v.files = List.of(file);
        v.dependencies = new ArrayList<>();
        for (JsonObject d : list(f.get("dependencies"))) {
            OnlineResourceVersion.Dependency dep = new OnlineResourceVersion.Dependency();
            dep.projectId = str(d, "modId");
            // relationType 3 is required, 5 incompatible, 1 embedded, and any other value
            // optional.
            dep.dependencyType = switch ((int) num(d, "relationType")) { case 3 -> "required"; case 5 -> "incompatible"; case 1 -> "embedded"; default -> "optional"; };
            v.dependencies.add(dep);
        }
        return v;
    }

    @Override
    public CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String projectId, List<String> loaders, List<String> gameVersions, ResourceType type) {
        // Returns the first page, at most 50 files, filtered like search.
        return call("/mods/" + enc(projectId) + "/files?pageSize=50" + filters(gameVersions, loaders), null)
                .thenApply(d -> list(d).stream().map(CurseForgeProvider::toVersion).toList());
    }

    /** Several files at once, in any order. */
    public CompletableFuture<List<OnlineResourceVersion>> getFiles(List<String> fileIds) {
        // Ids are joined unquoted into the JSON body, so they must be numbers, as manifest fileIDs
        // are; e.g. ["12", "34"] gives {"fileIds":[12,34]}.
        return call("/mods/files", "{\"fileIds\":[" + String.join(",", fileIds) + "]}").thenApply(d -> list(d).stream().map(CurseForgeProvider::toVersion).toList());
    }

    @Override
    public CompletableFuture<OnlineResourceVersion> getResourceVersion(String versionId) {
        // Returns null when the API returns no file.
        return getFiles(List.of(versionId)).thenApply(l -> l.isEmpty() ? null : l.getFirst());
    }

    /** The file's download address, or null when its author allows downloads on CurseForge's site only. */
    public CompletableFuture<String> getFileDownloadUrl(String projectId, String fileId) {
        // Any failure, including an error reply, also yields null; ModpackInstaller then reports
        // no download address.
        return call("/mods/" + enc(projectId) + "/files/" + enc(fileId) + "/download-url", null)
                .thenApply(d -> d == null || d.isJsonNull() ? null : d.getAsString()).exceptionally(e -> null);
    }

    @Override
    public CompletableFuture<Author> getAuthor(String authorIdOrName) {
        // Builds the author from their projects: the name is found by looking the id up among the
        // projects' authors, falling back to the given string, and downloads are summed over at
        // most 50 projects.
        return getAuthorProjects(authorIdOrName).thenApply(projects -> {
            Author a = new Author();
            a.id = authorIdOrName;
            a.name = projects.stream().flatMap(p -> p.authorIds.entrySet().stream()).filter(e -> authorIdOrName.equals(e.getValue()))
                    .map(Map.Entry::getKey).findFirst().orElse(authorIdOrName);
            a.role = "Author";
            a.totalDownloads = projects.stream().mapToLong(p -> p.downloads).sum();
            return a;
        });
    }

    @Override
    public CompletableFuture<List<OnlineResource>> getAuthorProjects(String authorId) {
        // Returns only the first page, at most 50 projects.
        return call("/mods/search?gameId=432&authorId=" + enc(authorId) + "&pageSize=50", null).thenApply(d -> list(d).stream().map(CurseForgeProvider::toResource).toList());
    }
}

// Stand-in for CurseForge's API v1 for Minecraft (api.curseforge.com/v1), its file downloads and its web pages, from the stub's ResourceCatalogue.
package stubs.server;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GET /v1/mods/search?classId&amp;searchFilter&amp;gameVersion&amp;modLoaderType&amp;authorId&amp;index&amp;pageSize, /v1/mods/{id},
 * /v1/mods/{id}/description, /v1/mods/{id}/files?gameVersion&amp;modLoaderType, POST /v1/mods/files {fileIds},
 * GET /v1/mods/{id}/files/{fileId}/download-url; files at /files/{fileId}/{name}, pictures at /img/{name}.png, the site below
 * /www (a project's /download/{fileId} page hands out the file as a browser download). A restricted project's files have
 * no download address and are refused at /files; the BeldaVex stand-in is told about them as files its servers cannot fetch.
 */
public class CurseForgeApi implements StubServer.Service {
    private static final String SITE = "curseforge";
    private static final Map<String, Integer> CLASSES = Map.of("mod", 6, "plugin", 5, "modpack", 4471);
    private static final List<String> LOADERS = List.of("any", "forge", "cauldron", "liteloader", "fabric", "quilt", "neoforge");
    private final StubServer server;

    CurseForgeApi(StubServer server) {
        this.server = server;
        for (ResourceCatalogue.Project p : ResourceCatalogue.projects(SITE)) {
            if (!p.restricted()) continue;
            for (ResourceCatalogue.Version v : p.versions()) server.beldavex().addManualFile(p.id(), v.id(), p.fileName(v), file(p, v));
        }
    }

    private String base() { return server.url() + "/curseforge"; }

    private byte[] file(ResourceCatalogue.Project p, ResourceCatalogue.Version v) {
        return ResourceCatalogue.file(p, v, base(), x -> "/files/" + x.id() + "/" + ResourceCatalogue.owner(SITE, x.id()).fileName(x));
    }

    private String site(ResourceCatalogue.Project p) { return base() + "/www/minecraft/" + (p.type().equals("modpack") ? "modpacks" : p.type() + "s") + "/" + p.slug(); }

    private String img(String name) { return base() + "/img/" + name + ".png"; }

    private static String name(String loader) { return loader.equals("neoforge") ? "NeoForge" : loader.substring(0, 1).toUpperCase(Locale.ROOT) + loader.substring(1); }

    private static String authorId(String name) {
        return ResourceCatalogue.AUTHORS.stream().filter(a -> a.get(0).equals(SITE) && a.get(2).equals(name)).findFirst().orElseThrow().get(1);
    }

    private Map<String, Object> mod(ResourceCatalogue.Project p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", Long.parseLong(p.id()));
        m.put("gameId", 432);
        m.put("name", p.title());
        m.put("slug", p.slug());
        m.put("links", Map.of("websiteUrl", site(p), "wikiUrl", site(p) + "/wiki", "issuesUrl", site(p) + "/issues", "sourceUrl", site(p) + "/source"));
        m.put("summary", p.summary());
        m.put("downloadCount", p.downloads());
        m.put("thumbsUpCount", p.follows());
        m.put("classId", CLASSES.get(p.type()));
        m.put("categories", p.categories().stream().map(c -> Map.of("name", c.substring(0, 1).toUpperCase(Locale.ROOT) + c.substring(1), "slug", c)).toList());
        m.put("authors", List.of(Map.of("id", Long.parseLong(authorId(p.author())), "name", p.author(), "url", base() + "/www/members/" + p.author())));
        m.put("logo", Map.of("title", p.title(), "thumbnailUrl", img("logo-" + p.slug()), "url", img("logo-" + p.slug())));
        m.put("screenshots", List.of(Map.of("id", 1, "title", p.title() + " in game", "description", "A first look.",
                "thumbnailUrl", img("shot-" + p.slug()), "url", img("shot-" + p.slug()))));
        // One entry is listed for each of a project's versions and each game version it names,
        // while CurseForge keeps only the latest file per game version, loader and release type.
        m.put("latestFilesIndexes", p.versions().stream().flatMap(v -> v.games().stream().map(g -> Map.of("gameVersion", g, "fileId", Long.parseLong(v.id()),
                "filename", p.fileName(v), "releaseType", releaseType(v), "modLoader", v.loaders().isEmpty() ? 0 : LOADERS.indexOf(v.loaders().getFirst())))).toList());
        m.put("dateCreated", p.versions().getLast().date());
        m.put("dateModified", p.versions().getFirst().date());
        m.put("allowModDistribution", !p.restricted());
        return m;
    }

    private static int releaseType(ResourceCatalogue.Version v) { return v.type().equals("beta") ? 2 : v.type().equals("alpha") ? 3 : 1; }

    private Map<String, Object> fileJson(ResourceCatalogue.Project p, ResourceCatalogue.Version v) {
        byte[] data = file(p, v);
        List<String> gameVersions = new ArrayList<>(v.games());
        v.loaders().forEach(l -> gameVersions.add(name(l)));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", Long.parseLong(v.id()));
        m.put("gameId", 432);
        m.put("modId", Long.parseLong(p.id()));
        m.put("displayName", p.title() + " " + v.number());
        m.put("fileName", p.fileName(v));
        m.put("releaseType", releaseType(v));
        // Only a SHA-1 entry (algo 1) is given; CurseForge usually also lists an MD5 hash (algo
        // 2).
        m.put("hashes", List.of(Map.of("value", ResourceCatalogue.hash("SHA-1", data), "algo", 1)));
        m.put("fileDate", v.date());
        m.put("fileLength", data.length);
        m.put("downloadUrl", p.restricted() ? null : base() + "/files/" + v.id() + "/" + p.fileName(v));
        m.put("gameVersions", gameVersions);
        // Every dependency is reported as relationType 3, a required dependency; CurseForge also
        // reports optional, embedded, incompatible and other relation types.
        m.put("dependencies", v.requires().stream().map(id -> Map.of("modId", Long.parseLong(id), "relationType", 3)).toList());
        // isServerPack is always false here, while CurseForge marks a modpack's server-pack files
        // true.
        m.put("isServerPack", false);
        return m;
    }

    /** Whether the version fits the gameVersion and modLoaderType filters of the request. */
    private static boolean fits(ResourceCatalogue.Version v, Exchange ex) {
        String game = ex.query.get("gameVersion"), loader = ex.query.get("modLoaderType");
        return (game == null || v.games().contains(game)) && (loader == null || v.loaders().stream().anyMatch(l -> String.valueOf(LOADERS.indexOf(l)).equals(loader)));
    }

    private static Map<String, Object> page(List<?> data, int index, int size, int total) {
        return Map.of("data", data, "pagination", Map.of("index", index, "pageSize", size, "resultCount", data.size(), "totalCount", total));
    }

    @Override
    public void handle(Exchange ex) throws Exception {
        // No x-api-key header is checked here; CurseForge's API refuses requests that lack one.
        String[] p = ex.path.split("/");
        if (ex.path.startsWith("/www/")) {
            int download = List.of(p).indexOf("download");
            if (download < 0 || download + 1 >= p.length) {
                ResourceCatalogue.page(ex, "CurseForge");
                return;
            }
            ResourceCatalogue.Project pr = ResourceCatalogue.owner(SITE, p[download + 1]);
            ResourceCatalogue.Version v = ResourceCatalogue.version(pr, p[download + 1]);
            ex.raw.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + pr.fileName(v) + "\"");
            ex.send(200, "application/octet-stream", file(pr, v));
        } else if (ex.path.startsWith("/img/") && p.length == 3) {
            String name = p[2].replace(".png", "");
            ex.send(200, "image/png", ResourceCatalogue.png(name, name.startsWith("shot") ? 480 : 64, name.startsWith("shot") ? 270 : 64));
        } else if (ex.path.startsWith("/files/") && p.length == 4) {
            ResourceCatalogue.Project pr = ResourceCatalogue.owner(SITE, p[2]);
            if (pr.restricted()) throw new Exchange.HttpError(403, "The author allows downloads on CurseForge's site only");
            ex.send(200, "application/octet-stream", file(pr, ResourceCatalogue.version(pr, p[2])));
        } else if (ex.path.equals("/v1/mods/files") && ex.method.equals("POST")) {
            List<Map<String, Object>> files = new ArrayList<>();
            for (JsonElement id : ex.json().getAsJsonArray("fileIds")) {
                ResourceCatalogue.Project pr = ResourceCatalogue.owner(SITE, id.getAsString());
                files.add(fileJson(pr, ResourceCatalogue.version(pr, id.getAsString())));
            }
            ex.json(200, Map.of("data", files));
        } else if (!ex.method.equals("GET") || p.length < 4 || !p[1].equals("v1") || !p[2].equals("mods")) {
            throw new Exchange.HttpError(404, "Not found: " + ex.path);
        } else if (p[3].equals("search")) {
            // The gameId parameter is ignored here, while CurseForge's search requires it.
            String q = ex.query.getOrDefault("searchFilter", "").toLowerCase(Locale.ROOT), classId = ex.query.get("classId"), author = ex.query.get("authorId");
            List<ResourceCatalogue.Project> found = ResourceCatalogue.projects(SITE).stream()
                    .filter(pr -> (classId == null || String.valueOf(CLASSES.get(pr.type())).equals(classId)) && (author == null || authorId(pr.author()).equals(author))
                            && (pr.title() + " " + pr.summary()).toLowerCase(Locale.ROOT).contains(q) && pr.versions().stream().anyMatch(v -> fits(v, ex))).toList();
            int index = Integer.parseInt(ex.query.getOrDefault("index", "0")), size = Integer.parseInt(ex.query.getOrDefault("pageSize", "50"));
            ex.json(200, page(found.stream().skip(index).limit(size).map(this::mod).toList(), index, size, found.size()));
        } else if (p.length == 4) {
            ex.json(200, Map.of("data", mod(ResourceCatalogue.project(SITE, p[3]))));
        } else if (p.length == 5 && p[4].equals("description")) {
            ResourceCatalogue.Project pr = ResourceCatalogue.project(SITE, p[3]);
            ex.json(200, Map.of("data", "<h2>" + pr.title() + "</h2><p>" + pr.summary() + "</p><p>Made by " + pr.author() + " &amp; friends.</p>"));
        } else if (p.length == 5 && p[4].equals("files")) {
            ResourceCatalogue.Project pr = ResourceCatalogue.project(SITE, p[3]);
            List<Map<String, Object>> files = pr.versions().stream().filter(v -> fits(v, ex)).map(v -> fileJson(pr, v)).toList();
            ex.json(200, page(files, 0, files.size(), files.size()));
        } else if (p.length == 7 && p[4].equals("files") && p[6].equals("download-url")) {
            ResourceCatalogue.Project pr = ResourceCatalogue.project(SITE, p[3]);
            Map<String, Object> answer = new LinkedHashMap<>(); // a null address: downloads on the site only
            answer.put("data", fileJson(pr, ResourceCatalogue.version(pr, p[5])).get("downloadUrl"));
            ex.json(200, answer);
        } else {
            throw new Exchange.HttpError(404, "Not found: " + ex.path);
        }
    }
}

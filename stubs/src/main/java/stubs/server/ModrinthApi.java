// Stand-in for Modrinth's API v2 (api.modrinth.com/v2), its file CDN and its web pages, from the stub's ResourceCatalogue.
package stubs.server;

import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GET /v2/search?query&amp;facets&amp;offset&amp;limit, /v2/project/{id|slug}, /v2/project/{id}/members,
 * /v2/project/{id}/version?loaders&amp;game_versions, /v2/version/{id}, /v2/user/{id|username}, /v2/user/{id}/projects;
 * files at /cdn/data/{project}/versions/{version}/{file}, pictures at /cdn/img/{name}.png, web pages below /www.
 */
public class ModrinthApi implements StubServer.Service {
    private static final String SITE = "modrinth";
    private final StubServer server;

    ModrinthApi(StubServer server) { this.server = server; }

    private String base() { return server.url() + "/modrinth"; }

    private static String path(ResourceCatalogue.Version v) {
        ResourceCatalogue.Project p = ResourceCatalogue.owner(SITE, v.id());
        return "/cdn/data/" + p.id() + "/versions/" + v.id() + "/" + p.fileName(v);
    }

    private String img(String name) { return base() + "/cdn/img/" + name + ".png"; }

    private static List<String> user(String idOrName) {
        return ResourceCatalogue.AUTHORS.stream().filter(a -> a.get(0).equals(SITE) && (a.get(1).equals(idOrName) || a.get(2).equals(idOrName)))
                .findFirst().orElseThrow(() -> new Exchange.HttpError(404, "No user " + idOrName));
    }

    private Map<String, Object> userJson(List<String> a) {
        return Map.of("id", a.get(1), "username", a.get(2), "name", a.get(2), "avatar_url", img("avatar-" + a.get(2)), "bio", a.get(3),
                "role", "developer", "created", "2022-01-01T00:00:00Z");
    }

    private static String side(ResourceCatalogue.Project p, boolean server) {
        return p.type().equals("plugin") ? (server ? "required" : "unsupported") : server && p.type().equals("mod") ? "optional" : "required";
    }

    private Map<String, Object> project(ResourceCatalogue.Project p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.id());
        m.put("slug", p.slug());
        m.put("title", p.title());
        m.put("description", p.summary());
        m.put("body", "# " + p.title() + "\n\n" + p.summary() + "\n\n## Features\n- Works with " + String.join(", ", p.loaders()) + "\n- Made by " + p.author());
        m.put("project_type", p.type());
        m.put("downloads", p.downloads());
        m.put("followers", p.follows());
        m.put("categories", p.categories());
        m.put("loaders", p.loaders());
        m.put("game_versions", p.games());
        m.put("client_side", side(p, false));
        m.put("server_side", side(p, true));
        m.put("icon_url", img("icon-" + p.slug()));
        m.put("gallery", List.of(
                Map.of("url", img("gallery-" + p.slug() + "-1"), "raw_url", img("gallery-" + p.slug() + "-1"), "featured", true, "title", p.title() + " in game",
                        "description", "A first look.", "created", p.versions().getLast().date(), "ordering", 0),
                Map.of("url", img("gallery-" + p.slug() + "-2"), "raw_url", img("gallery-" + p.slug() + "-2"), "featured", false, "title", "Settings",
                        "description", "The options screen.", "created", p.versions().getFirst().date(), "ordering", 1)));
        String www = base() + "/www/" + p.slug();
        m.put("issues_url", www + "/issues");
        m.put("source_url", www + "/source");
        m.put("wiki_url", www + "/wiki");
        m.put("discord_url", base() + "/www/discord/" + p.slug());
        m.put("donation_urls", List.of(Map.of("id", "ko-fi", "platform", "Ko-fi", "url", base() + "/www/donate/" + p.author())));
        m.put("license", Map.of("id", "MIT", "name", "MIT License", "url", base() + "/www/license/MIT"));
        m.put("published", p.versions().getLast().date());
        m.put("updated", p.versions().getFirst().date());
        m.put("team", "team-" + p.id());
        m.put("versions", p.versions().stream().map(ResourceCatalogue.Version::id).toList());
        return m;
    }

    private Map<String, Object> hit(ResourceCatalogue.Project p) {
        Map<String, Object> m = new LinkedHashMap<>(project(p));
        m.remove("id");
        m.put("project_id", p.id());
        m.put("author", p.author());
        m.put("follows", p.follows());
        m.put("versions", p.games());
        m.put("featured_gallery", img("gallery-" + p.slug() + "-1"));
        m.put("date_created", m.remove("published"));
        m.put("date_modified", m.remove("updated"));
        m.put("latest_version", p.versions().getFirst().id());
        return m;
    }

    private Map<String, Object> version(ResourceCatalogue.Project p, ResourceCatalogue.Version v) {
        byte[] data = ResourceCatalogue.file(p, v, base(), ModrinthApi::path);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", v.id());
        m.put("project_id", p.id());
        m.put("name", p.title() + " " + v.number());
        m.put("version_number", v.number());
        m.put("version_type", v.type());
        m.put("changelog", "## " + v.number() + "\n- Changes for " + String.join(", ", v.games()));
        m.put("date_published", v.date());
        m.put("game_versions", v.games());
        m.put("loaders", v.loaders());
        m.put("status", "listed");
        // Every dependency is listed as required, while Modrinth also reports optional,
        // incompatible and embedded ones.
        m.put("dependencies", v.requires().stream().map(id -> Map.of("project_id", id, "dependency_type", "required")).toList());
        m.put("files", List.of(Map.of("url", base() + path(v), "filename", p.fileName(v), "primary", true, "size", data.length,
                "hashes", Map.of("sha1", ResourceCatalogue.hash("SHA-1", data), "sha512", ResourceCatalogue.hash("SHA-512", data)))));
        return m;
    }

    /** facets: AND of groups, each an OR of "key:value" (project_type, versions, categories; loaders are categories). */
    private static boolean matches(ResourceCatalogue.Project p, List<List<String>> facets) {
        return facets.stream().allMatch(group -> group.stream().anyMatch(f -> {
            String key = f.substring(0, Math.max(0, f.indexOf(':'))), value = f.substring(f.indexOf(':') + 1);
            return switch (key) {
                case "project_type" -> p.type().equals(value);
                case "versions" -> p.games().contains(value);
                case "categories" -> p.categories().contains(value) || p.loaders().contains(value);
                // Facet keys other than these three never match here, while Modrinth also filters
                // on keys such as client_side, server_side, license and project_id, and accepts
                // operators besides ':'.
                default -> false;
            };
        }));
    }

    private static List<String> list(String json) {
        return json == null ? List.of() : Exchange.GSON.fromJson(json, new TypeToken<List<String>>() {}.getType());
    }

    @Override
    public void handle(Exchange ex) throws Exception {
        String[] p = ex.path.split("/");
        if (ex.path.startsWith("/www/")) {
            ResourceCatalogue.page(ex, "Modrinth");
        } else if (ex.path.startsWith("/cdn/img/") && p.length == 4) {
            String name = p[3].replace(".png", "");
            ex.send(200, "image/png", ResourceCatalogue.png(name, name.startsWith("gallery") ? 480 : 64, name.startsWith("gallery") ? 270 : 64));
        } else if (ex.path.startsWith("/cdn/data/") && p.length == 7) {
            ResourceCatalogue.Project pr = ResourceCatalogue.project(SITE, p[3]);
            ex.send(200, "application/octet-stream", ResourceCatalogue.file(pr, ResourceCatalogue.version(pr, p[5]), base(), ModrinthApi::path));
        } else if (!ex.method.equals("GET") || p.length < 3 || !p[1].equals("v2")) {
            throw new Exchange.HttpError(404, "Not found: " + ex.path);
        } else if (p[2].equals("search")) {
            String q = ex.query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
            List<List<String>> facets = ex.query.containsKey("facets")
                    ? Exchange.GSON.fromJson(ex.query.get("facets"), new TypeToken<List<List<String>>>() {}.getType()) : List.of();
            List<ResourceCatalogue.Project> found = ResourceCatalogue.projects(SITE).stream().filter(pr -> matches(pr, facets)
                    && (pr.title() + " " + pr.summary()).toLowerCase(Locale.ROOT).contains(q)).toList();
            // The index (sort order) parameter is ignored, so hits keep catalogue order, and limit
            // has no upper bound; Modrinth sorts by relevance, downloads, follows, newest or
            // updated and caps limit at 100.
            int offset = Integer.parseInt(ex.query.getOrDefault("offset", "0")), limit = Integer.parseInt(ex.query.getOrDefault("limit", "10"));
            ex.json(200, Map.of("hits", found.stream().skip(offset).limit(limit).map(this::hit).toList(), "offset", offset, "limit", limit, "total_hits", found.size()));
        } else if (p[2].equals("project") && p.length == 4) {
            ex.json(200, project(ResourceCatalogue.project(SITE, p[3])));
        } else if (p[2].equals("project") && p.length == 5 && p[4].equals("members")) {
            ResourceCatalogue.Project pr = ResourceCatalogue.project(SITE, p[3]);
            ex.json(200, List.of(Map.of("team_id", "team-" + pr.id(), "user", userJson(user(pr.author())), "role", "Owner", "ordinal", 0)));
        } else if (p[2].equals("project") && p.length == 5 && p[4].equals("version")) {
            ResourceCatalogue.Project pr = ResourceCatalogue.project(SITE, p[3]);
            List<String> loaders = list(ex.query.get("loaders")), games = list(ex.query.get("game_versions"));
            ex.json(200, pr.versions().stream().filter(v -> (loaders.isEmpty() || v.loaders().stream().anyMatch(loaders::contains))
                    && (games.isEmpty() || v.games().stream().anyMatch(games::contains))).map(v -> version(pr, v)).toList());
        } else if (p[2].equals("version") && p.length == 4) {
            ResourceCatalogue.Project pr = ResourceCatalogue.owner(SITE, p[3]);
            ex.json(200, version(pr, ResourceCatalogue.version(pr, p[3])));
        } else if (p[2].equals("user") && p.length == 4) {
            ex.json(200, userJson(user(p[3])));
        } else if (p[2].equals("user") && p.length == 5 && p[4].equals("projects")) {
            String name = user(p[3]).get(2);
            ex.json(200, ResourceCatalogue.projects(SITE).stream().filter(pr -> pr.author().equals(name)).map(this::project).toList());
        } else {
            throw new Exchange.HttpError(404, "Not found: " + ex.path);
        }
    }
}

/*
 * Turns Modrinth API v2 answers into the provider's OnlineResource, OnlineResourceVersion and
 * Author objects. Every request goes through get, which puts the configured API base in front of
 * the path and sends it as a GET. toResource reads both search hits and full project objects, and
 * toVersion reads both version lists and single versions. getResourceDetails and getAuthor start
 * two requests at once and merge the answers when both arrive. Full project details are also put
 * in the cache manager under the provider's name.
 */
package beldavex.rebase.resource.provider;

import beldavex.rebase.Rebase;
import beldavex.rebase.resource.ResourceType;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import static beldavex.rebase.resource.provider.ProviderHttp.*;

/** Modrinth's API v2 (its address is the setting modrinthApiUrl). */
public class ModrinthProvider implements IResourceProvider {
    private static final Gson GSON = new Gson();

    @Override
    public String getName() { return "Modrinth"; }

    /**
     * A null body makes ProviderHttp.send issue a GET. The base URL is read on every call, so a
     * changed setting applies to the next request.
     */
    private static CompletableFuture<JsonElement> get(String path) {
        return send(Rebase.get().getConfigManager().getModrinthApiUrl() + path, null);
    }

    /**
     * Elements that are not JSON objects are skipped, so a malformed entry in a list is dropped
     * rather than failing the parse.
     */
    private static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    /**
     * The value is serialised by Gson and then URL-encoded so it fits in a query parameter. For
     * example, ["fabric"] becomes %5B%22fabric%22%5D.
     */
    private static String json(Object values) { return enc(GSON.toJson(values)); }

    @Override
    public CompletableFuture<List<OnlineResource>> search(String query, ResourceType type, List<String> gameVersions, List<String> loaders, int offset, int limit) {
        // Modrinth facets are a list of groups: the groups are ANDed, and the entries within one
        // group are ORed. For type MOD, versions ["1.20.1"] and loaders ["fabric"] the result is
        // [["project_type:mod"],["versions:1.20.1"],["categories:fabric"]]. An empty filter list
        // adds no group at all.
        List<List<String>> facets = new ArrayList<>();
        if (type != null) facets.add(List.of("project_type:" + type.name().toLowerCase(Locale.ROOT)));
        if (!gameVersions.isEmpty()) facets.add(gameVersions.stream().map(v -> "versions:" + v).toList());
        // Loaders are filtered through the categories facet, so a project listed under any of the
        // given loaders matches.
        if (!loaders.isEmpty()) facets.add(loaders.stream().map(l -> "categories:" + l).toList());
        // A null query is sent as an empty string, which the interface treats as matching
        // everything.
        return get("/search?query=" + enc(query == null ? "" : query) + "&facets=" + json(facets)
                + "&offset=" + offset + "&limit=" + limit)
                .thenApply(j -> objects(arr(j.getAsJsonObject(), "hits")).stream().map(ModrinthProvider::toResource).toList());
    }

    /** A search hit or a project: the fields both have, under either name. */
    private static OnlineResource toResource(JsonObject p) {
        OnlineResource r = new OnlineResource();
        // Search hits name the id project_id, while project objects call it id.
        r.id = p.has("project_id") ? str(p, "project_id") : str(p, "id");
        r.slug = str(p, "slug");
        r.title = str(p, "title");
        r.description = str(p, "description");
        r.iconUrl = str(p, "icon_url");
        // This is the banner only for search hits. getResourceDetails overwrites it with the
        // featured gallery image when the project has one.
        r.bannerUrl = str(p, "featured_gallery");
        r.downloads = num(p, "downloads");
        // Each pair of alternatives here prefers the first key when it is present and otherwise
        // falls back to the other spelling, because hits and projects name these fields
        // differently.
        r.followers = p.has("follows") ? num(p, "follows") : num(p, "followers");
        r.projectType = str(p, "project_type");
        r.supportedMcVersions = strings(p, p.has("game_versions") ? "game_versions" : "versions");
        r.categories = strings(p, "categories");
        r.loaders = strings(p, "loaders");
        r.clientSide = str(p, "client_side");
        r.serverSide = str(p, "server_side");
        r.dateCreated = p.has("published") ? str(p, "published") : str(p, "date_created");
        r.dateUpdated = p.has("updated") ? str(p, "updated") : str(p, "date_modified");
        // Only search hits carry a single author name. getResourceDetails replaces this list with
        // the project's members.
        if (p.has("author")) r.authors = List.of(str(p, "author"));
        // The link is built from the site URL, the project type, and the slug (or the id when
        // there is no slug). For example, a mod with slug sodium gives <site>/mod/sodium.
        r.projectUrl = Rebase.get().getConfigManager().getModrinthSiteUrl() + "/" + r.projectType + "/" + (r.slug != null ? r.slug : r.id);
        return r;
    }

    @Override
    public CompletableFuture<OnlineResource> getResourceDetails(String projectId) {
        // Both requests start immediately. If either one fails, the combined future fails and
        // nothing is cached.
        return get("/project/" + enc(projectId)).thenCombine(get("/project/" + enc(projectId) + "/members"), (pj, members) -> {
            JsonObject p = pj.getAsJsonObject();
            OnlineResource r = toResource(p);
            r.body = str(p, "body");
            r.issuesUrl = str(p, "issues_url");
            r.sourceUrl = str(p, "source_url");
            r.wikiUrl = str(p, "wiki_url");
            r.discordUrl = str(p, "discord_url");
            r.gallery = new ArrayList<>();
            for (JsonObject g : objects(arr(p, "gallery"))) {
                GalleryImage image = new GalleryImage();
                image.url = str(g, "url");
                image.raw_url = str(g, "raw_url");
                image.title = str(g, "title");
                image.description = str(g, "description");
                image.created = str(g, "created");
                r.gallery.add(image);
                // When several images are marked featured, the last one becomes the banner. When
                // none is, the value from toResource stays.
                if (g.has("featured") && g.get("featured").getAsBoolean()) r.bannerUrl = image.url;
            }
            r.donationUrls = new ArrayList<>();
            for (JsonObject d : objects(arr(p, "donation_urls"))) {
                OnlineResource.DonationUrl url = new OnlineResource.DonationUrl();
                url.url = str(d, "url");
                url.platform = str(d, "platform");
                r.donationUrls.add(url);
            }
            JsonObject license = obj(p, "license");
            if (license != null) {
                r.license = new OnlineResource.License();
                r.license.id = str(license, "id");
                r.license.name = str(license, "name");
                r.license.url = str(license, "url");
            }
            r.authors = new ArrayList<>();
            r.authorIds = new LinkedHashMap<>();
            // The LinkedHashMap keeps the members in the API's order. A repeated username would
            // overwrite the earlier id but still appear twice in authors.
            for (JsonObject m : objects(members.getAsJsonArray())) {
                JsonObject user = obj(m, "user");
                r.authors.add(str(user, "username"));
                r.authorIds.put(str(user, "username"), str(user, "id"));
            }
            // The cache receives only the fully merged object, never a bare search hit.
            Rebase.get().getCacheManager().put(getName(), r);
            return r;
        });
    }

    private static OnlineResourceVersion toVersion(JsonObject v) {
        OnlineResourceVersion o = new OnlineResourceVersion();
        o.id = str(v, "id");
        o.projectId = str(v, "project_id");
        o.name = str(v, "name");
        o.versionNumber = str(v, "version_number");
        o.versionType = str(v, "version_type");
        o.changelog = str(v, "changelog");
        o.datePublished = str(v, "date_published");
        o.gameVersions = strings(v, "game_versions");
        o.loaders = strings(v, "loaders");
        o.files = new ArrayList<>();
        for (JsonObject f : objects(arr(v, "files"))) {
            OnlineResourceVersion.VersionFile file = new OnlineResourceVersion.VersionFile();
            file.hashes = new HashMap<>();
            // Every hash is stored as a string under its algorithm name, for example sha1 or
            // sha512.
            obj(f, "hashes").entrySet().forEach(h -> file.hashes.put(h.getKey(), h.getValue().getAsString()));
            // The SHA-1 doubles as the file's id.
            file.id = file.hashes.get("sha1");
            file.projectId = o.projectId;
            file.url = str(f, "url");
            file.filename = str(f, "filename");
            // A file counts as primary only when the flag is present and true.
            file.primary = f.has("primary") && f.get("primary").getAsBoolean();
            file.size = num(f, "size");
            o.files.add(file);
        }
        o.dependencies = new ArrayList<>();
        for (JsonObject d : objects(arr(v, "dependencies"))) {
            OnlineResourceVersion.Dependency dep = new OnlineResourceVersion.Dependency();
            dep.projectId = str(d, "project_id");
            dep.versionId = str(d, "version_id");
            dep.dependencyType = str(d, "dependency_type");
            o.dependencies.add(dep);
        }
        return o;
    }

    /**
     * Loaders and game versions are sent as JSON arrays; the type parameter does not change the
     * request.
     */
    @Override
    public CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String projectId, List<String> loaders, List<String> gameVersions, ResourceType type) {
        // Each part starts with '&', and the first '&' is then turned into '?'. For loaders
        // ["fabric"] and no versions this gives ?loaders=%5B%22fabric%22%5D. With both lists empty
        // there is no query string.
        String query = (loaders.isEmpty() ? "" : "&loaders=" + json(loaders)) + (gameVersions.isEmpty() ? "" : "&game_versions=" + json(gameVersions));
        return get("/project/" + enc(projectId) + "/version" + query.replaceFirst("^&", "?"))
                .thenApply(j -> objects(j.getAsJsonArray()).stream().map(ModrinthProvider::toVersion).toList());
    }

    @Override
    public CompletableFuture<OnlineResourceVersion> getResourceVersion(String versionId) {
        return get("/version/" + enc(versionId)).thenApply(j -> toVersion(j.getAsJsonObject()));
    }

    @Override
    public CompletableFuture<Author> getAuthor(String authorIdOrName) {
        // The same id-or-name is used for the user lookup and the projects lookup, and both
        // requests run in parallel.
        return get("/user/" + enc(authorIdOrName)).thenCombine(getAuthorProjects(authorIdOrName), (uj, projects) -> {
            JsonObject u = uj.getAsJsonObject();
            Author a = new Author();
            a.id = str(u, "id");
            a.name = str(u, "username");
            a.role = str(u, "role");
            a.avatarUrl = str(u, "avatar_url");
            a.bio = str(u, "bio");
            // The total is the sum of the downloads of the projects returned by /projects, not a
            // field of the user object.
            a.totalDownloads = projects.stream().mapToLong(p -> p.downloads).sum();
            return a;
        });
    }

    @Override
    public CompletableFuture<List<OnlineResource>> getAuthorProjects(String authorId) {
        return get("/user/" + enc(authorId) + "/projects").thenApply(j -> objects(j.getAsJsonArray()).stream().map(ModrinthProvider::toResource).toList());
    }
}

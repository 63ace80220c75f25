package beldavex.rebase.resource.provider;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.resource.ResourceType;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** A catalogue of resources (Modrinth, CurseForge). Loader and game-version lists may be empty: no filter. */
public interface IResourceProvider {
    /** "Modrinth" or "CurseForge". */
    String getName();

    /** One page of projects of the type whose title or summary matches the query (empty: all). */
    CompletableFuture<List<OnlineResource>> search(String query, ResourceType type, List<String> gameVersions, List<String> loaders, int offset, int limit);

    CompletableFuture<OnlineResource> getResourceDetails(String projectId);

    /** The project's versions for these loaders and game versions, newest first. */
    CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String projectId, List<String> loaders, List<String> gameVersions, ResourceType type);

    CompletableFuture<OnlineResourceVersion> getResourceVersion(String versionId);

    /** The newest version (a release if there is one) that fits the instance's game version and loader. */
    default CompletableFuture<Optional<OnlineResourceVersion>> getLatestCompatibleVersion(String projectId, Instance instance, ResourceType type) {
        return getResourceVersions(projectId, loadersFor(instance, type), gameVersionsFor(instance), type).thenApply(versions -> versions.stream()
                .filter(v -> "release".equals(v.versionType)).findFirst().or(() -> versions.stream().findFirst()));
    }

    CompletableFuture<Author> getAuthor(String authorIdOrName);

    CompletableFuture<List<OnlineResource>> getAuthorProjects(String authorId);

    /** A creator of projects. */
    class Author {
        public String id, name, role, avatarUrl, bio;
        public long totalDownloads;
    }

    /** The instance's game version as a filter (none for "latest" or an unknown one). */
    static List<String> gameVersionsFor(Instance instance) {
        String v = instance == null ? null : instance.getVersionId();
        return v == null || v.isBlank() || v.equalsIgnoreCase("latest") || v.equalsIgnoreCase("unknown") ? List.of() : List.of(v);
    }

    /** The loaders whose mods or plugins run on the instance (none for resource packs and shaders, or a vanilla client). */
    static List<String> loadersFor(Instance instance, ResourceType type) {
        if (instance == null || type == ResourceType.RESOURCEPACK || type == ResourceType.SHADER) return List.of();
        String software = instance.isServer() && instance.getServerSoftwareType() != null ? instance.getServerSoftwareType()
                : instance.getModLoader() == null || instance.getModLoader() == ModLoader.VANILLA ? null : instance.getModLoader().name();
        if (software == null) return List.of();
        return switch (software.toLowerCase(Locale.ROOT)) {
            case "purpur" -> List.of("purpur", "paper", "spigot", "bukkit");
            case "paper", "leaf" -> List.of("paper", "spigot", "bukkit");
            case "spigot" -> List.of("spigot", "bukkit");
            case String s -> List.of(s);
        };
    }
}

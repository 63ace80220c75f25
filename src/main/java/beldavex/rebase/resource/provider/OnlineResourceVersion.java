package beldavex.rebase.resource.provider;

import java.util.List;
import java.util.Map;

/** One version of a project, with its files and what it depends on. */
public class OnlineResourceVersion {
    public String id, projectId, projectType, name, versionNumber, changelog, datePublished;
    /** "release", "beta" or "alpha". */
    public String versionType;
    public List<String> loaders = List.of(), gameVersions = List.of();
    public List<VersionFile> files = List.of();
    public List<Dependency> dependencies = List.of();
    /** Set when the files a BeldaVex server cannot fetch itself were uploaded for this install. */
    public String modpackResolutionId;

    public static class VersionFile {
        public String id, projectId, url, filename;
        public boolean primary, isServerPack;
        /** Algorithm ("sha1", "sha512") to hex. */
        public Map<String, String> hashes = Map.of();
        public long size;
    }

    public static class Dependency {
        public String projectId, versionId;
        /** "required", "optional", "incompatible" or "embedded". */
        public String dependencyType;
    }
}

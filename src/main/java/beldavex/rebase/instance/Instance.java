package beldavex.rebase.instance;

import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.instance.loaders.ModLoader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

/** A Minecraft client or server; a local one is a folder whose settings are kept in {@value #FILE_NAME}. */
public class Instance {
    public static final String FILE_NAME = "instance.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private String instanceId;
    private String name;
    private String versionId;
    private boolean server;
    private ModLoader modLoader = ModLoader.VANILLA;
    private String modLoaderVersion;
    private String serverSoftwareType;
    private String serverBuildNumber;
    /**
     * Gson builds instances through the no-argument constructor, so these defaults hold for keys
     * missing from the file.
     */
    private List<String> serverCategories = List.of();
    private List<String> serverCompatibility = List.of();
    private String jvmArgs;
    /** "memory" (e.g. "4G") and "aikars_flags" ("true"/"false") for the start script. */
    private Properties settings = new Properties();
    private BackendConfig backendConfig;
    /**
     * Transient fields are not written to the file. On each load, path is set from the folder, the
     * backend is rebuilt on demand, and the state starts at STOPPED.
     */
    private transient ServerBackend backend;
    private transient String path;
    private transient volatile InstanceState state = InstanceState.STOPPED;

    private Instance() {
    }

    public Instance(String name, String versionId, String path) {
        this.instanceId = UUID.randomUUID().toString();
        this.name = name;
        this.versionId = versionId;
        this.path = path;
    }

    /** A copy of the source's settings and backend under another name (and a new id), in a folder beside the source's named after it. */
    public Instance(Instance source, String name) {
        // Characters outside the allowed set become "_": "My:World" becomes "My_World". this(...)
        // also gives the copy a new id.
        this(name, source.versionId, Path.of(source.path).resolveSibling(name.replaceAll("[^A-Za-z0-9._() -]", "_")).toString());
        server = source.server;
        modLoader = source.modLoader;
        modLoaderVersion = source.modLoaderVersion;
        serverSoftwareType = source.serverSoftwareType;
        serverBuildNumber = source.serverBuildNumber;
        // The category lists are shared with the source rather than copied.
        serverCategories = source.serverCategories;
        serverCompatibility = source.serverCompatibility;
        jvmArgs = source.jvmArgs;
        // The settings are cloned so edits to the copy do not reach the source. The BackendConfig
        // object itself is shared.
        settings = (Properties) source.settings.clone();
        backendConfig = source.backendConfig;
    }

    /** Reads the instance kept in this folder; a folder without the file is a vanilla client named after it. */
    static Instance load(Path folder) throws IOException {
        Path file = folder.resolve(FILE_NAME);
        // An empty file parses to null and is treated like a missing one.
        Instance instance = Files.isRegularFile(file) ? GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Instance.class) : null;
        if (instance == null) instance = new Instance();
        if (instance.name == null) instance.name = folder.getFileName().toString();
        // Falls back to the folder name, so the id stays the same across loads.
        if (instance.instanceId == null) instance.instanceId = folder.getFileName().toString();
        if (instance.settings == null) instance.settings = new Properties();
        instance.path = folder.toAbsolutePath().toString();
        return instance;
    }

    /** Writes the settings into the instance's folder. */
    public void save() throws IOException {
        // Creates the folder when it is missing.
        Files.createDirectories(Path.of(path));
        Files.writeString(Path.of(path, FILE_NAME), GSON.toJson(this), StandardCharsets.UTF_8);
    }

    public String getInstanceId() { return instanceId; }

    public String getName() { return name; }

    public String getPath() { return path; }

    public Properties getSettings() { return settings; }

    public String getJvmArgs() { return jvmArgs; }

    /** The backend its BackendConfig describes (this computer without one); made once and kept. */
    public synchronized ServerBackend getBackend() {
        // Built once and kept until setBackendConfig clears it.
        if (backend == null) backend = (backendConfig != null ? backendConfig : new BackendConfig("LOCAL", null)).createBackend(this);
        return backend;
    }

    public BackendConfig getBackendConfig() { return backendConfig; }

    public synchronized void setBackendConfig(BackendConfig backendConfig) {
        this.backendConfig = backendConfig;
        // Cleared so the next getBackend builds from the new config.
        this.backend = null;
    }

    /** The server jar to start, relative to the folder: server.jar if present, else the only (first) jar there. */
    public String getBestServerJarPath() {
        try (Stream<Path> files = Files.list(Path.of(path))) {
            List<String> jars = files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".jar")).sorted().toList();
            // Names are sorted, so "first" means alphabetical: ["a.jar", "b.jar"] gives "a.jar".
            // No jars, or an unreadable folder, gives "server.jar".
            return jars.isEmpty() || jars.contains("server.jar") ? "server.jar" : jars.getFirst();
        } catch (IOException e) {
            return "server.jar";
        }
    }

    public String getVersionId() { return versionId; }

    public void setVersionId(String versionId) { this.versionId = versionId; }

    public boolean isServer() { return server; }

    public void setServer(boolean server) { this.server = server; }

    public ModLoader getModLoader() { return modLoader; }

    public void setModLoader(ModLoader modLoader) { this.modLoader = modLoader; }

    public String getModLoaderVersion() { return modLoaderVersion; }

    public void setModLoaderVersion(String modLoaderVersion) { this.modLoaderVersion = modLoaderVersion; }

    public String getServerSoftwareType() { return serverSoftwareType; }

    public void setServerSoftwareType(String serverSoftwareType) { this.serverSoftwareType = serverSoftwareType; }

    /** The software with its catalogue categories (e.g. "plugins", "modded") and what it is compatible with. */
    public void applyServerSoftware(String type, List<String> categories, List<String> compatibility) {
        this.serverSoftwareType = type;
        // Null becomes an empty list. Copies are taken, so later changes to the caller's lists
        // have no effect.
        this.serverCategories = categories == null ? List.of() : List.copyOf(categories);
        this.serverCompatibility = compatibility == null ? List.of() : List.copyOf(compatibility);
    }

    /** A server whose software runs plugins rather than mods (Paper and the like). */
    public boolean shouldInstallModsAsPlugins() {
        // Either the "plugins" category or a listed type (in any case) counts, but only for
        // servers.
        return server && (serverCategories.contains("plugins")
                || serverSoftwareType != null && List.of("PAPER", "FOLIA", "SPIGOT", "BUKKIT", "PURPUR", "LEAF").contains(serverSoftwareType.toUpperCase()));
    }

    public String getServerBuildNumber() { return serverBuildNumber; }

    /** null means the latest build. */
    public void setServerBuildNumber(String serverBuildNumber) { this.serverBuildNumber = serverBuildNumber; }

    public InstanceState getState() { return state; }

    public void setState(InstanceState state) { this.state = state; }
}

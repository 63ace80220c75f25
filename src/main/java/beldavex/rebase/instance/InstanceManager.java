package beldavex.rebase.instance;

import beldavex.rebase.Rebase;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.resource.ModpackInstaller;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.util.RebaseLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/** The local instances: one folder each under the instances folder, read when the manager is made. */
public class InstanceManager {
    private final List<Instance> localInstances = new CopyOnWriteArrayList<>();
    private final Path instancesDir;

    public InstanceManager(Path instancesDir) {
        this.instancesDir = instancesDir;
        try (Stream<Path> folders = Files.list(instancesDir)) {
            for (Path folder : folders.filter(Files::isDirectory).toList()) {
                try {
                    localInstances.add(Instance.load(folder));
                } catch (Exception e) {
                    RebaseLogger.log("Could not load the instance in " + folder + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            RebaseLogger.log("Could not list " + instancesDir + ": " + e.getMessage());
        }
        localInstances.sort(Comparator.comparing(Instance::getName, String.CASE_INSENSITIVE_ORDER));
    }

    /** The application's manager (the same as {@code Rebase.get().getInstanceManager()}). */
    public static InstanceManager getInstance() { return Rebase.get().getInstanceManager(); }

    public List<Instance> getLocalInstances() { return localInstances; }

    /** The saved SSH hosts, read from {@value RemoteHost#FILE_NAME} in the application folder. */
    public List<RemoteHost> getRemoteHosts() { return RemoteHost.load(instancesDir.toAbsolutePath().getParent().resolve(RemoteHost.FILE_NAME)); }

    /**
     * Installs a modpack version as a new instance: a local one (kept in the list), or with an SSH template on its host.
     * Progress is (status, percentage), negative while the length is unknown.
     */
    public CompletableFuture<Instance> installModpackVersion(IResourceProvider provider, OnlineResource resource, OnlineResourceVersion version,
                                                             OnlineResourceVersion.VersionFile specificFile, Instance template,
                                                             BiConsumer<String, Integer> progress, boolean isServer) {
        return ModpackInstaller.install(instancesDir, localInstances, provider, resource, version, specificFile, template, progress, isServer).thenApply(instance -> {
            if (template == null) {
                localInstances.add(instance);
                localInstances.sort(Comparator.comparing(Instance::getName, String.CASE_INSENSITIVE_ORDER));
            }
            return instance;
        });
    }

    /** The local instance with this id, or null. */
    public Instance getInstanceById(String id) {
        return localInstances.stream().filter(i -> i.getInstanceId().equals(id)).findFirst().orElse(null);
    }
}

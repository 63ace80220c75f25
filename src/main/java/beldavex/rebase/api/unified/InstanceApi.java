package beldavex.rebase.api.unified;

import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.instance.Instance;

/** One way into an instance, wherever it lives (this computer, an SSH host, BeldaVex). */
public final class InstanceApi {
    private final Instance instance;

    private InstanceApi(Instance instance) {
        this.instance = instance;
    }

    public static InstanceApi of(Instance instance) { return new InstanceApi(instance); }

    /** The instance's files, through its backend. */
    public FileSystemProvider files() { return instance.getBackend().getFileSystem(); }
}

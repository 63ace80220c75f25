package beldavex.rebase.feature;

import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.instance.Instance;

/** Finds a feature (e.g. TerminalFeature) of an instance's backend. */
public final class FeatureResolver {
    private FeatureResolver() {}

    /** The feature, or null when the instance or its backend has none. */
    public static <T> T resolve(Instance instance, Class<T> type) {
        ServerBackend backend = instance == null ? null : instance.getBackend();
        return backend == null ? null : backend.getFeature(type).orElse(null);
    }
}

/*
 * Keeps a listener list per instance and delivers each event synchronously to the listeners
 * registered for its instance, in the order they were added. Copy-on-write lists iterate a
 * snapshot, so listeners may add or remove listeners during fire().
 */
package beldavex.rebase.resource;

import beldavex.rebase.instance.Instance;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells the screens showing an instance's resources when they change. */
public class ResourceStateManager {
    @FunctionalInterface
    public interface ResourceChangeListener {
        void onResourceChanged(ResourceEvent event);
    }

    private final Map<Instance, List<ResourceChangeListener>> listeners = new ConcurrentHashMap<>();

    public void addListener(Instance instance, ResourceChangeListener listener) {
        // Registering the same listener twice makes it run twice per event.
        listeners.computeIfAbsent(instance, i -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeListener(Instance instance, ResourceChangeListener listener) {
        List<ResourceChangeListener> list = listeners.get(instance);
        if (list != null) list.remove(listener);
    }

    /** Calls the instance's listeners on this thread. */
    public void fire(ResourceEvent event) {
        for (ResourceChangeListener l : listeners.getOrDefault(event.instance(), List.of())) l.onResourceChanged(event);
    }
}

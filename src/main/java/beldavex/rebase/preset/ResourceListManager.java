/*
 * Keeps named resource collections as a JSON array in presets/resource-collections.json under the
 * application folder; the file is read once when the manager is built and rewritten after each add
 * or remove.
 */
package beldavex.rebase.preset;

import java.nio.file.Path;
import java.util.List;

/** The resource collections, kept in {@code presets/resource-collections.json} in the application folder. */
public class ResourceListManager extends PresetStore<ResourceList> {
    public ResourceListManager(Path applicationDir) { super(applicationDir.resolve("presets/resource-collections.json"), ResourceList[].class); }

    public List<ResourceList> getResourceLists() { return items; }

    public void addResourceList(ResourceList list) { add(list); }

    public void removeResourceList(ResourceList list) { remove(list); }
}

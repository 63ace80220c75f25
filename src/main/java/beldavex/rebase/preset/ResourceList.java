package beldavex.rebase.preset;

import beldavex.rebase.resource.ResourceType;

import java.util.ArrayList;
import java.util.List;

/** A named collection of resources; older ones hold project ids only. */
public class ResourceList {
    public String name;
    public String description;
    public List<String> projectIds;
    public List<ResourceCollectionEntry> entries;

    public ResourceList(String name, String description, List<String> projectIds, List<ResourceCollectionEntry> entries) {
        this.name = name;
        this.description = description;
        this.projectIds = projectIds;
        this.entries = entries;
    }

    public ResourceList(String name, List<String> projectIds) {
        this(name, "", projectIds, null);
    }

    /** The entries; made from the project ids (Modrinth mods) when there are none. */
    public List<ResourceCollectionEntry> getEntries() {
        if (entries == null) {
            entries = new ArrayList<>();
            if (projectIds != null) for (String id : projectIds) entries.add(new ResourceCollectionEntry("Modrinth", id, ResourceType.MOD));
        }
        return entries;
    }
}

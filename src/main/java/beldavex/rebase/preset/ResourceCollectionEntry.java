package beldavex.rebase.preset;

import beldavex.rebase.resource.ResourceType;

/** One resource of a collection: which provider's project, of which type. */
public class ResourceCollectionEntry {
    public String providerName;
    public String projectId;
    public ResourceType resourceType;
    /** The project's title, when known. */
    public String displayName;

    public ResourceCollectionEntry(String providerName, String projectId, ResourceType resourceType) {
        this.providerName = providerName;
        this.projectId = projectId;
        this.resourceType = resourceType;
    }
}

package beldavex.rebase.resource;

import beldavex.rebase.resource.provider.OnlineResourceVersion;

/** A resource installed in an instance, as recorded in the instance's resource index when it was installed. */
public class InstanceResource {
    String projectId, versionId, name, provider, type;
    /** The file, relative to the instance folder (e.g. "mods/x.jar"). */
    String file;
    /** A newer compatible version, or null when this one is the latest. */
    public transient OnlineResourceVersion availableUpdate;

    public InstanceResource(String projectId, String versionId, String name, String provider, ResourceType type, String file) {
        this.projectId = projectId;
        this.versionId = versionId;
        this.name = name;
        this.provider = provider;
        this.type = type == null ? null : type.name();
        this.file = file;
    }

    public String getProjectId() { return projectId; }

    public String getVersionId() { return versionId; }

    public String getName() { return name; }

    public String getProvider() { return provider; }

    public String getFile() { return file; }
}

package beldavex.rebase.resource;

import java.util.Locale;

/** The kinds of resources, with the instance folder each is installed into (null: not installed into an instance). */
public enum ResourceType {
    MOD("mods"), PLUGIN("plugins"), MODPACK(null), RESOURCEPACK("resourcepacks"), SHADER("shaderpacks"), DATAPACK("datapacks");

    private final String directoryName;

    ResourceType(String directoryName) { this.directoryName = directoryName; }

    public String getDirectoryName() { return directoryName; }

    /** From an enum name ("MOD") or a Modrinth project type ("mod", "resourcepack", ...); null for anything else. */
    public static ResourceType getTypeFromString(String s) {
        if (s == null) return null;
        for (ResourceType t : values()) if (t.name().equals(s.trim().toUpperCase(Locale.ROOT))) return t;
        return null;
    }
}

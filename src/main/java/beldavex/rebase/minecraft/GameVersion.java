package beldavex.rebase.minecraft;

import beldavex.rebase.instance.loaders.ModLoader;

/** A Minecraft version from Mojang's manifest (or one made up from a server catalogue entry). */
public class GameVersion {
    private final String id;
    private final String type;
    private final String url;
    private final ModLoader modLoader;
    private final String modLoaderVersion;
    private String releaseTime;

    /** Mojang's types "old_beta" and "old_alpha" are kept as "beta" and "alpha"; releaseTime is ISO-8601. */
    public GameVersion(String id, String type, String url, ModLoader modLoader, String modLoaderVersion, String releaseTime) {
        this.id = id;
        this.type = type == null ? "" : type.replaceFirst("^old_", "");
        this.url = url;
        this.modLoader = modLoader;
        this.modLoaderVersion = modLoaderVersion;
        this.releaseTime = releaseTime;
    }

    public String getId() { return id; }

    public String getType() { return type; }

    public String getReleaseTime() { return releaseTime; }

    public void setReleaseTime(String releaseTime) { this.releaseTime = releaseTime; }
}

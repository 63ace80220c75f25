package beldavex.rebase.instance.loaders;

/** One version of a mod loader: the text shown for it and the version stored in the instance ("" for placeholders). */
public class ModLoaderVersion {
    private final ModLoader loader;
    private final String displayName;
    private final String version;

    public ModLoaderVersion(ModLoader loader, String displayName, String version) {
        this.loader = loader;
        this.displayName = displayName;
        this.version = version;
    }

    public String getDisplayName() { return displayName; }

    public String getVersion() { return version; }
}

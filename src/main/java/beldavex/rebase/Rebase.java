/*
 * Builds the application around one folder in the user's home. The constructor creates the
 * instances and data folders, points the logger, shared config and themes at the folder, restores
 * the BeldaVex session, and then builds the managers that take the folder or the config. main
 * constructs it, starts the UI on the home screen, and then starts refreshing the Java runtimes
 * and game versions without waiting for either. The static instance assigned in the constructor is
 * what get() hands to the rest of the program, so the most recently constructed Rebase is the one
 * returned.
 */
package beldavex.rebase;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.instance.loaders.ModLoaderVersion;
import beldavex.rebase.java.JavaManager;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rebase.minecraft.VersionManager;
import beldavex.rebase.preset.OptionsPresetManager;
import beldavex.rebase.preset.ResourceListManager;
import beldavex.rebase.resource.CacheManager;
import beldavex.rebase.resource.ResourceManager;
import beldavex.rebase.resource.ResourceStateManager;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rescreen.Main;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.settings.SettingsScreen;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The application: its folder, config, managers and BeldaVex session. */
public class Rebase {
    /**
     * Assigned at the very start of the constructor, before any final field below has a value; a
     * get() made during construction sees a Rebase whose managers may still be null.
     */
    private static Rebase instance;

    private final Path applicationDir;
    private final Path instancesDir;
    private final RebaseConfigManager configManager;
    private final JavaManager javaManager;
    private final InstanceManager instanceManager;
    private final VersionManager versionManager;
    private final ResourceListManager resourceListManager;
    private final OptionsPresetManager optionsPresetManager;
    /**
     * These three are field initializers, which run before the constructor body. They exist before
     * the folders are created, and they take neither the folder nor the config.
     */
    private final ResourceManager resourceManager = new ResourceManager();
    private final ResourceStateManager resourceStateManager = new ResourceStateManager();
    private final CacheManager cacheManager = new CacheManager();

    /** Sets up the application in the given folder and makes it the one {@link #get()} returns. */
    public Rebase(Path applicationDir) {
        // Assigned first so that get() already returns this object while the managers below are
        // being built.
        instance = this;
        this.applicationDir = applicationDir;
        this.instancesDir = applicationDir.resolve("instances");
        try {
            // createDirectories also succeeds when the folder already exists, so a second start in
            // the same folder passes this step.
            Files.createDirectories(instancesDir);
            Files.createDirectories(applicationDir.resolve("data"));
        } catch (IOException e) {
            // A folder that cannot be created stops start-up, wrapped as unchecked because the
            // constructor declares no IOException.
            throw new UncheckedIOException("Could not create " + applicationDir, e);
        }
        RebaseLogger.setLogFile(applicationDir.resolve("logs").resolve("rebase.log"));
        configManager = new RebaseConfigManager(applicationDir);
        // The shared Config gets this manager before themes, the BeldaVex session and the managers
        // below are set up.
        Config.configManager = configManager;
        ThemeManager.setThemesDir(applicationDir.resolve("themes"));
        // The BeldaVex constructor registers itself as the shared instance. restoreSession only
        // reads the saved token here and loads the account in the background, so start-up does not
        // wait on the network.
        new BeldaVex(configManager).restoreSession();
        javaManager = new JavaManager(applicationDir);
        instanceManager = new InstanceManager(instancesDir);
        // Shares the "data" folder created above.
        versionManager = new VersionManager(configManager, applicationDir.resolve("data"));
        resourceListManager = new ResourceListManager(applicationDir);
        optionsPresetManager = new OptionsPresetManager(applicationDir);
    }

    public static void main(String[] args) {
        // The folder is ".rebase" in the user's home, e.g. a home of /home/user gives
        // /home/user/.rebase.
        Rebase rebase = new Rebase(Path.of(System.getProperty("user.home"), ".rebase"));
        rebase.log(rebase.getName() + " started in " + rebase.applicationDir);
        Main.start(rebase.getName(), new HomeScreen());
        // refreshRuntimes finishes later. Its follow-up goes through ScreenManager's execute, and
        // the Java tab is redrawn only when a settings screen is the one shown at that moment.
        rebase.javaManager.refreshRuntimes().thenRun(() -> ScreenManager.getInstance().execute(() -> {
            if (ScreenManager.getInstance().getCurrentScreen() instanceof SettingsScreen settings) settings.refreshTab("Java");
        }));
        // Started after the UI, so the home screen appears before the version list is fetched.
        rebase.versionManager.refresh();
    }

    public static Rebase get() { return instance; }

    public String getName() { return "Rebase"; }

    public RebaseConfigManager getConfigManager() { return configManager; }

    public Path getInstancesDir() { return instancesDir; }

    public JavaManager getJavaManager() { return javaManager; }

    public InstanceManager getInstanceManager() { return instanceManager; }

    public ResourceListManager getResourceListManager() { return resourceListManager; }

    public OptionsPresetManager getOptionsPresetManager() { return optionsPresetManager; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public ResourceStateManager getResourceStateManager() { return resourceStateManager; }

    public CacheManager getCacheManager() { return cacheManager; }

    /** Mojang's version list as last fetched (fetched now if it never was). */
    public List<GameVersion> getLocalBaseVersions() { return versionManager.getLocalBaseVersions(); }

    /** The loader's versions for a Minecraft version, newest first; blocks while they are fetched. */
    public List<ModLoaderVersion> getModLoaderVersions(ModLoader loader, String mcVersion) { return versionManager.getModLoaderVersions(loader, mcVersion); }

    public void log(String message) { RebaseLogger.log(message); }
}

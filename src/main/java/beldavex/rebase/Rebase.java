package beldavex.rebase;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rescreen.Main;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.theme.ThemeManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The application: its folder, config, managers and BeldaVex session. */
public class Rebase {
    private static Rebase instance;

    private final Path applicationDir;
    private final Path instancesDir;
    private final RebaseConfigManager configManager;

    /** Sets up the application in the given folder and makes it the one {@link #get()} returns. */
    public Rebase(Path applicationDir) {
        instance = this;
        this.applicationDir = applicationDir;
        this.instancesDir = applicationDir.resolve("instances");
        try {
            Files.createDirectories(instancesDir);
            Files.createDirectories(applicationDir.resolve("data"));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create " + applicationDir, e);
        }
        RebaseLogger.setLogFile(applicationDir.resolve("logs").resolve("rebase.log"));
        configManager = new RebaseConfigManager(applicationDir);
        Config.configManager = configManager;
        ThemeManager.setThemesDir(applicationDir.resolve("themes"));
        new BeldaVex(configManager).restoreSession();
    }

    public static void main(String[] args) {
        Rebase rebase = new Rebase(Path.of(System.getProperty("user.home"), ".rebase"));
        rebase.log(rebase.getName() + " started in " + rebase.applicationDir);
        Main.start(rebase.getName(), new HomeScreen());
    }

    public static Rebase get() { return instance; }

    public String getName() { return "Rebase"; }

    public RebaseConfigManager getConfigManager() { return configManager; }

    public Path getInstancesDir() { return instancesDir; }

    public void log(String message) { RebaseLogger.log(message); }
}

/*
 * Keeps the application's settings as one in-memory JsonObject, loaded from config.json when the
 * manager is made and written back whole after each change. getString also saves when it meets a
 * missing key with a non-null default, since it stores that default; getBoolean only reads. The
 * named accessors below wrap these with fixed keys and defaults, and setUseStagingApi also points
 * the live BeldaVex API client at the newly chosen base address.
 */
package beldavex.rebase.config;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.config.ConfigManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Rebase's settings, kept as one JSON object in {@code config.json} in the application folder. */
public class RebaseConfigManager implements ConfigManager {
    /**
     * Public so other code can read or override the two API address keys by name.
     */
    public static final String BELDAVEX_API_URL = "beldavexApiUrl";
    public static final String BELDAVEX_STAGING_API_URL = "beldavexStagingApiUrl";
    /**
     * Pretty printing keeps the saved file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path applicationDir;
    private final Path file;
    /**
     * Starts empty so a missing or unreadable file simply yields the defaults.
     */
    private JsonObject values = new JsonObject();

    public RebaseConfigManager(Path applicationDir) {
        this.applicationDir = applicationDir;
        this.file = applicationDir.resolve("config.json");
        try {
            // With no file, values stays empty; malformed JSON lands in the catch, and the next
            // save then replaces the file with whatever values holds.
            if (Files.isRegularFile(file)) values = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
        } catch (Exception e) {
            RebaseLogger.log("Could not read " + file + ": " + e.getMessage());
        }
        // Gson returns null for an empty or whitespace-only file, so values is reset here to keep
        // every later has and get call from failing.
        if (values == null) values = new JsonObject();
    }

    public Path getApplicationDir() { return applicationDir; }

    /** The value of key; a missing key is written to the file with its default, so it can be edited there. */
    public synchronized String getString(String key, String def) {
        // Stores the default first so the check on the next line finds it; with a null default
        // nothing is written and null is returned for a missing key.
        if (!values.has(key) && def != null) setString(key, def);
        // A key present but set to JSON null also yields the default, without the default being
        // written.
        return values.has(key) && !values.get(key).isJsonNull() ? values.get(key).getAsString() : def;
    }

    public synchronized boolean getBoolean(String key, boolean def) {
        // Unlike getString, a missing boolean key is not written, so these flags appear in the
        // file only once set. A string value is parsed with Boolean.parseBoolean, so "true" counts
        // as true and any other text as false.
        return values.has(key) && !values.get(key).isJsonNull() ? values.get(key).getAsBoolean() : def;
    }

    public synchronized void setString(String key, String value) {
        // addProperty replaces an existing value; a null value is stored as JSON null, which
        // getString then treats as absent and answers with the default.
        values.addProperty(key, value);
        save();
    }

    public synchronized void setBoolean(String key, boolean value) {
        values.addProperty(key, value);
        save();
    }

    /**
     * Always called from a synchronized method, so two saves never interleave. On failure the
     * change is only logged and stays in memory, so the running application sees it but the file
     * does not.
     */
    private void save() {
        try {
            // Creates the application folder first in case it does not exist yet.
            Files.createDirectories(applicationDir);
            Files.writeString(file, GSON.toJson(values), StandardCharsets.UTF_8);
        } catch (Exception e) {
            RebaseLogger.log("Could not save " + file + ": " + e.getMessage());
        }
    }

    /**
     * All these flags default to true and, being booleans, are not written to the file until set.
     */
    public boolean isLspEnabled() { return getBoolean("lspEnabled", true); }
    public void setLspEnabled(boolean v) { setBoolean("lspEnabled", v); }
    public boolean isLspManagedSupportEnabled() { return getBoolean("lspManagedSupportEnabled", true); }
    public void setLspManagedSupportEnabled(boolean v) { setBoolean("lspManagedSupportEnabled", v); }
    public boolean isLspAskBeforeDownload() { return getBoolean("lspAskBeforeDownload", true); }
    public void setLspAskBeforeDownload(boolean v) { setBoolean("lspAskBeforeDownload", v); }
    public boolean isLspShowSetupPrompts() { return getBoolean("lspShowSetupPrompts", true); }
    public void setLspShowSetupPrompts(boolean v) { setBoolean("lspShowSetupPrompts", v); }
    public boolean isLspShowStatusDetails() { return getBoolean("lspShowStatusDetails", true); }
    public void setLspShowStatusDetails(boolean v) { setBoolean("lspShowStatusDetails", v); }
    public boolean isLspShowProblemSummary() { return getBoolean("lspShowProblemSummary", true); }
    public void setLspShowProblemSummary(boolean v) { setBoolean("lspShowProblemSummary", v); }

    /**
     * The theme name defaults to "default" and is written to the file on its first read.
     */
    public String getCurrentTheme() { return getString("currentTheme", "default"); }
    public void setCurrentTheme(String themeName) { setString("currentTheme", themeName); }

    /**
     * Defaults to false, so the regular API address is used unless this key is set.
     */
    public boolean isUseStagingApi() { return getBoolean("useStagingApi", false); }

    public void setUseStagingApi(boolean v) {
        setBoolean("useStagingApi", v);
        // Runs after the flag is saved, so getBeldaVexApiUrl already sees the new choice when the
        // client's base address is changed.
        BeldaVex.getInstance().getApi().setBaseUrl(getBeldaVexApiUrl());
    }

    /** The BeldaVex API base address in use: the staging one when {@link #isUseStagingApi()}. */
    public String getBeldaVexApiUrl() {
        // Only the branch taken is read, so the staging key is written to the file only after
        // staging has been chosen at least once.
        return isUseStagingApi()
                ? getString(BELDAVEX_STAGING_API_URL, "https://dev.staging.example/api")
                : getString(BELDAVEX_API_URL, "https://api.service.example/api");
    }

    /**
     * Every external service address is read through getString, so each can be overridden in
     * config.json and is written there on its first read.
     */
    public String getMojangManifestUrl() { return getString("mojangManifestUrl", "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"); }
    public String getFabricMetaUrl() { return getString("fabricMetaUrl", "https://meta.fabricmc.net"); }
    public String getForgeMetadataUrl() { return getString("forgeMetadataUrl", "https://files.minecraftforge.net/net/minecraftforge/forge/maven-metadata.json"); }
    public String getNeoForgeVersionsUrl() { return getString("neoForgeVersionsUrl", "https://maven.neoforged.net/api/maven/versions/releases/net/neoforged/neoforge"); }
    public String getMcJarsUrl() { return getString("mcJarsUrl", "https://versions.mcjars.app"); }
    public String getAdoptiumUrl() { return getString("adoptiumUrl", "https://api.adoptium.net"); }
    public String getModrinthApiUrl() { return getString("modrinthApiUrl", "https://api.modrinth.com/v2"); }
    public String getModrinthSiteUrl() { return getString("modrinthSiteUrl", "https://modrinth.com"); }
    public String getCurseForgeApiUrl() { return getString("curseForgeApiUrl", "https://api.curseforge.com/v1"); }
    /**
     * Read like the addresses, so its default is also written to the file on first read.
     */
    public String getCurseForgeApiKey() { return getString("curseForgeApiKey", ""); }
}

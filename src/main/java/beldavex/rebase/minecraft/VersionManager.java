/*
 * Supplies the vanilla Minecraft version list and the mod loaders' version lists. The version list
 * lives in the volatile versions field: getLocalBaseVersions fills it from the kept manifest file
 * or waits on refresh, which downloads the manifest, parses it into versions and writes the raw
 * body to that file. Loader lists are fetched fresh on each call, and the call blocks until the
 * HTTP responses arrive. Network and parse errors are logged and give empty results.
 */
package beldavex.rebase.minecraft;

import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.instance.loaders.ModLoaderVersion;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.HttpUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Mojang's version list (kept in a file in the data folder) and the mod loaders' version lists. */
public class VersionManager {
    private final RebaseConfigManager config;
    private final Path manifestFile;
    /**
     * Volatile so a list set on refresh's callback thread is seen by callers on other threads;
     * null means not loaded yet, and each load replaces the whole immutable list.
     */
    private volatile List<GameVersion> versions;
    /**
     * The latest refresh, kept so getLocalBaseVersions can wait on a download already running
     * instead of starting another.
     */
    private volatile CompletableFuture<Void> fetch;

    public VersionManager(RebaseConfigManager config, Path dataDir) {
        this.config = config;
        this.manifestFile = dataDir.resolve("version_manifest_v2.json");
    }

    /** The known versions: the kept list, or, before there is one, the fetch (started now if none was). Empty when neither works. */
    public List<GameVersion> getLocalBaseVersions() {
        if (versions == null) {
            try {
                // Once the file exists it wins: the list is read from disk and no network call is
                // made unless refresh is called.
                if (Files.isRegularFile(manifestFile)) versions = parse(Files.readString(manifestFile, StandardCharsets.UTF_8));
                else (fetch != null ? fetch : refresh()).join();
            } catch (Exception e) {
                // A failed fetch surfaces from join as an exception caught here; versions stays
                // null and an empty list is returned.
                RebaseLogger.log("Could not read the Minecraft version list: " + e.getMessage());
            }
        }
        return versions != null ? versions : List.of();
    }

    /** Fetches Mojang's manifest and keeps it. */
    public CompletableFuture<Void> refresh() {
        // The assignment both records the running fetch and returns it. versions is set before the
        // file is written, so a failed write still leaves the new list in memory.
        return fetch = HttpUtils.get(config.getMojangManifestUrl()).thenAccept(body -> {
            versions = parse(body);
            try {
                // Creates the data folder first in case it does not exist yet.
                Files.createDirectories(manifestFile.getParent());
                Files.writeString(manifestFile, body, StandardCharsets.UTF_8);
            } catch (Exception e) {
                RebaseLogger.log("Could not keep the Minecraft version list: " + e.getMessage());
            }
        }).whenComplete((v, e) -> {
            // whenComplete only logs; the returned future still fails, so callers that join it
            // still see the error.
            if (e != null) RebaseLogger.log("Could not fetch the Minecraft version list: " + e.getMessage());
        });
    }

    /**
     * id and type must be present or the whole parse throws; url and releaseTime may be missing
     * and become null. Each entry is marked VANILLA with "" as loader version, and the copy makes
     * the result unmodifiable.
     */
    private static List<GameVersion> parse(String manifest) {
        List<GameVersion> list = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(manifest).getAsJsonObject().getAsJsonArray("versions")) {
            JsonObject v = e.getAsJsonObject();
            list.add(new GameVersion(v.get("id").getAsString(), v.get("type").getAsString(), v.has("url") ? v.get("url").getAsString() : null,
                    ModLoader.VANILLA, "", v.has("releaseTime") ? v.get("releaseTime").getAsString() : null));
        }
        return List.copyOf(list);
    }

    /** The loader's versions for a Minecraft version, newest first (empty for loaders without a list, or on failure). */
    public List<ModLoaderVersion> getModLoaderVersions(ModLoader loader, String mcVersion) {
        List<String> found = new ArrayList<>();
        try {
            switch (loader) {
                case FABRIC -> {
                    // Fabric's versions are kept in the order the response lists them; mcVersion
                    // goes into the path as given.
                    for (JsonElement e : JsonParser.parseString(HttpUtils.get(config.getFabricMetaUrl() + "/v2/versions/loader/" + mcVersion).join()).getAsJsonArray()) {
                        found.add(e.getAsJsonObject().getAsJsonObject("loader").get("version").getAsString());
                    }
                }
                case FORGE -> {
                    // The Forge metadata is one object keyed by Minecraft version. Each entry
                    // starts with that version plus one separator character, which substring
                    // removes, e.g. with mcVersion "1.20.1" the entry "1.20.1-47.2.0" becomes
                    // "47.2.0". addFirst reverses the listed order.
                    JsonElement list = JsonParser.parseString(HttpUtils.get(config.getForgeMetadataUrl()).join()).getAsJsonObject().get(mcVersion);
                    if (list != null) list.getAsJsonArray().forEach(e -> found.addFirst(e.getAsString().substring(mcVersion.length() + 1)));
                }
                case NEOFORGE -> {
                    // NeoForge numbers its versions after the game's: 1.21.4 -> 21.4.x, 1.21 -> 21.0.x
                    String[] parts = mcVersion.split("\\.");
                    // Maps the game version to NeoForge's prefix: "1.21.4" splits to [1, 21, 4]
                    // and gives "21.4.", "1.21" gives "21.0."; any version not starting with "1."
                    // gives null and so matches nothing. The trailing dot keeps "21.4." from
                    // matching "21.40.x".
                    String prefix = parts.length >= 2 && parts[0].equals("1") ? parts[1] + "." + (parts.length > 2 ? parts[2] : "0") + "." : null;
                    for (JsonElement e : JsonParser.parseString(HttpUtils.get(config.getNeoForgeVersionsUrl()).join()).getAsJsonObject().getAsJsonArray("versions")) {
                        // addFirst reverses the response's order, as in the Forge branch.
                        if (prefix != null && e.getAsString().startsWith(prefix)) found.addFirst(e.getAsString());
                    }
                }
                // Other loaders have no list here, so found stays empty.
                default -> {
                }
            }
        } catch (Exception e) {
            RebaseLogger.log("Could not get the " + loader + " versions for " + mcVersion + ": " + e.getMessage());
        }
        // The raw version string serves as both the displayed name and the stored version.
        return found.stream().map(v -> new ModLoaderVersion(loader, v, v)).toList();
    }
}

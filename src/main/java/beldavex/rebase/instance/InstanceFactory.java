/*
 * Queries the MCJars catalogue over HTTP and maps its JSON into records: server types, the
 * Minecraft versions a type supports, and the builds for one type and version. Each public method
 * builds a path and calls get, which prefixes the configured catalogue address and parses the body
 * as a JSON object; all mapping runs inside thenApply, so a network, parse or shape error shows up
 * as an exceptionally completed future rather than a thrown exception. text and strings read
 * optional fields leniently, turning missing values into null or an empty list.
 */
package beldavex.rebase.instance;

import beldavex.rebase.Rebase;
import beldavex.rescreen.util.HttpUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** The server-software catalogue (MCJars API v2): software types, their Minecraft versions and builds. */
public class InstanceFactory {
    /**
     * categories and compatibility are never null, since strings returns an empty list for a
     * missing key.
     */
    public record ServerTypeDescriptor(String type, List<String> categories, List<String> compatibility) {
    }

    /**
     * supported is false when the key is missing; latestBuild is null when the catalogue gives no
     * latest build object.
     */
    public record ServerVersionDescriptor(String version, boolean supported, String created, String latestBuild) {
    }

    public record ServerBuildDescriptor(String buildNumber, String displayName) {
    }

    /** Every type by its id (e.g. "PAPER"), from all groups of the catalogue. */
    public CompletableFuture<Map<String, ServerTypeDescriptor>> getServerTypes() {
        // The catalogue groups types under names that are dropped here. A type id found in two
        // groups keeps the later group's values but its first position, since LinkedHashMap keeps
        // the original insertion order when a key is put again.
        return get("/api/v2/types").thenApply(json -> {
            Map<String, ServerTypeDescriptor> types = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> group : json.getAsJsonObject("types").entrySet()) {
                for (Map.Entry<String, JsonElement> e : group.getValue().getAsJsonObject().entrySet()) {
                    JsonObject type = e.getValue().getAsJsonObject();
                    types.put(e.getKey(), new ServerTypeDescriptor(e.getKey(), strings(type, "categories"), strings(type, "compatibility")));
                }
            }
            return types;
        });
    }

    /** The versions a type is built for, by version id. */
    public CompletableFuture<Map<String, ServerVersionDescriptor>> getServerVersions(String type) {
        // The type is encoded so spaces or slashes in it cannot change the request path.
        return get("/api/v2/builds/" + encode(type)).thenApply(json -> {
            Map<String, ServerVersionDescriptor> versions = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("builds").entrySet()) {
                JsonObject v = e.getValue().getAsJsonObject();
                JsonElement latest = v.get("latest");
                // latest counts only when it is a JSON object; a missing or null latest leaves
                // latestBuild null rather than throwing.
                versions.put(e.getKey(), new ServerVersionDescriptor(e.getKey(), v.has("supported") && v.get("supported").getAsBoolean(),
                        text(v, "created"), latest != null && latest.isJsonObject() ? text(latest.getAsJsonObject(), "buildNumber") : null));
            }
            return versions;
        });
    }

    /** The builds of a type for one version, as the catalogue lists them. */
    public CompletableFuture<List<ServerBuildDescriptor>> getServerBuilds(String type, String mcVersion) {
        return get("/api/v2/builds/" + encode(type) + "/" + encode(mcVersion)).thenApply(json -> {
            List<ServerBuildDescriptor> builds = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray("builds")) {
                JsonObject b = e.getAsJsonObject();
                String number = text(b, "buildNumber");
                String name = text(b, "name");
                // Without a name the build is shown by its number, e.g. buildNumber "123" becomes
                // "#123".
                builds.add(new ServerBuildDescriptor(number, name != null ? name : "#" + number));
            }
            return builds;
        });
    }

    private static CompletableFuture<JsonObject> get(String path) {
        // The base address is read on every request, so a change in config.json takes effect
        // without a restart. A body that is not a JSON object throws here, failing the returned
        // future.
        return HttpUtils.get(Rebase.get().getConfigManager().getMcJarsUrl() + path).thenApply(body -> JsonParser.parseString(body).getAsJsonObject());
    }

    /**
     * URLEncoder does form encoding, which turns a space into "+"; a literal "+" in the input is
     * already "%2B", so swapping "+" for "%20" only touches spaces, e.g. "1.20 pre" gives
     * "1.20%20pre".
     */
    private static String encode(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Missing keys and JSON nulls both become null; a non-primitive value throws from
        // getAsString.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        // A missing key, or a value that is not an array, leaves the list empty instead of
        // throwing.
        if (o.get(key) instanceof JsonArray array) array.forEach(e -> list.add(e.getAsString()));
        return list;
    }
}

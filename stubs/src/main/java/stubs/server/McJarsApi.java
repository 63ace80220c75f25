// Stand-in for the server-software catalogue MCJars (versions.mcjars.app API v2), from a small catalogue of its own.
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET /api/v2/types: {types: {group: {TYPE: {name, categories, compatibility}}}};
 * GET /api/v2/builds/{TYPE}: {builds: {version: {type, supported, created, builds, latest}}};
 * GET /api/v2/builds/{TYPE}/{version}: {builds: [build, ...] newest first}.
 * Game server types are built for the game's releases from their oldest one on and are supported from 1.20.1 on;
 * Velocity has versions of its own. Version n (counted from the oldest) has n + 2 builds numbered from 10n.
 */
public class McJarsApi implements StubServer.Service {
    private record Type(String group, String name, List<String> categories, List<String> compatibility, String oldest) {}

    /**
     * Types, versions and builds are all generated from this table and the Mojang stub's version
     * list, so names, dates and build numbers do not match live MCJars data.
     */
    private static final Map<String, Type> TYPES = new LinkedHashMap<>();
    private static final Map<String, String> VELOCITY = new LinkedHashMap<>();
    static {
        for (String s : ("VANILLA|recommended|Vanilla|||1.8.9;PAPER|recommended|Paper|plugins|spigot,paper|1.8.9;PURPUR|recommended|Purpur|plugins|spigot,paper,purpur|1.16.5;"
                + "FABRIC|recommended|Fabric|modded|fabric|1.16.5;VELOCITY|recommended|Velocity|proxy|velocity|;FOLIA|established|Folia|plugins|folia|1.20.1;"
                + "SPIGOT|established|Spigot|plugins|spigot|1.8.9;FORGE|established|Forge|modded|forge|1.8.9;NEOFORGE|established|NeoForge|modded|neoforge|1.20.4;"
                + "BUNGEECORD|established|BungeeCord|proxy|bungeecord|1.8.9;WATERFALL|established|Waterfall|proxy|bungeecord|1.12.2;NANOLIMBO|limbos|NanoLimbo|limbo||1.20.1").split(";")) {
            String[] p = s.split("\\|", -1);
            TYPES.put(p[0], new Type(p[1], p[2], list(p[3]), list(p[4]), p[5]));
        }
        VELOCITY.put("3.4.0-SNAPSHOT", "2024-10-28T12:00:00+00:00");
        VELOCITY.put("3.3.0-SNAPSHOT", "2024-02-03T12:00:00+00:00");
        VELOCITY.put("3.1.1", "2022-01-08T12:00:00+00:00");
    }

    private static List<String> list(String csv) { return csv.isEmpty() ? List.of() : List.of(csv.split(",")); }

    /** The type's versions, newest first, with their creation times. */
    private static Map<String, String> versions(String type) {
        if (type.equals("VELOCITY")) return VELOCITY;
        Map<String, String> versions = new LinkedHashMap<>();
        List<String> releases = MojangApi.releases();
        for (MojangApi.Version v : MojangApi.VERSIONS) {
            if (v.type().equals("release") && releases.indexOf(v.id()) <= releases.indexOf(TYPES.get(type).oldest())) versions.put(v.id(), v.releaseTime());
        }
        return versions;
    }

    private static List<Map<String, Object>> builds(String type, String version) {
        List<String> all = new ArrayList<>(versions(type).keySet());
        int n = all.size() - all.indexOf(version);
        List<Map<String, Object>> builds = new ArrayList<>();
        for (int b = 10 * n + n + 1; b >= 10 * n; b--) {
            builds.add(Map.of("type", type, "versionId", version, "name", "#" + b, "buildNumber", b, "created", versions(type).get(version), "experimental", false));
        }
        return builds;
    }

    @Override
    public void handle(Exchange ex) throws Exception {
        String[] p = ex.path.split("/");
        if (ex.path.equals("/api/v2/types")) {
            Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
            TYPES.forEach((id, t) -> groups.computeIfAbsent(t.group(), g -> new LinkedHashMap<>())
                    .put(id, Map.of("name", t.name(), "categories", t.categories(), "compatibility", t.compatibility())));
            ex.json(200, Map.of("success", true, "types", groups));
        } else if (p.length >= 5 && p.length <= 6 && ex.path.startsWith("/api/v2/builds/")) {
            String type = p[4].toUpperCase();
            if (!TYPES.containsKey(type)) throw new Exchange.HttpError(404, "Type not found");
            if (p.length == 6) {
                ex.json(200, Map.of("success", true, "builds", versions(type).containsKey(p[5]) ? builds(type, p[5]) : List.of()));
                return;
            }
            Map<String, Object> result = new LinkedHashMap<>();
            versions(type).forEach((version, created) -> {
                List<Map<String, Object>> builds = builds(type, version);
                boolean supported = type.equals("VELOCITY") ? version.endsWith("SNAPSHOT") : created.compareTo("2023-06-12") >= 0;
                result.put(version, Map.of("type", "RELEASE", "supported", supported, "created", created, "builds", builds.size(), "latest", builds.getFirst()));
            });
            ex.json(200, Map.of("success", true, "builds", result));
        } else {
            throw new Exchange.HttpError(404, "Not found");
        }
    }
}

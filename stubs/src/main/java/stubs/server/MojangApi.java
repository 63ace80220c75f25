// Stand-in for Mojang's version manifest (piston-meta.mojang.com/mc/game/version_manifest_v2.json), from a small list of its own.
package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** GET /mc/game/version_manifest_v2.json: {latest: {release, snapshot}, versions: [{id, type, time, releaseTime}]}, newest first. */
public class MojangApi implements StubServer.Service {
    public record Version(String id, String type, String releaseTime) {}

    /** The game versions every game-related stand-in service knows. */
    public static final List<Version> VERSIONS = new ArrayList<>();
    static {
        for (String v : ("1.21.4 release 2024-12-03T10:12:57;1.21.4-pre1 snapshot 2024-11-19T12:55:55;24w46a snapshot 2024-11-13T13:17:52;"
                + "1.21.1 release 2024-08-08T12:24:45;1.21 release 2024-06-13T08:24:03;1.20.6 release 2024-04-29T12:26:47;"
                + "24w14a snapshot 2024-04-03T12:53:29;24w13a snapshot 2024-03-27T13:06:56;1.20.4 release 2023-12-07T12:56:20;"
                + "1.20.1 release 2023-06-12T13:25:51;1.19.4 release 2023-03-14T12:56:18;1.18.2 release 2022-02-28T10:42:45;"
                + "1.17.1 release 2021-07-06T12:01:34;21w20a snapshot 2021-05-19T12:54:12;1.16.5 release 2021-01-14T16:05:32;"
                + "1.12.2 release 2017-09-18T08:39:46;1.8.9 release 2015-12-03T09:24:39;b1.8.1 old_beta 2011-09-18T22:00:00;"
                + "b1.7.3 old_beta 2011-07-07T22:00:00;a1.2.6 old_alpha 2010-12-02T22:00:00;a1.1.2_01 old_alpha 2010-09-22T22:00:00").split(";")) {
            String[] p = v.split(" ");
            VERSIONS.add(new Version(p[0], p[1], p[2] + "+00:00"));
        }
        VERSIONS.sort(Comparator.comparing(Version::releaseTime).reversed());
    }

    /** The releases, newest first. */
    static List<String> releases() {
        return VERSIONS.stream().filter(v -> v.type().equals("release")).map(Version::id).toList();
    }

    @Override
    public void handle(Exchange ex) throws Exception {
        if (!ex.method.equals("GET") || !ex.path.equals("/mc/game/version_manifest_v2.json")) throw new Exchange.HttpError(404, "Not found");
        List<Map<String, Object>> versions = new ArrayList<>();
        // Entries lack the url, sha1 and complianceLevel fields of Mojang's manifest, and time
        // repeats releaseTime, whereas in Mojang's manifest time is when the entry was last
        // updated.
        for (Version v : VERSIONS) versions.add(Map.of("id", v.id(), "type", v.type(), "time", v.releaseTime(), "releaseTime", v.releaseTime()));
        Map<String, Object> latest = new LinkedHashMap<>();
        latest.put("release", releases().getFirst());
        latest.put("snapshot", VERSIONS.getFirst().id());
        ex.json(200, Map.of("latest", latest, "versions", versions));
    }
}

// Stand-in for the mod loaders' version lists (meta.fabricmc.net, files.minecraftforge.net, maven.neoforged.net), from small lists of its own.
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET /fabric/v2/versions/loader/{game version}: [{loader: {version, stable, ...}, intermediary: {...}}] (empty for games before 1.14);
 * GET /forge/net/minecraftforge/forge/maven-metadata.json: {game version: ["{game}-{forge}", ...] oldest first};
 * GET /neoforge/api/maven/versions/releases/net/neoforged/neoforge: {isSnapshot, versions: [...] oldest first}.
 */
public class LoaderVersionsApi implements StubServer.Service {
    /**
     * A fixed list of four loaders; the live Fabric meta service lists every published loader
     * version.
     */
    private static final List<String> FABRIC = List.of("0.16.9", "0.16.7", "0.15.11", "0.14.25");
    private static final Map<String, String> FORGE = new LinkedHashMap<>();
    /**
     * A fixed handful of NeoForge releases; the live NeoForged maven lists far more.
     */
    private static final List<String> NEOFORGE = List.of("20.2.86", "20.4.237", "20.6.119", "21.0.167", "21.1.77", "21.1.90", "21.4.75-beta", "21.4.124");
    static {
        for (String s : ("1.21.4=54.0.0,54.0.12,54.0.16;1.21.1=52.0.0,52.0.16;1.20.6=50.1.0;1.20.4=49.0.30,49.1.0;1.20.1=47.2.0,47.3.0;"
                + "1.19.4=45.2.0;1.18.2=40.2.0;1.16.5=36.2.39;1.12.2=14.23.5.2859;1.8.9=11.15.1.2318-1.8.9").split(";")) {
            String[] p = s.split("=");
            FORGE.put(p[0], p[1]);
        }
    }

    @Override
    public void handle(Exchange ex) throws Exception {
        if (ex.path.startsWith("/fabric/v2/versions/loader/")) {
            String game = ex.path.substring("/fabric/v2/versions/loader/".length());
            MojangApi.Version version = MojangApi.VERSIONS.stream().filter(v -> v.id().equals(game)).findFirst().orElse(null);
            List<Object> list = new ArrayList<>();
            if (version != null && version.releaseTime().compareTo("2019-04-23") > 0) {
                for (String loader : FABRIC) {
                    list.add(Map.of("loader", Map.of("separator", ".", "maven", "net.fabricmc:fabric-loader:" + loader, "version", loader, "stable", !loader.equals(FABRIC.getFirst())),
                            "intermediary", Map.of("maven", "net.fabricmc:intermediary:" + game, "version", game, "stable", true)));
                }
            }
            ex.json(200, list);
        } else if (ex.path.equals("/forge/net/minecraftforge/forge/maven-metadata.json")) {
            Map<String, List<String>> metadata = new LinkedHashMap<>();
            FORGE.forEach((game, versions) -> metadata.put(game, List.of(versions.split(",")).stream().map(v -> game + "-" + v).toList()));
            ex.json(200, metadata);
        } else if (ex.path.equals("/neoforge/api/maven/versions/releases/net/neoforged/neoforge")) {
            ex.json(200, Map.of("isSnapshot", false, "versions", NEOFORGE));
        } else {
            throw new Exchange.HttpError(404, "Not found");
        }
    }
}

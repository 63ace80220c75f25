// Stand-in for Modrinth's and CurseForge's catalogues: a few mods, plugins and modpacks, their versions and the files they serve.
package stubs.server;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The projects the Modrinth and CurseForge stand-ins serve (each site its own). A version lists its game versions,
 * loaders, the projects it requires and, for a modpack, the versions it contains. Files are built from this on demand,
 * the same bytes every time: jars (stored zips of ASCII bytes only, so they also pass BeldaVex's text-only file
 * upload), .mrpack archives for Modrinth packs, zips with a manifest.json for CurseForge packs, and PNG pictures.
 */
final class ResourceCatalogue {
    record Version(String id, String number, String type, List<String> games, List<String> loaders, String date, List<String> requires, List<String> contents) {}

    /** restricted: the author allows downloads on the site only (CurseForge). */
    record Project(String site, String id, String slug, String title, String type, String author, String summary, long downloads, int follows,
                   List<String> categories, boolean restricted, List<Version> versions) {
        List<String> games() { return versions.stream().flatMap(v -> v.games().stream()).distinct().toList(); }

        List<String> loaders() { return versions.stream().flatMap(v -> v.loaders().stream()).distinct().toList(); }

        String fileName(Version v) {
            return slug + "-" + v.number() + (!type.equals("modpack") ? ".jar" : site.equals("modrinth") ? ".mrpack" : ".zip");
        }
    }

    /** Authors: site, id, name, bio. */
    static final List<List<String>> AUTHORS = List.of(List.of("modrinth", "u-kiri", "kiri", "Makes performance mods and the Sky Voyage pack."),
            List.of("modrinth", "u-dax", "dax", "Decoration mods and server plugins."), List.of("curseforge", "9001", "PipeWorks", ""),
            List.of("curseforge", "9002", "Cavern", ""));

    static final List<Project> PROJECTS = List.of(
            p("modrinth", "mr-corelib", "core-lib", "Core Lib", "mod", "kiri", "A small library other mods build on.", 120400, 310, "library,utility", false,
                    v("cl100", "1.0.0", "release", "1.20.1,1.20.4", "fabric,forge", "2024-01-10", "", ""),
                    v("cl110", "1.1.0", "release", "1.20.1,1.20.4,1.21.1", "fabric,forge,neoforge", "2024-08-20", "", "")),
            p("modrinth", "mr-faster", "faster-chunks", "Faster Chunks", "mod", "kiri", "Loads and saves chunks in the background, so worlds open faster.",
                    2450000, 8800, "optimization", false,
                    v("fc100", "1.0.0", "release", "1.20.1", "fabric", "2024-02-01", "mr-corelib", ""),
                    v("fc110", "1.1.0", "release", "1.20.1,1.20.4", "fabric,quilt", "2024-06-01", "mr-corelib", ""),
                    v("fc120b", "1.2.0-beta", "beta", "1.21.1", "fabric", "2024-09-01", "mr-corelib", ""),
                    v("fc121", "1.2.1", "release", "1.21.1,1.21.4", "fabric,neoforge", "2024-12-10", "mr-corelib", "")),
            p("modrinth", "mr-shiny", "shiny-ores", "Shiny Ores", "mod", "dax", "Ores that sparkle, so caves are easier to read.", 56000, 900, "decoration,worldgen", false,
                    v("so100", "1.0.0", "release", "1.20.1", "forge,neoforge", "2023-11-02", "", ""),
                    v("so200a", "2.0.0-alpha", "alpha", "1.21.1", "neoforge", "2024-10-05", "", "")),
            p("modrinth", "mr-warps", "warp-signs", "Warp Signs", "plugin", "dax", "Signs that take players to named warps.", 8400, 150, "utility", false,
                    v("ws10", "1.0", "release", "1.20.4,1.21.1", "paper,spigot,purpur", "2024-03-03", "", ""),
                    v("ws11", "1.1", "release", "1.21.1,1.21.4", "paper,purpur", "2024-12-01", "", "")),
            p("modrinth", "mr-skyvoy", "sky-voyage", "Sky Voyage", "modpack", "kiri", "Floating islands, airships and faster chunk loading.", 31000, 640, "adventure", false,
                    v("sv100", "1.0.0", "release", "1.20.1", "fabric", "2024-06-05", "", "fc110,cl110"),
                    v("sv200", "2.0.0", "release", "1.21.1", "fabric", "2024-12-12", "", "fc121,cl110")),
            p("curseforge", "30001", "pipe-core", "Pipe Core", "mod", "PipeWorks", "Shared code for the Pipe mods.", 900000, 1200, "library", false,
                    v("40001", "2.0", "release", "1.20.1", "forge", "2023-09-01", "", ""),
                    v("40002", "3.0", "release", "1.21.1", "neoforge", "2024-09-01", "", "")),
            p("curseforge", "30002", "iron-pipes", "Iron Pipes", "mod", "PipeWorks", "Pipes that move items, fluids and power.", 4100000, 5200, "technology", false,
                    v("40011", "5.2", "release", "1.20.1", "forge", "2023-10-01", "30001", ""),
                    v("40012", "6.0-beta", "beta", "1.21.1", "neoforge", "2024-10-01", "30001", "")),
            p("curseforge", "30003", "secret-caves", "Secret Caves", "mod", "Cavern", "Hidden caves full of loot; downloads on CurseForge's site only.",
                    780000, 2100, "worldgen", true, v("40021", "1.4", "release", "1.20.1", "forge", "2023-12-01", "", "")),
            p("curseforge", "30004", "pipe-dreams", "Pipe Dreams", "modpack", "PipeWorks", "A technology pack built around pipes.", 150000, 800, "technology", false,
                    v("40031", "1.0", "release", "1.20.1", "forge", "2024-01-20", "", "40011,40001,40021")),
            p("curseforge", "30005", "chest-shop", "Chest Shop", "plugin", "Cavern", "Shops made from chests and signs.", 65000, 300, "economy", false,
                    v("40041", "3.1", "release", "1.20.4,1.21.1", "", "2024-05-05", "", "")));

    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    private ResourceCatalogue() {}

    private static List<String> csv(String s) { return s.isEmpty() ? List.of() : List.of(s.split(",")); }

    private static Version v(String id, String number, String type, String games, String loaders, String date, String requires, String contents) {
        return new Version(id, number, type, csv(games), csv(loaders), date + "T12:00:00Z", csv(requires), csv(contents));
    }

    private static Project p(String site, String id, String slug, String title, String type, String author, String summary, long downloads, int follows,
                             String categories, boolean restricted, Version... versions) {
        List<Version> newestFirst = Arrays.stream(versions).sorted((a, b) -> b.date().compareTo(a.date())).toList();
        return new Project(site, id, slug, title, type, author, summary, downloads, follows, csv(categories), restricted, newestFirst);
    }

    static List<Project> projects(String site) { return PROJECTS.stream().filter(p -> p.site().equals(site)).toList(); }

    /** The site's project with this id or slug. */
    static Project project(String site, String idOrSlug) {
        // Unlike CurseForge's API, whose project routes take only the numeric id, this lookup also
        // accepts the slug on the curseforge site; Modrinth's API takes either an id or a slug.
        return projects(site).stream().filter(p -> p.id().equals(idOrSlug) || p.slug().equals(idOrSlug)).findFirst()
                .orElseThrow(() -> new Exchange.HttpError(404, "No project " + idOrSlug));
    }

    /** The site's project that has this version. */
    static Project owner(String site, String versionId) {
        return projects(site).stream().filter(p -> p.versions().stream().anyMatch(v -> v.id().equals(versionId))).findFirst()
                .orElseThrow(() -> new Exchange.HttpError(404, "No version " + versionId));
    }

    static Version version(Project p, String versionId) {
        return p.versions().stream().filter(v -> v.id().equals(versionId)).findFirst().orElseThrow(() -> new Exchange.HttpError(404, "No version " + versionId));
    }

    /** The version's file; packs name their contents at the address base + path(content). */
    static byte[] file(Project p, Version v, String base, Function<Version, String> path) {
        String key = base + ":" + v.id(); // a pack names addresses of this server; not computeIfAbsent: it builds its contents first
        byte[] known = FILES.get(key);
        if (known != null) return known;
        byte[] made = p.type().equals("modpack") ? pack(p, v, base, path) : jar(p, v);
        FILES.putIfAbsent(key, made);
        return made;
    }

    private static byte[] jar(Project p, Version v) {
        String loader = v.loaders().isEmpty() ? "" : v.loaders().getFirst();
        String entry = p.type().equals("plugin") ? "plugin.yml" : loader.equals("forge") || loader.equals("neoforge") ? "META-INF/mods.toml" : "fabric.mod.json";
        // Real mod jars are ordinary zips whose bytes may take any value; here the salt line
        // changes the entry's text and CRC until every byte of the stored zip is below 128, so
        // these jars are pure ASCII.
        for (int salt = 0; ; salt++) {
            // The entry holds plain key = value lines whatever its name, not the JSON a
            // fabric.mod.json needs, the TOML of a mods.toml or the YAML mapping of a plugin.yml.
            byte[] data = ("id = " + p.slug() + "\nname = " + p.title() + "\nversion = " + v.number() + "\n# " + salt + "\n").getBytes(StandardCharsets.US_ASCII);
            byte[] zip = zip(Map.of(entry, data), true);
            boolean ascii = true;
            for (byte b : zip) ascii &= b >= 0;
            if (ascii) return zip;
        }
    }

    private static byte[] pack(Project p, Version v, String base, Function<Version, String> path) {
        Map<String, byte[]> entries = new java.util.TreeMap<>();
        entries.put("overrides/config/" + p.slug() + ".properties", ("pack=" + p.title() + "\nversion=" + v.number() + "\n").getBytes(StandardCharsets.UTF_8));
        String loader = v.loaders().getFirst(), game = v.games().getFirst();
        if (p.site().equals("modrinth")) {
            List<Map<String, Object>> files = v.contents().stream().map(id -> {
                Project c = owner(p.site(), id);
                byte[] data = file(c, version(c, id), base, path);
                return Map.<String, Object>of("path", "mods/" + c.fileName(version(c, id)), "hashes", Map.of("sha1", hash("SHA-1", data), "sha512", hash("SHA-512", data)),
                        "env", Map.of("client", "required", "server", "required"), "downloads", List.of(base + path.apply(version(c, id))), "fileSize", data.length);
            }).toList();
            // Every pack's loader dependency gets the fixed version 0.16.9 whatever the loader,
            // and only fabric is renamed to the fabric-loader key of Modrinth's format, so a quilt
            // pack would get a quilt key rather than quilt-loader.
            entries.put("modrinth.index.json", Exchange.GSON.toJson(Map.of("formatVersion", 1, "game", "minecraft", "versionId", v.number(), "name", p.title(),
                    "files", files, "dependencies", Map.of("minecraft", game, loader.equals("fabric") ? "fabric-loader" : loader, "0.16.9"))).getBytes(StandardCharsets.UTF_8));
        } else {
            List<Map<String, Object>> files = v.contents().stream().map(id -> Map.<String, Object>of("projectID", Long.parseLong(owner(p.site(), id).id()),
                    "fileID", Long.parseLong(id), "required", true)).toList();
            // The mod loader id always ends in the fixed version 47.2.0, whatever the loader or
            // game version, where a CurseForge manifest names the loader build the pack was made
            // with.
            entries.put("manifest.json", Exchange.GSON.toJson(Map.of("minecraft", Map.of("version", game, "modLoaders", List.of(Map.of("id", loader + "-47.2.0", "primary", true))),
                    "manifestType", "minecraftModpack", "manifestVersion", 1, "name", p.title(), "version", v.number(), "author", p.author(), "files", files,
                    "overrides", "overrides")).getBytes(StandardCharsets.UTF_8));
        }
        return zip(entries, false);
    }

    private static byte[] zip(Map<String, byte[]> entries, boolean stored) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(LocalDateTime.of(2020, 1, 1, 0, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
                if (stored) {
                    CRC32 crc = new CRC32();
                    crc.update(e.getValue());
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(e.getValue().length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static String hash(String algorithm, byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A picture for the name: a field of its own colour with a lighter disc. */
    static byte[] png(String name, int w, int h) {
        return FILES.computeIfAbsent("png:" + name + w, k -> {
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            Color c = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.5f, 0.75f);
            g.setColor(c);
            g.fillRect(0, 0, w, h);
            g.setColor(c.brighter().brighter());
            g.fillOval(w / 4, h / 4, w / 2, h / 2);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    /** A plain page standing in for the site's web page at this address. */
    static void page(Exchange ex, String site) throws IOException {
        ex.html("<h1>" + site + "</h1><p>" + ex.path.replace("<", "&lt;") + "</p>");
    }
}

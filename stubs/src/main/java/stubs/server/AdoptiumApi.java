// Stand-in for Adoptium (api.adoptium.net and its release downloads): small JDK archives it builds, whose bin/java prints a version banner.
package stubs.server;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * GET /v3/assets/latest/{feature}/hotspot?os=&architecture=&image_type=jdk: [{binary: {os, architecture, package: {name, link}}, release_name, version}]
 * ([] for a feature it does not have); GET /download/{feature}/{package name}: the archive (.tar.gz, or .zip for Windows) with
 * {release}/bin/java ({release}/Contents/Home/... on mac). That java answers -version with the release's banner on stderr and
 * hands anything else to the Java the stub runs on.
 */
public class AdoptiumApi implements StubServer.Service {
    private static final Map<String, String> RELEASES = Map.of("8", "jdk8u432-b06", "11", "jdk-11.0.25+9", "16", "jdk-16.0.2+7",
            "17", "jdk-17.0.13+11", "21", "jdk-21.0.5+11", "22", "jdk-22.0.2+9", "25", "jdk-25.0.1+8");
    private final StubServer server;

    AdoptiumApi(StubServer server) { this.server = server; }

    /** "1.8.0_432" for 8, else e.g. "21.0.5". */
    private static String javaVersion(String release) {
        return release.startsWith("jdk8u") ? "1.8.0_" + release.substring(5, release.indexOf('-')) : release.substring(4, release.indexOf('+'));
    }

    @Override
    public void handle(Exchange ex) throws Exception {
        String[] p = ex.path.split("/");
        if (ex.path.startsWith("/v3/assets/latest/") && p.length == 6 && p[5].equals("hotspot")) {
            String release = RELEASES.get(p[4]), os = ex.query.getOrDefault("os", "linux"), arch = ex.query.getOrDefault("architecture", "x64");
            // Any image_type other than jdk gives an empty list here, while Adoptium also
            // publishes jre images for the features it lists.
            if (release == null || !"jdk".equals(ex.query.getOrDefault("image_type", "jdk"))) {
                ex.json(200, List.of());
                return;
            }
            String name = "OpenJDK" + p[4] + "U-jdk_" + arch + "_" + os + "_hotspot_" + release.replaceAll("^jdk-?", "").replace('+', '_').replace("-", "")
                    + (os.equals("windows") ? ".zip" : ".tar.gz");
            // The package entry carries no checksum or size, both of which Adoptium's answer
            // includes.
            ex.json(200, List.of(Map.of("release_name", release, "vendor", "eclipse", "version", Map.of("major", Integer.parseInt(p[4]), "openjdk_version", javaVersion(release)),
                    "binary", Map.of("os", os, "architecture", arch, "image_type", "jdk", "jvm_impl", "hotspot",
                            "package", Map.of("name", name, "link", server.url() + "/adoptium/download/" + p[4] + "/" + name)))));
        } else if (ex.path.startsWith("/download/") && p.length == 4 && RELEASES.containsKey(p[2])) {
            ex.send(200, "application/octet-stream", archive(RELEASES.get(p[2]), p[3]));
        } else {
            throw new Exchange.HttpError(404, "Not found");
        }
    }

    private static byte[] archive(String release, String name) throws Exception {
        String version = javaVersion(release), home = release + (name.contains("_mac_") ? "/Contents/Home/" : "/");
        String java = "#!/bin/sh\n# java of the stand-in JDK " + release + " made by the stub server\n"
                + "if [ \"$1\" = \"-version\" ]; then\n"
                + "  echo 'openjdk version \"" + version + "\" LTS' >&2\n"
                + "  echo 'OpenJDK Runtime Environment Temurin-" + version + " (build " + release.replaceAll("^jdk-?", "") + ")' >&2\n"
                + "  exit 0\nfi\nexec '" + Path.of(System.getProperty("java.home"), "bin", "java") + "' \"$@\"\n";
        // For a .zip, bin/java.exe holds the same shell script, unlike a real Temurin JDK, whose
        // java.exe is a native program.
        Map<String, String> files = Map.of(home + "bin/java" + (name.endsWith(".zip") ? ".exe" : ""), java,
                home + "lib/jspawnhelper", "#!/bin/sh\n", home + "release", "JAVA_VERSION=\"" + version + "\"\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (name.endsWith(".zip")) {
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Map.Entry<String, String> f : files.entrySet()) {
                    zip.putNextEntry(new ZipEntry(f.getKey()));
                    zip.write(f.getValue().getBytes(StandardCharsets.UTF_8));
                }
            }
        } else {
            try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
                for (Map.Entry<String, String> f : files.entrySet()) {
                    byte[] data = f.getValue().getBytes(StandardCharsets.UTF_8);
                    TarArchiveEntry entry = new TarArchiveEntry(f.getKey());
                    entry.setMode(f.getKey().endsWith("release") ? 0644 : 0755);
                    entry.setSize(data.length);
                    tar.putArchiveEntry(entry);
                    tar.write(data);
                    tar.closeArchiveEntry();
                }
            }
        }
        return out.toByteArray();
    }
}

/*
 * Finds, probes and installs Java runtimes, and picks one by the Java version a game version
 * needs. Candidate homes come from the current JVM, JAVA_HOME, which/where, name-matched folders
 * under common roots, and folders with a bin directory under the managed runtimes directory. A
 * candidate counts only if running its java -version prints a quoted version. refreshRuntimes runs
 * the managed and system scans asynchronously and swaps the merged, name-sorted list into
 * detectedRuntimes, which getRuntimes and getRuntimeWithVersion read. installJavaRuntime queries
 * the configured asset API, downloads and unpacks a JDK into the managed directory, then waits for
 * a fresh scan so the new runtime shows up.
 */
package beldavex.rebase.java;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.jetbrains.annotations.NotNull;

import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.HttpUtils;

public class JavaManager {
    /**
     * Root under the launcher directory where downloaded JDKs are unpacked and later rediscovered
     * by getManagedRuntimes; installs also create their temporary extraction folders here.
     */
    private final Path managedRuntimesDir;
    /**
     * Cached result of the last finished refresh. It is replaced with a new list rather than
     * changed in place, and is volatile so other threads see the new reference. It stays empty
     * until refreshRuntimes first finishes.
     */
    private volatile List<JavaRuntime> detectedRuntimes = new ArrayList<>();
    /**
     * Latest refresh job. refreshRuntimes hands it back while unfinished so callers share one
     * scan, and installJavaRuntime waits on it.
     */
    private volatile CompletableFuture<Void> detectionTask;
    
    public JavaManager(Path launcherDir) {
        this.managedRuntimesDir = launcherDir.resolve("java-runtimes");
        try {
            // Does nothing when the directory already exists. If creation fails the manager still
            // works, but getManagedRuntimes finds no directory and returns an empty list, and
            // installs fail when creating their temporary folder here.
            Files.createDirectories(managedRuntimesDir);
        } catch (IOException e) {
            RebaseLogger.log("Could not create Java runtimes directory: " + e.getMessage());
        }
    }
    
    public List<JavaRuntime> getRuntimes() {
        // Returns the cached list without scanning; call refreshRuntimes and wait on its future
        // first to get current results.
        return detectedRuntimes;
    }
    
    /**
     * Gets the minimum required Java version for a given Minecraft version.
     * @param mcVersion Minecraft version string (e.g., "1.21.4", "1.17.1")
     * @return Minimum required Java version (e.g., 8, 17, 21)
     */
    public int getMinimumJavaVersion(String mcVersion) {
        if (mcVersion == null || mcVersion.isEmpty()) {
            return 21; // Default for unknown versions
        }
        
        // Only the numeric-only and snapshot branches read baseVersion; the release pattern is
        // searched in the full string, so "1.20.5-pre1" still yields 1 and 20.
        String baseVersion = mcVersion.split("-")[0]; // Remove anything after hyphen
        try {
            int majorMc = 0;
            int minorMc = 0;

            // find() takes the first dotted pair anywhere: "1.17.1" gives majorMc 1 and minorMc
            // 17, while a year-style "26.1" gives majorMc 26 and minorMc 1.
            Matcher releaseMatcher = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?").matcher(mcVersion);
            if (releaseMatcher.find()) {
                majorMc = Integer.parseInt(releaseMatcher.group(1));
                minorMc = Integer.parseInt(releaseMatcher.group(2));
            } else if (baseVersion.matches("\\d+")) {
                majorMc = Integer.parseInt(baseVersion);
            } else if (baseVersion.matches("\\d+w\\d+[a-z]+")) {
                // Weekly snapshots are ranked by year*100+week. "24w14a" gives 24*100+14 = 2414
                // and Java 21, "21w20a" gives 2120 and Java 16, and anything below 2119 gets Java
                // 8.
                String numPart = baseVersion.substring(0, baseVersion.indexOf('w'));
                majorMc = Integer.parseInt(numPart);
                int week = majorMc * 100 + Integer.parseInt(baseVersion.replaceAll("^\\d+w(\\d+).*", "$1")); // snapshots moved to Java 16, 17, 21 at 21w19a, 21w37a, 24w14a
                return week >= 2414 ? 21 : week >= 2137 ? 17 : week >= 2119 ? 16 : 8;
            }

            // Reached when no pattern matched. For example, "rd-132211" has no dot and its base
            // "rd" is neither numeric nor a snapshot, so it gets the same default as unknown
            // input.
            if (majorMc == 0 && minorMc == 0) {
                return 21;
            }

            // Checks run newest first so each branch can use a plain lower bound. "1.20.4" skips
            // the first two and returns 17, while "1.20.6" is caught by the 1.20.5 to 1.20.9
            // pattern and returns 21.
            if (majorMc >= 26 || (majorMc == 1 && minorMc >= 26)) {
                return 25;
            } else if (majorMc >= 25 || (majorMc == 1 && minorMc >= 21) || mcVersion.matches("1\\.20\\.[5-9].*")) {
                return 21;
            } else if (majorMc >= 18 || (majorMc == 1 && minorMc >= 18)) {
                return 17;
            } else if (majorMc == 17 || (majorMc == 1 && minorMc == 17)) {
                return 16;
            } else if (majorMc >= 13 || (majorMc == 1 && minorMc >= 13)) {
                return 8;
            }

            return 8;
        } catch (NumberFormatException e) {
            RebaseLogger.log("Failed to parse Minecraft version '" + mcVersion + "': " + e.getMessage());
            return 21;
        }
    }

    /**
     * Gets all Java runtimes available in the system
     * @return List of system Java runtimes
     */
    public List<JavaRuntime> getSystemRuntimes() {
        // Runs a full, uncached system scan on every call, including one java -version process per
        // candidate.
        return detectSystemRuntimes();
    }
    
    /**
     * Gets the newest detected Java runtime within the given version range
     * @param minJavaVersion Minimum required Java version
     * @param maxJavaVersion Maximum supported Java version (0 for no max)
     * @return Optional containing a suitable Java runtime, or empty if none found
     */
    public Optional<JavaRuntime> getRuntimeWithVersion(int minJavaVersion, int maxJavaVersion) {
        // Reads the cached list, so it reflects the last finished refresh. With minJavaVersion 17
        // and maxJavaVersion 17, runtimes of 8, 17 and 21 leave only 17; with max 0 the 21 would
        // be chosen.
        return detectedRuntimes.stream()
            .filter(runtime -> {
                int version = runtime.getMajorVersion();
                return version >= minJavaVersion && 
                       (maxJavaVersion == 0 || version <= maxJavaVersion);
            })
            .max(Comparator.comparing(JavaRuntime::getMajorVersion));
    }
    
    /**
     * Gets the best Java runtime for the given Minecraft version
     * @param mcVersion Minecraft version string (e.g., "1.21.4")
     * @return Optional containing the best Java runtime, or empty if none found
     */
    public Optional<JavaRuntime> getBestRuntimeForVersion(String mcVersion) {
        // Unlike getRuntimeWithVersion, this rescans managed and system runtimes on each call
        // instead of reading the cache.
        int minVersion = getMinimumJavaVersion(mcVersion);
        
        // First try to find a matching managed runtime
        Optional<JavaRuntime> managedRuntime = getManagedRuntimes().stream()
            .filter(runtime -> runtime.getMajorVersion() >= minVersion)
            .max(Comparator.comparing(JavaRuntime::getMajorVersion));
            
        // A managed runtime that meets the minimum wins even when a newer system one exists. The
        // system scan is consulted only when none qualifies, and it also picks the highest major
        // version.
        if (managedRuntime.isPresent()) {
            return managedRuntime;
        }
        
        // Fall back to system runtime
        return getSystemRuntimes().stream()
            .filter(runtime -> runtime.getMajorVersion() >= minVersion)
            .max(Comparator.comparing(JavaRuntime::getMajorVersion));
    }

    public CompletableFuture<Void> refreshRuntimes() {
        // While a scan is running, callers get the same future instead of starting a second one;
        // once it is done, a new scan starts.
        if (detectionTask != null && !detectionTask.isDone()) {
            return detectionTask;
        }

        detectionTask = CompletableFuture.runAsync(() -> {
            long startTime = System.currentTimeMillis();
            RebaseLogger.log("Starting Java runtime detection...");
            
            // Both scans run concurrently on the common pool. Joining managed first puts managed
            // entries earlier in the stream, so distinct() keeps the managed one if JavaRuntime
            // equality treats a duplicate as the same.
            CompletableFuture<List<JavaRuntime>> systemRuntimesFuture = CompletableFuture.supplyAsync(this::detectSystemRuntimes);
            CompletableFuture<List<JavaRuntime>> managedRuntimesFuture = CompletableFuture.supplyAsync(this::getManagedRuntimes);

            List<JavaRuntime> allRuntimes = Stream.of(managedRuntimesFuture, systemRuntimesFuture)
                .map(CompletableFuture::join)
                .flatMap(Collection::stream)
                .toList();

            // The whole sorted list is assigned in one write, so readers of detectedRuntimes never
            // see a half-built list.
            this.detectedRuntimes = allRuntimes.stream()
                .distinct()
                .sorted(Comparator.comparing(JavaRuntime::getName))
                .collect(Collectors.toList());
            
            long duration = System.currentTimeMillis() - startTime;
            RebaseLogger.log(String.format("Java runtime detection finished in %dms. Found %d runtimes.", duration, this.detectedRuntimes.size()));
        });

        return detectionTask;
    }

    public List<JavaRuntime> getManagedRuntimes() {
        List<JavaRuntime> runtimes = new ArrayList<>();
        if (!Files.isDirectory(managedRuntimesDir)) {
            return runtimes;
        }

        // Depth 3 finds a bin folder up to three levels below the root, e.g.
        // java-runtimes/jdk-21.0.2+13/bin, and its parent is probed as a managed runtime. Parents
        // without a working bin/java are dropped by getJavaRuntimeFromPath.
        try (Stream<Path> stream = Files.walk(managedRuntimesDir, 3)) {
            stream.filter(path -> path.getFileName().toString().equals("bin") && Files.isDirectory(path))
                  .map(Path::getParent)
                  .distinct()
                  .forEach(javaHome -> {
                      getJavaRuntimeFromPath(javaHome, true).ifPresent(runtimes::add);
                  });
        } catch (IOException e) {
            RebaseLogger.log("Error scanning managed Java runtimes: " + e.getMessage());
        }
        
        return runtimes.stream().distinct().collect(Collectors.toList());
    }
    
    private List<JavaRuntime> detectSystemRuntimes() {
        // A set, so a path reported by several sources is probed once; differently spelled paths
        // to the same folder are not merged here.
        Set<Path> candidateHomes = new HashSet<>();

        // 1. Get from java.home of the current JVM
        candidateHomes.add(Paths.get(System.getProperty("java.home")));

        // 2. Get from JAVA_HOME environment variable
        String javaHomeEnv = System.getenv("JAVA_HOME");
        if (javaHomeEnv != null) {
            Path jh = Paths.get(javaHomeEnv);
            // JAVA_HOME is used only when it names an existing directory, while java.home above is
            // added unchecked.
            if (Files.isDirectory(jh)) candidateHomes.add(jh);
        }
        
        // 3. Find using shell commands (which/where)
        candidateHomes.addAll(findJavaViaShell());

        // 4. Recursively search common root directories for Java installations
        List<Path> commonRoots = getCommonSearchRoots();
        for (Path root : commonRoots) {
            // Roots that do not exist, such as C:/Java on most machines, are skipped here.
            if (Files.isDirectory(root)) {
                collectCandidateJavaHomes(root, candidateHomes);
            }
        }
        
        // Now verify each candidate and create JavaRuntime objects
        return candidateHomes.parallelStream()
            .flatMap(home -> getJavaRuntimeFromPath(home, false).stream())
            .distinct()
            .toList();
    }

    private Optional<JavaRuntime> getJavaRuntimeFromPath(Path javaHome, boolean isManaged) {
        // Expects the layout javaHome/bin/java, or java.exe on Windows.
        Path javaExecutable = javaHome.resolve("bin").resolve(getJavaExecutableName());

        if (!Files.isExecutable(javaExecutable)) {
            // On non-windows, sometimes need to chmod.
            if (!getOsName().equals("windows")) {
                // setExecutable(true, false) grants execute to all users, not only the owner. This
                // matters for zip-extracted JDKs, whose files are written without permission bits.
                javaExecutable.toFile().setExecutable(true, false);
            }
            
            // A missing file, or one that still is not executable, means this home is not a
            // runtime.
            if (!Files.isExecutable(javaExecutable)) {
                return Optional.empty();
            }
        }
        
        try {
            ProcessBuilder pb = new ProcessBuilder(javaExecutable.toString(), "-version");
            Process process = pb.start();

            // java -version prints to standard error. Only its first line is read, e.g. openjdk
            // version "17.0.9", and the 5-second wait starts after that line arrives.
            try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                String line = errorReader.readLine();
                
                if (process.waitFor(5, TimeUnit.SECONDS)) {
                    if (line != null) {
                        // Capture the quoted version string
                        Pattern pattern = Pattern.compile("\"(.*?)\"");
                        Matcher matcher = pattern.matcher(line);
                        if (matcher.find()) {
                            String version = matcher.group(1);
                            String name = String.format("%s - %s", javaHome.getFileName(), version);
                            return Optional.of(new JavaRuntime(name, javaHome.toAbsolutePath().toString(), isManaged));
                        } else {
                            RebaseLogger.log(String.format("Could not parse version from line: '%s' for Java at %s", line, javaHome));
                        }
                    } else {
                        RebaseLogger.log(String.format("No version output from Java at %s", javaHome));
                    }
                } else {
                    // The process is stopped so a hung java does not linger; the home is then
                    // skipped.
                    process.destroy();
                    RebaseLogger.log(String.format("Java version check timed out for %s", javaHome));
                }
            }
        } catch (Exception e) {
            // Any failure, including a failed start or an interrupt, only skips this home.
            RebaseLogger.log(String.format("Failed to get version from Java runtime at %s: %s", javaHome, e.getMessage()));
        }
        
        return Optional.empty();
    }

    public CompletableFuture<Void> installJavaRuntime(int version) {
        // Runs on the common pool; the returned future fails if any step throws.
        return CompletableFuture.runAsync(() -> {
            // Both start null so the finally block can tell which temporary items exist and need
            // deleting.
            Path tempExtractDir = null;
            Path downloadTarget = null;
            try {
                String os = getOsName();
                String arch = getArchName();
                RebaseLogger.log(String.format("Attempting to install Java %d for %s-%s", version, os, arch));

                // Requests the latest GA HotSpot JDK of this major version for the detected OS and
                // architecture, from the base URL set in the configuration.
                String apiUrl = String.format(beldavex.rebase.Rebase.get().getConfigManager().getAdoptiumUrl() + "/v3/assets/latest/%d/hotspot?vendor=eclipse&os=%s&architecture=%s&image_type=jdk&release_type=ga&heap_size=normal", version, os, arch);
                String response = HttpUtils.get(apiUrl).join();
                JsonElement parsedResponse = JsonParser.parseString(response);

                // An empty array means no build exists for this platform; the exception is caught
                // below and rethrown wrapped.
                if (!parsedResponse.isJsonArray() || parsedResponse.getAsJsonArray().isEmpty()) {
                    throw new RuntimeException("Could not find a suitable Java runtime for version " + version + " on " + os + "-" + arch);
                }

                // Only the first asset is used. Its package link is downloaded, and its file name
                // decides how to unpack it.
                JsonObject binaryInfo = parsedResponse.getAsJsonArray().get(0).getAsJsonObject().get("binary").getAsJsonObject();
                String downloadUrl = binaryInfo.get("package").getAsJsonObject().get("link").getAsString();
                String fileName = binaryInfo.get("package").getAsJsonObject().get("name").getAsString();

                // The file name is passed as the suffix, so the temp file keeps its .zip or
                // .tar.gz ending.
                downloadTarget = Files.createTempFile("java-download", fileName);
                HttpUtils.downloadFile(downloadUrl, downloadTarget).join();

                // Extracting inside managedRuntimesDir keeps the later Files.move on the same file
                // store, where a non-empty directory can be moved by renaming.
                tempExtractDir = Files.createTempDirectory(managedRuntimesDir, "temp-extract-");
                // Other extensions are not unpacked, so findJavaHome then falls back to the empty
                // extraction folder.
                if (fileName.endsWith(".zip")) {
                    unzip(downloadTarget, tempExtractDir);
                } else if (fileName.endsWith(".tar.gz")) {
                    untar(downloadTarget, tempExtractDir);
                }

                // Find the actual java home path inside the extracted content
                Path javaHome = findJavaHome(tempExtractDir);
                Path finalDestDir;

                if (javaHome.equals(tempExtractDir)) {
                    // The JDK is not in a subdirectory. Create a logical root for it.
                    finalDestDir = managedRuntimesDir.resolve(String.format("jdk-%d-hotspot", version));
                    // Files.move without options throws if the target exists, so a previous
                    // install under this name is deleted first, and reinstalling a version
                    // replaces it.
                    if (Files.isDirectory(finalDestDir)) {
                        deleteDirectory(finalDestDir);
                    }
                    // Move the whole temporary extraction directory to its final destination.
                    Files.move(tempExtractDir, finalDestDir);
                    tempExtractDir = null; // Mark as moved, so it won't be deleted in finally block
                } else {
                    // The JDK is in a subdirectory. Move that subdirectory.
                    finalDestDir = managedRuntimesDir.resolve(tempExtractDir.relativize(javaHome).getName(0));
                    if (Files.isDirectory(finalDestDir)) {
                        deleteDirectory(finalDestDir);
                    }
                    Files.move(javaHome, finalDestDir);
                    // tempExtractDir will be cleaned up in the finally block.
                }

                RebaseLogger.log("Java " + version + " installed successfully to " + finalDestDir);
                if (detectionTask != null) detectionTask.join(); // a scan begun before the install may not see it
                // Waiting on the fresh scan means the returned future completes only after
                // getRuntimes can list the new runtime.
                refreshRuntimes().join();

            } catch (Exception e) {
                // Rethrowing makes the returned future complete exceptionally, so callers see the
                // failure after it is logged.
                RebaseLogger.log("Failed to install Java: " + e.getMessage());
                throw new RuntimeException("Failed to install Java", e);
            } finally {
                // Cleanup runs whether or not the install succeeded.
                try {
                    if (downloadTarget != null) Files.delete(downloadTarget);
                    if (tempExtractDir != null) deleteDirectory(tempExtractDir);
                } catch (IOException e) {
                    RebaseLogger.log("Failed to cleanup temp files: " + e.getMessage());
                }
            }
        });
    }

    private void deleteDirectory(Path directory) throws IOException {
        if (Files.exists(directory)) {
            try (var walk = Files.walk(directory)) {
                // Reverse path order puts children before their parents, e.g. a/b/c before a/b
                // before a, so each directory is empty when deleted. A failed delete is only
                // logged, which leaves the tree partly in place, and a later move onto it can then
                // throw.
                walk.sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException e) {
                            RebaseLogger.log("Failed to delete path: " + path + " - " + e.getMessage());
                        }
                    });
            }
        }
    }

    private Path findJavaHome(Path extractDir) throws IOException {
        // Look for a "bin" directory that contains the java executable, up to 5 levels deep.
        try (Stream<Path> stream = Files.walk(extractDir, 5)) {
            // The walk goes depth first, and the first bin holding a regular java file wins; such
            // bin folders can be up to five levels below extractDir.
            return stream
                    .filter(p -> {
                        if (!p.getFileName().toString().equals("bin")) return false;
                        Path javaExecutable = p.resolve(getJavaExecutableName());
                        return Files.isRegularFile(javaExecutable);
                    })
                    .findFirst()
                    .map(Path::getParent) // Return the parent of "bin"
                    .orElse(extractDir); // Fallback to the extraction dir itself
        }
    }

    private void unzip(Path zipFile, Path destDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile))) {
            ZipEntry entry = zis.getNextEntry();
            while (entry != null) {
                // An entry such as ../x normalizes to a path beside destDir, so the startsWith
                // check fails and the whole extraction aborts.
                Path newPath = destDir.resolve(entry.getName());
                // Reject entries that would be written outside the destination
                if (!newPath.normalize().startsWith(destDir.normalize())) {
                    throw new IOException("Archive entry outside target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(newPath);
                } else {
                    Files.createDirectories(newPath.getParent());
                    // Copying from the ZipInputStream reads only the current entry's data, and
                    // REPLACE_EXISTING lets a repeated entry name overwrite the earlier file. No
                    // file permissions are restored here.
                    Files.copy(zis, newPath, StandardCopyOption.REPLACE_EXISTING);
                }
                entry = zis.getNextEntry();
            }
        }
    }

    private void untar(Path tarGzFile, Path destDir) throws IOException {
        try (InputStream fi = Files.newInputStream(tarGzFile);
             InputStream bi = new GzipCompressorInputStream(fi);
             TarArchiveInputStream ti = new TarArchiveInputStream(bi)) {
            
            TarArchiveEntry entry;
            while ((entry = ti.getNextEntry()) != null) {
                Path newPath = destDir.resolve(entry.getName());
                // Reject entries that would be written outside the destination
                if (!newPath.normalize().startsWith(destDir.normalize())) {
                    throw new IOException("Archive entry outside target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(newPath);
                } else {
                    Files.createDirectories(newPath.getParent());
                    Files.copy(ti, newPath, StandardCopyOption.REPLACE_EXISTING);
                    // 0111 is octal for the owner, group and other execute bits. Mode 0755 gives
                    // 0111 and marks the file executable; mode 0644 gives 0 and leaves it as is.
                    if ((entry.getMode() & 0111) != 0) newPath.toFile().setExecutable(true, false);
                }
            }
        }
    }
    
    private String getOsName() {
        // Anything without win or mac in its name, such as FreeBSD, is treated as linux for the
        // asset query and executable checks.
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return "windows";
        if (os.contains("mac")) return "mac";
        return "linux";
    }

    private String getArchName() {
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        // aarch64 is tested before the generic 64 check because it also contains 64. amd64 and
        // x86_64 then map to x64, and 32-bit names such as i386 fall through to x86.
        if (arch.contains("aarch64") || arch.contains("arm64")) return "aarch64";
        if (arch.contains("64")) return "x64";
        if (arch.contains("arm")) return "arm";
        return "x86";
    }
    
    private String getJavaExecutableName() {
        // Uses the same win substring test as getOsName.
        return System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win") ? "java.exe" : "java";
    }

    private List<Path> findJavaViaShell() {
        String osName = getOsName();
        List<String> cmdParts;

        if ("windows".equals(osName)) {
            cmdParts = List.of("where", "java.exe");
        } else {
            cmdParts = List.of("which", "-a", "java"); // -a to get all locations
        }

        try {
            ProcessBuilder pb = new ProcessBuilder(cmdParts);
            Process process = pb.start();
            
            // All output is read before waiting, so the 10-second limit counts from the end of the
            // output.
            List<String> outputLines = new BufferedReader(new InputStreamReader(process.getInputStream()))
                                        .lines()
                                        .toList();
            
            boolean completed = process.waitFor(10, TimeUnit.SECONDS);
            if (!completed) {
                process.destroyForcibly();
                return List.of();
            }

            int exitCode = process.exitValue();
            // A non-zero exit, e.g. when no java is on the PATH, yields no candidates. Otherwise
            // each listed executable is resolved through links and walked up two levels:
            // /usr/bin/java resolving to /usr/lib/jvm/java-17-openjdk/bin/java gives the home
            // /usr/lib/jvm/java-17-openjdk.
            if (exitCode != 0) return List.of();

            // `which`/`where` output points to the java executable, so we need to find the JAVA_HOME from it.
            return outputLines.stream()
                    .map(Paths::get) // This will be the path to java.exe or java
                    .filter(Files::exists)
                    .map(p -> { try { return p.toRealPath(); } catch (IOException e) { return p; } }) // often a link, e.g. /usr/bin/java
                    .map(Path::getParent) // -> .../bin
                    .map(Path::getParent) // -> .../jdk
                    .filter(Files::isDirectory)
                    .distinct()
                    .toList();

        } catch (Exception e) {
            // Any failure, such as the which command being absent, leaves this source empty
            // without stopping the rest of detection.
            RebaseLogger.log("Failed to find Java via shell: " + e.getMessage());
            return List.of();
        }
    }

    private List<Path> getCommonSearchRoots() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        List<Path> roots = new ArrayList<>();
        String userHome = System.getProperty("user.home");

        // The user home is searched on every OS; the environment variables below are each added
        // only when set.
        if (userHome != null) roots.add(Paths.get(userHome));

        if (os.contains("win")) {
            String pf = System.getenv("ProgramFiles"); if (pf != null) roots.add(Paths.get(pf));
            String pf86 = System.getenv("ProgramFiles(x86)"); if (pf86 != null) roots.add(Paths.get(pf86));
            String appData = System.getenv("APPDATA"); if (appData != null) roots.add(Paths.get(appData));
            String localAppData = System.getenv("LOCALAPPDATA"); if (localAppData != null) roots.add(Paths.get(localAppData));
            roots.add(Paths.get("C:/Java"));
        } else if (os.contains("mac")) {
            roots.add(Paths.get("/Applications"));
            if (userHome != null) roots.add(Paths.get(userHome, "Library", "Application Support"));
            roots.add(Paths.get("/Library/Java/JavaVirtualMachines"));
        } else { // linux and others
            roots.add(Paths.get("/opt"));
            roots.add(Paths.get("/usr/lib/jvm"));
            if (userHome != null) roots.add(Paths.get(userHome, ".local", "share"));
        }
        // distinct() drops repeated roots, e.g. when two variables name the same folder, so no
        // tree is walked twice.
        return roots.stream().distinct().collect(Collectors.toList());
    }

    private void collectCandidateJavaHomes(Path basePath, Set<Path> candidates) {
        try {
            // An empty option set means symbolic links are not followed. With depth 4,
            // preVisitDirectory sees directories only up to three levels below basePath; folders
            // at depth four go to visitFile instead, so their names are not checked.
            Files.walkFileTree(basePath, Set.of(), 4, new SimpleFileVisitor<>() {
                @Override
                public @NotNull FileVisitResult preVisitDirectory(@NotNull Path dir, @NotNull BasicFileAttributes attrs) {
                    String dirName = dir.getFileName().toString().toLowerCase(Locale.ROOT);
                    // Matching folders are still descended into, so a nested jre inside a jdk
                    // folder is also added. Non-runtimes are weeded out later by the java -version
                    // probe.
                    if (isPromisingJavaDirName(dirName)) {
                        candidates.add(dir.toAbsolutePath());
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public @NotNull FileVisitResult visitFileFailed(@NotNull Path file, @NotNull IOException exc) {
                    return FileVisitResult.CONTINUE; // a folder that cannot be read is skipped, the rest of the root is still searched
                }
            });
        } catch (IOException e) {
            RebaseLogger.log("Error collecting Java candidates from " + basePath + ": " + e.getMessage());
        }
    }

    private boolean isPromisingJavaDirName(String dirName) {
        // dirName arrives lowercased from the caller. Prefix tests cover names like jdk-21 or
        // jre1.8.0, and substring tests match vendor markers anywhere, e.g. my-openjdk-17. A broad
        // match like javafx is also accepted, then rejected later if it has no bin/java.
        return dirName.startsWith("jdk") || dirName.startsWith("jre") ||
                dirName.startsWith("java") || dirName.contains("openjdk") ||
                dirName.contains("adopt") || dirName.contains("temurin") ||
                dirName.contains("zulu") || dirName.contains("azul") ||
                dirName.contains("corretto");
    }
}

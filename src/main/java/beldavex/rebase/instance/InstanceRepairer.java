/*
 * Writes a start script for a server instance on a background task, returning a future that
 * completes when the script is in place. createStartScript first builds one java command line from
 * the instance's settings and JVM arguments. The java executable comes from a path property in the
 * custom arguments, a detected local runtime, or plain java, and normalizeJavaExecutable turns a
 * directory into a bin/java path. A local backend gets start.bat or start.sh depending on this
 * process's OS. A remote backend gets start.sh through its file system plus a chmod command, and
 * no script is written when the instance has no backend.
 */
package beldavex.rebase.instance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.java.JavaManager;
import beldavex.rebase.java.JavaRuntime;
import beldavex.rebase.util.RebaseLogger;

public class InstanceRepairer {

    public static CompletableFuture<Void> createStartScript(Instance instance) {
        return CompletableFuture.runAsync(() -> {
                    try {
                        // The memory setting (default 4G) and the flag toggle only matter when no
                        // custom JVM arguments are set.
                        String ramAmount = instance.getSettings().getProperty("memory", "4G");
                        boolean useAikars = Boolean.parseBoolean(instance.getSettings().getProperty("aikars_flags", "true"));
                        String aikarsFlags = useAikars ?
                                "-XX:+UseZGC -XX:+IgnoreUnrecognizedVMOptions -XX:+ZGenerational" : "";

                        String customJvmArgs = instance.getJvmArgs();
                        String finalJvmArgs;
                        // Custom arguments replace the derived ones entirely; otherwise memory 8G
                        // with flags enabled gives "-Xmx8G -XX:+UseZGC
                        // -XX:+IgnoreUnrecognizedVMOptions -XX:+ZGenerational".
                        if (customJvmArgs != null && !customJvmArgs.isEmpty()) {
                            finalJvmArgs = customJvmArgs;
                        } else {
                            finalJvmArgs = "-Xmx" + ramAmount + (aikarsFlags.trim().isEmpty() ? "" : " " + aikarsFlags.trim());
                        }

                        ServerBackend backend = instance.getBackend();
                        // A null backend counts as local here, so java resolution still uses the
                        // local runtime detection even though nothing is written later.
                        boolean isRemote = backend != null &&
                                !"LOCAL".equalsIgnoreCase(backend.getFileSystem().getMetadata("type"));

                        // The raw custom arguments are passed, possibly null, so the java path
                        // property is only read when custom arguments exist.
                        String javaExecutable = resolveJavaExecutable(instance, customJvmArgs, isRemote);

                        String safeJarName = instance.getBestServerJarPath();
                        String javaCommand = buildJavaCommand(javaExecutable, finalJvmArgs, safeJarName);

                        if (backend != null) {
                            String type = backend.getFileSystem().getMetadata("type");
                            boolean isLocal = "LOCAL".equalsIgnoreCase(type);

                            if (isLocal) {
                                // Uses the OS of the running process, not the instance, to choose
                                // between a batch file and a shell script.
                                boolean windows = System.getProperty("os.name").toLowerCase().contains("win");
                                Path serverDir = Path.of(instance.getPath());

                                if (windows) {
                                    Path batFile = serverDir.resolve("start.bat");
                                    String batContent = "@echo off\n" + javaCommand;
                                    Files.writeString(batFile, batContent, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                                } else {
                                    Path shFile = serverDir.resolve("start.sh");
                                    // Changing into the script's own directory lets a relative jar
                                    // path resolve no matter where the script is launched from.
                                    String shContent = "#!/bin/bash\ncd \"$(dirname \"$0\")\"\n" + javaCommand;
                                    Files.writeString(shFile, shContent, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

                                    try {
                                        // Owner gets read, write and execute; group and others get
                                        // read and execute (the usual 755).
                                        Set<PosixFilePermission> perms = new HashSet<>();
                                        perms.add(PosixFilePermission.OWNER_READ);
                                        perms.add(PosixFilePermission.OWNER_WRITE);
                                        perms.add(PosixFilePermission.OWNER_EXECUTE);
                                        perms.add(PosixFilePermission.GROUP_READ);
                                        perms.add(PosixFilePermission.GROUP_EXECUTE);
                                        perms.add(PosixFilePermission.OTHERS_READ);
                                        perms.add(PosixFilePermission.OTHERS_EXECUTE);
                                        Files.setPosixFilePermissions(shFile, perms);
                                    } catch (Exception ignored) {
                                        // Reached on file systems without POSIX attribute support;
                                        // this fallback only sets the execute bit, for all users.
                                        shFile.toFile().setExecutable(true, false);
                                    }
                                }
                            } else {
                                String shContent = "#!/bin/bash\ncd \"$(dirname \"$0\")\"\n" + javaCommand;

                                // Path.of uses the local separator, so backslashes are converted
                                // to forward slashes before the path goes into the remote chmod
                                // command.
                                Path remoteScriptPath = Path.of(instance.getPath(), "start.sh");
                                // join blocks until the remote write finishes and wraps failures
                                // in CompletionException, which the catch below handles.
                                backend.getFileSystem().write(remoteScriptPath, shContent).join();

                                backend.getExecution().sendCommand("chmod +x " + remoteScriptPath.toString().replace('\\','/')).join();
                            }
                        }

                    } catch (java.io.IOException | java.util.concurrent.CompletionException e) {
                        // The exception is logged and then rethrown, so the returned future
                        // completes exceptionally instead of silently.
                        RebaseLogger.log("Failed to create start script: " + e.getMessage());
                        throw new RuntimeException(e);
                    }
                });
    }

    /**
     * The order of choice is the configured path property, then bare java for remote backends,
     * then the best local runtime for the instance's version, then bare java.
     */
    private static String resolveJavaExecutable(Instance instance, String jvmArgs, boolean isRemote) {
        String configuredPath = parseJavaPath(jvmArgs, isRemote);
        String normalizedConfigured = normalizeJavaExecutable(configuredPath, isRemote);
        if (normalizedConfigured != null) {
            return normalizedConfigured;
        }

        if (isRemote) {
            // Local runtime detection is skipped for remote backends, so the remote shell resolves
            // java through its PATH.
            return "java";
        }

        JavaManager javaManager = Rebase.get().getJavaManager();
        JavaRuntime runtime = javaManager.getBestRuntimeForVersion(instance.getVersionId()).orElse(null);
        String detectedPath = runtime != null ? runtime.getPath() : null;
        String normalizedDetected = normalizeJavaExecutable(detectedPath, false);
        return normalizedDetected != null ? normalizedDetected : "java";
    }

    /**
     * Returns null for null or blank input so callers can fall through. For example, "/opt/jdk"
     * becomes "/opt/jdk/bin/java", and on local Windows "C:\jdk\bin\" becomes
     * "C:\jdk\bin\java.exe". Any path already ending in java or java.exe (case-insensitive) is
     * kept unchanged.
     */
    private static String normalizeJavaExecutable(String javaPath, boolean isRemote) {
        if (javaPath == null || javaPath.isBlank()) {
            return null;
        }

        String trimmed = javaPath.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.endsWith("java") || lower.endsWith("java.exe")) {
            return trimmed;
        }

        String separator = resolveSeparator(trimmed, isRemote);
        String normalized = trimmed.replace('\\', '/');
        String javaBinary = getJavaExecutableName(isRemote);

        String base = trimmed;
        // Removing one trailing separator prevents a doubled separator when the binary name is
        // appended.
        if (base.endsWith("/") || base.endsWith("\\")) {
            base = base.substring(0, base.length() - 1);
        }

        // The slash-normalized copy lets a Windows path ending in \bin match as well.
        if (normalized.endsWith("/bin") || normalized.endsWith("/bin/")) {
            return base + separator + javaBinary;
        }

        return base + separator + "bin" + separator + javaBinary;
    }

    /**
     * With defaults this yields, e.g., java -Xmx4G -XX:+UseZGC ... -jar server.jar nogui.
     */
    private static String buildJavaCommand(String javaExecutable, String jvmArgs, String jarName) {
        StringBuilder command = new StringBuilder();
        command.append(quoteIfNeeded(javaExecutable));
        if (jvmArgs != null && !jvmArgs.isBlank()) {
            command.append(" ").append(jvmArgs.trim());
        }
        command.append(" -jar ").append(quoteIfNeeded(jarName)).append(" nogui");
        return command.toString();
    }

    private static String quoteIfNeeded(String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        String trimmed = value.trim();
        // Values that are already quoted or contain no whitespace are left as they are, so
        // "C:\Program Files\Java\bin\java.exe" gets quoted but /usr/bin/java does not.
        if ((trimmed.startsWith("\"") && trimmed.endsWith("\"")) || !trimmed.matches(".*\\s+.*")) {
            return trimmed;
        }
        return "\"" + trimmed + "\"";
    }


    /**
     * For local paths, the separator already in the path is reused, with a backslash winning when
     * both kinds appear; otherwise the platform separator is used.
     */
    private static String resolveSeparator(String path, boolean isRemote) {
        if (isRemote) {
            return "/";
        }
        if (path.contains("\\")) return "\\";
        if (path.contains("/")) return "/";
        return System.getProperty("file.separator");
    }

    private static String getJavaExecutableName(boolean isRemote) {
        if (isRemote) {
            return "java";
        }
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        return osName.contains("win") ? "java.exe" : "java";
    }


    // The path after the property may be quoted (group 1) or unquoted (group 2).
    private static String parseJavaPath(String jvmArgs, boolean isRemote) {
        if (jvmArgs == null) return null;

        if (isRemote) {
            // Remote and local backends read different properties, and find takes only the first
            // occurrence. The property stays in the JVM arguments passed to the command.
            Pattern remotePattern = Pattern.compile("-Drebase\\.remote\\.java\\.path=(?:\"([^\"]+)\"|([^\\s]+))");
            Matcher remoteMatcher = remotePattern.matcher(jvmArgs);
            if (remoteMatcher.find()) {
                for(int i = 1; i <= remoteMatcher.groupCount(); i++) {
                    // The first non-null group is returned, so -Drebase.remote.java.path="/opt/my
                    // jdk" yields /opt/my jdk without the quotes.
                    if(remoteMatcher.group(i) != null) return remoteMatcher.group(i);
                }
            }
        } else {
            Pattern localPattern = Pattern.compile("-Drebase\\.java\\.path=(?:\"([^\"]+)\"|([^\\s]+))");
            Matcher localMatcher = localPattern.matcher(jvmArgs);
            if (localMatcher.find()) {
                for(int i = 1; i <= localMatcher.groupCount(); i++) {
                    if(localMatcher.group(i) != null) return localMatcher.group(i);
                }
            }
        }
        return null;
    }
}

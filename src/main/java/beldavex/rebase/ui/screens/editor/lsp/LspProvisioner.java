/*
 * Installs and locates npm-packaged language servers in one folder and tracks the install's state
 * and a readable detail. install writes a minimal package.json when none exists, then runs npm
 * install with the listed packages into that folder and logs the output to install.log. It counts
 * as a success only when npm exits with 0 and every server binary in node_modules/.bin is
 * executable. serverCommand and pathCommand turn a language into a command line ending in --stdio,
 * and remove deletes the folder and clears the state.
 */
package beldavex.rebase.ui.screens.editor.lsp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Sets up the managed language-server support: npm packages installed with the machine's node and npm. */
public class LspProvisioner {
    /**
     * A null state means nothing has been recorded yet, and LspManager then derives READY or
     * NOT_INSTALLED from disk.
     */
    public enum ProvisionState { WAITING_CONSENT, INSTALLING, READY, FAILED, DECLINED, NOT_INSTALLED }

    /** language -> server binary name (in node_modules/.bin or on PATH). */
    static final Map<String, String> SERVERS = Map.of("json", "vscode-json-language-server", "yaml", "yaml-language-server",
            "javascript", "typescript-language-server", "typescript", "typescript-language-server", "python", "pyright-langserver");
    /**
     * All of these are passed to a single npm install call. Any change here must still put every
     * SERVERS binary into node_modules/.bin, or isInstalled stays false and install reports a
     * failure.
     */
    static final List<String> PACKAGES = List.of("vscode-langservers-extracted@4.10.0", "yaml-language-server@1.15.0",
            "typescript-language-server@5.3.0", "typescript@5.9.3", "pyright@1.1.414");

    private final Path dir;
    /**
     * install, remove and LspManager write these from different threads; volatile makes each write
     * visible to readers at once.
     */
    volatile ProvisionState state;
    volatile String detail;

    public LspProvisioner(Path dir) {
        this.dir = dir;
    }

    public Path getDir() { return dir; }

    public boolean isInstalled() {
        // True only when every binary in SERVERS is executable, so a partial install counts as not
        // installed.
        return SERVERS.values().stream().allMatch(b -> Files.isExecutable(dir.resolve("node_modules/.bin").resolve(b)));
    }

    public static boolean isRuntimeInstalled() { return findOnPath("node") != null && findOnPath("npm") != null; }

    /** The command that starts the language's server: managed first, then PATH; null when there is none. */
    public List<String> serverCommand(String language) {
        String bin = SERVERS.get(language);
        if (bin == null) return null;
        Path managed = dir.resolve("node_modules/.bin").resolve(bin);
        // --stdio makes the server speak LSP over its standard input and output.
        return Files.isExecutable(managed) ? List.of(managed.toString(), "--stdio") : pathCommand(language);
    }

    /** The command of a server found on PATH, or null. */
    public static List<String> pathCommand(String language) {
        // Only languages in SERVERS are searched; any other language gives null.
        Path exe = SERVERS.containsKey(language) ? findOnPath(SERVERS.get(language)) : null;
        return exe == null ? null : List.of(exe.toString(), "--stdio");
    }

    /** Runs npm install (blocking); returns true when every server is then present. */
    public boolean install() {
        state = ProvisionState.INSTALLING;
        detail = "Installing " + String.join(", ", PACKAGES);
        try {
            Path npm = findOnPath("npm");
            if (npm == null) throw new IOException("npm not found on PATH");
            Files.createDirectories(dir);
            // A minimal private package.json gives the folder a project root of its own; an
            // existing file is left as it is.
            if (!Files.exists(dir.resolve("package.json"))) Files.writeString(dir.resolve("package.json"), "{\"private\":true}\n");
            List<String> cmd = new ArrayList<>(List.of(npm.toString(), "install", "--no-audit", "--no-fund", "--prefix", dir.toString()));
            cmd.addAll(PACKAGES);
            Path log = dir.resolve("install.log");
            // stderr is merged into stdout and both go to install.log, so the log holds the whole
            // output and no pipe has to be drained.
            Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
            // A run longer than ten minutes is killed and counted as a failure.
            if (!p.waitFor(10, TimeUnit.MINUTES)) { p.destroyForcibly(); throw new IOException("npm install timed out"); }
            // A zero exit is not enough: every server binary must also be present afterwards.
            if (p.exitValue() != 0 || !isInstalled()) throw new IOException("npm install failed, see " + log);
            state = ProvisionState.READY;
            detail = "Managed support installed in " + dir;
            return true;
        } catch (IOException | InterruptedException e) {
            state = ProvisionState.FAILED;
            detail = "Setup failed: " + e.getMessage();
            return false;
        }
    }

    public void remove() throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse path order lists children before their parents, so each folder is empty by
            // the time it is deleted.
            for (Path p : walk.sorted(java.util.Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
        // With the state cleared, LspManager reads NOT_INSTALLED from disk and can ask for consent
        // again.
        state = null;
        detail = null;
    }

    static Path findOnPath(String name) {
        // PATH is split with the platform separator and the first executable match wins; empty
        // entries are skipped and only the bare name is tried.
        for (String d : System.getenv().getOrDefault("PATH", "").split(java.io.File.pathSeparator)) {
            if (d.isEmpty()) continue;
            Path p = Path.of(d, name);
            if (Files.isExecutable(p)) return p;
        }
        return null;
    }
}

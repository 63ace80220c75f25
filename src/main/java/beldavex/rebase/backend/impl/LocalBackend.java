/*
 * Serves as both the file system and the command runner for this computer. File operations come
 * from PathFileSystem, with target returning each path unchanged, and sendCommand runs one shell
 * command and completes with its output.
 */
package beldavex.rebase.backend.impl;

import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.backend.ExecutionProvider;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.instance.Instance;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/** This computer: files on the local disk, commands through the local shell. */
public class LocalBackend extends PathFileSystem implements ServerBackend, ExecutionProvider {
    /** The config (type LOCAL) and the instance are not needed for this computer; either may be null. */
    public LocalBackend(BackendConfig config, Instance instance) {
    }

    @Override
    public FileSystemProvider getFileSystem() { return this; }

    @Override
    public ExecutionProvider getExecution() { return this; }

    /**
     * Only "type" is known here; host, user and the other keys give null.
     */
    @Override
    public String getMetadata(String key) { return "type".equals(key) ? "LOCAL" : null; }

    /**
     * Paths are already paths on the local disk, so no translation is needed.
     */
    @Override
    protected Path target(Path path) { return path; }

    @Override
    public CompletableFuture<String> sendCommand(String command) {
        // supplyAsync with no executor runs on the common ForkJoinPool, so the caller never waits
        // for the command.
        return CompletableFuture.supplyAsync(() -> {
            // The os.name check picks "cmd /c" for Windows and "sh -c" for anything else.
            boolean windows = System.getProperty("os.name").toLowerCase().contains("win");
            try {
                // Standard error is merged into standard output, so the returned text and the
                // failure message carry both.
                Process process = new ProcessBuilder(windows ? "cmd" : "sh", windows ? "/c" : "-c", command).redirectErrorStream(true).start();
                // All output is read before waitFor, so a command that writes a lot cannot stall
                // on a full pipe while this thread waits.
                String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // A nonzero exit code fails the future with the trimmed output; exit code 0
                // returns the output untrimmed.
                if (process.waitFor() != 0) throw new IllegalStateException("'" + command + "' failed: " + output.trim());
                return output;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so code further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        });
    }
}

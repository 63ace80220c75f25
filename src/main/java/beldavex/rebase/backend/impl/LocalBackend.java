package beldavex.rebase.backend.impl;

import beldavex.rebase.backend.ExecutionProvider;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.ServerBackend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/** An instance on this machine: its files on the local disk, its commands in a local shell. */
public class LocalBackend implements ServerBackend {
    private final FileSystemProvider fileSystem = new FileSystemProvider() {
        @Override
        public String getMetadata(String key) { return "type".equals(key) ? "LOCAL" : null; }

        @Override
        public CompletableFuture<Void> write(Path path, String content) {
            return CompletableFuture.runAsync(() -> {
                try {
                    if (path.getParent() != null) Files.createDirectories(path.getParent());
                    Files.writeString(path, content, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    };

    private final ExecutionProvider execution = command -> CompletableFuture.supplyAsync(() -> {
        try {
            Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IllegalStateException(command + " failed: " + out);
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    });

    @Override
    public FileSystemProvider getFileSystem() { return fileSystem; }

    @Override
    public ExecutionProvider getExecution() { return execution; }
}

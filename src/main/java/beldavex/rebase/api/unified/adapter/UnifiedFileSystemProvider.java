/*
 * Wraps another file system provider and forwards every file operation to it unchanged. The only
 * exception is the "type" metadata key, which is answered with UNIFIED; every other metadata key
 * is passed through to the wrapped provider.
 */
package beldavex.rebase.api.unified.adapter;

import beldavex.rebase.backend.FileSystemProvider;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** An instance's files as one provider of type "UNIFIED" (the editor then remembers the instance); the rest is the backend's. */
public class UnifiedFileSystemProvider implements FileSystemProvider {
    /**
     * The wrapped provider; all file work and all metadata except "type" go to it.
     */
    private final FileSystemProvider files;

    public UnifiedFileSystemProvider(FileSystemProvider files) {
        this.files = files;
    }

    /** The backend's own files (e.g. to know whether they are on this computer or an SSH host). */
    public FileSystemProvider getFiles() { return files; }

    /**
     * e.g. getMetadata("type") gives "UNIFIED" even when the wrapped provider would say "SSH",
     * while getMetadata("host") returns whatever the wrapped provider returns.
     */
    @Override
    public String getMetadata(String key) { return "type".equals(key) ? "UNIFIED" : files.getMetadata(key); }

    /**
     * Each operation below returns the wrapped provider's future as it is, so its results and
     * failures reach the caller unchanged.
     */
    @Override
    public CompletableFuture<List<FileEntry>> ls(Path dir) { return files.ls(dir); }

    @Override
    public CompletableFuture<String> read(Path path) { return files.read(path); }

    @Override
    public CompletableFuture<Void> write(Path path, String content) { return files.write(path, content); }

    @Override
    public CompletableFuture<Void> rename(Path from, Path to) { return files.rename(from, to); }

    @Override
    public CompletableFuture<Void> delete(List<Path> paths) { return files.delete(paths); }

    @Override
    public CompletableFuture<Void> move(List<Path> sources, Path destDir) { return files.move(sources, destDir); }

    @Override
    public CompletableFuture<Void> copy(List<Path> sources, Path destDir) { return files.copy(sources, destDir); }

    @Override
    public CompletableFuture<Void> download(List<Path> remoteSources, Path localDestDir) { return files.download(remoteSources, localDestDir); }

    @Override
    public CompletableFuture<Void> upload(List<Path> localSources, Path remoteDestDir) { return files.upload(localSources, remoteDestDir); }

    @Override
    public CompletableFuture<Void> createFile(Path path) { return files.createFile(path); }

    @Override
    public CompletableFuture<Void> createDirectory(Path path) { return files.createDirectory(path); }
}

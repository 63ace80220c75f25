/*
 * Implements every file operation on java.nio paths, with each call turned into a task on a shared
 * background pool. Subclasses supply only target, which maps a backend path to a Path on their own
 * file system. Listing, reading and writing go through target. Delete, move, copy and download run
 * over a list of paths inside one background task, and copyTree and deleteTree recurse through
 * folders.
 */
package beldavex.rebase.backend.impl;

import beldavex.rebase.backend.FileSystemProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/** The file operations on a java.nio file system (this computer's or an SFTP one), run on a background thread. */
public abstract class PathFileSystem implements FileSystemProvider {
    /**
     * Threads are daemons, so pending file work does not keep the JVM alive. The cached pool
     * starts a new thread whenever all existing ones are busy.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "rebase-files");
        t.setDaemon(true);
        return t;
    });

    interface Task<T> {
        T run() throws Exception;
    }

    /** The same path on the backend's file system. */
    protected abstract Path target(Path path) throws IOException;

    /** Runs blocking work in the background; a missing file fails with "No such file or directory". */
    static <T> CompletableFuture<T> io(Task<T> task) {
        // Checked exceptions become CompletionException, which is how supplyAsync reports a
        // failure from inside the task.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return task.run();
            } catch (NoSuchFileException e) {
                // Keeps the missing file's name but gives a fixed reason, so every backend reports
                // a missing file the same way.
                throw new CompletionException(new NoSuchFileException(e.getFile(), null, "No such file or directory"));
            } catch (RuntimeException e) {
                // Rethrown as it is; supplyAsync wraps it in a CompletionException itself.
                throw e;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, IO);
    }

    /**
     * Handles all paths in order within one background task. The destination is evaluated again
     * for each path, and the first failure stops the rest while the earlier paths stay done.
     */
    private CompletableFuture<Void> each(List<Path> paths, Task<Path> dest, Op op) {
        return io(() -> {
            // A root path has no file name, so the name passed on is empty.
            for (Path p : paths) op.run(target(p), p.getFileName() == null ? "" : p.getFileName().toString(), dest.run());
            return null;
        });
    }

    private interface Op {
        void run(Path source, String name, Path dest) throws IOException;
    }

    @Override
    public CompletableFuture<List<FileEntry>> ls(Path dir) {
        return io(() -> {
            List<FileEntry> out = new ArrayList<>();
            // The stream is closed by try-with-resources, which frees the open folder handle even
            // when reading an entry fails.
            try (Stream<Path> list = Files.list(target(dir))) {
                for (Path p : list.toList()) {
                    BasicFileAttributes a;
                    try {
                        // The link is followed first; when its target is missing, the link's own
                        // attributes are read instead, so a broken link still lists.
                        a = Files.readAttributes(p, BasicFileAttributes.class);
                    } catch (IOException brokenLink) {
                        a = Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                    }
                    // Each entry is built from dir, not from the target path, so entries keep the
                    // backend's own path form.
                    out.add(FileEntry.of(dir.resolve(p.getFileName().toString()), a.isDirectory(), a.size(), a.lastModifiedTime().toInstant()));
                }
            }
            return out;
        });
    }

    @Override
    public CompletableFuture<String> read(Path path) {
        return io(() -> new String(Files.readAllBytes(target(path)), StandardCharsets.UTF_8));
    }

    @Override
    public CompletableFuture<Void> write(Path path, String content) {
        return io(() -> {
            Path t = target(path);
            // Missing parent folders are created first; a bare file name has no parent and skips
            // this step.
            if (t.getParent() != null) Files.createDirectories(t.getParent());
            Files.write(t, content.getBytes(StandardCharsets.UTF_8));
            return null;
        });
    }

    @Override
    public CompletableFuture<Void> rename(Path from, Path to) {
        return io(() -> {
            Files.move(target(from), target(to));
            return null;
        });
    }

    @Override
    public CompletableFuture<Void> delete(List<Path> paths) {
        // Delete needs no destination, so the destination task returns null.
        return each(paths, () -> null, (source, name, dest) -> deleteTree(source));
    }

    @Override
    public CompletableFuture<Void> move(List<Path> sources, Path destDir) {
        return each(sources, () -> target(destDir), (source, name, dest) -> Files.move(source, dest.resolve(name)));
    }

    @Override
    public CompletableFuture<Void> copy(List<Path> sources, Path destDir) {
        return each(sources, () -> target(destDir), (source, name, dest) -> {
            Path to = dest.resolve(name);
            // e.g. copying b.txt into a folder that already holds b.txt gives "b copy.txt", then
            // "b copy 2.txt" if that name is also taken.
            for (int i = 1; Files.exists(to); i++) to = dest.resolve(copyName(name, i));
            // Catches a folder copied into its own subtree, e.g. /x into /x/sub gives /x/sub/x,
            // which starts with /x; without this check copyTree would keep copying what it has
            // just made.
            if (to.startsWith(source)) throw new FileSystemException(source.toString(), to.toString(), "Cannot copy a folder into itself");
            copyTree(source, to);
        });
    }

    @Override
    public CompletableFuture<Void> download(List<Path> remoteSources, Path localDestDir) {
        // The destination is a folder on this computer, so it bypasses target. createDirectories
        // returns that folder, which becomes dest.
        return each(remoteSources, () -> Files.createDirectories(localDestDir), (source, name, dest) -> copyTree(source, dest.resolve(name)));
    }

    @Override
    public CompletableFuture<Void> upload(List<Path> localSources, Path remoteDestDir) {
        return io(() -> {
            // Local sources are used as given; only the destination goes through target.
            Path dest = Files.createDirectories(target(remoteDestDir));
            for (Path p : localSources) copyTree(p, dest.resolve(p.getFileName().toString()));
            return null;
        });
    }

    @Override
    public CompletableFuture<Void> createFile(Path path) {
        return io(() -> {
            Path t = target(path);
            if (t.getParent() != null) Files.createDirectories(t.getParent());
            Files.createFile(t);
            return null;
        });
    }

    @Override
    public CompletableFuture<Void> createDirectory(Path path) {
        return io(() -> {
            Files.createDirectories(target(path));
            return null;
        });
    }

    /** "name copy.ext" for the first copy, then "name copy 2.ext", ... */
    static String copyName(String name, int n) {
        // A dot at index 0 is not an extension, e.g. ".bashrc" becomes ".bashrc copy".
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        // Only the last dot counts, e.g. ("report.tar.gz", 2) gives "report.tar copy 2.gz".
        return name.substring(0, dot) + " copy" + (n > 1 ? " " + n : "") + name.substring(dot);
    }

    /** Copies a file or a whole folder; the two paths may be on different file systems. */
    static void copyTree(Path source, Path dest) throws IOException {
        // Folders are rebuilt entry by entry, resolved by name string, which lets the destination
        // sit on a different file system.
        if (Files.isDirectory(source)) {
            Files.createDirectories(dest);
            try (Stream<Path> list = Files.list(source)) {
                for (Path p : list.toList()) copyTree(p, dest.resolve(p.getFileName().toString()));
            }
        } else {
            // An existing destination file is overwritten.
            Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path path) throws IOException {
        // A link to a folder is not followed, so only the link is removed and its target stays
        // untouched.
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> list = Files.list(path)) {
                for (Path p : list.toList()) deleteTree(p);
            }
        }
        // deleteIfExists does not fail when the path is already gone.
        Files.deleteIfExists(path);
    }
}

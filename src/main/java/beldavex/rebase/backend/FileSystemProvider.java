package beldavex.rebase.backend;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** A backend's files, reached asynchronously. Paths are the backend's own: absolute, or relative to its root. */
public interface FileSystemProvider {
    /** Facts about the backend: "type" (LOCAL, SSH, BELDAVEX, UNIFIED), "host", "hostId", "user", "port", "serverId". */
    String getMetadata(String key);

    /** A folder's entries; fails with "No such file or directory" when it is missing. */
    CompletableFuture<List<FileEntry>> ls(Path dir);

    /** A file's text (UTF-8). */
    CompletableFuture<String> read(Path path);

    /** Writes the text (UTF-8), making missing parent folders. */
    CompletableFuture<Void> write(Path path, String content);

    CompletableFuture<Void> rename(Path from, Path to);

    /** Deletes files, and folders with everything in them. */
    CompletableFuture<Void> delete(List<Path> paths);

    CompletableFuture<Void> move(List<Path> sources, Path destDir);

    /** Copies into the folder; a copy into its own folder is named "name copy.ext". */
    CompletableFuture<Void> copy(List<Path> sources, Path destDir);

    /** Copies files and folders of this backend into a folder on this computer. */
    CompletableFuture<Void> download(List<Path> remoteSources, Path localDestDir);

    /** Copies files and folders of this computer into a folder of this backend. */
    CompletableFuture<Void> upload(List<Path> localSources, Path remoteDestDir);

    /** Creates an empty file; fails when it exists. */
    CompletableFuture<Void> createFile(Path path);

    /** Creates the folder and its parents; succeeds when it exists. */
    CompletableFuture<Void> createDirectory(Path path);

    class FileEntry {
        private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
        public Path path;
        public boolean isDirectory;
        public String size;
        public String created;
        public String name;

        public FileEntry(Path path, boolean isDirectory, String size, String created, String name) {
            this.path = path;
            this.isDirectory = isDirectory;
            this.size = size;
            this.created = created;
            this.name = name;
        }

        /** An entry with its size ("-" for folders) and time shown the way the explorer lists them. */
        public static FileEntry of(Path path, boolean directory, long bytes, Instant time) {
            int exp = bytes < 1024 ? 0 : (int) (Math.log(bytes) / Math.log(1024));
            String size = directory ? "-" : exp == 0 ? bytes + " B" : String.format("%.1f %cB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
            return new FileEntry(path, directory, size, time == null ? "" : DATE.format(time), path.getFileName().toString());
        }
    }
}

/*
 * Maps a hosted server's file, console and backup calls onto the BeldaVex API client, looked up
 * from the BeldaVex singleton on every call. Paths are first turned into panel strings like "/a/b"
 * by panelPath, and parent, name and child split and join those strings. Calls the API does not
 * offer whole are built from listings: stat and exists scan the parent folder, and copy, download
 * and upload walk folder trees one entry at a time, blocking on each API call inside
 * PathFileSystem.io. Backup calls pass straight through, except delete, which lists the backups
 * again to check the result.
 */
package beldavex.rebase.backend.impl;

import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.backend.ExecutionProvider;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.feature.BackupFeature;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.BeldaVexApiClient;
import beldavex.rebase.beldavex.api.models.ServerModels;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

/**
 * A BeldaVex hosted server (credential "identifier"): files, console commands and backups through the BeldaVex API
 * of the signed-in account. Paths start at the server's root ("/"; relative paths too).
 */
public class BeldaVexBackend implements ServerBackend, FileSystemProvider, ExecutionProvider, BackupFeature {
    /**
     * Shared by every instance and used only by fetch to GET download addresses; it follows
     * redirects except from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
    private final String serverId;

    public BeldaVexBackend(BackendConfig config) {
        // The hosted server's id from the "identifier" credential; it stays null when the config
        // has none and is passed as is to every API call.
        this.serverId = config.get("identifier");
    }

    /**
     * Looked up on each call instead of kept in a field, so the backend always uses whatever
     * client the singleton holds at that moment.
     */
    private static BeldaVexApiClient api() { return BeldaVex.getInstance().getApi(); }

    @Override
    public void connect() {
        // Only checks the sign-in; this backend has no session of its own to open.
        if (!BeldaVex.getInstance().isLoggedIn()) throw new IllegalStateException("Log in to BeldaVex first");
    }

    @Override
    public FileSystemProvider getFileSystem() { return this; }

    @Override
    public ExecutionProvider getExecution() { return this; }

    @Override
    public String getMetadata(String key) {
        return switch (key) {
            case "type" -> "BELDAVEX";
            case "serverId" -> serverId;
            default -> null;
        };
    }

    // ---- paths on the panel: "/a/b" ----

    private static String panelPath(Path path) { return "/" + path.normalize().toString().replace('\\', '/').replaceFirst("^/+", ""); }

    /**
     * Works on panel paths: "/a/b" gives "/a", while "/a" and "/" both give "/" because their last
     * slash is at index 0.
     */
    private static String parent(String p) { return p.lastIndexOf('/') <= 0 ? "/" : p.substring(0, p.lastIndexOf('/')); }

    /**
     * The text after the last slash: "/a/b" gives "b", and "/" gives the empty string.
     */
    private static String name(String p) { return p.substring(p.lastIndexOf('/') + 1); }

    /**
     * Avoids a double slash at the root: child("/", "x") is "/x", and child("/a", "x") is "/a/x".
     */
    private static String child(String dir, String name) { return dir.equals("/") ? "/" + name : dir + "/" + name; }

    /**
     * The API's rename items are relative to the folder sent with them ("/" in every call here),
     * so the leading slash is dropped: "/a/b" becomes "a/b".
     */
    private static ServerModels.PteroFileRenameItem rename(String from, String to) {
        ServerModels.PteroFileRenameItem item = new ServerModels.PteroFileRenameItem();
        item.from = from.substring(1);
        item.to = to.substring(1);
        return item;
    }

    /** The entry of the path in its folder's listing. */
    private ServerModels.PteroFileObjectAttributes stat(String path) throws NoSuchFileException {
        // There is no single-entry lookup, so the parent folder is listed and searched by name;
        // join blocks and rethrows a failed listing as a CompletionException.
        for (ServerModels.PteroFileObjectAttributes a : api().listFiles(serverId, parent(path)).join()) {
            if (a.name.equals(name(path))) return a;
        }
        // Reached when the parent folder lists no entry with that name.
        throw new NoSuchFileException(path);
    }

    private boolean exists(String path) {
        // The same listing as stat, but a missing entry gives false; each call is a fresh API
        // request.
        return api().listFiles(serverId, parent(path)).join().stream().anyMatch(a -> a.name.equals(name(path)));
    }

    private String downloadUrl(String path) throws NoSuchFileException {
        String url = api().getFileDownloadUrl(serverId, path).join();
        // A null address from the API is taken to mean the file is missing.
        if (url == null) throw new NoSuchFileException(path);
        return url;
    }

    // ---- files ----

    @Override
    public CompletableFuture<List<FileEntry>> ls(Path dir) {
        // Each entry is resolved against the caller's dir, not the panel path, so listed paths
        // keep the caller's form; an entry that is not a file counts as a folder.
        return api().listFiles(serverId, panelPath(dir)).thenApply(list -> list.stream().map(a -> FileEntry.of(dir.resolve(a.name), !a.isFile, a.size, time(a.modifiedAt))).toList());
    }

    private static Instant time(String iso) {
        // Any missing or unparsable timestamp, null included (parse throws NullPointerException),
        // yields null, which FileEntry.of shows as an empty time.
        try {
            return OffsetDateTime.parse(iso).toInstant();
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public CompletableFuture<String> read(Path path) {
        return api().getFileContent(serverId, panelPath(path)).thenApply(content -> {
            // Null content means a missing file; the NoSuchFileException stays the cause inside
            // the CompletionException, and the reason text matches what the interface gives for a
            // missing folder.
            if (content == null) throw new CompletionException(new NoSuchFileException(panelPath(path), null, "No such file or directory"));
            return content;
        });
    }

    @Override
    public CompletableFuture<Void> write(Path path, String content) { return api().writeFile(serverId, panelPath(path), content); }

    @Override
    public CompletableFuture<Void> rename(Path from, Path to) { return api().renameFiles(serverId, "/", List.of(rename(panelPath(from), panelPath(to)))); }

    @Override
    public CompletableFuture<Void> delete(List<Path> paths) {
        // Names are sent relative to the root "/": "/a/b" becomes "a/b".
        return api().deleteFiles(serverId, "/", paths.stream().map(x -> panelPath(x).substring(1)).toList());
    }

    @Override
    public CompletableFuture<Void> move(List<Path> sources, Path destDir) {
        // One rename request moves every source; each keeps its name under destDir, e.g.
        // "/a/b.txt" into "/c" becomes the item "a/b.txt" to "c/b.txt".
        return api().renameFiles(serverId, "/", sources.stream().map(s -> rename(panelPath(s), child(panelPath(destDir), name(panelPath(s))))).toList());
    }

    /** Files go through the server itself: it pulls each one from its own download address. */
    @Override
    public CompletableFuture<Void> copy(List<Path> sources, Path destDir) {
        // The whole copy is one PathFileSystem.io task of blocking calls, so a failing source
        // stops the sources after it.
        return PathFileSystem.io(() -> {
            for (Path source : sources) {
                String from = panelPath(source), to = child(panelPath(destDir), name(from));
                // While the target name is taken, names from PathFileSystem.copyName are tried
                // with i = 1, 2, ...; each try lists the destination folder again.
                for (int i = 1; exists(to); i++) to = child(panelPath(destDir), PathFileSystem.copyName(name(from), i));
                // Checked once the name is settled: copying "/world" into "/world/backup" targets
                // "/world/backup/world", which starts with "/world/", and copyTree would walk into
                // its own output.
                if (to.startsWith(from + "/")) throw new FileSystemException(from, to, "Cannot copy a folder into itself");
                // stat tells a folder from a file; a missing source fails here with
                // NoSuchFileException.
                copyTree(from, !stat(from).isFile, to);
            }
            return null;
        });
    }

    private void copyTree(String from, boolean directory, String to) throws NoSuchFileException {
        if (!directory) {
            // The file's bytes never pass through this client: the server pulls it from its own
            // download address into the target's folder under the target's name.
            api().pullFile(serverId, downloadUrl(from), parent(to), name(to)).join();
            return;
        }
        // The folder is made before its entries so each pull has somewhere to land; the recursion
        // goes depth-first through the listing.
        api().createFolder(serverId, parent(to), name(to)).join();
        for (ServerModels.PteroFileObjectAttributes a : api().listFiles(serverId, from).join()) copyTree(child(from, a.name), !a.isFile, child(to, a.name));
    }

    @Override
    public CompletableFuture<Void> download(List<Path> remoteSources, Path localDestDir) {
        return PathFileSystem.io(() -> {
            // Made first so that a download into a folder that does not exist yet still works.
            Files.createDirectories(localDestDir);
            // Each source lands under its own name in localDestDir; stat tells file from folder
            // and fails for a missing source.
            for (Path source : remoteSources) fetch(panelPath(source), !stat(panelPath(source)).isFile, localDestDir.resolve(name(panelPath(source))));
            return null;
        });
    }

    private void fetch(String from, boolean directory, Path to) throws Exception {
        if (directory) {
            Files.createDirectories(to);
            for (ServerModels.PteroFileObjectAttributes a : api().listFiles(serverId, from).join()) fetch(child(from, a.name), !a.isFile, to.resolve(a.name));
            return;
        }
        // A plain GET of the file's download address; any status other than 200 counts as a
        // failure and nothing is written.
        HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(URI.create(downloadUrl(from))).build(), HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() != 200) throw new IOException("Downloading " + from + " failed (HTTP " + r.statusCode() + ")");
        // The whole body is held in memory and written in one go, replacing any existing local
        // file.
        Files.write(to, r.body());
    }

    /** The API writes text, so only text (UTF-8) files can be uploaded. */
    @Override
    public CompletableFuture<Void> upload(List<Path> localSources, Path remoteDestDir) {
        return PathFileSystem.io(() -> {
            // Each source keeps its local file name under remoteDestDir.
            for (Path source : localSources) send(source, child(panelPath(remoteDestDir), source.getFileName().toString()));
            return null;
        });
    }

    private void send(Path from, String to) throws IOException {
        if (Files.isDirectory(from)) {
            // The remote folder is created before its entries are sent one by one, depth first.
            api().createFolder(serverId, parent(to), name(to)).join();
            try (Stream<Path> list = Files.list(from)) {
                for (Path p : list.toList()) send(p, child(to, p.getFileName().toString()));
            }
            return;
        }
        String text;
        try {
            // A fresh decoder reports malformed input instead of replacing it, so a binary file
            // fails here rather than being uploaded altered.
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Files.readAllBytes(from))).toString();
        } catch (CharacterCodingException e) {
            throw new IOException(from.getFileName() + " is not a text file: the BeldaVex API uploads text files only");
        }
        api().writeFile(serverId, to, text).join();
    }

    @Override
    public CompletableFuture<Void> createFile(Path path) {
        return PathFileSystem.io(() -> {
            // Checked by listing the parent first, so an existing file is refused before writeFile
            // is called.
            if (exists(panelPath(path))) throw new FileAlreadyExistsException(panelPath(path));
            api().writeFile(serverId, panelPath(path), "").join();
            return null;
        });
    }

    /**
     * The panel makes a folder from a parent and a name: "/a/b" becomes folder "b" inside "/a".
     */
    @Override
    public CompletableFuture<Void> createDirectory(Path path) { return api().createFolder(serverId, parent(panelPath(path)), name(panelPath(path))); }

    // ---- console ----

    /** Sends a command to the server's console; completes with "" (the output shows in the console). */
    @Override
    public CompletableFuture<String> sendCommand(String command) { return api().sendServerCommand(serverId, command).thenApply(v -> ""); }

    // ---- backups ----

    @Override
    public CompletableFuture<List<ServerModels.Backup>> getBackups() { return api().getBackups(serverId); }

    @Override
    public CompletableFuture<ServerModels.Backup> createBackup(String name, List<String> ignored, boolean locked) {
        // The arguments pass through unchanged, including a null ignored list.
        return api().createBackup(serverId, name, ignored, locked);
    }

    @Override
    public CompletableFuture<Void> restoreBackup(String uuid, boolean truncate) { return api().restoreBackup(serverId, uuid, truncate); }

    @Override
    public CompletableFuture<String> getDownloadUrl(String uuid) { return api().getBackupDownloadUrl(serverId, uuid); }

    /**
     * Passes the API client's result through, null included.
     */
    @Override
    public CompletableFuture<ServerModels.Backup> toggleBackupLock(String uuid) { return api().toggleBackupLock(serverId, uuid); }

    /** The API client does not report a refusal, so the list is read again to see that the backup is gone. */
    @Override
    public CompletableFuture<Void> deleteBackup(String uuid) {
        // The delete is chained to a fresh listing: if the uuid is still listed, the lambda
        // throws, failing the returned future, and the message depends on whether that backup is
        // locked.
        return api().deleteBackup(serverId, uuid).thenCompose(v -> getBackups()).thenAccept(list -> list.stream().filter(b -> uuid.equals(b.uuid)).findFirst().ifPresent(b -> {
            throw new IllegalStateException(b.isLocked ? "The backup is locked; unlock it first" : "The server did not delete the backup");
        }));
    }
}

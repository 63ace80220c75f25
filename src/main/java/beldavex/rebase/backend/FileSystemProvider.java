package beldavex.rebase.backend;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/** A backend's files, reached asynchronously. */
public interface FileSystemProvider {
    /** Facts about the provider: "type" is LOCAL, SSH or BELDAVEX. */
    String getMetadata(String key);

    CompletableFuture<Void> write(Path path, String content);
}

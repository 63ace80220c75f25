package beldavex.rebase.backend;

import java.util.Optional;

/** Where an instance's files live and where its commands run. */
public interface ServerBackend {
    FileSystemProvider getFileSystem();

    ExecutionProvider getExecution();

    /** An optional feature of this backend (e.g. BackupFeature), if it has it. */
    default <T> Optional<T> getFeature(Class<T> type) {
        return type.isInstance(this) ? Optional.of(type.cast(this)) : Optional.empty();
    }

    /** Opens the connection (log-in, session) if the backend needs one; file and command calls also do it. */
    default void connect() throws Exception {
    }
}

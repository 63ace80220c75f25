package beldavex.rebase.backend;

/** Where an instance's files live and where its commands run. */
public interface ServerBackend {
    FileSystemProvider getFileSystem();

    ExecutionProvider getExecution();
}

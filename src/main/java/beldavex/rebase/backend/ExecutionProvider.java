package beldavex.rebase.backend;

import java.util.concurrent.CompletableFuture;

/** Runs shell commands on a backend's host. */
public interface ExecutionProvider {
    /** Completes with the command's output; fails when it exits with an error. */
    CompletableFuture<String> sendCommand(String command);
}

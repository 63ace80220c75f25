package beldavex.rebase.terminal;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;
import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;
import com.pty4j.WinSize;
import com.pty4j.unix.UnixPtyProcess;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Starts processes on a pseudo-terminal for the terminal widget: shells and instances' servers. */
public final class TerminalProcessManager {
    private TerminalProcessManager() {}

    /**
     * Starts a local instance's server in its folder ({@code java -jar <server jar> nogui}, with the Java that fits its
     * version and its memory setting); null for an instance on another host, whose backend gives its console.
     */
    public static TtyConnector launchServerProcessAndGetConnector(Instance instance, TermSize size) throws IOException {
        if (!"LOCAL".equalsIgnoreCase(instance.getBackend().getFileSystem().getMetadata("type"))) return null;
        String java = Rebase.get().getJavaManager().getBestRuntimeForVersion(instance.getVersionId())
                .map(r -> Path.of(r.getPath(), "bin", "java").toString()).orElse("java");
        return launch(instance.getName(), instance.getPath(), size.getColumns(), size.getRows(), serverCommand(instance, java).toArray(String[]::new));
    }

    /** The command that starts the instance's server with that java: its memory setting, its jar, nogui. */
    public static List<String> serverCommand(Instance instance, String java) {
        List<String> command = new ArrayList<>(List.of(java));
        String memory = instance.getSettings().getProperty("memory");
        if (memory != null && !memory.isBlank()) command.add("-Xmx" + memory.trim());
        command.addAll(List.of("-jar", instance.getBestServerJarPath(), "nogui"));
        return command;
    }

    /** Runs the command in the folder on a pty of that size (TERM=xterm-256color); its connector reads UTF-8. */
    public static TtyConnector launch(String name, String directory, int columns, int rows, String... command) throws IOException {
        Map<String, String> env = new HashMap<>(System.getenv());
        env.put("TERM", "xterm-256color");
        PtyProcess process = new PtyProcessBuilder(command).setDirectory(directory).setEnvironment(env)
                .setInitialColumns(columns).setInitialRows(rows).start();
        return new StreamTtyConnector(process.getInputStream(), process.getOutputStream(), name) {
            @Override public boolean isConnected() { return process.isAlive(); }
            @Override public void resize(TermSize termSize) { process.setWinSize(new WinSize(termSize.getColumns(), termSize.getRows())); }
            @Override public int waitFor() throws InterruptedException { return process.waitFor(); }
            // A hang-up ends a shell (which ignores SIGTERM) and lets a Java server run its shutdown hooks.
            @Override public void close() {
                if (process instanceof UnixPtyProcess unix) unix.hangup();
                else process.destroy();
            }
        };
    }
}

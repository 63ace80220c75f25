package beldavex.rebase.hosting;

import beldavex.rebase.util.RebaseLogger;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * A saved SSH host. The hosts are kept in {@value #FILE_NAME} in the application folder, a JSON array of
 * {"hostId", "ip", "port", "user", "authMode" ("key" or "password"), "keyPath", "keyPassphrase", "password"}.
 */
public class RemoteHost {
    public static final String FILE_NAME = "remote-hosts.json";

    public String hostId;
    private String ip;
    private int port;
    private String user;
    private String authMode;
    private String keyPath;
    private String keyPassphrase;
    private String password;

    /** The hosts saved in the file; none when it is missing or unreadable. */
    public static List<RemoteHost> load(Path file) {
        try {
            if (!Files.isRegularFile(file)) return List.of();
            RemoteHost[] hosts = new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), RemoteHost[].class);
            return hosts == null ? List.of() : List.of(hosts);
        } catch (Exception e) {
            RebaseLogger.log("Could not read the SSH hosts in " + file + ": " + e.getMessage());
            return List.of();
        }
    }

    public String getIp() { return ip; }

    public int getPort() { return port > 0 ? port : 22; }

    public String getUser() { return user; }

    /** "key" or "password"; without it, "key" when a key file is set. */
    public String getAuthMode() { return authMode != null ? authMode : keyPath != null ? "key" : "password"; }

    public String getKeyPath() { return keyPath; }

    public String getKeyPassphrase() { return keyPassphrase; }

    /** @deprecated kept in plain text in the hosts file; prefer a key. */
    @Deprecated
    public String getPassword() { return password; }
}

package beldavex.rebase.backend;

import beldavex.rebase.backend.impl.BeldaVexBackend;
import beldavex.rebase.backend.impl.LocalBackend;
import beldavex.rebase.backend.impl.SshBackend;
import beldavex.rebase.instance.Instance;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Where an instance lives: "LOCAL" (this computer), "SSH" (credentials host, port, user, authMode "password" or
 * "key", password, keyPath, keyPassphrase, hostId) or "BELDAVEX" (credential identifier: the hosted server's id).
 */
public class BackendConfig {
    private final String type;
    private final Map<String, String> credentials;

    public BackendConfig(String type, Map<String, String> credentials) {
        this.type = type == null ? "LOCAL" : type.toUpperCase(Locale.ROOT);
        this.credentials = credentials == null ? new HashMap<>() : new HashMap<>(credentials);
    }

    public String getType() { return type; }

    public String get(String key) { return credentials.get(key); }

    /** The backend this config describes, for the instance (which may be null). */
    public ServerBackend createBackend(Instance instance) {
        return switch (type) {
            case "SSH" -> new SshBackend(this);
            case "BELDAVEX" -> new BeldaVexBackend(this);
            default -> new LocalBackend(this, instance);
        };
    }
}

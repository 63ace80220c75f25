/*
 * Holds the BeldaVex API client, the session token and the signed-in account. restoreSession picks
 * up a token saved in the application folder. login either reloads the account for a live token or
 * runs a browser login: a loopback HTTP server waits for a callback carrying a token and the
 * matching state, and finishLogin then stores the token and loads the account. A single pending
 * login future is shared by login and cancelLogin, and completing it by any route stops the
 * callback server. Avatars are fetched once per id and address and cached as futures.
 */
package beldavex.rebase.beldavex;

import beldavex.rebase.Rebase;
import beldavex.rebase.beldavex.api.BeldaVexApiClient;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.util.RebaseLogger;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** The BeldaVex session: the API client, the browser login and the signed-in account. */
public class BeldaVex {
    /**
     * The most recently constructed BeldaVex; the constructor assigns it.
     */
    private static BeldaVex instance;
    /**
     * Used only for avatars, following redirects; API calls go through api.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
    /**
     * Caches futures rather than images, so concurrent requests share one download. A failed load
     * completes with null and that null stays cached.
     */
    private static final Map<String, CompletableFuture<BufferedImage>> AVATARS = new ConcurrentHashMap<>();

    private final BeldaVexApiClient api = new BeldaVexApiClient();
    private final RebaseConfigManager config;
    private final Path tokenFile;
    /**
     * volatile because callbacks on other threads read and replace the token and the account.
     */
    private volatile String token;
    private volatile BeldaVexAccount account;
    /**
     * Read and replaced only inside the synchronized login and cancelLogin.
     */
    private CompletableFuture<Void> pendingLogin;

    public BeldaVex(RebaseConfigManager config) {
        this.config = config;
        this.tokenFile = config.getApplicationDir().resolve("beldavex-session.token");
        api.setBaseUrl(config.getBeldaVexApiUrl());
        instance = this;
    }

    public static synchronized BeldaVex getInstance() {
        // With no instance yet, one is built from Rebase's config; its constructor assigns
        // instance.
        if (instance == null) new BeldaVex(Rebase.get().getConfigManager());
        return instance;
    }

    public BeldaVexApiClient getApi() { return api; }

    /** Takes up the token saved by the last login and loads its account in the background. */
    public void restoreSession() {
        try {
            // A missing or blank token file leaves the user logged out, with no error.
            if (!Files.isRegularFile(tokenFile)) return;
            String saved = Files.readString(tokenFile).trim();
            if (saved.isEmpty()) return;
            // The token is set before the account request; a null account is left unapplied.
            setToken(saved);
            api.getAccount().thenAccept(a -> { if (a != null) applyAccount(a); }).exceptionally(e -> {
                RebaseLogger.log("Could not load the BeldaVex account: " + e.getMessage());
                return null;
            });
        } catch (Exception e) {
            RebaseLogger.log("Could not restore the BeldaVex session: " + e.getMessage());
        }
    }

    /** Logs in through the browser; with a live session and no forceLogin it only reloads the account. */
    public synchronized CompletableFuture<Void> login(boolean forceLogin) {
        // Any earlier login is failed first, which also stops its callback server through the
        // whenComplete in browserLogin.
        cancelLogin();
        CompletableFuture<Void> result = new CompletableFuture<>();
        pendingLogin = result;
        // The account is checked only for an existing token without forceLogin, and a failed check
        // counts as null, which falls through to the browser login.
        CompletableFuture<BeldaVexAccount> current = !forceLogin && token != null
                ? api.getAccount().exceptionally(e -> null) : CompletableFuture.completedFuture(null);
        current.thenAccept(a -> {
            if (a == null) {
                browserLogin(result);
            } else {
                applyAccount(a);
                result.complete(null);
            }
        });
        return result;
    }

    private void browserLogin(CompletableFuture<Void> result) {
        try {
            // A random state that the callback must echo back before its token is accepted.
            String state = UUID.randomUUID().toString();
            // Port 0 lets the system choose a free port, bound to the loopback address only.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/callback", ex -> {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String t = q.get("token");
                // Accepted only when the state matches and the token is not blank; otherwise the
                // page answers 400.
                boolean ok = state.equals(q.get("state")) && t != null && !t.isBlank();
                byte[] page = (ok ? "Logged in to Rebase. You can close this window." : "Login failed.").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                ex.sendResponseHeaders(ok ? 200 : 400, page.length);
                ex.getResponseBody().write(page);
                ex.close();
                // A callback that arrives after a timeout, a cancellation or an earlier success
                // sets no token.
                if (ok && !result.isDone()) finishLogin(t, result);
            });
            server.start();
            // The server is stopped on any completion, including failure, from a separate task
            // rather than from whichever thread completed the login.
            result.whenComplete((v, e) -> CompletableFuture.runAsync(() -> server.stop(0)));
            // Fails the login after five minutes; when it has already completed,
            // completeExceptionally has no effect.
            CompletableFuture.delayedExecutor(5, TimeUnit.MINUTES).execute(() -> result.completeExceptionally(new IllegalStateException("Login timed out")));
            String callback = "http://127.0.0.1:" + server.getAddress().getPort() + "/callback";
            // The state is a UUID string, only hex digits and hyphens, so it goes into the query
            // without encoding.
            String url = config.getBeldaVexApiUrl() + "/auth/login?redirect_uri=" + URLEncoder.encode(callback, StandardCharsets.UTF_8) + "&state=" + state;
            RebaseLogger.log("Log in to BeldaVex by opening this address in a browser: " + url);
            // The browser is opened in the background; where opening it is not supported, the
            // logged address is the only way in.
            CompletableFuture.runAsync(() -> {
                try {
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(URI.create(url));
                } catch (Exception e) {
                    RebaseLogger.log("Could not open a browser: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            result.completeExceptionally(e);
        }
    }

    private void finishLogin(String newToken, CompletableFuture<Void> result) {
        setToken(newToken);
        try {
            // The session file is owner read/write only. On file systems without POSIX permissions
            // this throws, which is logged while the login carries on with the token in memory.
            Files.createDirectories(tokenFile.getParent());
            Files.writeString(tokenFile, newToken);
            Files.setPosixFilePermissions(tokenFile, PosixFilePermissions.fromString("rw-------"));
        } catch (Exception e) {
            RebaseLogger.log("Could not save the BeldaVex session: " + e.getMessage());
        }
        api.getAccount().whenComplete((a, e) -> {
            if (a != null) {
                applyAccount(a);
                result.complete(null);
            } else {
                // Unwraps a CompletionException to its cause, and gives a fixed error when the
                // account is null with no exception.
                result.completeExceptionally(e instanceof CompletionException && e.getCause() != null ? e.getCause()
                        : e != null ? e : new IllegalStateException("Could not load the account"));
            }
        });
    }

    public synchronized void cancelLogin() {
        // The cancelled future's whenComplete stops the callback server.
        if (pendingLogin != null) pendingLogin.completeExceptionally(new CancellationException("Login cancelled"));
        pendingLogin = null;
    }

    /** Called when the API answers 401: the token is dropped and the user is logged out. */
    public void handleSessionExpiration() {
        RebaseLogger.log("BeldaVex session expired; logged out.");
        setToken(null);
        account = null;
        try {
            Files.deleteIfExists(tokenFile);
        } catch (Exception ignored) {
        }
    }

    private void setToken(String t) {
        token = t;
        api.setToken(t);
    }

    public void applyAccount(BeldaVexAccount account) { this.account = account; }

    public BeldaVexAccount getAccount() { return account; }

    /**
     * Judged by the token alone, so this is true before the account has loaded.
     */
    public boolean isLoggedIn() { return token != null; }
    public String getUsername() { return account != null ? account.username : null; }
    public String getDisplayName() { return account != null ? account.displayName : null; }
    public String getEmail() { return account != null ? account.email : null; }
    public boolean isAdmin() { return account != null && "admin".equalsIgnoreCase(account.role); }

    /** Loads an avatar image once per id and address; completes with null when it cannot be had. */
    public static CompletableFuture<BufferedImage> loadAvatar(String id, String url) {
        if (url == null || url.isBlank()) return CompletableFuture.completedFuture(null);
        // The key joins the id and the address, e.g. id "7" with address u gives "7|u".
        return AVATARS.computeIfAbsent(id + "|" + url, k -> CompletableFuture
                .supplyAsync(() -> HttpRequest.newBuilder(URI.create(url)).build())
                .thenCompose(req -> HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray()))
                .thenApply(r -> {
                    try {
                        // Any status other than 200 gives null, and ImageIO.read also gives null
                        // for a format it cannot read.
                        return r.statusCode() == 200 ? ImageIO.read(new ByteArrayInputStream(r.body())) : null;
                    } catch (Exception e) {
                        return null;
                    }
                })
                .exceptionally(e -> null));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            // Pairs without '=' or with an empty key are skipped, e.g. "token=ab%3D&=x&state=s"
            // gives token "ab=" and state "s".
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}

/*
 * Prepares each test's application and login. newApp writes the stub's API address into a fresh
 * config folder before constructing Rebase over it. login starts the login flow, picks the auth
 * address out of the app's log file and requests it the way a browser would. join and get are the
 * shared timed wait and plain fetch the tests use.
 */
package beldavex.rebase.beldavex;

import beldavex.rebase.Rebase;
import beldavex.rebase.config.RebaseConfigManager;
import stubs.server.StubServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Test set-up: the stub server on a free port and a Rebase application folder in a temp dir pointed at it. */
public final class StubFixture {
    /**
     * Following redirects lets one request to the login address walk the stub's auth flow through
     * to its callback.
     */
    public static final HttpClient BROWSER = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    public static Path newApp(StubServer stub) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path dir = Files.createTempDirectory("rebase-test");
        // The setting is written before Rebase is constructed, so the application starts already
        // pointed at the stub.
        new RebaseConfigManager(dir).setString(RebaseConfigManager.BELDAVEX_API_URL, stub.url() + "/api");
        new Rebase(dir);
        return dir;
    }

    /** Logs in as a user would: login() writes the address to the log, and the "browser" opens it. */
    public static void login(Path appDir) throws Exception {
        CompletableFuture<?> login = BeldaVex.getInstance().login(false);
        Path log = appDir.resolve("logs/rebase.log");
        String url = null;
        // Polls up to 200 × 25 ms = 5 s. The last matching line wins because the log can still
        // hold login addresses from earlier logins, and the address is cut from its first "http".
        for (int i = 0; i < 200 && url == null; i++) {
            Thread.sleep(25);
            List<String> lines = Files.exists(log) ? Files.readAllLines(log) : List.of();
            url = lines.stream().filter(l -> l.contains("/auth/login?")).map(l -> l.substring(l.indexOf("http"))).reduce((a, b) -> b).orElse(null);
        }
        // If no address turns up within 5 s, url stays null and URI.create throws.
        BROWSER.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding());
        // Waits up to 10 s for login to finish after the callback.
        login.get(10, TimeUnit.SECONDS);
    }

    public static String get(String url) throws Exception {
        return BROWSER.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    public static <T> T join(CompletableFuture<T> f) throws Exception {
        // A failed future throws ExecutionException with the real error as its cause; one still
        // running after 10 s throws TimeoutException.
        return f.get(10, TimeUnit.SECONDS);
    }
}

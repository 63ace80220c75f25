// Stand-in for the outside services Rebase talks to: one loopback HTTP server, each service under its own path prefix.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs on 127.0.0.1 only. {@code java -cp target/rebase.jar stubs.server.StubServer [port]} (default 8765);
 * tests use {@link #start(int)} with port 0 (a free port) and {@link #stop()}.
 */
public class StubServer {
    public static final int DEFAULT_PORT = 8765;

    /** One outside service; gets the requests below its prefix. */
    public interface Service {
        void handle(Exchange ex) throws Exception;
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-scheduler");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final BeldaVexApi beldavex;

    private StubServer(int port) throws IOException {
        // Binds the loopback address only, so every service shares one host and port, with a path
        // prefix in place of each real service's own host name.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
        beldavex = new BeldaVexApi(this);
        services.put("/api", beldavex);
        services.put("/mojang", new MojangApi());
        services.put("/loaders", new LoaderVersionsApi());
        services.put("/mcjars", new McJarsApi());
        services.put("/adoptium", new AdoptiumApi(this));
        services.put("/modrinth", new ModrinthApi(this));
        services.put("/curseforge", new CurseForgeApi(this));
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        scheduler.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    /** Base address, e.g. http://127.0.0.1:8765 (the BeldaVex API is this + "/api"). */
    public String url() { return "http://127.0.0.1:" + port(); }

    public BeldaVexApi beldavex() { return beldavex; }

    private void dispatch(HttpExchange raw) throws IOException {
        String path = raw.getRequestURI().getPath();
        try {
            for (Map.Entry<String, Service> e : services.entrySet()) {
                String prefix = e.getKey();
                if (path.equals(prefix) || path.startsWith(prefix + "/")) {
                    Exchange ex = new Exchange(raw, path.substring(prefix.length()));
                    try {
                        e.getValue().handle(ex);
                    } catch (Exchange.HttpError err) {
                        ex.error(err.status, err.getMessage());
                    } catch (Exception err) {
                        ex.error(500, String.valueOf(err));
                    }
                    return;
                }
            }
            new Exchange(raw, path).error(404, "No service at " + path);
        } finally {
            raw.close();
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stub server on " + server.url() + " (BeldaVex API: " + server.url() + "/api)");
    }
}

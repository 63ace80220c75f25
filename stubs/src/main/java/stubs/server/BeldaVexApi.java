// Stand-in for BeldaVex's API server (api.service.example/api): accounts, feedback, hosted servers, billing, ReSync, ReProxy, in memory.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The BeldaVex API under /api. JSON keys equal the client's model field names; keys starting with "_" stay
 * inside the stub. Starts with the admin "SampleDev", the user "alex", one server and a feedback board.
 */
public class BeldaVexApi implements StubServer.Service {
    /** A JSON record. */
    public static class M extends LinkedHashMap<String, Object> {
        String s(String key) { Object v = get(key); return v == null ? null : v.toString(); }

        M with(Object... kv) {
            for (int i = 0; i < kv.length; i += 2) put((String) kv[i], kv[i + 1]);
            return this;
        }
    }

    static class Node {
        byte[] data; // null for a folder
        String mode;
        String created = now(), modified = created;

        Node(byte[] data, String mode) { this.data = data; this.mode = mode; }
    }

    static class Srv {
        String id, uuid, name, owner, status = "offline", dockerImage = DOCKER_IMAGES.get(3), resyncKey;
        int memoryMb;
        long startedAt;
        final M vars = new M(), resync = new M();
        final TreeMap<String, Node> files = new TreeMap<>();
        final List<M> backups = new ArrayList<>(), subusers = new ArrayList<>(), allocations = new ArrayList<>();
    }

    private interface Action { Object run(Exchange ex, M user) throws Exception; }

    private interface SrvAction { Object run(Exchange ex, M user, Srv s) throws Exception; }

    private record Route(String method, Pattern pattern, boolean open, Action action) {}

    static final List<String> DOCKER_IMAGES = List.of("ghcr.io/pterodactyl/yolks:java_8", "ghcr.io/pterodactyl/yolks:java_11",
            "ghcr.io/pterodactyl/yolks:java_17", "ghcr.io/pterodactyl/yolks:java_21");
    static final Map<String, Map<String, String>> PERMISSIONS = new LinkedHashMap<>();
    static {
        for (String group : "control:console,start,stop,restart;user:create,read,update,delete;file:create,read,update,delete,archive,sftp;backup:create,read,delete,download,restore;allocation:read,create,update,delete;startup:read,update,docker-image;settings:rename,reinstall".split(";")) {
            String[] g = group.split(":");
            Map<String, String> keys = new LinkedHashMap<>();
            for (String k : g[1].split(",")) keys.put(k, "Allows " + g[0] + "." + k);
            PERMISSIONS.put(g[0], keys);
        }
    }
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    private final StubServer server;
    private final ReentrantLock lock = new ReentrantLock();
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, M> accounts = new LinkedHashMap<>(), channels = new LinkedHashMap<>(), categories = new LinkedHashMap<>(),
            posts = new LinkedHashMap<>(), comments = new LinkedHashMap<>(), checkouts = new LinkedHashMap<>(),
            domains = new LinkedHashMap<>(), tunnels = new LinkedHashMap<>(), manualFiles = new LinkedHashMap<>(), sftpTokens = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, Srv> servers = new LinkedHashMap<>();
    private final List<M> plans = new ArrayList<>(), pendingInstalls = new ArrayList<>();
    private final Map<String, Supplier<byte[]>> downloads = new ConcurrentHashMap<>();
    private int nextId = 1, nextPort = 25565;

    BeldaVexApi(StubServer server) {
        this.server = server;
        M admin = newAccount("SampleDev", "Sample Dev", "dev@beldavex.example", "admin");
        M alex = newAccount("alex", "Alex", "alex@beldavex.example", "user");
        createServer(admin.s("id"), "Survival", 4096);
        String ch = put(channels, m("name", "Rebase", "projectKey", "rebase", "description", "Feedback about Rebase"));
        String bugs = put(categories, m("channelId", ch, "name", "Bug Reports", "ratingLabel", "Severity",
                "ratings", List.of("Low", "Medium", "High", "Critical"), "statuses", List.of("open", "in progress", "closed")));
        put(categories, m("channelId", ch, "name", "Suggestions", "ratings", List.of(), "statuses", List.of("open", "planned", "closed")));
        put(posts, m("categoryId", bugs, "title", "Editor tabs are lost after a restart", "content", "Open two files, restart Rebase: only one tab is back.",
                "status", "open", "rating", "Medium", "createdAt", now(), "user", userRef(alex)));
        for (Object[] p : new Object[][]{{"starter", 500, 2048}, {"standard", 1000, 4096}, {"pro", 2000, 8192}, {"custom", 0, 0}}) {
            plans.add(m("name", p[0], "priceCents", p[1], "memoryMb", p[2], "diskMb", (int) p[2] * 5, "cpuPercent", (int) p[2] / 20));
        }
        accountRoutes();
        feedbackRoutes();
        serverRoutes();
        fileRoutes();
        billingRoutes();
    }

    // ---- test-side controls (no HTTP route reaches these) ----

    /** Marks a checkout paid: its server is created and its pending installs get the server id. Returns the id. */
    public String markPaid(String intentId) {
        return locked(() -> {
            M c = find(checkouts, intentId, "Checkout session").with("status", "paid");
            Srv s = createServer(c.s("_userId"), c.s("serverName"), (int) c.get("memoryMb"));
            s.vars.putAll((M) c.get("environment"));
            if (c.get("javaDockerImage") != null) s.dockerImage = c.s("javaDockerImage");
            pendingInstalls.stream().filter(p -> intentId.equals(p.get("intentId"))).forEach(p -> p.with("paymentStatus", "paid", "serverId", s.id));
            return s.id;
        });
    }

    /** A token for the account with this username, as if it had logged in. */
    public String tokenFor(String username) {
        return locked(() -> newToken(accounts.values().stream().filter(x -> username.equals(x.get("username"))).findFirst().orElseThrow()));
    }

    /** Registers a modpack file the server cannot download itself (preflight lists it when a pack needs it). */
    public void addManualFile(String projectId, String fileId, String filename, byte[] data) {
        locked(() -> manualFiles.put(projectId + ":" + fileId, m("projectId", projectId, "fileId", fileId, "filename", filename, "sha1", sha1(data),
                "manualUrl", base() + "/manual/" + projectId + "/" + fileId, "_data", data)));
    }

    private <T> T locked(Supplier<T> task) {
        lock.lock();
        try {
            return task.get();
        } finally {
            lock.unlock();
        }
    }

    /** Serves these bytes at a new download address of the stub. */
    public String host(byte[] data) { return download(() -> data); }

    // ---- dispatch ----

    @Override
    public void handle(Exchange ex) throws Exception {
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher mt = r.pattern.matcher(ex.path);
            if (!mt.matches()) continue;
            pathKnown = true;
            if (!r.method.equals(ex.method)) continue;
            List<String> params = new ArrayList<>();
            for (int i = 1; i <= mt.groupCount(); i++) params.add(Exchange.decode(mt.group(i)));
            ex.params = params;
            lock.lock();
            try {
                String auth = ex.header("Authorization");
                M user = auth != null && auth.startsWith("Bearer ") ? accounts.get(tokens.get(auth.substring(7).trim())) : null;
                if (user == null && !r.open) throw err(401, "Unauthenticated");
                Object result = r.action.run(ex, user);
                if (!ex.isSent()) {
                    if (result == null) ex.send(ex.status == 200 ? 204 : ex.status, null, new byte[0]);
                    else ex.json(ex.status, pub(result));
                }
            } finally {
                lock.unlock();
            }
            return;
        }
        throw err(pathKnown ? 405 : 404, (pathKnown ? "Method not allowed: " : "Not found: ") + ex.method + " /api" + ex.path);
    }

    private void on(String method, String path, Action a) { route(method, path, false, a); }

    private void srvOn(String method, String path, SrvAction a) { on(method, "/servers/{id}" + path, (ex, u) -> a.run(ex, u, srv(ex.param(0), u))); }

    private void open(String method, String path, Action a) { route(method, path, true, a); }

    private void route(String method, String path, boolean open, Action a) {
        routes.add(new Route(method, Pattern.compile(path.replaceAll("\\{\\w+}", "([^/]+)")), open, a));
    }

    // ---- accounts, user data, SFTP ----

    private void accountRoutes() {
        open("GET", "/auth/login", (ex, u) -> {
            String redirect = ex.query.get("redirect_uri");
            if (redirect == null || !(redirect.startsWith("http://127.0.0.1:") || redirect.startsWith("http://localhost:")))
                throw err(400, "redirect_uri must be a loopback address");
            String name = ex.query.getOrDefault("user", "SampleDev");
            M acc = accounts.values().stream().filter(a -> name.equalsIgnoreCase(a.s("username")) || name.equalsIgnoreCase(a.s("email")))
                    .findFirst().orElseGet(() -> newAccount(null, null, name.contains("@") ? name : name + "@beldavex.example", "user"));
            ex.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "token=" + newToken(acc) + "&state=" + enc(ex.query.getOrDefault("state", "")));
            return null;
        });
        on("GET", "/auth/logout-url", (ex, u) -> m("url", base() + "/auth/logout?token=" + enc(ex.header("Authorization").substring(7).trim())));
        open("GET", "/auth/logout", (ex, u) -> {
            tokens.remove(ex.query.get("token"));
            ex.html("<h1>Logged out of BeldaVex</h1>");
            return null;
        });
        on("GET", "/account", (ex, u) -> u);
        open("GET", "/account/availability", (ex, u) -> {
            String name = ex.query.get("username");
            return m("available", name != null && name.matches("\\w{3,16}") && !taken(name, u));
        });
        on("PUT", "/account", (ex, u) -> {
            JsonObject b = ex.json();
            String name = str(b, "username"), display = str(b, "displayName");
            if (name != null && !name.matches("\\w{3,16}")) throw err(422, "Usernames have 3-16 letters, digits or _");
            if (name != null && taken(name, u)) throw err(409, "Username is taken");
            if (display != null && (display.isBlank() || display.length() > 32)) throw err(422, "Display names have 1-32 characters");
            if (name != null) u.put("username", name);
            if (display != null) u.put("displayName", display.trim());
            return u.with("profileComplete", u.get("username") != null && u.get("displayName") != null);
        });
        on("POST", "/account/avatar", (ex, u) -> {
            String type = ex.header("Content-Type"), body = new String(ex.body(), StandardCharsets.ISO_8859_1);
            int b = type == null ? -1 : type.indexOf("boundary="), part = body.indexOf("name=\"file\"");
            if (b < 0 || part < 0) throw err(422, "Expected multipart/form-data with a part named file");
            int start = body.indexOf("\r\n\r\n", part), end = body.indexOf("\r\n--" + type.substring(b + 9).replace("\"", ""), start);
            Matcher ct = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(body.substring(part, start));
            String partType = ct.find() ? ct.group(1) : "application/octet-stream";
            if (!partType.startsWith("image/")) throw err(415, "Avatars must be images");
            if (end < 0 || end - start - 4 > 2 << 20) throw err(413, "Avatars must be at most 2 MB");
            return u.with("_avatar", body.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1), "_avatarType", partType,
                    "avatarUrl", base() + "/avatars/" + u.get("id") + "?v=" + nextId++);
        });
        on("DELETE", "/account/avatar", (ex, u) -> {
            u.remove("_avatar");
            u.remove("avatarUrl");
            return u;
        });
        open("GET", "/avatars/{id}", (ex, u) -> {
            M a = find(accounts, ex.param(0), "Account");
            if (a.get("_avatar") == null) throw err(404, "No avatar");
            ex.send(200, a.s("_avatarType"), (byte[]) a.get("_avatar"));
            return null;
        });
        on("GET", "/user/data", (ex, u) -> data(u));
        on("GET", "/user/data/{key}", (ex, u) -> {
            String v = data(u).s(ex.param(0));
            if (v == null) throw err(404, "No value for " + ex.param(0));
            ex.send(200, "text/plain; charset=utf-8", v.getBytes(StandardCharsets.UTF_8));
            return null;
        });
        on("PUT", "/user/data/{key}", (ex, u) -> {
            data(u).put(ex.param(0), ex.text());
            return null;
        });
        on("POST", "/sftp/token", (ex, u) -> {
            Srv s = srv(required(ex.json(), "server"), u);
            String token = "sftp_" + UUID.randomUUID().toString().replace("-", "");
            sftpTokens.put(token, m("server", s.id, "user", u.get("id"), "expiresAt", Instant.now().plusSeconds(900).toString()));
            return m("token", token, "username", u.get("username") + "." + s.id);
        });
        on("GET", "/users/search", (ex, u) -> {
            String q = ex.query.getOrDefault("query", "").toLowerCase();
            return q.length() < 2 ? List.of() : accounts.values().stream()
                    .filter(a -> List.of("username", "displayName", "email").stream().anyMatch(k -> a.get(k) != null && a.s(k).toLowerCase().contains(q)))
                    .map(a -> m("id", a.get("id"), "username", a.get("username"), "displayName", a.get("displayName"), "email", a.get("email"), "avatarUrl", a.get("avatarUrl")))
                    .toList();
        });
    }

    // ---- feedback board and notifications ----

    private void feedbackRoutes() {
        on("GET", "/feedback/channels", (ex, u) -> channels.values());
        on("POST", "/feedback/channels", (ex, u) -> {
            JsonObject b = admin(ex, u);
            ex.status = 201;
            return channels.get(put(channels, m("name", required(b, "name"), "projectKey", required(b, "projectKey"), "description", str(b, "description"))));
        });
        on("GET", "/feedback/channels/{id}/categories", (ex, u) -> {
            find(channels, ex.param(0), "Channel");
            return categories.values().stream().filter(c -> ex.param(0).equals(c.get("channelId"))).toList();
        });
        on("POST", "/feedback/channels/{id}/categories", (ex, u) -> {
            JsonObject b = admin(ex, u);
            find(channels, ex.param(0), "Channel");
            ex.status = 201;
            return categories.get(put(categories, m("channelId", ex.param(0), "name", required(b, "name"), "ratingLabel", str(b, "ratingLabel"),
                    "ratings", strings(b, "ratings"), "statuses", strings(b, "statuses"))));
        });
        on("GET", "/feedback/categories/{id}/posts", (ex, u) -> {
            find(categories, ex.param(0), "Category");
            return posts.values().stream().filter(p -> ex.param(0).equals(p.get("categoryId"))).toList().reversed();
        });
        on("POST", "/feedback/categories/{id}/posts", (ex, u) -> {
            M c = find(categories, ex.param(0), "Category");
            JsonObject b = notBanned(ex, u);
            String rating = str(b, "rating");
            List<?> ratings = (List<?>) c.get("ratings"), statuses = (List<?>) c.get("statuses");
            if (rating != null && !ratings.contains(rating)) throw err(422, "Rating must be one of " + ratings);
            ex.status = 201;
            return posts.get(put(posts, m("categoryId", c.get("id"), "title", required(b, "title"), "content", Objects.toString(str(b, "content"), ""),
                    "status", statuses.isEmpty() ? "open" : statuses.getFirst(), "rating", rating, "createdAt", now(), "user", userRef(u))));
        });
        on("GET", "/feedback/posts/{id}/comments", (ex, u) -> {
            find(posts, ex.param(0), "Post");
            return comments.values().stream().filter(c -> ex.param(0).equals(c.get("postId"))).toList();
        });
        on("POST", "/feedback/posts/{id}/comments", (ex, u) -> {
            M p = find(posts, ex.param(0), "Post");
            String content = required(notBanned(ex, u), "content");
            String authorId = ((M) p.get("user")).s("id");
            if (!authorId.equals(u.get("id"))) {
                inbox(accounts.get(authorId)).add(m("id", "n" + nextId++, "title", "New comment on \"" + p.get("title") + "\"",
                        "content", name(u) + ": " + content, "read", false, "createdAt", now(), "_postId", p.get("id")));
            }
            ex.status = 201;
            return comments.get(put(comments, m("postId", p.get("id"), "content", content, "createdAt", now(), "user", userRef(u))));
        });
        on("PUT", "/feedback/posts/{id}/status", (ex, u) -> {
            String status = required(admin(ex, u), "status");
            M p = find(posts, ex.param(0), "Post");
            List<?> statuses = (List<?>) categories.get(p.s("categoryId")).get("statuses");
            if (!statuses.isEmpty() && !statuses.contains(status)) throw err(422, "Status must be one of " + statuses);
            return p.with("status", status);
        });
        on("DELETE", "/feedback/posts/{id}", (ex, u) -> {
            M p = find(posts, ex.param(0), "Post");
            ownerOrAdmin(p, u);
            posts.remove(p.s("id"));
            comments.values().removeIf(c -> p.get("id").equals(c.get("postId")));
            return null;
        });
        on("DELETE", "/feedback/comments/{id}", (ex, u) -> {
            ownerOrAdmin(find(comments, ex.param(0), "Comment"), u);
            comments.remove(ex.param(0));
            return null;
        });
        on("POST", "/feedback/users/{id}/ban", (ex, u) -> {
            JsonObject b = admin(ex, u);
            M target = find(accounts, ex.param(0), "User");
            if (target == u) throw err(422, "You cannot ban yourself");
            target.with("_banned", true, "_banReason", Objects.toString(str(b, "reason"), ""));
            return null;
        });
        on("GET", "/notifications", (ex, u) -> inbox(u).reversed());
        on("POST", "/notifications/{id}/read", (ex, u) -> item(inbox(u), "id", ex.param(0), "Notification").with("read", true));
    }

    // ---- hosted servers ----

    private void serverRoutes() {
        on("POST", "/servers/modpacks/preflight", (ex, u) -> {
            JsonObject b = ex.json();
            for (String k : List.of("provider", "projectId", "versionId", "downloadUrl")) required(b, k);
            Map<String, byte[]> pack = unzip(fetch(str(b, "downloadUrl")));
            if (pack.containsKey("modrinth.index.json")) return m("manualFiles", List.of());
            if (!pack.containsKey("manifest.json")) throw err(422, "Not a modpack archive");
            List<M> manual = new ArrayList<>();
            for (JsonElement f : Exchange.GSON.fromJson(new String(pack.get("manifest.json"), StandardCharsets.UTF_8), JsonObject.class).getAsJsonArray("files")) {
                M mf = manualFiles.get(str(f.getAsJsonObject(), "projectID") + ":" + str(f.getAsJsonObject(), "fileID"));
                if (mf != null) manual.add(mf);
            }
            return m("manualFiles", manual);
        });
        open("GET", "/manual/{project}/{file}", (ex, u) -> {
            ex.send(200, "application/java-archive", (byte[]) find(manualFiles, ex.param(0) + ":" + ex.param(1), "File").get("_data"));
            return null;
        });
        on("GET", "/servers", (ex, u) -> servers.values().stream().filter(s -> canUse(s, u))
                .map(s -> m("identifier", s.id, "uuid", s.uuid, "name", s.name, "description", s.memoryMb + " MB server", "node", "stub-node-1", "status", s.status)).toList());
        srvOn("GET", "/status", (ex, u, s) -> {
            return m("status", s.status, "isSuspended", false, "isInstalling", "installing".equals(s.status));
        });
        srvOn("GET", "/resources", (ex, u, s) -> {
            boolean on = "running".equals(s.status);
            long limit = s.memoryMb * 1024L * 1024L;
            // Memory, CPU and uptime here are fixed values, not measurements. A running server
            // always reports half its memory limit and 12.5 CPU, and an offline one reports zero.
            // The network counters are always 0. Disk is only the summed size of the in-memory
            // files. A live host would report the usage it actually measures.
            return m("currentState", s.status, "isSuspended", false, "memoryBytes", on ? limit / 2 : 0L, "memoryLimitBytes", limit,
                    "cpuAbsolute", on ? 12.5 : 0.0, "diskBytes", s.files.values().stream().mapToLong(n -> n.data == null ? 0 : n.data.length).sum(),
                    "networkRxBytes", 0L, "networkTxBytes", 0L, "uptime", on ? System.currentTimeMillis() - s.startedAt : 0L);
        });
        srvOn("GET", "/websocket", (ex, u, s) -> {
            return m("token", UUID.randomUUID().toString(), "socket", "ws://127.0.0.1:" + server.port() + "/api/servers/" + s.id + "/ws");
        });
        srvOn("POST", "/power", (ex, u, s) -> {
            String signal = required(ex.json(), "signal");
            if ("installing".equals(s.status)) throw err(409, "Server is installing");
            // A power signal only changes the status field and appends a line to /logs/latest.log.
            // No process starts or stops, and "restart" behaves exactly like "start".
            switch (signal) {
                case "start", "restart" -> {
                    s.status = "running";
                    s.startedAt = System.currentTimeMillis();
                    log(s, "[Server] " + signal + ": Done! The server is running");
                }
                case "stop", "kill" -> {
                    s.status = "offline";
                    log(s, "[Server] " + signal + ": the server is offline");
                }
                default -> throw err(422, "Unknown power signal " + signal);
            }
            return null;
        });
        srvOn("POST", "/command", (ex, u, s) -> {
            String command = required(ex.json(), "command");
            if (!"running".equals(s.status)) throw err(409, "Server is not running");
            log(s, "> " + command);
            if (command.trim().equals("stop")) {
                s.status = "offline";
                log(s, "[Server] Stopping the server");
            }
            return null;
        });
        srvOn("GET", "/config", (ex, u, s) -> {
            return m("startup", "java -Xms128M -Xmx{{SERVER_MEMORY}}M -jar {{SERVER_JARFILE}}", "dockerImage", s.dockerImage,
                    "dockerImages", DOCKER_IMAGES, "variables", s.vars);
        });
        srvOn("PUT", "/config/variable", (ex, u, s) -> {
            JsonObject b = ex.json();
            String key = required(b, "key"), value = str(b, "value");
            if (!s.vars.containsKey(key)) throw err(422, "Unknown startup variable " + key);
            if (value == null) throw err(422, "value is required");
            s.vars.put(key, value);
            return null;
        });
        srvOn("POST", "/docker-image", (ex, u, s) -> {
            String image = required(ex.json(), "docker_image");
            if (!DOCKER_IMAGES.contains(image)) throw err(422, "Image must be one of " + DOCKER_IMAGES);
            s.dockerImage = image;
            return null;
        });
        srvOn("POST", "/rename", (ex, u, s) -> {
            String name = required(ex.json(), "name").trim();
            if (name.length() > 64) throw err(422, "Names have at most 64 characters");
            s.name = name;
            return null;
        });
        srvOn("POST", "/reinstall", (ex, u, s) -> {
            install(s, "[Installer] Reinstalled with " + s.vars.get("SOFTWARE") + " " + s.vars.get("VERSION"));
            return null;
        });
        srvOn("POST", "/modpack/install", (ex, u, s) -> {
            JsonObject b = ex.json();
            for (String k : List.of("provider", "projectId", "versionId", "downloadUrl")) required(b, k);
            Map<String, byte[]> pack = unzip(fetch(str(b, "downloadUrl")));
            String resolution = str(b, "modpackResolutionId");
            if (resolution != null && !s.files.containsKey("/.beldavex/modpack-resolutions/" + resolution + "/resolutions.json"))
                throw err(422, "Unknown modpack resolution " + resolution);
            if (!pack.containsKey("manifest.json") && !pack.containsKey("modrinth.index.json")) throw err(422, "Not a modpack archive");
            pack.forEach((name, data) -> {
                for (String prefix : List.of("overrides/", "server-overrides/")) {
                    if (name.startsWith(prefix) && !name.endsWith("/")) write(s, norm("/", name.substring(prefix.length())), data);
                }
            });
            b.addProperty("installedAt", now());
            write(s, "/.beldavex/modpack.json", b.toString().getBytes(StandardCharsets.UTF_8));
            if (str(b, "minecraftVersion") != null) s.vars.put("VERSION", str(b, "minecraftVersion"));
            if (str(b, "software") != null) s.vars.put("SOFTWARE", str(b, "software"));
            install(s, "[Installer] Installed modpack " + str(b, "provider") + " " + str(b, "projectId") + " " + str(b, "versionId"));
            pendingInstalls.removeIf(p -> s.id.equals(p.get("serverId")));
            return null;
        });
        srvOn("GET", "/backups", (ex, u, s) -> s.backups);
        srvOn("POST", "/backups", (ex, u, s) -> {
            JsonObject b = ex.json();
            if (s.backups.size() >= 5) throw err(400, "Backup limit reached (5)");
            List<String> ignored = strings(b, "ignored");
            byte[] data = zip(s, "/", s.files.keySet().stream().filter(p -> ignored.stream().noneMatch(i -> ignores(i, p))).toList());
            String name = str(b, "name");
            M backup = m("uuid", UUID.randomUUID().toString(), "name", name == null || name.isBlank() ? "Backup " + now() : name, "isSuccessful", false,
                    "isLocked", b.has("isLocked") && b.get("isLocked").getAsBoolean(), "createdAt", now(), "ignoredFiles", ignored, "_data", data);
            s.backups.add(backup);
            // The archive is built straight away from the in-memory files. The record is marked
            // successful, with its size and checksum, only by a task that runs 300 ms later. Until
            // then a restore of this backup is refused with 409.
            later(() -> backup.with("completedAt", now(), "isSuccessful", true, "bytes", (long) data.length, "checksum", "sha1:" + sha1(data)));
            return backup;
        });
        srvOn("POST", "/backups/{uuid}/lock", (ex, u, s) -> {
            M backup = backup(ex, s);
            return backup.with("isLocked", !(boolean) backup.get("isLocked"));
        });
        srvOn("DELETE", "/backups/{uuid}", (ex, u, s) -> {
            M backup = backup(ex, s);
            if ((boolean) backup.get("isLocked")) throw err(409, "Backup is locked");
            s.backups.remove(backup);
            return null;
        });
        srvOn("POST", "/backups/{uuid}/restore", (ex, u, s) -> {
            M backup = backup(ex, s);
            if (backup.get("completedAt") == null) throw err(409, "Backup is not finished");
            JsonObject b = ex.json();
            if (b.has("truncate") && b.get("truncate").getAsBoolean()) s.files.clear();
            unzip(s, "/", (byte[]) backup.get("_data"));
            return null;
        });
        srvOn("GET", "/backups/{uuid}/download", (ex, u, s) -> {
            byte[] data = (byte[]) backup(ex, s).get("_data");
            return m("url", download(() -> data));
        });
        on("GET", "/system/permissions", (ex, u) -> m("permissions", PERMISSIONS));
        srvOn("GET", "/users", (ex, u, s) -> s.subusers);
        srvOn("POST", "/users", (ex, u, s) -> {
            JsonObject b = ex.json();
            String email = required(b, "email").trim().toLowerCase();
            if (!s.owner.equals(u.get("id"))) throw err(403, "Only the owner manages subusers");
            if (!email.matches("[^@\\s]+@[^@\\s]+")) throw err(422, "Not an email address");
            if (email.equals(accounts.get(s.owner).get("email"))) throw err(422, "The owner cannot be a subuser");
            if (s.subusers.stream().anyMatch(x -> email.equals(x.get("email")))) throw err(409, "Already a subuser");
            M acc = accounts.values().stream().filter(a -> email.equals(a.get("email"))).findFirst().orElse(null);
            ex.status = 201;
            M sub = m("uuid", UUID.randomUUID().toString(), "username", acc != null ? acc.get("username") : email.substring(0, email.indexOf('@')),
                    "email", email, "image", acc != null ? acc.get("avatarUrl") : null, "createdAt", now(), "permissions", permissions(b));
            s.subusers.add(sub);
            return sub;
        });
        srvOn("POST", "/users/{uuid}", (ex, u, s) -> subuser(ex, s).with("permissions", permissions(ex.json())));
        srvOn("DELETE", "/users/{uuid}", (ex, u, s) -> {
            s.subusers.remove(subuser(ex, s));
            return null;
        });
        srvOn("GET", "/allocations", (ex, u, s) -> s.allocations);
        srvOn("POST", "/allocations", (ex, u, s) -> {
            if (s.allocations.size() >= 3) throw err(400, "Allocation limit reached (3)");
            ex.status = 201;
            return allocate(s, false);
        });
        srvOn("POST", "/allocations/{alloc}", (ex, u, s) -> {
            M a = allocation(ex, s);
            JsonObject b = ex.json();
            if (str(b, "notes") != null) a.put("notes", str(b, "notes"));
            if (b.has("primary") && b.get("primary").getAsBoolean()) s.allocations.forEach(x -> x.put("isDefault", x == a));
            return a;
        });
        srvOn("DELETE", "/allocations/{alloc}", (ex, u, s) -> {
            M a = allocation(ex, s);
            if ((boolean) a.get("isDefault")) throw err(409, "The primary allocation cannot be deleted");
            s.allocations.remove(a);
            return null;
        });
        srvOn("GET", "/resync/config", (ex, u, s) -> s.resync);
        srvOn("GET", "/resync/api-key", (ex, u, s) -> {
            if (s.resyncKey == null) throw err(404, "ReSync is not provisioned");
            return m("apiKey", s.resyncKey);
        });
        srvOn("POST", "/resync/provision", (ex, u, s) -> {
            if (s.resyncKey != null) return m("success", true, "message", "ReSync is already provisioned");
            s.resyncKey = "rsk_" + UUID.randomUUID().toString().replace("-", "");
            s.resync.with("enabled", true, "endpoint", base() + "/resync/" + s.id, "provisionedAt", now());
            ex.status = 201;
            return m("success", true, "message", "ReSync provisioned");
        });
    }

    // ---- server files ----

    private void fileRoutes() {
        srvOn("GET", "/files/list", (ex, u, s) -> {
            String dir = norm(ex.query.getOrDefault("directory", "/"), "");
            if (!dir.equals("/") && (s.files.get(dir) == null || s.files.get(dir).data != null)) throw err(404, "No folder " + dir);
            return s.files.entrySet().stream().filter(e -> parent(e.getKey()).equals(dir)).map(e -> {
                Node n = e.getValue();
                String name = e.getKey().substring(e.getKey().lastIndexOf('/') + 1);
                String mime = n.data == null ? "inode/directory" : Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(name), "text/plain");
                return m("name", name, "mode", n.mode, "size", n.data == null ? 0L : n.data.length, "isFile", n.data != null,
                        "isSymlink", false, "mimetype", mime, "createdAt", n.created, "modifiedAt", n.modified);
            }).toList();
        });
        srvOn("GET", "/files/content", (ex, u, s) -> {
            ex.send(200, "text/plain; charset=utf-8", file(s, norm(ex.query.get("path"), "")).data);
            return null;
        });
        srvOn("GET", "/files/download", (ex, u, s) -> {
            String path = norm(ex.query.get("path"), "");
            file(s, path);
            return m("url", download(() -> file(s, path).data));
        });
        srvOn("POST", "/files/write", (ex, u, s) -> {
            write(s, norm(ex.query.get("path"), ""), ex.body());
            return null;
        });
        srvOn("POST", "/files/rename", (ex, u, s) -> {
            JsonObject b = ex.json();
            for (JsonElement item : b.getAsJsonArray("files")) {
                String from = norm(str(b, "root"), str(item.getAsJsonObject(), "from")), to = norm(str(b, "root"), str(item.getAsJsonObject(), "to"));
                if (!s.files.containsKey(from)) throw err(404, "No file " + from);
                if (s.files.containsKey(to)) throw err(409, to + " already exists");
                mkdirs(s, parent(to));
                for (String p : under(s, from)) s.files.put(to + p.substring(from.length()), s.files.remove(p));
            }
            return null;
        });
        srvOn("POST", "/files/copy", (ex, u, s) -> {
            String path = norm(required(ex.json(), "location"), "");
            Node n = file(s, path);
            int dot = path.lastIndexOf('.') > path.lastIndexOf('/') + 1 ? path.lastIndexOf('.') : path.length();
            String copy = path.substring(0, dot) + " copy" + path.substring(dot);
            for (int i = 1; s.files.containsKey(copy); i++) copy = path.substring(0, dot) + " copy " + i + path.substring(dot);
            write(s, copy, n.data.clone());
            return null;
        });
        srvOn("POST", "/files/create-folder", (ex, u, s) -> {
            JsonObject b = ex.json();
            String path = norm(str(b, "root"), required(b, "name"));
            if (s.files.containsKey(path)) throw err(409, path + " already exists");
            mkdirs(s, path);
            return null;
        });
        srvOn("POST", "/files/chmod", (ex, u, s) -> {
            JsonObject b = ex.json();
            for (JsonElement item : b.getAsJsonArray("files")) {
                String path = norm(str(b, "root"), str(item.getAsJsonObject(), "file")), mode = str(item.getAsJsonObject(), "mode");
                if (mode == null || !mode.matches("[0-7]{3}")) throw err(422, "Modes are three octal digits");
                if (!s.files.containsKey(path)) throw err(404, "No file " + path);
                s.files.get(path).mode = mode;
            }
            return null;
        });
        srvOn("POST", "/files/compress", (ex, u, s) -> {
            JsonObject b = ex.json();
            String root = norm(str(b, "root"), "");
            List<String> paths = new ArrayList<>();
            for (String f : strings(b, "files")) paths.addAll(under(s, norm(root, f)));
            if (paths.isEmpty()) throw err(422, "Nothing to compress");
            String name = root.equals("/") ? "/archive-1.zip" : root + "/archive-1.zip";
            for (int i = 2; s.files.containsKey(name); i++) name = name.substring(0, name.lastIndexOf('-') + 1) + i + ".zip";
            write(s, name, zip(s, root, paths));
            return null;
        });
        srvOn("POST", "/files/decompress", (ex, u, s) -> {
            JsonObject b = ex.json();
            String root = norm(str(b, "root"), "");
            if (unzip(s, root, file(s, norm(root, required(b, "file"))).data) == 0) throw err(422, "Not a zip archive");
            return null;
        });
        srvOn("POST", "/files/pull", (ex, u, s) -> {
            JsonObject b = ex.json();
            String url = required(b, "url"), name = str(b, "filename");
            byte[] data = fetch(url);
            write(s, norm(str(b, "directory"), name != null ? name : url.substring(url.lastIndexOf('/') + 1)), data);
            return null;
        });
        srvOn("POST", "/files/delete", (ex, u, s) -> {
            JsonObject b = ex.json();
            for (String f : strings(b, "files")) under(s, norm(str(b, "root"), f)).forEach(s.files::remove);
            return null;
        });
        open("GET", "/downloads/{token}", (ex, u) -> {
            Supplier<byte[]> d = downloads.get(ex.param(0));
            if (d == null) throw err(404, "Unknown download");
            ex.send(200, "application/octet-stream", d.get());
            return null;
        });
    }

    // ---- plans, checkout, ReProxy ----

    private void billingRoutes() {
        on("GET", "/plans", (ex, u) -> plans);
        on("POST", "/billing/checkout", (ex, u) -> {
            JsonObject b = ex.json();
            String serverName = required(b, "serverName"), planName = required(b, "plan");
            M plan = plans.stream().filter(p -> planName.equals(p.get("name"))).findFirst().orElseThrow(() -> err(422, "Unknown plan " + planName));
            int memory = (int) plan.get("memoryMb"), price = (int) plan.get("priceCents");
            if (planName.equals("custom")) {
                memory = b.has("customMemoryMb") ? b.get("customMemoryMb").getAsInt() : 0;
                if (memory < 1024 || memory > 32768) throw err(422, "customMemoryMb must be 1024-32768");
                price = memory * 250 / 1024;
            }
            String intent = "pi_" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            M env = b.has("environment") && b.get("environment").isJsonObject() ? Exchange.GSON.fromJson(b.get("environment"), M.class) : new M();
            checkouts.put(intent, m("intentId", intent, "status", "unpaid", "serverName", serverName, "plan", planName, "memoryMb", memory,
                    "amountCents", price, "environment", env, "subdomain", str(b, "subdomain"), "javaDockerImage", str(b, "javaDockerImage"),
                    "createdAt", now(), "_userId", u.get("id")));
            if (b.has("pendingModpackInstall") && b.get("pendingModpackInstall").isJsonObject()) {
                pendingInstalls.add(Exchange.GSON.fromJson(b.get("pendingModpackInstall"), M.class).with("intentId", intent, "paymentStatus", "unpaid", "_userId", u.get("id")));
            }
            return m("url", base() + "/billing/checkout/" + intent, "intentId", intent);
        });
        open("GET", "/billing/checkout/{intent}", (ex, u) -> {
            M c = find(checkouts, ex.param(0), "Checkout session");
            // The checkout page takes no payment and never changes the order's status. A checkout
            // becomes paid only through markPaid, which has no HTTP route.
            ex.html("<h1>BeldaVex checkout</h1><p>Server <b>" + c.s("serverName").replace("&", "&amp;").replace("<", "&lt;") + "</b>, plan "
                    + c.get("plan") + ", " + String.format("$%.2f", (int) c.get("amountCents") / 100.0) + " per month.</p><p>Status: <b>" + c.get("status")
                    + "</b></p>" + ("unpaid".equals(c.get("status")) ? "<p>This stand-in takes no payments; the order stays unpaid.</p>" : ""));
            return null;
        });
        on("GET", "/billing/pending-modpack-installs", (ex, u) -> pendingInstalls.stream().filter(p -> u.get("id").equals(p.get("_userId"))).toList());
        on("GET", "/reproxy/domains", (ex, u) -> mine(domains, u));
        on("POST", "/reproxy/domains", (ex, u) -> {
            String sub = required(ex.json(), "subdomain").toLowerCase();
            if (!sub.matches("[a-z0-9][a-z0-9-]{1,30}[a-z0-9]")) throw err(422, "Subdomains have 3-32 letters, digits or -");
            if (domains.values().stream().anyMatch(d -> sub.equals(d.get("subdomain")))) throw err(409, "Subdomain is taken");
            if (mine(domains, u).size() >= 3) throw err(403, "Domain limit reached (3)");
            ex.status = 201;
            return domains.get(put(domains, m("subdomain", sub, "hostname", sub + ".reproxy.example", "createdAt", now(), "_userId", u.get("id"))));
        });
        on("DELETE", "/reproxy/domains/{id}", (ex, u) -> {
            M d = owned(domains, ex.param(0), u, "Domain");
            tunnels.values().stream().filter(t -> d.get("id").equals(t.get("domainId"))).forEach(t -> t.put("status", "stopped"));
            domains.remove(d.s("id"));
            return null;
        });
        on("GET", "/reproxy/summary", (ex, u) -> m("domainCount", mine(domains, u).size(), "domainLimit", 3,
                "activeTunnels", mine(tunnels, u).stream().filter(t -> "active".equals(t.get("status"))).count(), "tunnelLimit", 2));
        on("POST", "/reproxy/tunnels/start", (ex, u) -> {
            JsonObject b = ex.json();
            M d = owned(domains, required(b, "domainId"), u, "Domain");
            String protocol = Objects.toString(str(b, "protocol"), "tcp").toLowerCase();
            int localPort = b.has("localPort") ? b.get("localPort").getAsInt() : 0;
            if (!protocol.equals("tcp") && !protocol.equals("http")) throw err(422, "Protocol must be tcp or http");
            if (localPort < 1 || localPort > 65535) throw err(422, "localPort must be 1-65535");
            List<M> active = mine(tunnels, u).stream().filter(t -> "active".equals(t.get("status"))).toList();
            if (active.stream().anyMatch(t -> d.get("id").equals(t.get("domainId")))) throw err(409, "The domain already has a tunnel");
            if (active.size() >= 2) throw err(403, "Tunnel limit reached (2)");
            String address = d.get("hostname") + (protocol.equals("tcp") ? ":" + (40000 + nextId) : "");
            String id = put(tunnels, m("domainId", d.get("id"), "localPort", localPort, "protocol", protocol, "status", "active",
                    "publicAddress", address, "createdAt", now(), "_userId", u.get("id")));
            return m("tunnelId", id, "token", UUID.randomUUID().toString(), "relayHost", "127.0.0.1", "relayPort", server.port(), "publicAddress", address);
        });
        on("POST", "/reproxy/tunnels/{id}/stop", (ex, u) -> owned(tunnels, ex.param(0), u, "Tunnel").with("status", "stopped"));
        on("GET", "/reproxy/tunnels", (ex, u) -> mine(tunnels, u));
        on("GET", "/reproxy/tunnels/{id}", (ex, u) -> owned(tunnels, ex.param(0), u, "Tunnel"));
    }

    // ---- helpers ----

    static M m(Object... kv) { return new M().with(kv); }

    static String now() { return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString(); }

    static Exchange.HttpError err(int status, String message) { return new Exchange.HttpError(status, message); }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    String base() { return server.url() + "/api"; }

    /** Copies the record for output without the "_" keys. */
    static Object pub(Object o) {
        if (o instanceof Map<?, ?> map) {
            Map<String, Object> r = new LinkedHashMap<>();
            map.forEach((k, v) -> { if (!k.toString().startsWith("_")) r.put(k.toString(), pub(v)); });
            return r;
        }
        if (o instanceof Iterable<?> it) {
            List<Object> r = new ArrayList<>();
            it.forEach(v -> r.add(pub(v)));
            return r;
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    static String required(JsonObject o, String key) {
        String v = str(o, key);
        if (v == null || v.isBlank()) throw err(422, key + " is required");
        return v;
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> r = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) o.getAsJsonArray(key).forEach(e -> r.add(e.getAsString()));
        return r;
    }

    private String put(Map<String, M> map, M record) {
        String id = String.valueOf(nextId++);
        M r = m("id", id);
        r.putAll(record);
        map.put(id, r);
        return id;
    }

    static M find(Map<String, M> map, String id, String what) {
        M r = map.get(id);
        if (r == null) throw err(404, what + " not found");
        return r;
    }

    private M owned(Map<String, M> map, String id, M u, String what) {
        M r = map.get(id);
        if (r == null || !u.get("id").equals(r.get("_userId"))) throw err(404, what + " not found");
        return r;
    }

    private List<M> mine(Map<String, M> map, M u) { return map.values().stream().filter(r -> u.get("id").equals(r.get("_userId"))).toList(); }

    private M newAccount(String username, String displayName, String email, String role) {
        String id = "u" + nextId++;
        M a = m("id", id, "username", username, "displayName", displayName, "email", email, "role", role,
                "profileComplete", username != null && displayName != null);
        accounts.put(id, a);
        return a;
    }

    private String newToken(M account) {
        String token = "bvx_" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account.s("id"));
        return token;
    }

    private boolean taken(String name, M self) {
        return accounts.values().stream().anyMatch(a -> a != self && name.equalsIgnoreCase(a.s("username")));
    }

    static M userRef(M u) {
        return m("id", u.get("id"), "username", u.get("username"), "displayName", u.get("displayName"), "avatarUrl", u.get("avatarUrl"));
    }

    static String name(M u) { return u.get("displayName") != null ? u.s("displayName") : Objects.toString(u.s("username"), u.s("email")); }

    static M data(M u) { return (M) u.computeIfAbsent("_data", k -> new M()); }

    @SuppressWarnings("unchecked")
    static List<M> inbox(M u) { return (List<M>) u.computeIfAbsent("_inbox", k -> new ArrayList<M>()); }

    private JsonObject admin(Exchange ex, M u) throws IOException {
        if (!"admin".equals(u.get("role"))) throw err(403, "Only admins may do this");
        return ex.json();
    }

    private JsonObject notBanned(Exchange ex, M u) throws IOException {
        if (Boolean.TRUE.equals(u.get("_banned"))) throw err(403, "You are banned: " + u.get("_banReason"));
        return ex.json();
    }

    private void ownerOrAdmin(M record, M u) {
        if (!"admin".equals(u.get("role")) && !u.get("id").equals(((M) record.get("user")).get("id"))) throw err(403, "Not yours");
    }

    private boolean canUse(Srv s, M u) {
        return s.owner.equals(u.get("id")) || s.subusers.stream().anyMatch(x -> x.get("email").equals(u.get("email")));
    }

    private Srv srv(String id, M u) {
        Srv s = servers.get(id);
        if (s == null || !canUse(s, u)) throw err(404, "Server not found");
        return s;
    }

    private M backup(Exchange ex, Srv s) { return item(s.backups, "uuid", ex.param(1), "Backup"); }

    private M subuser(Exchange ex, Srv s) { return item(s.subusers, "uuid", ex.param(1), "Subuser"); }

    private M allocation(Exchange ex, Srv s) { return item(s.allocations, "id", ex.param(1), "Allocation"); }

    static M item(List<M> list, String key, String value, String what) {
        return list.stream().filter(x -> value.equals(String.valueOf(x.get(key)))).findFirst().orElseThrow(() -> err(404, what + " not found"));
    }

    private List<String> permissions(JsonObject b) {
        List<String> perms = strings(b, "permissions");
        for (String p : perms) {
            String[] g = p.split("\\.", 2);
            if (g.length < 2 || !PERMISSIONS.getOrDefault(g[0], Map.of()).containsKey(g[1])) throw err(422, "Unknown permission " + p);
        }
        return perms;
    }

    private Srv createServer(String owner, String name, int memoryMb) {
        Srv s = new Srv();
        s.uuid = UUID.randomUUID().toString();
        s.id = s.uuid.substring(0, 8);
        s.name = name;
        s.owner = owner;
        s.memoryMb = memoryMb;
        s.vars.with("SERVER_JARFILE", "server.jar", "VERSION", "latest", "SOFTWARE", "PAPER", "BUILD", "latest");
        s.resync.with("enabled", false, "serverId", s.id);
        M primary = allocate(s, true);
        write(s, "/server.properties", ("motd=" + name + "\nserver-port=" + primary.get("port") + "\n").getBytes(StandardCharsets.UTF_8));
        write(s, "/eula.txt", "eula=true\n".getBytes(StandardCharsets.UTF_8));
        write(s, "/logs/latest.log", new byte[0]);
        mkdirs(s, "/plugins");
        servers.put(s.id, s);
        return s;
    }

    private M allocate(Srv s, boolean primary) {
        M a = m("id", nextId++, "ip", "127.0.0.1", "port", nextPort++, "notes", "", "isDefault", primary);
        s.allocations.add(a);
        return a;
    }

    private void install(Srv s, String line) {
        s.status = "installing";
        log(s, line);
        // No install step runs. Whatever was requested, the status goes back to offline 300 ms
        // later, and only the log line and any files already written remain.
        later(() -> s.status = "offline");
    }

    private void log(Srv s, String line) {
        Node n = s.files.get("/logs/latest.log");
        String old = n == null || n.data == null ? "" : new String(n.data, StandardCharsets.UTF_8);
        write(s, "/logs/latest.log", (old + "[" + now() + "] " + line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private void later(Runnable task) {
        server.scheduler.schedule(() -> locked(() -> {
            task.run();
            return null;
        }), 300, TimeUnit.MILLISECONDS);
    }

    private String download(Supplier<byte[]> data) {
        String token = UUID.randomUUID().toString();
        downloads.put(token, data);
        return base() + "/downloads/" + token;
    }

    /** GETs a 127.0.0.1 address (nothing else is reached), with the stub's lock released meanwhile. */
    private byte[] fetch(String url) throws Exception {
        URI uri = URI.create(url);
        if (!"127.0.0.1".equals(uri.getHost()) && !"localhost".equals(uri.getHost())) throw err(422, "This stand-in fetches only from 127.0.0.1: " + url);
        lock.unlock();
        try {
            HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofByteArray());
            if (r.statusCode() != 200) throw err(422, "Download failed (" + r.statusCode() + "): " + url);
            return r.body();
        } finally {
            lock.lock();
        }
    }

    static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the in-memory file tree: absolute paths such as "/plugins/a.yml"; a node without data is a folder ----

    static String norm(String root, String name) {
        return Path.of("/").resolve(root == null ? "" : root.replaceFirst("^/+", "")).resolve(name == null ? "" : name.replaceFirst("^/+", "")).normalize().toString();
    }

    static String parent(String p) {
        int i = p.lastIndexOf('/');
        return i <= 0 ? "/" : p.substring(0, i);
    }

    static List<String> under(Srv s, String p) {
        return s.files.keySet().stream().filter(k -> p.equals("/") || k.equals(p) || k.startsWith(p + "/")).toList();
    }

    static boolean ignores(String pattern, String path) {
        String pat = pattern.trim().replaceAll("^/+|/+$", ""), rel = path.substring(1); // "logs/" is the folder logs
        return !pat.isEmpty() && (rel.equals(pat) || rel.startsWith(pat + "/") || FileSystems.getDefault().getPathMatcher("glob:" + pat).matches(Path.of(rel)));
    }

    static void mkdirs(Srv s, String p) {
        for (; !p.equals("/"); p = parent(p)) {
            Node n = s.files.get(p);
            if (n != null && n.data != null) throw err(409, p + " is a file");
            if (n == null) s.files.put(p, new Node(null, "755"));
        }
    }

    static void write(Srv s, String p, byte[] data) {
        if (p.equals("/")) throw err(422, "A file path is required");
        mkdirs(s, parent(p));
        Node n = s.files.get(p);
        if (n != null && n.data == null) throw err(409, p + " is a folder");
        if (n == null) s.files.put(p, new Node(data, "644"));
        else {
            n.data = data;
            n.modified = now();
        }
    }

    static Node file(Srv s, String p) {
        Node n = s.files.get(p);
        if (n == null || n.data == null) throw err(404, "No file " + p);
        return n;
    }

    static byte[] zip(Srv s, String root, List<String> paths) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String p : paths) {
                Node n = s.files.get(p);
                String name = p.substring(root.equals("/") ? 1 : root.length() + 1);
                zip.putNextEntry(new ZipEntry(n.data == null ? name + "/" : name));
                if (n.data != null) zip.write(n.data);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static Map<String, byte[]> unzip(byte[] data) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.put(e.getName(), zip.readAllBytes());
        }
        return entries;
    }

    static int unzip(Srv s, String root, byte[] data) throws IOException {
        Map<String, byte[]> entries = unzip(data);
        entries.forEach((name, bytes) -> {
            if (name.endsWith("/")) mkdirs(s, norm(root, name));
            else write(s, norm(root, name), bytes);
        });
        return entries.size();
    }
}

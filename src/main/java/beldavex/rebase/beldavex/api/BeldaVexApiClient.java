/*
 * Wraps an HTTP JSON API in asynchronous methods. Each method builds one java.net.http request
 * from the current baseUrl and bearer token, sends it with the shared HttpClient, and maps the
 * reply to a model, string, map, list or null. Most methods fail fast with IllegalStateException
 * while no token is set, so setToken must run before them; validateToken instead completes with
 * false, and isUsernameAvailable sends no header. Every reply passed through handleResponse is
 * checked there first: 401 invokes the application's session-expiration handler and fails the
 * future, 429 fails it, and other statuses go on to the method's own mapping. The private getList,
 * post, put and delete helpers hold the repeated request shapes used by the simpler endpoints.
 */
package beldavex.rebase.beldavex.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.BeldaVexAccount;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rebase.beldavex.api.models.ServerModels;

/**
 * One instance holds mutable baseUrl and token fields that are read each time a request is built.
 * Changing them affects only requests created afterwards; futures already in flight keep the URI
 * and header they were built with.
 */
public class BeldaVexApiClient {
    /**
     * Every method appends a path that starts with "/", so this value must not end with a slash,
     * or requests carry a doubled separator.
     */
    private String baseUrl = "https://api.service.example/api";
    /**
     * Null until setToken is called. Most methods test only for null, so a blank token still sends
     * an Authorization header of just "Bearer "; only isUsernameAvailable also treats a blank
     * token as absent.
     */
    private String token;
    /**
     * One client is shared by every request and built with default settings, so the per-request
     * timeouts set on a few calls below are the only time limits this class applies.
     */
    private final HttpClient client = HttpClient.newHttpClient();
    /**
     * A default Gson, shared for all serialization, so model field names map directly to JSON keys
     * with no renaming policy.
     */
    private final Gson gson = new Gson();

    /**
     * No validation happens here; a malformed value surfaces later as an IllegalArgumentException
     * from URI.create, thrown synchronously by whichever method builds the next request.
     */
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    /**
     * Passing null returns the client to the unauthenticated state, in which most methods fail
     * before sending anything.
     */
    public void setToken(String token) { this.token = token; }

    /**
     * Probes the same /user/data endpoint as getAllUserData but skips handleResponse, so a 401
     * here yields false without triggering session expiration. Any status other than 401 or 403
     * counts as valid: 200, 404 or 500 all give true. Transport errors fail the future instead of
     * giving false.
     */
    public CompletableFuture<Boolean> validateToken() {
        if (token == null) return CompletableFuture.completedFuture(false);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/user/data"))
                .header("Authorization", "Bearer " + token)
                .GET().build();

        // The body is discarded because only the status code decides the result.
        return client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenApply(res -> res.statusCode() != 401 && res.statusCode() != 403);
    }

    /**
     * Returns the whole key/value store as a string map. Any non-200 status that gets past
     * handleResponse resolves to an empty, unmodifiable map rather than failing.
     */
    public CompletableFuture<Map<String, String>> getAllUserData() {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/user/data"))
                .header("Authorization", "Bearer " + token)
                .GET().build();

        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(res -> {
                    if (res.statusCode() == 200) {
                        // The anonymous TypeToken subclass keeps the Map<String, String> type
                        // arguments at runtime, so Gson can build a typed map despite erasure.
                        return gson.fromJson(res.body(), new TypeToken<Map<String, String>>(){}.getType());
                    }
                    return Collections.emptyMap();
                });
    }

    /**
     * Requests a per-server token by POSTing {"server": serverIdentifier}. A null or blank
     * identifier fails before any request is sent.
     */
    public CompletableFuture<String> getSftpToken(String serverIdentifier) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        if (serverIdentifier == null || serverIdentifier.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Server identifier is required"));
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/sftp/token"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(Map.of("server", serverIdentifier))))
                .build();

        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(res -> {
                    if (res.statusCode() == 200) {
                        Map<String, String> map = gson.fromJson(res.body(), new TypeToken<Map<String, String>>(){}.getType());
                        // Returns the "token" entry, or null if the 200 body lacks it; non-200
                        // statuses also yield null.
                        return map.get("token");
                    }
                    return null;
                });
    }

    /**
     * Deserializes the account on 200. Any other status passing handleResponse yields null, so
     * callers must handle a null account.
     */
    public CompletableFuture<BeldaVexAccount> getAccount() {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/account"))
                .header("Authorization", "Bearer " + token)
                .GET().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), BeldaVexAccount.class) : null);
    }

    /**
     * Runs without a token. A null username completes with false immediately and makes no request.
     */
    public CompletableFuture<Boolean> isUsernameAvailable(String username) {
        if (username == null) return CompletableFuture.completedFuture(false);
        HttpRequest.Builder req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/account/availability?username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)))
                .GET();

        // The auth header is optional here and only sent when a token is set
        if (token != null && !token.isBlank()) {
            req.header("Authorization", "Bearer " + token);
        }

        HttpRequest request = req.build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() != 200) return false;
                    // Parsing with raw Map.class leaves values as Gson's default types: JSON
                    // booleans become Boolean, numbers Double, strings String.
                    Map<String, Object> resp = gson.fromJson(r.body(), Map.class);
                    Object available = resp.get("available");
                    // A Boolean is used directly. Anything else goes through parseBoolean on its
                    // text, so the string "TRUE" gives true, while a missing key becomes "null"
                    // and gives false.
                    return available instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(available));
                });
    }

    /**
     * Only non-null arguments are put in the PUT body, so passing null leaves that attribute out;
     * with both null the body is {}.
     */
    public CompletableFuture<BeldaVexAccount> updateAccount(String username, String displayName) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        Map<String, Object> body = new HashMap<>();
        if (username != null) body.put("username", username);
        if (displayName != null) body.put("displayName", displayName);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/account"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();

        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), BeldaVexAccount.class) : null);
    }

    /**
     * Builds a single-part multipart/form-data body by hand. A null or zero-length byte array
     * fails before any request is made.
     */
    public CompletableFuture<BeldaVexAccount> uploadAvatar(byte[] bytes, String contentType, String filename) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        if (bytes == null || bytes.length == 0) return CompletableFuture.failedFuture(new IllegalArgumentException("Empty file"));
        // The boundary is derived from the clock on each call. It only has to not occur inside the
        // image bytes for the server to split the part correctly.
        String boundary = "----BeldaVexBoundary" + System.currentTimeMillis();
        String lineBreak = "\r\n";
        // The part header is the boundary line, a Content-Disposition naming the form field
        // "file", the Content-Type, then a blank line. The filename defaults to avatar.png and the
        // type to image/png when null.
        String header = "--" + boundary + lineBreak +
                "Content-Disposition: form-data; name=\"file\"; filename=\"" + (filename != null ? filename : "avatar.png") + "\"" + lineBreak +
                "Content-Type: " + (contentType != null ? contentType : "image/png") + lineBreak + lineBreak;
        // The closing delimiter starts with CRLF so the payload ends before it, and the trailing
        // "--" marks the final part.
        String footer = lineBreak + "--" + boundary + "--" + lineBreak;

        byte[] headerBytes = header.getBytes(StandardCharsets.UTF_8);
        byte[] footerBytes = footer.getBytes(StandardCharsets.UTF_8);
        // The body length is the sum of the three pieces. For example, a 120-byte header, 5000
        // image bytes and a 40-byte footer give 5160 bytes, with the image copied at offset 120
        // and the footer at offset 5120.
        byte[] body = new byte[headerBytes.length + bytes.length + footerBytes.length];
        System.arraycopy(headerBytes, 0, body, 0, headerBytes.length);
        System.arraycopy(bytes, 0, body, headerBytes.length, bytes.length);
        System.arraycopy(footerBytes, 0, body, headerBytes.length + bytes.length, footerBytes.length);

        // The Content-Type header carries the same boundary string, which the server needs to find
        // the part inside the body.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/account/avatar"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();

        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), BeldaVexAccount.class) : null);
    }

    /**
     * Returns the account the server replies with on 200, otherwise null.
     */
    public CompletableFuture<BeldaVexAccount> deleteAvatar() {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/account/avatar"))
                .header("Authorization", "Bearer " + token)
                .DELETE().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), BeldaVexAccount.class) : null);
    }

    public CompletableFuture<Void> logout() {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Reads the "url" field of the JSON reply; a non-200 status gives null.
     */
    public CompletableFuture<String> getLogoutUrl() {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/auth/logout-url"))
                .header("Authorization", "Bearer " + token)
                .GET().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        Map<String, String> map = gson.fromJson(r.body(), new TypeToken<Map<String, String>>(){}.getType());
                        return map.get("url");
                    }
                    return null;
                });
    }

    /**
     * Stores value as a text/plain body under /user/data/{key}. The key is appended as-is, so it
     * must already be a valid path segment. The reply is discarded, and the future completes with
     * null for any status that passes handleResponse.
     */
    public CompletableFuture<Void> setUserData(String key, String value) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/user/data/" + key))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "text/plain")
                .PUT(HttpRequest.BodyPublishers.ofString(value))
                .build();

        return client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenApply(this::handleResponse)
                .thenApply(res -> null);
    }

    /**
     * Returns the raw response body as the value without parsing it, or null for a non-200 status.
     */
    public CompletableFuture<String> getUserData(String key) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/user/data/" + key))
                .header("Authorization", "Bearer " + token)
                .GET().build();

        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(res -> {
                    if (res.statusCode() == 200) {
                        return res.body();
                    }
                    return null;
                });
    }

    /**
     * Goes through getList, so a non-200 status gives an empty list rather than a failure.
     */
    public CompletableFuture<List<FeedbackModels.Channel>> getChannels() {
        return getList("/feedback/channels", new TypeToken<List<FeedbackModels.Channel>>(){});
    }

    /**
     * Map.of rejects null keys and values with NullPointerException, so name, projectKey and
     * description must all be non-null. That exception is thrown by this call itself, not
     * delivered through the future.
     */
    public CompletableFuture<Void> createChannel(String name, String projectKey, String description) {
        return post("/feedback/channels", Map.of("name", name, "projectKey", projectKey, "description", description));
    }

    public CompletableFuture<List<FeedbackModels.Category>> getCategories(String channelId) {
        return getList("/feedback/channels/" + channelId + "/categories", new TypeToken<List<FeedbackModels.Category>>(){});
    }

    /**
     * The ratings and statuses lists are serialized as JSON arrays. All four arguments must be
     * non-null for Map.of.
     */
    public CompletableFuture<Void> createCategory(String channelId, String name, String ratingLabel, List<String> ratings, List<String> statuses) {
        return post("/feedback/channels/" + channelId + "/categories", Map.of(
                "name", name,
                "ratingLabel", ratingLabel,
                "ratings", ratings,
                "statuses", statuses
        ));
    }

    public CompletableFuture<List<FeedbackModels.Post>> getPosts(String categoryId) {
        return getList("/feedback/categories/" + categoryId + "/posts", new TypeToken<List<FeedbackModels.Post>>(){});
    }

    public CompletableFuture<List<FeedbackModels.Comment>> getComments(String postId) {
        return getList("/feedback/posts/" + postId + "/comments", new TypeToken<List<FeedbackModels.Comment>>(){});
    }

    public CompletableFuture<Void> createPost(String categoryId, String title, String content, String rating) {
        // Two map shapes exist because Map.of cannot hold a null rating. With rating null the body
        // has only title and content; otherwise rating is added as a third entry.
        return post("/feedback/categories/" + categoryId + "/posts", rating == null ? Map.of("title", title, "content", content) : Map.of("title", title, "content", content, "rating", rating));
    }

    public CompletableFuture<Void> createComment(String postId, String content) {
        return post("/feedback/posts/" + postId + "/comments", Map.of("content", content));
    }

    /**
     * Uses PUT through the put helper, while the other feedback writes here use POST or DELETE.
     */
    public CompletableFuture<Void> updatePostStatus(String postId, String status) {
        return put("/feedback/posts/" + postId + "/status", Map.of("status", status));
    }

    public CompletableFuture<Void> deletePost(String postId) {
        return delete("/feedback/posts/" + postId);
    }

    public CompletableFuture<Void> deleteComment(String commentId) {
        return delete("/feedback/comments/" + commentId);
    }

    /**
     * The reason goes through Map.of, so it must be non-null.
     */
    public CompletableFuture<Void> banUser(String userId, String reason) {
        return post("/feedback/users/" + userId + "/ban", Map.of("reason", reason));
    }

    public CompletableFuture<List<FeedbackModels.Notification>> getNotifications() {
        return getList("/notifications", new TypeToken<List<FeedbackModels.Notification>>(){});
    }

    /**
     * Sends the empty JSON object {} as the body, because post always serializes one.
     */
    public CompletableFuture<Void> markNotificationRead(String id) {
        return post("/notifications/" + id + "/read", Map.of());
    }

    /**
     * Sets an 8-second request timeout, as getServerStatus and getServerWebsocket also do. If it
     * elapses, the future fails with HttpTimeoutException rather than returning null.
     */
    public CompletableFuture<ServerModels.ServerStats> getServerResources(String serverId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/resources"))
                .header("Authorization", "Bearer " + token)
                .timeout(Duration.ofSeconds(8))
                .GET().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.ServerStats.class) : null);
    }

    /**
     * Same shape as getServerResources: deserializes ServerModels.ServerStatus on 200 and returns
     * null otherwise.
     */
    public CompletableFuture<ServerModels.ServerStatus> getServerStatus(String serverId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/status"))
                .header("Authorization", "Bearer " + token)
                .timeout(Duration.ofSeconds(8))
                .GET().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.ServerStatus.class) : null);
    }

    /**
     * Deserializes ServerModels.WebsocketData on 200 and returns null otherwise, with the same
     * 8-second timeout.
     */
    public CompletableFuture<ServerModels.WebsocketData> getServerWebsocket(String serverId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/websocket"))
                .header("Authorization", "Bearer " + token)
                .timeout(Duration.ofSeconds(8))
                .GET().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.WebsocketData.class) : null);
    }

    /**
     * Goes through getList, so a non-200 status yields an empty server list.
     */
    public CompletableFuture<List<ServerModels.ClientServerView>> getServers() {
        return getList("/servers", new TypeToken<List<ServerModels.ClientServerView>>(){});
    }

    /**
     * The signal is sent verbatim as {"signal": ...}; this method makes no check on its value.
     */
    public CompletableFuture<Void> setServerPower(String serverId, String signal) {
        return post("/servers/" + serverId + "/power", Map.of("signal", signal));
    }

    public CompletableFuture<Void> sendServerCommand(String serverId, String command) {
        return post("/servers/" + serverId + "/command", Map.of("command", command));
    }

    public CompletableFuture<List<ServerModels.Backup>> getBackups(String serverId) {
        return getList("/servers/" + serverId + "/backups", new TypeToken<List<ServerModels.Backup>>(){});
    }

    public CompletableFuture<List<ServerModels.Subuser>> getSubusers(String serverId) {
        return getList("/servers/" + serverId + "/users", new TypeToken<List<ServerModels.Subuser>>(){});
    }

    /**
     * Unlike getList, this sets a 20-second timeout and turns a non-200 status into a
     * RuntimeException carrying extractErrorMessage's text, so failures are not reported as an
     * empty list.
     */
    public CompletableFuture<List<ServerModels.Allocation>> getAllocations(String serverId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/allocations"))
                .header("Authorization", "Bearer " + token)
                .timeout(Duration.ofSeconds(20))
                .GET().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        return gson.fromJson(r.body(), new TypeToken<List<ServerModels.Allocation>>(){}.getType());
                    } else {
                        // For example, the body {"message":"limit"} produces "Ports failed:
                        // limit".
                        throw new RuntimeException("Ports failed: " + extractErrorMessage(r.body()));
                    }
                });
    }

    /**
     * Returns null for any status other than 200 that passes handleResponse.
     */
    public CompletableFuture<ServerModels.SystemPermissions> getSystemPermissions() {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/system/permissions"))
                .header("Authorization", "Bearer " + token)
                .GET().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.SystemPermissions.class) : null);
    }

    /**
     * Success is 201 here, not 200; any other status resolves to null. A null permissions list is
     * sent as an empty JSON array.
     */
    public CompletableFuture<ServerModels.Subuser> createSubuser(String serverId, String email, List<String> permissions) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/users"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(Map.of("email", email, "permissions", permissions == null ? List.<String>of() : permissions))))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 201 ? gson.fromJson(r.body(), ServerModels.Subuser.class) : null);
    }

    /**
     * Updates with a POST to the subuser's own path and expects 200. A null permissions list again
     * becomes [].
     */
    public CompletableFuture<ServerModels.Subuser> updateSubuser(String serverId, String subuserUuid, List<String> permissions) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/users/" + subuserUuid))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(Map.of("permissions", permissions == null ? List.<String>of() : permissions))))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.Subuser.class) : null);
    }

    public CompletableFuture<Void> deleteSubuser(String serverId, String subuserUuid) {
        return delete("/servers/" + serverId + "/users/" + subuserUuid);
    }

    /**
     * Posts an empty JSON object and expects 201 with the new allocation; other statuses give
     * null.
     */
    public CompletableFuture<ServerModels.Allocation> createAllocation(String serverId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/allocations"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{}"))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 201 ? gson.fromJson(r.body(), ServerModels.Allocation.class) : null);
    }

    /**
     * A null notes value is sent as an empty string because Map.of forbids nulls. The primary flag
     * is boxed and serialized as a JSON boolean.
     */
    public CompletableFuture<ServerModels.Allocation> updateAllocation(String serverId, Integer allocationId, String notes, boolean primary) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/allocations/" + allocationId))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(Map.of("notes", notes == null ? "" : notes, "primary", primary))))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.Allocation.class) : null);
    }

    /**
     * The allocationId is concatenated as its decimal text, so 42 gives /allocations/42.
     */
    public CompletableFuture<Void> deleteAllocation(String serverId, Integer allocationId) {
        return delete("/servers/" + serverId + "/allocations/" + allocationId);
    }

    /**
     * The query is URL-encoded and must be non-null, because URLEncoder.encode throws on null
     * before any request is made.
     */
    public CompletableFuture<List<ServerModels.BeldaVexUserInfo>> searchUsers(String query) {
        return getList("/users/search?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8), new TypeToken<List<ServerModels.BeldaVexUserInfo>>(){});
    }

    /**
     * Builds a typed CreateBackupRequest instead of a map, so, unlike the Map.of helpers, a null
     * name or ignored list does not throw while the body is built. The token check comes after, so
     * this object is built even when the call then fails.
     */
    public CompletableFuture<ServerModels.Backup> createBackup(String serverId, String name, List<String> ignored, boolean locked) {
        ServerModels.CreateBackupRequest req = new ServerModels.CreateBackupRequest();
        req.name = name;
        req.ignored = ignored;
        req.isLocked = locked;
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/backups"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(req)))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    // Both 201 and 200 count as success. Any other status fails the future with
                    // the server's message from extractErrorMessage.
                    if (r.statusCode() == 201 || r.statusCode() == 200) {
                        return gson.fromJson(r.body(), ServerModels.Backup.class);
                    }
                    throw new RuntimeException("Backup failed: " + extractErrorMessage(r.body()));
                });
    }

    /**
     * Picks readable error text from a response body: a non-blank "message" field, else a
     * non-blank "error" field, else the body itself. A null or blank body gives a fixed text.
     * Parse failures, such as a plain-text or array body, are caught and fall back to the raw
     * body. For example, {"error":"denied"} yields "denied", while "Bad Gateway" is returned
     * unchanged.
     */
    private String extractErrorMessage(String body) {
        if (body == null || body.isBlank()) return "No response from server";
        try {
            Map<String, Object> map = gson.fromJson(body, new TypeToken<Map<String, Object>>(){}.getType());
            Object message = map.get("message");
            // Values are converted with toString, and Gson reads JSON numbers as Double here, so a
            // numeric message 5 comes back as "5.0".
            if (message != null && !message.toString().isBlank()) return message.toString();
            Object error = map.get("error");
            if (error != null && !error.toString().isBlank()) return error.toString();
        } catch (Exception ignored) {
        }
        return body;
    }

    public CompletableFuture<Void> deleteBackup(String serverId, String backupUuid) {
        return delete("/servers/" + serverId + "/backups/" + backupUuid);
    }

    /**
     * The truncate flag is sent as a JSON boolean in {"truncate": ...}.
     */
    public CompletableFuture<Void> restoreBackup(String serverId, String backupUuid, boolean truncate) {
        return post("/servers/" + serverId + "/backups/" + backupUuid + "/restore", Map.of("truncate", truncate));
    }

    /**
     * Posts {} and returns the backup the server replies with on 200, otherwise null.
     */
    public CompletableFuture<ServerModels.Backup> toggleBackupLock(String serverId, String backupUuid) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/backups/" + backupUuid + "/lock"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{}"))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.Backup.class) : null);
    }

    /**
     * Reads the "url" field of the 200 reply; a non-200 status gives null.
     */
    public CompletableFuture<String> getBackupDownloadUrl(String serverId, String backupUuid) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/backups/" + backupUuid + "/download"))
                .header("Authorization", "Bearer " + token)
                .GET().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        Map<String, String> map = gson.fromJson(r.body(), new TypeToken<Map<String, String>>(){}.getType());
                        return map.get("url");
                    }
                    return null;
                });
    }

    /**
     * Returns the config as a generic map whose nested objects are Gson's default maps and lists.
     * A non-200 status gives an empty map.
     */
    public CompletableFuture<Map<String, Object>> getServerStartupConfig(String serverId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/config"))
                .header("Authorization", "Bearer " + token)
                .GET().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), new TypeToken<Map<String, Object>>(){}.getType()) : Collections.emptyMap());
    }

    /**
     * Sent with PUT through the put helper. Both key and value must be non-null for Map.of.
     */
    public CompletableFuture<Void> updateServerStartupVariable(String serverId, String key, String value) {
        return put("/servers/" + serverId + "/config/variable", Map.of("key", key, "value", value));
    }

    /**
     * The JSON key is the snake_case docker_image, unlike the camelCase keys used elsewhere in
     * this class.
     */
    public CompletableFuture<Void> updateServerDockerImage(String serverId, String dockerImage) {
        return post("/servers/" + serverId + "/docker-image", Map.of("docker_image", dockerImage));
    }

    public CompletableFuture<Void> renameServer(String serverId, String newName) {
        return post("/servers/" + serverId + "/rename", Map.of("name", newName));
    }

    /**
     * Sends an empty JSON object {} because post always serializes a body.
     */
    public CompletableFuture<Void> reinstallServer(String serverId) {
        return post("/servers/" + serverId + "/reinstall", Map.of());
    }

    /**
     * A HashMap is used so provider, projectId, versionId and downloadUrl may be null without
     * throwing. minecraftVersion and software are included only when non-null, and
     * modpackResolutionId only when it is also non-blank.
     */
    public CompletableFuture<Void> installModpack(String serverId, String provider, String projectId, String versionId, String downloadUrl, String minecraftVersion, String software, String modpackResolutionId) {
        Map<String, String> body = new HashMap<>();
        body.put("provider", provider);
        body.put("projectId", projectId);
        body.put("versionId", versionId);
        body.put("downloadUrl", downloadUrl);
        if (minecraftVersion != null) body.put("minecraftVersion", minecraftVersion);
        if (software != null) body.put("software", software);
        if (modpackResolutionId != null && !modpackResolutionId.isBlank()) body.put("modpackResolutionId", modpackResolutionId);
        return post("/servers/" + serverId + "/modpack/install", body);
    }

    /**
     * Uses the same body shape as installModpack plus an optional fileId, posted to a path not
     * tied to any server. A non-200 reply fails with a fixed message that drops the server's error
     * text.
     */
    public CompletableFuture<ServerModels.ModpackPreflightResponse> preflightModpackInstall(String provider, String projectId, String versionId, String fileId, String downloadUrl, String minecraftVersion, String software) {
        Map<String, String> body = new HashMap<>();
        body.put("provider", provider);
        body.put("projectId", projectId);
        body.put("versionId", versionId);
        if (fileId != null) body.put("fileId", fileId);
        body.put("downloadUrl", downloadUrl);
        if (minecraftVersion != null) body.put("minecraftVersion", minecraftVersion);
        if (software != null) body.put("software", software);
        
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/modpacks/preflight"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        return gson.fromJson(r.body(), ServerModels.ModpackPreflightResponse.class);
                    }
                    throw new RuntimeException("Failed To Resolve Downloads");
                });
    }

    /**
     * All four values go through Map.of and must be non-null.
     */
    public CompletableFuture<Void> pullFile(String serverId, String url, String directory, String filename) {
        return post("/servers/" + serverId + "/files/pull", Map.of("url", url, "directory", directory, "filename", filename));
    }

    public CompletableFuture<Void> decompressFile(String serverId, String root, String file) {
        return post("/servers/" + serverId + "/files/decompress", Map.of("root", root, "file", file));
    }

    /**
     * The files list is sent as a JSON array next to root; both must be non-null.
     */
    public CompletableFuture<Void> deleteFiles(String serverId, String root, List<String> files) {
        return post("/servers/" + serverId + "/files/delete", Map.of("root", root, "files", files));
    }

    /**
     * The directory is URL-encoded into the query, so "/world nether" becomes "%2Fworld+nether". A
     * non-200 status gives an empty list.
     */
    public CompletableFuture<List<ServerModels.PteroFileObjectAttributes>> listFiles(String serverId, String directory) {
        return getList("/servers/" + serverId + "/files/list?directory=" + URLEncoder.encode(directory, StandardCharsets.UTF_8), new TypeToken<List<ServerModels.PteroFileObjectAttributes>>() {
        });
    }

    /**
     * Returns the body decoded by BodyHandlers.ofString, which uses the charset from the response
     * Content-Type and UTF-8 when none is given, or null for a non-200 status.
     */
    public CompletableFuture<String> getFileContent(String serverId, String path) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/files/content?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8)))
                .header("Authorization", "Bearer " + token)
                .GET().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? r.body() : null);
    }

    /**
     * Reads the "url" field of the 200 reply; any other status gives null.
     */
    public CompletableFuture<String> getFileDownloadUrl(String serverId, String path) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/files/download?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8)))
                .header("Authorization", "Bearer " + token)
                .GET().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        Map<String, String> map = gson.fromJson(r.body(), new TypeToken<Map<String, String>>() {
                        }.getType());
                        return map.get("url");
                    }
                    return null;
                });
    }

    /**
     * Deserializes ServerModels.ReSyncConfig on 200, otherwise returns null.
     */
    public CompletableFuture<ServerModels.ReSyncConfig> getReSyncConfig(String serverId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/resync/config"))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.ReSyncConfig.class) : null);
    }

    /**
     * Returns the "apiKey" field of the 200 reply, or null for any other status.
     */
    public CompletableFuture<String> getReSyncApiKey(String serverId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/resync/api-key"))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        Map<String, String> map = gson.fromJson(r.body(), Map.class);
                        return map.get("apiKey");
                    }
                    return null;
                });
    }

    /**
     * Does not fail on an error status that passes handleResponse. 200 or 201 give the parsed
     * result, while any other status builds a local result with success false and message
     * "ProvisionFailed", so callers check result.success rather than catching.
     */
    public CompletableFuture<ServerModels.ReSyncProvisionResult> provisionReSync(String serverId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/resync/provision"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{}"))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200 || r.statusCode() == 201) {
                        return gson.fromJson(r.body(), ServerModels.ReSyncProvisionResult.class);
                    }
                    ServerModels.ReSyncProvisionResult result = new ServerModels.ReSyncProvisionResult();
                    result.success = false;
                    result.message = "ProvisionFailed";
                    return result;
                });
    }

    /**
     * Writes content as the raw text/plain body, with the target path in the query. The content
     * must be non-null for BodyPublishers.ofString, and the reply body is discarded.
     */
    public CompletableFuture<Void> writeFile(String serverId, String path, String content) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/servers/" + serverId + "/files/write?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8)))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "text/plain")
                .POST(HttpRequest.BodyPublishers.ofString(content))
                .build();

        return client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenApply(this::handleResponse)
                .thenApply(res -> null);
    }

    /**
     * Gson serializes the rename items as a JSON array of objects under "files".
     */
    public CompletableFuture<Void> renameFiles(String serverId, String root, List<ServerModels.PteroFileRenameItem> files) {
        return post("/servers/" + serverId + "/files/rename", Map.of("root", root, "files", files));
    }

    public CompletableFuture<Void> copyFile(String serverId, String location) {
        return post("/servers/" + serverId + "/files/copy", Map.of("location", location));
    }

    public CompletableFuture<Void> createFolder(String serverId, String root, String name) {
        return post("/servers/" + serverId + "/files/create-folder", Map.of("root", root, "name", name));
    }

    /**
     * The chmod items are serialized the same way, as an array of objects under "files".
     */
    public CompletableFuture<Void> chmodFiles(String serverId, String root, List<ServerModels.PteroFileChmodItem> files) {
        return post("/servers/" + serverId + "/files/chmod", Map.of("root", root, "files", files));
    }

    /**
     * The post helper discards the reply body, so nothing about the created archive is returned to
     * the caller.
     */
    public CompletableFuture<Void> compressFiles(String serverId, String root, List<String> files) {
        return post("/servers/" + serverId + "/files/compress", Map.of("root", root, "files", files));
    }

    public CompletableFuture<List<ServerModels.Plan>> getPlans() {
        return getList("/plans", new TypeToken<List<ServerModels.Plan>>() {
        });
    }

    /**
     * Each entry is a generic map because no model type is used, so numbers inside it come back as
     * Double.
     */
    public CompletableFuture<List<Map<String, Object>>> getPendingModpackInstalls() {
        return getList("/billing/pending-modpack-installs", new TypeToken<List<Map<String, Object>>>() {
        });
    }

    public CompletableFuture<List<ServerModels.ReProxyDomain>> listReProxyDomains() {
        return getList("/reproxy/domains", new TypeToken<List<ServerModels.ReProxyDomain>>() {
        });
    }

    /**
     * A non-200 status fails the future with extractErrorMessage text instead of returning null.
     */
    public CompletableFuture<ServerModels.ReProxySummary> getReProxySummary() {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/reproxy/summary"))
                .header("Authorization", "Bearer " + token)
                .GET().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        return gson.fromJson(r.body(), ServerModels.ReProxySummary.class);
                    }
                    throw new RuntimeException("ReProxy summary failed: " + extractErrorMessage(r.body()));
                });
    }

    /**
     * Accepts 200 or 201 as success; other statuses fail with the server's message.
     */
    public CompletableFuture<ServerModels.ReProxyDomain> createReProxyDomain(String subdomain) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/reproxy/domains"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(Map.of("subdomain", subdomain))))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200 || r.statusCode() == 201) {
                        return gson.fromJson(r.body(), ServerModels.ReProxyDomain.class);
                    }
                    throw new RuntimeException("Domain failed: " + extractErrorMessage(r.body()));
                });
    }

    /**
     * localPort is boxed to Integer for Map.of and sent as a JSON number. Only 200 counts as
     * success here.
     */
    public CompletableFuture<ServerModels.ReProxyStartTunnelResponse> startReProxyTunnel(String domainId, int localPort, String protocol) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/reproxy/tunnels/start"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(Map.of("domainId", domainId, "localPort", localPort, "protocol", protocol))))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        return gson.fromJson(r.body(), ServerModels.ReProxyStartTunnelResponse.class);
                    }
                    throw new RuntimeException("ReProxy failed: " + extractErrorMessage(r.body()));
                });
    }

    /**
     * Posts an empty object; the reply is discarded.
     */
    public CompletableFuture<Void> stopReProxyTunnel(String tunnelId) {
        return post("/reproxy/tunnels/" + tunnelId + "/stop", Map.of());
    }

    /**
     * Reads the body as a string, unlike the discarding delete helper, so a status other than 200
     * or 204 can report the server's message. thenAccept completes with null on success.
     */
    public CompletableFuture<Void> deleteReProxyDomain(String domainId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/reproxy/domains/" + domainId))
                .header("Authorization", "Bearer " + token)
                .DELETE().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenAccept(r -> {
                    if (r.statusCode() != 204 && r.statusCode() != 200) {
                        throw new RuntimeException("Delete failed: " + extractErrorMessage(r.body()));
                    }
                });
    }

    public CompletableFuture<List<ServerModels.ReProxyTunnel>> listReProxyTunnels() {
        return getList("/reproxy/tunnels", new TypeToken<List<ServerModels.ReProxyTunnel>>() {
        });
    }

    /**
     * Deserializes one ServerModels.ReProxyTunnel on 200, otherwise returns null.
     */
    public CompletableFuture<ServerModels.ReProxyTunnel> getReProxyTunnel(String tunnelId) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/reproxy/tunnels/" + tunnelId))
                .header("Authorization", "Bearer " + token)
                .GET().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), ServerModels.ReProxyTunnel.class) : null);
    }

    /**
     * Shortcut that returns only the CheckoutResponse url and passes null for
     * pendingModpackInstall. It inherits the full overload's failure on a non-200 status.
     */
    public CompletableFuture<String> createCheckoutSession(String serverName, String planName, Integer eggId, Map<String, String> environment, Map<String, String> fileConfigs, String subdomain) {
        return createCheckoutSessionDetails(serverName, planName, eggId, environment, fileConfigs, null, subdomain).thenApply(resp -> resp.url);
    }

    /**
     * Delegates with javaDockerImage set to null.
     */
    public CompletableFuture<ServerModels.CheckoutResponse> createCheckoutSessionDetails(
            String serverName,
            String planName,
            Integer eggId,
            Map<String, String> environment,
            Map<String, String> fileConfigs,
            Map<String, Object> pendingModpackInstall,
            String subdomain) {
        return createCheckoutSessionDetails(serverName, planName, eggId, environment, fileConfigs, pendingModpackInstall, subdomain, null);
    }

    /**
     * Delegates with customPlan set to null.
     */
    public CompletableFuture<ServerModels.CheckoutResponse> createCheckoutSessionDetails(
            String serverName,
            String planName,
            Integer eggId,
            Map<String, String> environment,
            Map<String, String> fileConfigs,
            Map<String, Object> pendingModpackInstall,
            String subdomain,
            String javaDockerImage) {
        return createCheckoutSessionDetails(serverName, planName, eggId, environment, fileConfigs, pendingModpackInstall, subdomain, javaDockerImage, null);
    }

    /**
     * Only this overload builds the request; the shorter ones fill trailing parameters with null.
     * serverName, plan, eggId and environment are always put, even when null. fileConfigs and
     * pendingModpackInstall are put when non-null, and subdomain and javaDockerImage only when
     * non-blank.
     */
    public CompletableFuture<ServerModels.CheckoutResponse> createCheckoutSessionDetails(
            String serverName,
            String planName,
            Integer eggId,
            Map<String, String> environment,
            Map<String, String> fileConfigs,
            Map<String, Object> pendingModpackInstall,
            String subdomain,
            String javaDockerImage,
            ServerModels.CustomPlanRequest customPlan) {
        Map<String, Object> body = new HashMap<>();
        body.put("serverName", serverName);
        body.put("plan", planName);
        body.put("eggId", eggId);
        body.put("environment", environment);
        if (fileConfigs != null) body.put("fileConfigs", fileConfigs);
        if (pendingModpackInstall != null) body.put("pendingModpackInstall", pendingModpackInstall);
        if (subdomain != null && !subdomain.isBlank()) body.put("subdomain", subdomain);
        if (javaDockerImage != null && !javaDockerImage.isBlank()) body.put("javaDockerImage", javaDockerImage);
        // Only the memory size of customPlan is sent, under customMemoryMb; a memoryMb of 4096
        // adds "customMemoryMb": 4096.
        if (customPlan != null) body.put("customMemoryMb", customPlan.memoryMb);

        // The token check comes after the body is assembled, so an unauthenticated call still
        // builds the map before failing.
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/billing/checkout"))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> {
                    if (r.statusCode() == 200) {
                        return gson.fromJson(r.body(), ServerModels.CheckoutResponse.class);
                    }
                    // Unlike the other failures here, the raw body goes into the message without
                    // passing through extractErrorMessage.
                    throw new RuntimeException("Checkout failed: " + r.body());
                });
    }

    /**
     * Generic GET for list endpoints. The caller's anonymous TypeToken carries the element type
     * past erasure. A 200 body is deserialized into that list, and any other status gives an
     * empty, immutable list.
     */
    private <T> CompletableFuture<List<T>> getList(String path, TypeToken<List<T>> type) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + token)
                .GET().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::handleResponse)
                .thenApply(r -> r.statusCode() == 200 ? gson.fromJson(r.body(), type.getType()) : Collections.emptyList());
    }

    /**
     * Serializes body to JSON, discards the reply and completes with null. Apart from
     * handleResponse's 401 and 429 failures, any status, such as 404 or 500, still completes
     * normally.
     */
    private CompletableFuture<Void> post(String path, Object body) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenApply(this::handleResponse)
                .thenApply(r -> null);
    }

    /**
     * Same as post but sends PUT, with identical status handling.
     */
    private CompletableFuture<Void> put(String path, Object body) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenApply(this::handleResponse)
                .thenApply(r -> null);
    }

    /**
     * Sends no body; status handling matches post.
     */
    private CompletableFuture<Void> delete(String path) {
        if (token == null) return CompletableFuture.failedFuture(new IllegalStateException("Not authenticated"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + token)
                .DELETE().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenApply(this::handleResponse)
                .thenApply(r -> null);
    }

    /**
     * Central status gate for every chain that calls it. A 401 calls
     * BeldaVex.getInstance().handleSessionExpiration() before throwing, so that handler runs even
     * if the caller ignores the error; a 429 only throws. These exceptions reach callers wrapped
     * in CompletionException from join, or ExecutionException from get.
     */
    private <T> HttpResponse<T> handleResponse(HttpResponse<T> response) {
        if (response.statusCode() == 401) {
            BeldaVex.getInstance().handleSessionExpiration();
            throw new RuntimeException("Session Expired");
        }
        if (response.statusCode() == 429) {
            throw new RuntimeException("Rate Limit Exceeded");
        }
        return response;
    }
}

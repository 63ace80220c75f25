// Stand-in for the outside services Rebase talks to: one request to the stub server and its answer.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Exchange {
    static final Gson GSON = new Gson();

    /** Thrown by a handler to answer with this status and {"message": ...}. */
    public static class HttpError extends RuntimeException {
        final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public final HttpExchange raw;
    public final String method;
    /** The path below the service's prefix. */
    public final String path;
    public final Map<String, String> query = new HashMap<>();
    public List<String> params = List.of();
    public int status = 200;
    private byte[] body;
    private boolean sent;

    Exchange(HttpExchange raw, String path) {
        this.raw = raw;
        this.method = raw.getRequestMethod();
        this.path = path;
        String q = raw.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) query.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
            }
        }
    }

    static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    public String param(int i) { return params.get(i); }

    public String header(String name) { return raw.getRequestHeaders().getFirst(name); }

    public byte[] body() throws IOException {
        if (body == null) body = raw.getRequestBody().readAllBytes();
        return body;
    }

    public String text() throws IOException { return new String(body(), StandardCharsets.UTF_8); }

    /** The body as a JSON object ({} when empty); 400 when it is not one. */
    public JsonObject json() throws IOException {
        String t = text();
        try {
            JsonObject o = t.isBlank() ? new JsonObject() : GSON.fromJson(t, JsonObject.class);
            return o == null ? new JsonObject() : o;
        } catch (Exception e) {
            throw new HttpError(400, "Body is not a JSON object");
        }
    }

    public boolean isSent() { return sent; }

    public void send(int status, String contentType, byte[] data) throws IOException {
        sent = true;
        if (contentType != null) raw.getResponseHeaders().set("Content-Type", contentType);
        raw.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) raw.getResponseBody().write(data);
    }

    public void json(int status, Object value) throws IOException {
        send(status, "application/json", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    public void html(String page) throws IOException {
        send(200, "text/html; charset=utf-8", ("<!doctype html><html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    public void redirect(String location) throws IOException {
        raw.getResponseHeaders().set("Location", location);
        send(302, null, new byte[0]);
    }

    public void error(int status, String message) throws IOException {
        if (!sent) json(status, Map.of("message", message == null ? "Error" : message));
    }
}

/*
 * Shared HTTP access and JSON readers for the resource providers. send builds a GET or a JSON POST
 * with a common User-Agent and returns the parsed body asynchronously. The readers take a possibly
 * null object and a key and return null, 0 or an empty collection when the value is missing or has
 * another shape, so parsers can read partial answers without checks.
 */
package beldavex.rebase.resource.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/** JSON over HTTP for the providers, and null-safe reads of the answers. */
final class ProviderHttp {
    /**
     * A single client is shared by every provider. It follows redirects and waits at most 15
     * seconds to connect, and each request adds its own 30-second overall timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15)).build();

    private ProviderHttp() {}

    /** GET (body null) or POST of JSON; a non-2xx answer fails with its status. */
    static CompletableFuture<JsonElement> send(String url, String body, String... headers) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).header("User-Agent", "BeldaVex/Rebase");
        // Extra headers come in name-value pairs. A trailing name without a value is ignored, and
        // a pair whose value is null or blank is not sent, so an empty API key adds no header.
        for (int i = 0; i + 1 < headers.length; i += 2) if (headers[i + 1] != null && !headers[i + 1].isBlank()) b.header(headers[i], headers[i + 1]);
        if (body != null) b.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        return CLIENT.sendAsync(b.build(), HttpResponse.BodyHandlers.ofString()).thenApply(r -> {
            // Dividing by 100 keeps the status class: 404 gives 4 and fails, while 204 gives 2 and
            // passes. The IOException is wrapped so the future fails with it as the cause.
            if (r.statusCode() / 100 != 2) throw new CompletionException(new IOException("HTTP " + r.statusCode() + " for " + url));
            return JsonParser.parseString(r.body());
        });
    }

    /**
     * URLEncoder uses form encoding, so a space becomes '+'.
     */
    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // Objects and arrays come back as their JSON text rather than null.
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // A missing value or a non-primitive value counts as 0.
        return e == null || !e.isJsonPrimitive() ? 0 : e.getAsLong();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // A fresh empty array stands in for a missing one, so callers can loop over the result
        // directly.
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : arr(o, key)) if (e.isJsonPrimitive()) out.add(e.getAsString());
        return out;
    }
}

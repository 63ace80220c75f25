// Stand-in for BeldaVex's ReScreen framework (not published): asynchronous HTTP GETs with java.net.http,
// following redirects; a non-2xx answer completes the future exceptionally.
package beldavex.rescreen.util;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class HttpUtils {
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(15)).build();

    private static <T> CompletableFuture<T> send(String url, HttpResponse.BodyHandler<T> handler) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("User-Agent", "ReScreen").GET().build();
            return CLIENT.sendAsync(request, handler).thenApply(r -> {
                if (r.statusCode() / 100 != 2) {
                    throw new CompletionException(new IOException("HTTP " + r.statusCode() + " for " + url));
                }
                return r.body();
            });
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public static CompletableFuture<String> get(String url) { return send(url, HttpResponse.BodyHandlers.ofString()); }

    /** Streams the body into target, replacing what was there. */
    public static CompletableFuture<Void> downloadFile(String url, Path target) {
        return send(url, HttpResponse.BodyHandlers.ofFile(target, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)).thenApply(p -> null);
    }

    public static CompletableFuture<byte[]> downloadToMemory(String url) {
        return send(url, HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Downloads and decodes an image; a null url gives null, as does data ImageIO cannot read. */
    public static CompletableFuture<BufferedImage> loadImage(String url) {
        if (url == null) return CompletableFuture.completedFuture(null);
        return downloadToMemory(url).thenApply(bytes -> {
            try {
                return ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}

/*
 * Opens a URL in the system browser, then polls the user's Downloads folder on its own daemon
 * thread every half second. Once a matching file shows the same path and size on two polls in a
 * row, it is moved to the destination. The returned future completes with the destination, or
 * fails with the I/O error, the interruption, or a TimeoutException when the time limit, counted
 * from the call, runs out.
 */
package beldavex.rebase.util;

import beldavex.rescreen.util.BrowserUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Downloads that only a browser may make: the page opens there, and the file is taken from the user's Downloads folder. */
public final class BrowserDownloadHelper {
    /**
     * Ten minutes, 600,000 ms.
     */
    private static final long TIMEOUT_MS = 10 * 60_000;

    private BrowserDownloadHelper() {}

    /**
     * Opens the page, waits until the expected file (or "name (n).ext", as browsers call a second copy) has appeared
     * in ~/Downloads and stopped growing, and moves it to destination, whose folder must exist. Fails after 10 minutes.
     */
    public static CompletableFuture<Path> openAndAwaitDownload(String url, String expectedFilename, Path destination, Consumer<String> status) {
        long start = System.currentTimeMillis();
        Path downloads = Path.of(System.getProperty("user.home"), "Downloads");
        int dot = expectedFilename.lastIndexOf('.');
        // The name is split at its last dot: "pack.zip" gives "pack" and ".zip". A name like
        // ".env" has its dot at 0 and is kept whole as the base.
        String base = dot > 0 ? expectedFilename.substring(0, dot) : expectedFilename, ext = dot > 0 ? expectedFilename.substring(dot) : "";
        // Matches "pack.zip" and "pack (2).zip"; quoting makes the dots in the name literal.
        Pattern name = Pattern.compile(Pattern.quote(base) + "( \\(\\d+\\))?" + Pattern.quote(ext));
        BrowserUtils.openBrowser(url);
        status.accept("Waiting for " + expectedFilename + " in " + downloads);
        return CompletableFuture.supplyAsync(() -> {
            Path seen = null;
            long seenSize = -1;
            try {
                while (System.currentTimeMillis() - start < TIMEOUT_MS) {
                    Path found;
                    // A missing Downloads folder counts as empty, so the loop keeps polling until
                    // the timeout.
                    try (Stream<Path> files = Files.isDirectory(downloads) ? Files.list(downloads) : Stream.empty()) {
                        // Files last changed more than 2 seconds before the call are ignored, so
                        // older copies do not match; among the rest the newest wins.
                        found = files.filter(p -> name.matcher(p.getFileName().toString()).matches() && modified(p) >= start - 2000)
                                .max(Comparator.comparingLong(BrowserDownloadHelper::modified)).orElse(null);
                    }
                    long size = found == null ? -1 : Files.size(found);
                    // Equal size on two polls at least 500 ms apart is taken to mean the browser
                    // has finished writing; the first sighting only records path and size.
                    if (found != null && found.equals(seen) && size == seenSize) {
                        Files.move(found, destination, StandardCopyOption.REPLACE_EXISTING);
                        status.accept("Downloaded " + expectedFilename);
                        return destination;
                    }
                    seen = found;
                    seenSize = size;
                    Thread.sleep(500);
                }
            } catch (IOException | InterruptedException e) {
                throw new CompletionException(e);
            }
            throw new CompletionException(new TimeoutException(expectedFilename + " did not arrive in " + downloads));
        }, task -> {
            Thread t = new Thread(task, "browser-download");
            t.setDaemon(true);
            t.start();
        });
    }

    private static long modified(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            // An unreadable modification time gives 0, which the start-time filter then rejects.
            return 0;
        }
    }
}

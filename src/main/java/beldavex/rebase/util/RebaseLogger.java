/*
 * Prints timestamped lines tagged [Rebase] to standard output and, once setLogFile has been
 * called, appends the same lines to that file; both methods synchronize on the class, so calls to
 * log from different threads do not interleave.
 */
package beldavex.rebase.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class RebaseLogger {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static Path logFile;

    /** Also appends every line to this file (the application folder's log). */
    public static synchronized void setLogFile(Path file) {
        logFile = file;
        try {
            // The parent folder is created up front so the first append can find it; a failure
            // here is ignored, and later appends then fail just as quietly.
            Files.createDirectories(file.getParent());
        } catch (IOException ignored) {
        }
    }

    public static synchronized void log(String message) {
        String line = "[" + LocalDateTime.now().format(TIME) + "] [Rebase] " + message;
        System.out.println(line);
        if (logFile == null) return;
        try {
            Files.writeString(logFile, line + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }
}

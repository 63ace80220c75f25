/*
 * Static helpers: one removes a directory tree, children before parents; the other streams a file
 * through SHA-1 in 8 KiB chunks.
 */
package beldavex.rebase.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

public class FileUtils {
    public static void deleteDirectory(Path dir) throws IOException {
        if (dir == null || !Files.exists(dir)) return;
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order puts each entry before its parent directory, because a parent is
            // a prefix of its children and sorts lower, so every directory is already empty when
            // Files.delete reaches it.
            paths = walk.sorted(Comparator.reverseOrder()).toList();
        }
        for (Path p : paths) Files.delete(p);
    }

    /** Lower-case hex SHA-1 of the file, or null when it cannot be read. */
    public static String calculateSHA1(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
            return HexFormat.of().formatHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }
}

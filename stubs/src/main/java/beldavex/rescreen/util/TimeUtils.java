// Stand-in for BeldaVex's ReScreen framework (not published): human-readable times.
package beldavex.rescreen.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class TimeUtils {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** "just now", "5 minutes ago", "3 days ago", ...; "unknown" for 0 or less. */
    public static String timeSense(long epochMillis) {
        if (epochMillis <= 0) return "unknown";
        long s = (System.currentTimeMillis() - epochMillis) / 1000;
        if (s < 0) return "in the future";
        if (s < 60) return "just now";
        long[] sizes = {60, 3600, 86400, 2592000, 31536000};
        String[] names = {"minute", "hour", "day", "month", "year"};
        int i = sizes.length - 1;
        while (s < sizes[i]) i--;
        long n = s / sizes[i];
        return n + " " + names[i] + (n == 1 ? "" : "s") + " ago";
    }

    public static String formatDateTime(long epochMillis) {
        return FORMAT.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }
}

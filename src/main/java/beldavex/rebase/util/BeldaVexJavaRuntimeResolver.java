package beldavex.rebase.util;

import beldavex.rebase.Rebase;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/** The game version and Java image a new BeldaVex server gets for a modpack. */
public final class BeldaVexJavaRuntimeResolver {
    /** The Java versions of BeldaVex's server images (ghcr.io/pterodactyl/yolks:java_N). */
    private static final List<Integer> IMAGES = List.of(8, 11, 17, 21);

    private BeldaVexJavaRuntimeResolver() {}

    /** The newest release (x.y or x.y.z) among the versions, else the first; null for none. */
    public static String resolveMinecraftVersion(List<String> gameVersions) {
        if (gameVersions == null || gameVersions.isEmpty()) return null;
        return gameVersions.stream().filter(v -> v.matches("\\d+\\.\\d+(\\.\\d+)?"))
                .max(Comparator.comparing((String v) -> Arrays.stream(v.split("\\.")).map(p -> "%05d".formatted(Integer.parseInt(p))).collect(Collectors.joining("."))))
                .orElse(gameVersions.getFirst());
    }

    /** The first image with at least the Java the version needs (JavaManager's rule); null without a version or a fitting image. */
    public static String resolveJavaDockerImage(String mcVersion) {
        if (mcVersion == null) return null;
        int java = Rebase.get().getJavaManager().getMinimumJavaVersion(mcVersion);
        return IMAGES.stream().filter(v -> v >= java).findFirst().map(v -> "ghcr.io/pterodactyl/yolks:java_" + v).orElse(null);
    }
}

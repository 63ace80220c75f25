package beldavex.rebase.java;

import java.nio.file.Path;

/** A Java installation: its name ("<home dir> - <version>"), its home folder and whether Rebase installed it. */
public class JavaRuntime {
    private final String name;
    private final String path;
    private final boolean managed;

    public JavaRuntime(String name, String path, boolean managed) {
        this.name = name;
        this.path = path;
        this.managed = managed;
    }

    public String getName() { return name; }

    public String getPath() { return path; }

    public boolean isManaged() { return managed; }

    /** The feature version from the version part of the name: "1.8.0_392" gives 8, "21.0.1" gives 21; 0 when unknown. */
    public int getMajorVersion() {
        String version = name.substring(name.lastIndexOf(" - ") + 1).replaceAll("^\\D+", "");
        String[] parts = version.split("\\D+");
        try {
            int first = Integer.parseInt(parts[0]);
            return first == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : first;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JavaRuntime other && normalized().equals(other.normalized());
    }

    @Override
    public int hashCode() { return normalized().hashCode(); }

    private Path normalized() { return Path.of(path).toAbsolutePath().normalize(); }
}

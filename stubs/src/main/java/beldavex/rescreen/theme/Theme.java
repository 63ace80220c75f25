// Stand-in for BeldaVex's ReScreen framework (not published): a named theme (colours, accents, default accent),
// stored as a .properties file.
package beldavex.rescreen.theme;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class Theme {
    private static final String[] PARTS = {"accentHoverColor", "accentColor", "accentDarkHoverColor",
            "accentDarkColor", "bottomHoverColor", "bottomColor", "outerBorderColor"};
    private final String name;
    private final Map<ThemeColor, Integer> colors = new EnumMap<>(ThemeColor.class);
    private final Map<String, Accent> accents = new LinkedHashMap<>();
    private String defaultAccentName = "default";

    public Theme(String name) { this.name = name; }

    public String getName() { return name; }

    public int getColor(ThemeColor key, int fallback) { return colors.getOrDefault(key, fallback); }

    public void setColor(ThemeColor key, int argb) { colors.put(key, argb); }

    public Map<ThemeColor, Integer> getColors() { return colors; }

    public Map<String, Accent> getAccents() { return accents; }

    public Accent getAccent(String name) { return accents.get(name); }

    public void addAccent(Accent accent) { accents.put(accent.getName(), accent); }

    public void removeAccent(String name) { accents.remove(name); }

    public String getDefaultAccentName() { return defaultAccentName; }

    public void setDefaultAccentName(String name) { this.defaultAccentName = name; }

    /** Writes name, default accent, colours and accents as properties (values 0xAARRGGBB). */
    public void store(Path file) throws IOException {
        Properties p = new Properties();
        p.setProperty("name", name);
        p.setProperty("defaultAccent", defaultAccentName);
        colors.forEach((k, v) -> p.setProperty("color." + k.name(), hex(v)));
        for (Accent a : accents.values()) {
            String pre = "accent." + a.getName() + ".";
            if (a.getBaseColor() != null) p.setProperty(pre + "baseColor", hex(a.getBaseColor()));
            int[] c = {a.getAccentHoverColor(), a.getAccentColor(), a.getAccentDarkHoverColor(), a.getAccentDarkColor(),
                    a.getBottomHoverColor(), a.getBottomColor(), a.getOuterBorderColor()};
            for (int i = 0; i < PARTS.length; i++) p.setProperty(pre + PARTS[i], hex(c[i]));
        }
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        try (Writer w = Files.newBufferedWriter(file)) {
            p.store(w, "ReScreen theme");
        }
    }

    /** Reads a theme written by {@link #store(Path)}. */
    public static Theme load(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file)) {
            p.load(r);
        }
        String name = p.getProperty("name");
        if (name == null || name.isBlank()) throw new IOException("No theme name in " + file);
        Theme t = new Theme(name);
        t.setDefaultAccentName(p.getProperty("defaultAccent", "default"));
        for (ThemeColor c : ThemeColor.values()) {
            String v = p.getProperty("color." + c.name());
            if (v != null) t.setColor(c, parse(v));
        }
        Map<String, Boolean> accentNames = new LinkedHashMap<>();
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("accent.") && key.lastIndexOf('.') > 7) {
                accentNames.put(key.substring(7, key.lastIndexOf('.')), true);
            }
        }
        for (String a : accentNames.keySet()) {
            String pre = "accent." + a + ".";
            if (p.getProperty(pre + "baseColor") != null) {
                t.addAccent(Accent.fromBaseColor(a, parse(p.getProperty(pre + "baseColor"))));
                continue;
            }
            int[] c = new int[PARTS.length];
            for (int i = 0; i < PARTS.length; i++) c[i] = parse(p.getProperty(pre + PARTS[i], "0xFF000000"));
            t.addAccent(new Accent(a, c[0], c[1], c[2], c[3], c[4], c[5], c[6]));
        }
        return t;
    }

    private static String hex(int v) { return String.format("0x%08X", v); }

    private static int parse(String v) { return (int) Long.parseLong(v.trim().replaceFirst("^(0x|#)", ""), 16); }
}

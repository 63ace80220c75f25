// Stand-in for BeldaVex's ReScreen framework (not published): a named set of accent colours for widgets.
package beldavex.rescreen.theme;

public class Accent {
    private final String name;
    private final Integer baseColor;
    private final int accentHoverColor, accentColor, accentDarkHoverColor, accentDarkColor, bottomHoverColor,
            bottomColor, outerBorderColor;

    public Accent(String name, int accentHoverColor, int accentColor, int accentDarkHoverColor, int accentDarkColor,
                  int bottomHoverColor, int bottomColor, int outerBorderColor) {
        this(name, null, accentHoverColor, accentColor, accentDarkHoverColor, accentDarkColor, bottomHoverColor,
                bottomColor, outerBorderColor);
    }

    private Accent(String name, Integer baseColor, int accentHoverColor, int accentColor, int accentDarkHoverColor,
                   int accentDarkColor, int bottomHoverColor, int bottomColor, int outerBorderColor) {
        this.name = name;
        this.baseColor = baseColor;
        this.accentHoverColor = accentHoverColor;
        this.accentColor = accentColor;
        this.accentDarkHoverColor = accentDarkHoverColor;
        this.accentDarkColor = accentDarkColor;
        this.bottomHoverColor = bottomHoverColor;
        this.bottomColor = bottomColor;
        this.outerBorderColor = outerBorderColor;
    }

    /** Derives all seven colours from one base colour (lighter for hover, darker for background and bottom). */
    public static Accent fromBaseColor(String name, int baseColor) {
        return new Accent(name, baseColor, shade(baseColor, 1.25f), baseColor, shade(baseColor, 0.55f),
                shade(baseColor, 0.4f), shade(baseColor, 0.45f), shade(baseColor, 0.3f), shade(baseColor, 0.15f));
    }

    static int shade(int argb, float f) {
        int r = Math.min(255, (int) (((argb >> 16) & 0xFF) * f));
        int g = Math.min(255, (int) (((argb >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) ((argb & 0xFF) * f));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    public String getName() { return name; }

    public Integer getBaseColor() { return baseColor; }

    public int getAccentColor() { return accentColor; }

    public int getAccentHoverColor() { return accentHoverColor; }

    public int getAccentDarkColor() { return accentDarkColor; }

    public int getAccentDarkHoverColor() { return accentDarkHoverColor; }

    public int getBottomColor() { return bottomColor; }

    public int getBottomHoverColor() { return bottomHoverColor; }

    public int getOuterBorderColor() { return outerBorderColor; }
}

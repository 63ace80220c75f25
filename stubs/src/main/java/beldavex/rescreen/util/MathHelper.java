// Stand-in for BeldaVex's ReScreen framework (not published): small maths helpers.
package beldavex.rescreen.util;

public class MathHelper {
    public static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
}

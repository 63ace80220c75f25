// Stand-in for BeldaVex's ReScreen framework (not published): names a UI resource such as an icon file.
package beldavex.rescreen.util;

public record Identifier(String path) {
    public static Identifier icon(String fileName) { return new Identifier(fileName); }
}

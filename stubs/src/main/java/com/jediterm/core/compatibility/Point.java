// Stand-in for JetBrains' JediTerm (not on Maven Central): a mutable (column, line) pair.
package com.jediterm.core.compatibility;

public class Point {
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

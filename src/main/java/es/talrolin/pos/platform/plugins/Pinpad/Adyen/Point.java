/*
 * Immutable pair of integer coordinates, fixed by the constructor and only read afterwards through
 * the two getters.
 */
package es.talrolin.pos.platform.plugins.Pinpad.Adyen;

/**
 * One point of a captured signature.
 */
public class Point {
    private final int x;
    private final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}

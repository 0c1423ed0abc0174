/*
 * Holds a mutable pair of integer coordinates, x and y.
 */
package unnamed;

public final class Point {
    public int x;
    public int y;

    public Point() {
        x = 0;
        y = 0;
    }

    public Point(int newX, int newY) {
        x = newX;
        y = newY;
    }
}

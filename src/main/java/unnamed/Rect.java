/*
 * Plain mutable rectangle of x, y, width and height, with an overlap test that writes into a
 * caller-supplied Rect.
 */
package unnamed;

/**
 * Support class for a rectangle
 */
public final class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {

    }

    public Rect(int x, int y, int w, int h) {
        
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    public void set(int x, int y, int w, int h) {

        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    /**
     * Always writes the overlap into out, even when it is empty or negative, but returns true only
     * when it has positive width and height.
     */
    public boolean intersect(int x, int y, int w, int h, Rect out) {

        out.x = Math.max(this.x, x);
        out.width = Math.min(this.x + this.width, x + w) - out.x;
        out.y = Math.max(this.y, y);
        out.height = Math.min(this.y + this.height, y + h) - out.y;

        return (out.height > 0) && (out.width > 0);
    }
}

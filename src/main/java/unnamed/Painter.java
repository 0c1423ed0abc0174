/*
 * Wraps the Graphics that GameCanvas.paint lends through setGraphics, so drawing calls belong
 * inside paint. width and height cover the play area above the soft-key bar, while region drawing
 * clips against the full canvas. Tiles, digit glyphs and regions are drawn by clipping a whole
 * TileSheet image so the wanted part lands at the target point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Painter {
    private int width;
    private int height;
    private Rect viewport;
    private Rect fullBounds;
    private Rect scratchRect;
    private int color;
    private int clearColor;
    private Graphics graphics;
    private GameCanvas canvas;

    public Painter(GameCanvas canvas) {
        this.canvas = canvas;
        width = canvas.getCanvasWidth();
        height = canvas.getPlayHeight();
        color = 0;
        clearColor = 0xFFFFFF;
        viewport = new Rect(0, 0, width, height);
        fullBounds = new Rect(0, 0, width, canvas.getCanvasHeight());
        scratchRect = new Rect();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Rect getViewport() {
        return viewport;
    }

    /**
     * Fills the play area with clearColor (white by default) and keeps the current color.
     */
    public void clear() {
        int oldColor = color;
        setColor(clearColor);
        fillRect(0, 0, width, height);
        setColor(oldColor);
    }

    /**
     * Clips to the overlap that intersect writes into scratchRect, shortened to the part of the
     * sheet past srcX and srcY. It then draws the whole image offset so the source point lands at
     * (x, y) and resets the clip to the full canvas. An empty overlap draws nothing.
     */
    public void drawRegion(TileSheet sheet, int x, int y, int regionWidth, int regionHeight, int srcX, int srcY) {
        if (fullBounds.intersect(x, y, regionWidth, regionHeight, scratchRect)) {
            int clippedWidth = Math.min(sheet.getWidth() - srcX, scratchRect.width);
            int clippedHeight = Math.min(sheet.getHeight() - srcY, scratchRect.height);

            if (clippedWidth > 0 && clippedHeight > 0) {
                graphics.setClip(scratchRect.x, scratchRect.y, clippedWidth, clippedHeight);
                graphics.drawImage(sheet.image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, width, canvas.getCanvasHeight());
            }
        }
    }

    public void drawImage(TileSheet sheet, int x, int y) {
        graphics.drawImage(sheet.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawImageCentered(TileSheet sheet) {
        // Subtraction binds before the shift, so a 100-wide image in a 176-wide area lands at x =
        // 38.
        graphics.drawImage(sheet.image, getWidth() - sheet.getWidth() >> 1, getHeight() - sheet.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
    }

    public void drawTile(TileSheet sheet, int x, int y, int tileX, int tileY) {
        // Tile (2, 1) of 16-pixel tiles is read from source point (32, 16).
        drawRegion(sheet, x, y, sheet.getTileWidth(), sheet.getTileHeight(), tileX * sheet.getTileWidth(), tileY * sheet.getTileHeight());
    }

    /**
     * The digit count is padded up to minimumDigits, and the extra places draw as 0 once value
     * reaches 0. Glyph column d of the sheet is digit d, and drawn digits are one pixel apart.
     */
    public void drawNumber(TileSheet glyphs, int value, int minimumDigits, int x, int y, int align) {
        int digits = 0;

        if (value < 10000) {
            if (value < 100) {
                digits = value < 10 ? 1 : 2;
            } else {
                digits = value < 1000 ? 3 : 4;
            }
        } else if (value < 1000000) {
            digits = value < 100000 ? 5 : 6;
        } else if (value < 100000000) {
            digits = value < 10000000 ? 7 : 8;
        } else if (value < 1000000000) {
            digits = 9;
        } else {
            digits = 10;
        }

        digits = Math.max(digits, minimumDigits);

        // align 0 takes x as the first digit's left edge, 2 as the centre, and 1 as the right
        // edge. For 42 padded to three digits with align 0 and 5-pixel glyphs, 2 is drawn at x+12,
        // 4 at x+6 and 0 at x.
        if (align == 0) {
            x += (digits - 1) * (glyphs.tileWidth + 1);
        } else if (align == 2) {
            x += (digits - 1) * (glyphs.tileWidth + 1) >> 1;
        } else if (align == 1) {
            x -= glyphs.tileWidth;
        }

        // digits are drawn from the last one towards the first
        for (int i = 0; i < digits; i++) {
            drawRegion(glyphs, x, y, glyphs.tileWidth, glyphs.getHeight(), glyphs.tileWidth * (value % 10), 0);
            x -= glyphs.tileWidth + 1;
            value /= 10;
        }
    }

    public void fillRect(int x, int y, int rectWidth, int rectHeight) {
        graphics.fillRect(x, y, rectWidth, rectHeight);
    }

    public static int packRgb(int red, int green, int blue) {
        return (red & 255) << 16 | (green & 255) << 8 | blue & 255;
    }

    public static int unpackRed(int color) {
        return color >> 16 & 255;
    }

    public static int unpackGreen(int color) {
        return color >> 8 & 255;
    }

    public static int unpackBlue(int color) {
        return color & 255;
    }

    public void setColor(int newColor) {
        color = newColor;
        graphics.setColor(color);
    }

    public void setRgb(int red, int green, int blue) {
        color = packRgb(red, green, blue);
        graphics.setColor(color);
    }

    public void drawVLine(int x, int y, int length) {
        graphics.drawLine(x, y, x, y + length);
    }

    /**
     * drawLine includes both end points, so length+1 pixels are set; drawRect therefore passes
     * each size minus one.
     */
    public void drawHLine(int y, int x, int length) {
        graphics.drawLine(x, y, x + length, y);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x, int y, int rectWidth, int rectHeight) {
        drawVLine(x, y, rectHeight - 1);
        drawVLine(x + rectWidth - 1, y, rectHeight - 1);
        drawHLine(y, x, rectWidth - 1);
        drawHLine(y + rectHeight - 1, x, rectWidth - 1);
    }

    public void drawCircle(int x, int y, int diameter) {
        graphics.drawArc(x, y, diameter, diameter, 0, 360);
    }

    /**
     * Fills the inside with baseColor and edges it with a lighter tone (each channel times 1.5,
     * capped at 255) and a half-strength shadow, so 128 gives 192 and 64. Without flip, the light
     * edges go top and left; flip swaps them. The previous color is restored.
     */
    public void drawBevelBox(int x, int y, int boxWidth, int boxHeight, int baseColor, boolean flip) {
        int red = unpackRed(baseColor);
        int green = unpackGreen(baseColor);
        int blue = unpackBlue(baseColor);

        int hiRed = Math.min(255, red + (red >> 1));
        int hiGreen = Math.min(255, green + (green >> 1));
        int hiBlue = Math.min(255, blue + (blue >> 1));

        int shadowRed = red >> 1;
        int shadowGreen = green >> 1;
        int shadowBlue = blue >> 1;

        int oldColor = this.color;
        setRgb(red, green, blue);
        fillRect(x + 1, y + 1, boxWidth - 2, boxHeight - 2);

        if (flip) {
            setRgb(shadowRed, shadowGreen, shadowBlue);
            drawHLine(y, x, boxWidth - 1);
            drawVLine(x, y, boxHeight - 1);
            setRgb(hiRed, hiGreen, hiBlue);
            drawHLine(y + boxHeight - 1, x, boxWidth - 1);
            drawVLine(x + boxWidth - 1, y, boxHeight - 1);
        } else {
            setRgb(hiRed, hiGreen, hiBlue);
            drawHLine(y, x, boxWidth - 1);
            drawVLine(x, y, boxHeight - 1);
            setRgb(shadowRed, shadowGreen, shadowBlue);
            drawHLine(y + boxHeight - 1, x, boxWidth - 1);
            drawVLine(x + boxWidth - 1, y, boxHeight - 1);
        }

        setColor(oldColor);
    }

    public void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public Graphics getGraphics() {
        return graphics;
    }
}

/*
 * Holds one MIDP image, its size and an optional grid of equal tiles; loadImage sets the image and
 * size, and setTiles must come after it for the tile sizes to mean anything.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TileSheet {
    
    public Image image = null;
    public int    width, height;
    public int    tileWidth, tileHeight;
    
    public int getWidth () { return width; } public int getHeight   () { return height;     }
    
    public int getTileWidth() { return tileWidth; } public int getTileHeight() { return tileHeight; }
    
    /**
     * Returns the top-left corner that centres the whole image in zone: a zone 240 wide and an
     * image 100 wide give x + 70.
     */
    public Point positionOf(final Rect zone) {
        
        return new Point(zone.x + ( (zone.width - getWidth()) >> 1),
                             zone.y   + ( (zone.height - getHeight()) >> 1) );
        
    }
    
    public void releaseImage() { if (image != null) image  = null;  }
    
    /**
     * Returns 0 if an image is already held or decoding gave a non-empty image, and 3 otherwise;
     * exceptions from createImage also end in 3.
     */
    public int loadImage(final byte[] source, final int offset, final int length) {
        
        if ( (image != null)) return 0;
        
        int result = 3;
        
        try {
            image = Image.createImage(source, offset, length);
            if ( (image != null) && (image.getWidth() > 0) && (image.getHeight() > 0)) { width = image.getWidth(); height = image.getHeight(); result = 0; }
        } catch (Exception exp) {  }
        
        return result;
        
    }
    
    /**
     * Columns or rows of 0 or less mean the full size. Integer division can leave a remainder:
     * width 100 in 3 columns gives 33 and the warning, since 99 is not 100.
     */
    public void setTiles(final int columns, final int rows) {
        
        if (columns > 0) tileWidth = (width / columns);  else tileWidth = width;
        
        if (rows > 0)    tileHeight   = (height / rows); else tileHeight   = height;
        
        if ( ( (columns * tileWidth)   != width) || ( (rows * tileHeight) != height) ) {
            
            System.out.println("Warning - Tile dimensions don't match image dimensions.");
        }
    }
    
}

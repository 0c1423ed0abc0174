/*
 * Draws strings in one fixed MIDP Font with a settable 0xRRGGBB colour, and measures text with the
 * same font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    
    private Font font;
    
    public int lineHeight;
    
    public int        color      = 0xFFFFFF;
    
    public TextRenderer(final Font handle) {
        
        font = handle;
        
        lineHeight = font.getHeight();
    }
    
    public int textWidth(final String label) { return font.stringWidth(label); }
    
    public void draw(final Painter painter, final String text, final int x, final int y, final int alignment) {
        
        if (text != null) {
            
            final Graphics graphics = painter.getGraphics();
            
            if (graphics != null) {
                
                // Splits the packed colour into its red, green and blue bytes; colour and font are
                // applied on every call.
                graphics.setColor( (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF );
                
                graphics.setFont(font);
                
                // Text is anchored at the top: 0 is left, 1 right, 2 centred on x. Any other value
                // draws nothing, as do null text and a null Graphics.
                if (alignment == 0) graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
                
                else if (alignment == 1) graphics.drawString(text, x, y, Graphics.TOP | Graphics.RIGHT);
                
                else if (alignment == 2) graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
                
            }
        }
    }
    
    public int getLineHeight() {
        
        return lineHeight;
        
    }
    
    public int getAverageCharWidth() {
        
        // Width of a single "W".
        return font.stringWidth("W");
    }
    
}

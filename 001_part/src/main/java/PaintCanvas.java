/*
 * Draws onto a screen Graphics: solid rectangles, whole images and image windows, within a clip
 * kept in anchorX, width, height and anchorY as left, top, width and height, the order reset hands
 * them to setClip. As a target it has no image or frames, so those calls throw. graphics must be
 * set before drawing and release drops it. drawScaled narrows the clip and leaves it narrowed
 * until reset restores the stored one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PaintCanvas extends Sprite{
    
    public void drawOffset(short x, short y, short w, short h, int r, int g, int b) {
        // Unlike drawScaled, x and y are used as given, without the origin, and the current clip
        // is left alone.
        graphics.setColor(r, g, b);
        graphics.fillRect(x, y, w, h);
    }
    
    public void drawScaled(short x, short y, short w, short h, boolean clip, int r, int g, int b) {
        graphics.setColor(r, g, b);
        // Shifts the rectangle by the origin, intersects it with the stored clip, then makes that
        // intersection the clip and fills it. Example: clip left 10 and width 100, rectangle at 0
        // with w 50: left becomes 10, right stays 50, so a 40-wide fill.
        short left = (short)(x + originX);
        short top = (short)(y + originY);
        int right = left + w;
        int bottom = top + h;
        
        int finalLeft = left;
        int finalTop = top;
        int finalRight = right;
        int finalBottom = bottom;
        
        if (anchorX > left){
            finalLeft = anchorX;
        }
        if (width > top){
            finalTop = width;
        }
        if (anchorX + height < right){
            finalRight = anchorX + height;
        }
        if (width + anchorY < bottom){
            finalBottom = width + anchorY;
        }
        
        Graphics g2 = graphics;
        int clipW = finalRight - finalLeft;
        int clipH = finalBottom - finalTop;
        
        g2.setClip((short)finalLeft, (short)finalTop, (short)clipW, (short)clipH);
        graphics.fillRect((short)finalLeft, (short)finalTop, (short)clipW, (short)clipH);
    }
    
    public void drawAt(Sprite sprite, int x, int y) {
        Image image = sprite.getImage();
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public void drawRegion(Sprite sprite, int x, int y, int ox, int oy, int w, int h, byte clip) {
        Image image = sprite.getImage();
        // The clip is set to the destination rectangle and the image is drawn shifted back by ox,
        // oy, so only the w by h window starting at ox, oy in the image shows at x, y.
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - ox, y - oy, Graphics.TOP | Graphics.LEFT);
    }
    public Graphics graphics;
    public PaintCanvas(int[] arr){
        super(arr, 2);
    }
    
    // The screen is only drawn on: it has no image or frames of its own.
    public Image getImage() {
        throw new IllegalStateException();
    }
    
    public short frameX(int frame) {
        throw new IllegalStateException();
    }
    
    public short frameY(int frame) {
        throw new IllegalStateException();
    }
    
    public int frameCount() {
        throw new IllegalStateException();
    }
    
    public void drawFrame(int frame, Sprite target, short x, short y) {
        throw new IllegalStateException();
    }
    
    public void release() {
        graphics = null;
    }
    
    public void reset() {
        graphics.setClip(anchorX, width, height, anchorY);
    }
}

/*
 * Wraps one LCDUI Image as a single-frame sprite that can be copied onto another sprite but throws
 * if used as a drawing target; kindCode keeps the low byte of the kind passed in.
 */
import javax.microedition.lcdui.Image;

public class ImageTile extends Sprite{
    public Image image;
    public byte kindCode;
    public ImageTile(int kind){
        super(0);
        if (kind != 0){
            kindCode = (byte)kind;
            return;
        }
        kindCode = (byte)kind;
    }
    
    public Image getImage() {
        return image;
    }
    
    // One frame: the whole image.
    public int frameCount() {
        return 1;
    }
    
    public short frameX(int frame) {
        return 0;
    }
    
    public short frameY(int frame) {
        return 0;
    }
    
    public void drawFrame(int frame, Sprite target, short x, short y) {
        // Copies the whole image, from its top-left corner at its full width and height, to x, y
        // on target; frame is ignored since there is only one.
        Engine.blit(this, x, y, (short)0, (short)0, width, height, target);
    }
    
    // An image is only drawn from, never drawn on.
    public void drawScaled(short x, short y, short w, short h, boolean clip, int r, int g, int b) {
        throw new IllegalStateException();
    }
    
    public void drawRegion(Sprite sprite, int x, int y, int ox, int oy, int w, int h, byte clip) {
        throw new IllegalStateException();
    }
}

import javax.microedition.lcdui.Image;

public class ImageTile extends Sprite{
    public Image image;
    public byte kindCode;
    public ImageTile(int kind){
        super(0);
        // Both branches store the kind; the early return leaves image null as well.
        if (kind != 0){
            kindCode = (byte)kind;
            return;
        }
        kindCode = (byte)kind;
    }
    
    public Image getImage() {
        return image;
    }
}

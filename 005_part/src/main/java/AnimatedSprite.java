/*
 * Draws an animated sprite from a single image that is either cut into a grid of equal tiles or
 * drawn whole. The constructor and setImage work out the frame count. paintFrame turns an elapsed
 * time into a frame index. It can remap that index through a table of four bytes per frame,
 * resolves the anchor, and passes the result to Options for drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite with animation.
 */
final class AnimatedSprite
{
    private Object image;
    private final short frameDuration;
    private final byte anchor,
            offsetX,
            offsetY,
            frameWidth,
            frameHeight;
    private byte frameCount;
    /**
     * Optional table with four bytes per frame: the tile index, the direction passed to the draw
     * call, then x and y offsets added to the draw position.
     */
    private final byte[] frameTable;
    private int animTime = 0,
            animParam = 0;

    AnimatedSprite(Object image, int offsX, int offsY, int frameW, int frameH, int anchor, int frameDuration, byte[] frameTable)
    {
        this.image = image;
        this.offsetX = (byte) offsX;
        this.offsetY = (byte) offsY;
        this.frameWidth = (byte) frameW;
        this.frameHeight = (byte) frameH;
        this.anchor = (byte) anchor;
        this.frameDuration = (short) frameDuration;
        this.frameTable = frameTable;

        // This runs last because computeFrameCount reads frameTable, frameWidth and frameHeight,
        // which must already be set.
        this.frameCount = (byte) computeFrameCount();
    }

    /**
     * The index is ignored, so all frames come from the one image and differ only by tile index or
     * table entry.
     */
    final Object getFrameImage(int i)
    {
        return image;
    }

    final void setImage(Object image)
    {
        this.image = image;
        // A tile-grid frame count depends on the image size, so it must be recomputed whenever the
        // image changes.
        this.frameCount = (byte) computeFrameCount();
    }

    static final int getImageWidth(Object img)
    {
        return ((Image) img).getWidth();
    }

    static final int getImageHeight(Object img)
    {
        return ((Image) img).getHeight();
    }

    private final int computeFrameCount()
    {
        if (frameTable != null)
            return frameTable.length / 4;
        else if (frameWidth == 0)
            return 1;
        else
        {
            int w = getImageWidth(getFrameImage(0)),
                    h = getImageHeight(getFrameImage(0));
            // Only whole tiles count: a 64x40 image with 16x16 frames gives 4 * 2 = 8 frames, and
            // the leftover 8-pixel strip is ignored.
            return w / frameWidth * (h / frameHeight);
        }
    }

    final void paint(Graphics g, int x, int y)
    {
        paintFrame(g, x, y, animTime, animParam);
    }

    final void paintFrame(Graphics g, int x, int y, long animationTime, int animationDirection)
    {
        int drawX = x + offsetX,
                drawY = y + offsetY,
                index = 0;
        // With a zero or negative duration the sprite stays on frame 0; otherwise, for example,
        // duration 100, time 350 and 8 frames give 350 / 100 % 8 = 3.
        if (frameDuration > 0)
            index = (int) (animationTime / frameDuration) % frameCount;

        if (frameTable != null)
        {
            // The table entry replaces both the frame index and the given direction, and it shifts
            // the draw position.
            int i4 = index * 4;
            animationDirection = frameTable[i4 + 1];
            drawX += frameTable[i4 + 2];
            drawY += frameTable[i4 + 3];
            index = frameTable[i4 + 0];
        }

        if (frameWidth > 0)
        {    // Image is split - call drawFrame
            // The anchor is not passed to drawTile, so it is turned into a top-left corner here:
            // RIGHT moves left by a full frame width and HCENTER by half, and BOTTOM and VCENTER
            // do the same vertically.
            if ((anchor & Graphics.RIGHT) > 0)
                drawX -= frameWidth;
            else if ((anchor & Graphics.HCENTER) > 0)
                drawX -= frameWidth / 2;

            if ((anchor & Graphics.BOTTOM) > 0)
                drawY -= frameHeight;
            else if ((anchor & Graphics.VCENTER) > 0)
                drawY -= frameHeight / 2;

            Options.drawTile(g, drawX, drawY, frameWidth, frameHeight, getFrameImage(0), index, animationDirection);            // image is not split, so just call drawImage
        }
        else
            Options.drawFrame(g, getFrameImage(index), drawX, drawY, anchor, animationDirection);
    }
}

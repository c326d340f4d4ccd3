/*
 * Steps through a range of frame numbers on one sprite sheet and draws the current one.
 * setSequence fixes the range and delay and restarts. advance is fed elapsed milliseconds on each
 * update, and drawFrame paints the cell picked by the last setFrame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// plays frame sequences off one sprite-sheet Image by cursoring the source
// rect; tracks its own frame timer + loop-count repeats. Sprite extends this.
public class Animation {
    private Image image;
    private int    startFrame;
    private int    endFrame;
    public  int    frameDelay;
    public  int    frameWidth;
    public  int    frameHeight;
    private int    frameShift;
    private int    frameMask;
    protected int  currentFrame;
    protected int  offsetX;
    protected int  offsetY;
    protected int  posX;
    protected int  posY;
    /**
     * Milliseconds until the next step. Starting at 0 makes the first advance step at once, and
     * time left over carries into the next delay.
     */
    protected int  ticksLeft;
    /**
     * Zero loops forever; n stops the sequence after n passes, so reset(1) halts on endFrame after
     * one pass.
     */
    protected int  repeatsLeft;
    protected boolean visible;
    protected boolean finished;

    public Animation(Image img, int w, int h, int shift) {
        image       = img;
        frameWidth  = w;
        frameHeight = h;
        frameShift  = shift;

        // mask isolating the column-index bits of the packed frame number.
        int i = shift;
        while (--i >= 0) {
            frameMask |= 1 << i;
        }
    }

    public void setSequence(int start, int end, int delay) {
        startFrame = start;
        endFrame   = end;
        frameDelay = delay;
        reset(0);
    }

    public void reset(int repeats) {
        setFrame(startFrame);
        repeatsLeft = repeats;
        ticksLeft   = 0;
        visible     = true;
        finished    = false;
    }

    public void setFrame(int frame) {
        currentFrame = frame;
        // The low frameShift bits give the column and the rest give the row. With shift 2 and
        // 12-pixel cells, frame 6 is column 2, row 1, so the offsets are 24 and 12.
        offsetX      = (frame & frameMask) * frameWidth;
        offsetY      = (frame >> frameShift) * frameHeight;
    }

    // returns true once per advanced frame; the repeat counter lives here so
    // one-shot animations self-clear via `finished`.
    public boolean advance(int dtMillis) {
        boolean advanced = false;

        ticksLeft -= dtMillis;
        // At most one frame per call, however large dtMillis is; a zero delay freezes the
        // sequence.
        if (ticksLeft <= 0 && repeatsLeft >= 0 && frameDelay > 0 && !finished) {
            if (currentFrame == endFrame) {
                if (repeatsLeft > 0) {
                    repeatsLeft--;
                    if (repeatsLeft == 0) {
                        finished = true;
                    } else {
                        currentFrame = startFrame;
                        advanced = true;
                    }
                } else {
                    currentFrame = startFrame;
                    advanced = true;
                }
            } else {
                currentFrame++;
                advanced = true;
            }
            ticksLeft += frameDelay;
        }

        if (advanced) {
            setFrame(currentFrame);
        }
        return advanced;
    }

    public void drawFrame(Graphics g, int x, int y) {
        if (!visible) {
            return;
        }
        g.setClip(x, y, frameWidth, frameHeight);
        // Anchor 20 is TOP|LEFT, and the clip set above leaves only this frame's cell visible.
        g.drawImage(image, x - offsetX, y - offsetY, 20);
    }
}

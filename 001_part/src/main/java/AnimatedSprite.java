/*
 * Draws numbered frames out of the Sprite in the sprite field. Each frame is eight consecutive
 * shorts in frameData: entries 0 to 3 go to Engine.blit where drawAt passes the source origin and
 * size, 4 and 5 shift the drawing position, and 6 and 7 are returned by frameX and frameY. The
 * other drawing methods and getImage throw IllegalStateException.
 */
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Sprite {
	public short[] frameData;
	public Sprite sprite;

	public AnimatedSprite() {
		super(1);
	}

	// Each frame takes eight entries in frameData
	public int frameCount() {
		return this.frameData.length >> 3;
	}

	public void drawFrame(final int frame, final Sprite target, final short x, final short y) {
		// Frame 3 starts at index 24, so its entries sit at 24 to 31.
		final int offset = frame << 3;
		Engine.blit(this.sprite, (short) (x + this.frameData[offset + 4]), (short) (y + this.frameData[offset + 5]), this.frameData[offset + 0], this.frameData[offset + 1],
				this.frameData[offset + 2], this.frameData[offset + 3], target);
	}

	public short frameX(final int frame) {
		return this.frameData[(frame << 3) + 6];
	}

	public short frameY(final int frame) {
		return this.frameData[(frame << 3) + 7];
	}

	// Not supported by this sprite type
	public Image getImage() {
		throw new IllegalStateException();
	}

	public void drawRegion(final Sprite target, final int x, final int y, final int srcX, final int srcY,
			final int width, final int height, final byte transform) {
		throw new IllegalStateException();
	}

	public void drawScaled(final short x, final short y, final short width, final short height, final boolean flag,
			final int r, final int g, final int b) {
		throw new IllegalStateException();
	}
}

/*
 * Abstract drawable with a size, origin and bounds, whose subclasses supply images, frames and
 * region or scaled drawing. drawAt and drawOffset subtract the origin from the requested position,
 * so with originX 4, drawing at x 10 starts at column 6. drawAt blits the whole given sprite with
 * this sprite as the target.
 */
import javax.microedition.lcdui.Image;

public abstract class Sprite {

	public short height;

	public short width;

	public short[] bounds;

	public byte[] extraData;

	public short originX;

	public short originY;

	public short anchorX;

	public short anchorY;

	public int[] dimensions;

	public byte kind;

	public boolean visible;

	public abstract Image getImage();

	public abstract short frameX(final int frame);

	public abstract short frameY(final int frame);

	public abstract int frameCount();

	public abstract void drawFrame(final int frame, final Sprite target, final short x, final short y);

	public abstract void drawScaled(final short x, final short y, final short width, final short height, final boolean flag,
			final int r, final int g, final int b);

	public void drawAt(final Sprite sprite, final int x, final int y) {
		Engine.blit(sprite, (short) (x - this.originX), (short) (y - this.originY), (short) 0, (short) 0,
				sprite.width, sprite.height, this);
	}

	/**
	 * Does nothing here, and subclasses may override it.
	 */
	public void reset() {
	}

	public void drawOffset(final short x, final short y, final short width, final short height, final int r, final int g,
			final int b) {
		this.drawScaled((short) (x - this.originX), (short) (y - this.originY), width, height, true, r, g, b);
	}

	/**
	 * size needs at least three entries; the first two also give the width and height of bounds,
	 * placed at 0,0.
	 */
	public Sprite(final int[] size, final int kind) {
		this.kind = (byte) kind;
		this.dimensions = new int[] { size[0], size[1], size[2] };
		this.bounds = Engine.makeRect((short) 0, (short) 0, (short) size[0], (short) size[1]);
	}

	public abstract void drawRegion(final Sprite target, final int x, final int y, final int srcX, final int srcY,
			final int width, final int height, final byte transform);

	public Sprite(final int kind) {
		this.kind = (byte) kind;
		switch (kind) {
		case 1:
			break;
		default:
			this.extraData = null;
		}
	}
}

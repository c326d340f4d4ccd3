public class Actor extends Element {

	public short red;

	public short green;

	public short blue;

	public void paint(final Sprite sprite) {
		sprite.drawScaled(super.posX, super.posY, super.width, super.height, true, red, green, blue);
	}

	/**
	 * Only part 8, the colour, is handled here. Every other part goes to the engine.
	 */
	public void renderPart(final int part, final boolean flag, final MotionState trajectoryData) {
		if (part == 8) {
			if (flag) {
				final int[] values = trajectoryData.values;
				final short[] rgb = new short[3];
				// Fixed-point values converted to whole units
				if (trajectoryData.offsetMode != 0) {
					// The addition happens before the shifts. Shifting left 8 then right 16 drops
					// the low 8 fraction bits and keeps 16 signed bits, so 0x12300 becomes 0x123.
					rgb[0] = (short) (values[0] + values[4] << 8 >> 16);
					rgb[1] = (short) (values[1] + values[5] << 8 >> 16);
					rgb[2] = (short) (values[2] + values[6] << 8 >> 16);
				} else {
					rgb[0] = (short) (values[0] << 8 >> 16);
					rgb[1] = (short) (values[1] << 8 >> 16);
					rgb[2] = (short) (values[2] << 8 >> 16);
				}
				final short r = rgb[0];
				final short g = rgb[1];
				final short b = rgb[2];
				// onMoved fires only when the whole-unit colour really changes.
				if (r != red || g != green || b != blue) {
					this.red = r;
					this.green = g;
					blue = b;
					Engine.onMoved(this);
				}
			} else {
				final short[] saved = new short[3];
				saved[0] = this.red;
				saved[1] = this.green;
				saved[2] = blue;
				final int[] values = trajectoryData.values;
				// Stores the colour back scaled by 256, so the read path above gets the same
				// values again.
				values[4] = saved[0] << 8;
				values[5] = saved[1] << 8;
				values[6] = saved[2] << 8;
			}
		} else {
			Engine.renderPart(part, flag, trajectoryData, this);
		}
	}
}

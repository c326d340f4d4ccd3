public class Actor extends Element {

	public short posX2;

	public short posY2;

	public short posZ;

	public void paint(final Sprite sprite) {
		sprite.drawScaled(super.posX, super.posY, super.width, super.height, true, posX2, posY2, posZ);
	}

	/**
	 * Only part 8, the position, is handled here. Every other part goes to the engine.
	 */
	public void renderPart(final int part, final boolean flag, final MotionState trajectoryData) {
		if (part == 8) {
			if (flag) {
				final int[] values = trajectoryData.values;
				final short[] coords = new short[3];
				// Fixed-point values converted to whole units
				if (trajectoryData.offsetMode != 0) {
					// The addition happens before the shifts. Shifting left 8 then right 16 drops
					// the low 8 fraction bits and keeps 16 signed bits, so 0x12300 becomes 0x123.
					coords[0] = (short) (values[0] + values[4] << 8 >> 16);
					coords[1] = (short) (values[1] + values[5] << 8 >> 16);
					coords[2] = (short) (values[2] + values[6] << 8 >> 16);
				} else {
					coords[0] = (short) (values[0] << 8 >> 16);
					coords[1] = (short) (values[1] << 8 >> 16);
					coords[2] = (short) (values[2] << 8 >> 16);
				}
				final short x = coords[0];
				final short y = coords[1];
				final short z = coords[2];
				// onMoved fires only when the whole-unit position really changes.
				if (x != posX2 || y != posY2 || z != posZ) {
					this.posX2 = (short) x;
					this.posY2 = (short) y;
					posZ = (short) z;
					Engine.onMoved(this);
				}
			} else {
				final short posX2 = this.posX2;
				final short[] saved = new short[3];
				saved[0] = (short) posX2;
				saved[1] = (short) this.posY2;
				saved[2] = (short) posZ;
				final int[] values = trajectoryData.values;
				// Stores the position back scaled by 256, so the read path above gets the same
				// coordinates again.
				values[4] = saved[0] << 8;
				values[5] = saved[1] << 8;
				values[6] = saved[2] << 8;
			}
		} else {
			Engine.renderPart(part, flag, trajectoryData, this);
		}
	}
}

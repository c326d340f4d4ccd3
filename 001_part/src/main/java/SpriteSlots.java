/**
 * Holds four sprite slots, each with two byte parameters. Slots 0 to 2 come from the primary cell
 * and slot 3 from the secondary cell.
 */
public class SpriteSlots extends Component {

	public byte[] slotParamsA;

	public byte[] slotParamsB;

	public byte sizeX;

	public byte sizeY;

	public ChunkRef[] slots;

	public ChunkRef primaryCell;

	public ChunkRef secondaryCell;

	public ChunkRef rootCell;

	public SpriteSlots() {
		this.slots = new ChunkRef[4];
		this.slotParamsB = new byte[4];
		this.slotParamsA = new byte[4];
		for (int i = 0; i < this.slots.length; ++i) {
			this.slots[i] = null;
		}
		for (int i = 0; i < this.slotParamsB.length; ++i) {
			this.slotParamsB[i] = 0;
		}
		for (int i = 0; i < this.slotParamsA.length; ++i) {
			this.slotParamsA[i] = 0;
		}
		this.sizeX = 4;
		this.sizeY = 4;
		Engine.register(this);
		this.rootCell = ((MainScreen) Engine.session.screen).cellCache[0];
	}

	/**
	 * Only the readiness of the cells matters here; now and dt are not read.
	 */
	public void tick(final int now, final int dt) {
		boolean ready = false;
		// Ready needs a primary cell with loaded set. A missing secondary cell counts as ready,
		// but one that is present must also have loaded set.
		if (this.primaryCell != null && this.primaryCell.loaded) {
			int secondaryReady;
			if (this.secondaryCell != null) {
				secondaryReady = (this.secondaryCell.loaded ? 1 : 0);
			} else {
				secondaryReady = 1;
			}
			ready = (secondaryReady != 0);
		}
		final int readyFlag = ready ? 1 : 0;
		// Fill the slots once, as soon as both cells are ready
		if (readyFlag != 0 && this.slots[0] == null) {
			// Primary values 0 to 2 give the slots, 3 to 5 give slotParamsA and 6 to 8 give
			// slotParamsB. For example, slot 1 uses values 1, 4 and 7.
			for (int i = 0; i < 3; ++i) {
				final ChunkRef cell = (ChunkRef) Engine.getEntry(0 + i, this.primaryCell);
				this.slots[i] = cell;
				final byte slotParamsA = (byte) Engine.readValue(3 + i, null, this.primaryCell);
				this.slotParamsA[i] = slotParamsA;
				final byte slotParamsB = (byte) Engine.readValue(6 + i, null, this.primaryCell);
				this.slotParamsB[i] = slotParamsB;
			}
			// The secondary cell fills slot 3 from values 0, 1 and 2. If slot 0 resolves to null,
			// the whole fill runs again on the next call.
			final ChunkRef cell = (ChunkRef) Engine.getEntry(0, this.secondaryCell);
			this.slots[3] = cell;
			final byte slotParamsA = (byte) Engine.readValue(1, null, this.secondaryCell);
			this.slotParamsA[3] = slotParamsA;
			final byte slotParamsB = (byte) Engine.readValue(2, null, this.secondaryCell);
			this.slotParamsB[3] = slotParamsB;
		}
	}
}

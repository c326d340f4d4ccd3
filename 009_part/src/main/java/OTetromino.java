/**
 * Collision rules for a 2x2 square occupying columns column and column+1 on rows row-1 and row.
 * Rotation is ignored everywhere, and its highest rotation index of 0 keeps ActivePiece from
 * turning it. canMoveDown tests only the row beneath, row+1.
 */
public class OTetromino extends Piece {
	static int[] offsetX = new int[] { -2, -2, -2, -2 };
	static int[] offsetY = new int[] { 0, 0, 0, 0 };

	OTetromino() {
		this.blocks[0].setPosition(0, 0);
		this.blocks[1].setPosition(1, 0);
		this.blocks[2].setPosition(0, -1);
		this.blocks[3].setPosition(1, -1);
		this.imageIndex = 6;
		this.rotation = 0;
		this.initKicksNone();
		this.updateOffsets();
	}

	public boolean canMove(PlayField field, int column, int row, int rot) {
		if (column < 0) {
			return false;
		} else if (column > 8) {
			return false;
		} else if (row > 19) {
			return false;
		} else if (field.hasMaskOverlap(3 << column, row - 1)) {
			return false;
		} else {
			return field.hasMaskOverlap(3 << column, row) ? false : true;
		}
	}

	public boolean canMoveDown(PlayField field, int column, int row, int rot) {
		if (row >= 19) {
			return false;
		} else {
			return field.hasMaskOverlap(3 << column, row + 1) ? false : true;
		}
	}

	public int getOffsetX(int rot) {
		return offsetX[rot] * GameRenderer.cellSize / 2;
	}

	public int getOffsetY(int rot) {
		return offsetY[rot] * GameRenderer.cellSize / 2;
	}
}

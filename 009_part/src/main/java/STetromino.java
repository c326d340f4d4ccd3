/**
 * Collision rules for a four-block S-shaped piece, one case per rotation, as direct cell and
 * row-mask tests. canMove bounds the placement and tests all four cells. canMoveDown tests only
 * the cells below the lowest block of each column, since the piece's other cells would move into
 * its own space.
 */
public class STetromino extends Piece {
	static int[] offsetX = new int[] { -1, -2, -1, 0 };
	static int[] offsetY = new int[] { 0, -1, -2, -1 };

	STetromino() {
		this.blocks[0].setPosition(0, 0);
		this.blocks[1].setPosition(0, -1);
		this.blocks[2].setPosition(-1, 0);
		this.blocks[3].setPosition(1, -1);
		this.imageIndex = 3;
		this.rotation = 3;
		this.initKicksDefault();
		this.updateOffsets();
	}

	public boolean canMove(PlayField field, int column, int row, int rot) {
		switch (rot) {
		// The upper pair sits at columns column and column+1 on row-1, the lower pair at column-1
		// and column on row; columns stay within 0 to 9.
		case ActivePiece.ROTATION_UP:
			if (column < 1)
				return false;
			if (column > 8)
				return false;
			if (row > 19)
				return false;
			if (field.hasMaskOverlap(3 << column, row - 1))
				return false;
			if (field.hasMaskOverlap(3 << (column - 1), row))
				return false;
			break;
		// Vertical: cells (column, row-1), (column, row), (column+1, row) and (column+1, row+1),
		// so row may reach at most 18.
		case ActivePiece.ROTATION_RIGHT:
			if (column < 0)
				return false;
			if (column > 8)
				return false;
			if (row > 18)
				return false;
			if (field.isCellFilled(column, row - 1))
				return false;
			if (field.hasMaskOverlap(3 << column, row))
				return false;
			if (field.isCellFilled(column + 1, row + 1))
				return false;
			break;
		case ActivePiece.ROTATION_DOWN:
			if (column < 1)
				return false;
			if (column > 8)
				return false;
			if (row > 18)
				return false;
			if (field.hasMaskOverlap(3 << column, row))
				return false;
			if (field.hasMaskOverlap(3 << (column - 1), row + 1))
				return false;
			break;
		// Mirror of the right case one column to the left, which is why column may reach 9 but not
		// go below 1.
		case ActivePiece.ROTATION_LEFT:
			if (column < 1)
				return false;
			if (column > 9)
				return false;
			if (row > 18)
				return false;
			if (field.isCellFilled(column - 1, row - 1))
				return false;
			if (field.hasMaskOverlap(3 << (column - 1), row))
				return false;
			if (field.isCellFilled(column, row + 1))
				return false;
			break;
		}

		return true;
	}

	public boolean canMoveDown(PlayField field, int column, int row, int rot) {
		switch (rot) {
		case ActivePiece.ROTATION_UP:
			// Tests the cell under the upper pair's right block and the row under the lower pair;
			// the upper-left block sits over the piece's own cell.
			if (row >= 19)
				return false;
			if (field.isCellFilled(column + 1, row))
				return false;
			if (field.hasMaskOverlap(3 << (column - 1), row + 1))
				return false;
			break;
		case ActivePiece.ROTATION_RIGHT:
			if (row >= 18)
				return false;
			if (field.isCellFilled(column, row + 1))
				return false;
			if (field.isCellFilled(column + 1, row + 2))
				return false;
			break;
		case ActivePiece.ROTATION_DOWN:
			if (row >= 18)
				return false;
			if (field.isCellFilled(column + 1, row + 1))
				return false;
			if (field.hasMaskOverlap(3 << (column - 1), row + 2))
				return false;
			break;
		case ActivePiece.ROTATION_LEFT:
			if (row >= 18)
				return false;
			if (field.isCellFilled(column - 1, row + 1))
				return false;
			if (field.isCellFilled(column, row + 2))
				return false;
			break;
		}

		return true;
	}

	public int getOffsetX(int rot) {
		// Half-cell offsets: -2 with cellSize 10 gives -10 pixels.
		return offsetX[rot] * GameRenderer.cellSize / 2;
	}

	public int getOffsetY(int rot) {
		return offsetY[rot] * GameRenderer.cellSize / 2;
	}
}

/**
 * Collision rules for a four-block J-shaped piece, written per rotation as direct cell and
 * row-mask tests rather than loops over its blocks. canMove checks bounds and every cell of a
 * placement, while canMoveDown checks only the cells just below the lowest blocks. The offset
 * methods scale per-rotation half-cell offsets by the renderer's cell size.
 */
public class JTetromino extends Piece {
	static int[] offsetX = new int[] { -1, -2, -1, 0 };
	static int[] offsetY = new int[] { 0, -1, -2, -1 };

	JTetromino() {
		this.blocks[0].setPosition(0, 0);
		this.blocks[1].setPosition(1, 0);
		this.blocks[2].setPosition(-1, 0);
		this.blocks[3].setPosition(1, -1);
		this.imageIndex = 2;
		// Highest rotation index, so ActivePiece cycles this piece through all four rotations.
		this.rotation = 3;
		this.initKicksDefault();
		this.updateOffsets();
	}

	public boolean canMove(PlayField field, int column, int row, int rot) {
		switch (rot) {
		case ActivePiece.ROTATION_NONE:
			// A flat row of three at row with one cell above its right end; the bounds keep
			// columns between 0 and 9 and rows at most 19.
			if (column < 1)
				return false;
			if (column > 8)
				return false;
			if (row > 19)
				return false;
			if (field.isCellFilled(column + 1, row - 1))
				return false;
			// 7 << (column - 1) sets bits column-1 to column+1; column 4 gives 56, which is bits 3
			// to 5.
			if (field.hasMaskOverlap(7 << (column - 1), row))
				return false;
			break;
		case ActivePiece.ROTATION_RIGHT:
			if (column < 0)
				return false;
			if (column > 8)
				return false;
			if (row > 18)
				return false;
			if (field.isCellFilled(column, row - 1))
				return false;
			if (field.isCellFilled(column, row))
				return false;
			if (field.hasMaskOverlap(3 << column, row + 1))
				return false;
			break;
		case ActivePiece.ROTATION_DOWN:
			if (column < 1)
				return false;
			if (column > 8)
				return false;
			if (row > 18)
				return false;
			if (field.hasMaskOverlap(7 << (column - 1), row))
				return false;
			if (field.isCellFilled(column - 1, row + 1))
				return false;
			break;
		case ActivePiece.ROTATION_LEFT:
			if (column < 1)
				return false;
			if (column > 9)
				return false;
			if (row > 18)
				return false;
			if (field.hasMaskOverlap(3 << (column - 1), row - 1))
				return false;
			if (field.isCellFilled(column, row))
				return false;
			if (field.isCellFilled(column, row + 1))
				return false;
			break;
		}

		return true;
	}

	public boolean canMoveDown(PlayField field, int column, int row, int rot) {
		switch (rot) {
		case ActivePiece.ROTATION_NONE:
			// Only cells directly under the bottom of the shape are tested, because the raised
			// cell at column+1 would fall into the piece's own cell.
			if (row >= 19)
				return false;
			if (field.hasMaskOverlap(7 << (column - 1), row + 1))
				return false;
			break;
		case ActivePiece.ROTATION_RIGHT:
			if (row >= 18)
				return false;
			if (field.hasMaskOverlap(3 << column, row + 2))
				return false;
			break;
		case ActivePiece.ROTATION_DOWN:
			if (row >= 18)
				return false;
			if (field.hasMaskOverlap(7 << (column - 1), row + 1))
				return false;
			if (field.isCellFilled(column - 1, row + 2))
				return false;
			break;
		case ActivePiece.ROTATION_LEFT:
			if (row >= 18)
				return false;
			if (field.isCellFilled(column - 1, row))
				return false;
			if (field.isCellFilled(column, row + 2))
				return false;
			break;
		}

		return true;
	}

	public int getOffsetX(int rot) {
		// Multiplies before halving, so with cellSize 11 an offset of -1 gives -11 / 2 = -5.
		return offsetX[rot] * GameRenderer.cellSize / 2;
	}

	public int getOffsetY(int rot) {
		return offsetY[rot] * GameRenderer.cellSize / 2;
	}
}

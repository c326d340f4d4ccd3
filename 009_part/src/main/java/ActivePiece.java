/*
 * Tracks the falling piece's column, row and rotation on a board, and turns each move request into
 * a collision query on its Piece shape. State changes only when the shape reports the new
 * placement free. Sideways moves and rotations recompute the ghost row that draw uses when
 * GameScreen's ghost flag is on, and lockPiece writes the piece into the board.
 */
import javax.microedition.lcdui.Graphics;

public class ActivePiece {
	public static final int ROTATION_MAX = 4;
	public static final int ROTATION_NONE = 0;
	
	public static final int ROTATION_UP = 0;
	public static final int ROTATION_RIGHT = 1;
	public static final int ROTATION_DOWN = 2;
	public static final int ROTATION_LEFT = 3;
	
	/**
	 * Ranges from 0 to the shape's own rotation field; rotateRight and rotateLeft wrap within that
	 * range.
	 */
	int rotation;
	int column;
	int row;
	/**
	 * Lowest row the piece could fall to from its current place, kept for drawing the ghost.
	 */
	int scanRow;
	Piece shape;
	PlayField board;

	ActivePiece(Piece piece, PlayField field) {
		this.shape = piece;
		this.board = field;
		this.column = 4;
		this.row = 0;
		this.rotation = ROTATION_NONE;
		this.computeGhostRow();
	}

	public void draw(Graphics g, int x, int y, int cellSize) {
		int pixelX = x + this.column * cellSize;
		// The ghost is drawn first so the live piece is painted over it where the two overlap.
		if (GameScreen.ghostEnabled) {
			this.shape.drawPiece(g, pixelX, y + this.scanRow * cellSize, this.rotation);
		}

		this.shape.drawRotated(g, this.shape.imageIndex, pixelX, y + this.row * cellSize, this.rotation);
	}

	/**
	 * Only the position is reset; rotation and the ghost row keep their old values.
	 */
	public void reset() {
		this.column = 4;
		this.row = 0;
	}

	public boolean moveLeft() {
		if (this.canShift(-1, 0, this.rotation)) {
			--this.column;
			this.computeGhostRow();
			return true;
		} else {
			return false;
		}
	}

	public boolean moveRight() {
		if (this.canShift(1, 0, this.rotation)) {
			++this.column;
			this.computeGhostRow();
			return true;
		} else {
			return false;
		}
	}

	public boolean rotateRight() {
		// The shape's rotation field is the top index: for a value of 3 the order is 0, 1, 2, 3,
		// 0, and for 0 the piece never turns.
		return this.rotateTo(this.rotation >= this.shape.rotation ? 0 : this.rotation + 1);
	}

	public boolean rotateLeft() {
		return this.rotateTo(this.rotation <= 0 ? this.shape.rotation : this.rotation - 1);
	}

	public boolean rotateTo(int targetRot) {
		// Tries five kick tests in order and takes the first shifted placement that fits; if none
		// fits, nothing changes. Each shift is the current rotation's kick minus the target's, so
		// (1,0) against (0,0) moves the piece one column right.
		for (int i = 0; i < 5; ++i) {
			int offsetX1 = this.shape.getKickX(i, this.rotation);
			int offsetY1 = this.shape.getKickY(i, this.rotation);
			int offsetX2 = this.shape.getKickX(i, targetRot);
			int offsetY2 = this.shape.getKickY(i, targetRot);
			int deltaX = offsetX1 - offsetX2;
			int deltaY = offsetY1 - offsetY2;
			if (this.canShift(deltaX, deltaY, targetRot)) {
				this.rotation = targetRot;
				this.column += deltaX;
				this.row += deltaY;
				this.computeGhostRow();
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns false without moving or scoring when already blocked. Otherwise it falls one row,
	 * adds 1 point if asked, and returns whether it can still fall, so false also follows the step
	 * that lands it.
	 */
	public boolean tryStepDown(GameState state, boolean addScore) {
		if (!this.shape.canMoveDown(this.board, this.column, this.row, this.rotation)) {
			return false;
		}
		++this.row;
		if (addScore) {
			state.addScore(1);
		}

		if (!this.shape.canMoveDown(this.board, this.column, this.row, this.rotation)) {
			return false;
		} else {
			return true;
		}
	}

	public void hardDrop(GameState state) {
		// Scores 2 points per row fallen; the ghost row needs no update because column and
		// rotation stay the same.
		while (this.shape.canMoveDown(this.board, this.column, this.row, this.rotation)) {
			++this.row;
			state.addScore(2);
		}
	}

	public void lockPiece() {
		this.shape.placeOnGrid(this.board, this.column, this.row, this.rotation);
	}

	public boolean canShift(int dx, int dy, int targetRot) {
		int newCol = this.column + dx;
		int newRow = this.row + dy;
		// -1 stands for keeping the current rotation.
		if (targetRot == -1) {
			targetRot = this.rotation;
		}

		return this.shape.canMove(this.board, newCol, newRow, targetRot);
	}

	public boolean canDrop() {
		return this.shape.canMoveDown(this.board, this.column, this.row, this.rotation);
	}

	void computeGhostRow() {
		// With ghosts off, scanRow keeps whatever value it held before.
		if (!GameScreen.ghostEnabled) {
			return;
		}

		this.scanRow = this.row;
		while (this.shape.canMoveDown(this.board, this.column, this.scanRow, this.rotation)) {
			++this.scanRow;
		}
	}
}

/**
 * Describes the four-in-a-line piece: its rotation-0 cells, its alternate kick table, and
 * collision and landing tests for each rotation written out cell by cell. The tests must agree
 * with the rotated cells that Piece.getBlockX and Piece.getBlockY produce.
 */
public class PieceI extends Piece {
  /**
   * Half-cell units; getOffsetX and getOffsetY multiply by cellSize / 2.
   */
  static int[] rotationOffsetX = new int[]{-2, -1, 0, -1};

  static int[] rotationOffsetY = new int[]{-1, -2, 0, 0};

  PieceI() {
    blocks[0].setPosition(0, 0);
    blocks[1].setPosition(1, 0);
    blocks[2].setPosition(2, 0);
    // Rotation 0 occupies columns -1..2 of the origin row.
    blocks[3].setPosition(-1, 0);

    imageIndex = 5;
    rotation = 3;

    initKicksAlt();
    updateOffsets();
  }

  /**
   * The bounds keep every cell within columns 0..9 and rows up to 19; for example, rotation 1
   * spans rows y-1..y+2, so y may be at most 17.
   */
  public boolean canMove(PlayField field, int x, int y, int rotation) {
    switch (rotation) {
      case 0:
        if (x < 1)
          return false;
        if (x > 7)
          return false;
        if (y > 19)
          return false;
        // Shift binds looser than minus, so this is 15 << (x - 1); at x = 1 it marks columns 0..3.
        if (field.hasMaskOverlap(15 << x - 1, y))
          return false;
        break;

      // Rotation 1 is vertical in column x, covering rows y-1..y+2.
      case 1:
        if (x < 0)
          return false;
        if (x > 9)
          return false;
        if (y > 17)
          return false;
        if (field.isCellFilled(x, y - 1))
          return false;
        if (field.isCellFilled(x, y))
          return false;
        if (field.isCellFilled(x, y + 1))
          return false;
        if (field.isCellFilled(x, y + 2))
          return false;
        break;

      case 2:
        if (x < 2)
          return false;
        if (x > 8)
          return false;
        if (y > 19)
          return false;
        if (field.hasMaskOverlap(15 << x - 2, y))
          return false;
        break;

      case 3:
        if (x < 0)
          return false;
        if (x > 9)
          return false;
        if (y > 18)
          return false;
        if (field.isCellFilled(x, y - 2))
          return false;
        if (field.isCellFilled(x, y - 1))
          return false;
        if (field.isCellFilled(x, y))
          return false;
        if (field.isCellFilled(x, y + 1))
          return false;
      break;
    }
    return true;
  }

  /**
   * Only the cells directly below the lowest blocks are checked; the vertical rotations need one
   * cell, and the horizontal ones need the whole next row.
   */
  public boolean canMoveDown(PlayField field, int x, int y, int rotation) {
    switch (rotation) {
      case 0:
        if (y >= 19)
          return false;
        if (field.hasMaskOverlap(15 << x - 1, y + 1))
          return false;
        break;

      case 1:
        if (y >= 17)
          return false;
        // The lowest block of rotation 1 is at y+2, so the cell below it is y+3.
        if (field.isCellFilled(x, y + 3))
          return false;
        break;

      case 2:
        if (y >= 19)
          return false;
        if (field.hasMaskOverlap(15 << x - 2, y + 1))
          return false;
        break;

      case 3:
        if (y >= 18)
          return false;
        if (field.isCellFilled(x, y + 2))
          return false;
        break;
    }
    return true;
  }

  /**
   * With a cell size of 8, rotation 0 gives -2 * 8 / 2 = -8 pixels.
   */
  public int getOffsetX(int rotation) {
    return rotationOffsetX[rotation] * GameRenderer.cellSize / 2;
  }

  public int getOffsetY(int rotation) {
    return rotationOffsetY[rotation] * GameRenderer.cellSize / 2;
  }
}

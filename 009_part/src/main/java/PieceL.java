/**
 * Describes the L piece: three blocks in a row with a fourth above the left end, the default kick
 * table, and hand-written bounds and overlap tests for each rotation. Each test reads the field at
 * the same cells that Piece.getBlockX and Piece.getBlockY give for that rotation.
 */
public class PieceL extends Piece {
  /**
   * Half-cell units, scaled by cellSize / 2 in getOffsetX and getOffsetY.
   */
  static int[] rotationOffsetX = new int[]{-1, -2, -1, 0};

  static int[] rotationOffsetY = new int[]{0, 0, -2, -1};

  PieceL() {
    blocks[0].setPosition(0, 0);
    blocks[1].setPosition(-1, 0);
    blocks[2].setPosition(1, 0);
    // The extra block sits at (-1,-1), above the left end, since up is y - 1.
    blocks[3].setPosition(-1, -1);

    imageIndex = 1;
    rotation = 3;

    initKicksDefault();
    updateOffsets();
  }

  /**
   * Rows are checked by a column bitmask where three or more cells share a row, and cell by cell
   * elsewhere; the x bounds keep every shift count at zero or more.
   */
  public boolean canMove(PlayField field, int x, int y, int rotation) {
    switch (rotation) {
      case 0:
        if (x < 1)
          return false;
        if (x > 8)
          return false;
        if (y > 19)
          return false;
        // In rotation 0 the extra block is at (x-1, y-1), above the row x-1..x+1 that the mask
        // tests.
        if (field.isCellFilled(x - 1, y - 1))
          return false;
        if (field.hasMaskOverlap(7 << x - 1, y))
          return false;
        break;

      case 1:
        if (x < 0)
          return false;
        if (x > 8)
          return false;
        if (y > 18)
          return false;
        // In rotation 1 the top row holds (x,y-1) and (x+1,y-1), and the column continues down to
        // y+1.
        if (field.hasMaskOverlap(3 << x, y - 1))
          return false;
        if (field.isCellFilled(x, y))
          return false;
        if (field.isCellFilled(x, y + 1))
          return false;
        break;

      case 2:
        if (x < 1)
          return false;
        if (x > 8)
          return false;
        if (y > 18)
          return false;
        if (field.hasMaskOverlap(7 << x - 1, y))
          return false;
        // In rotation 2 the extra block is below the right end at (x+1, y+1).
        if (field.isCellFilled(x + 1, y + 1))
          return false;
        break;

      case 3:
        if (x < 1)
          return false;
        if (x > 9)
          return false;
        if (y > 18)
          return false;
        if (field.isCellFilled(x, y - 1))
          return false;
        if (field.isCellFilled(x, y))
          return false;
        if (field.hasMaskOverlap(3 << x - 1, y + 1))
          return false;
        break;
    }
    return true;
  }
  /**
   * Tests the cells directly below the piece's lowest cell in each column.
   */
  public boolean canMoveDown(PlayField field, int x, int y, int rotation) {
    switch (rotation) {
      case 0:
        if (y >= 19)
          return false;
        if (field.hasMaskOverlap(7 << x - 1, y + 1))
          return false;

        break;

      case 1:
        if (y >= 18)
          return false;
        // In rotation 1, (x+1,y-1) rests on (x+1,y), and the column bottom (x,y+1) rests on
        // (x,y+2).
        if (field.isCellFilled(x + 1, y))
          return false;
        if (field.isCellFilled(x, y + 2))
          return false;

        break;

      case 2:
        if (y >= 18)
          return false;
        if (field.hasMaskOverlap(7 << x - 1, y + 1))
          return false;
        if (field.isCellFilled(x + 1, y + 2))
          return false;
        break;

      case 3:
        if (y >= 18)
          return false;
        // In rotation 3 the bottom row is (x-1,y+1) and (x,y+1), so the mask checks columns x-1
        // and x of row y+2.
        if (field.hasMaskOverlap(3 << x - 1, y + 2))
          return false;

        break;
    }
    return true;
  }

  public int getOffsetX(int rotation) {
    return rotationOffsetX[rotation] * GameRenderer.cellSize / 2;
  }

  public int getOffsetY(int rotation) {
    return rotationOffsetY[rotation] * GameRenderer.cellSize / 2;
  }
}

/**
 * Defines a four-block piece: a pivot, one block above it and one on each side, shown with image 7
 * and starting in orientation 3. canMove and canMoveDown check each orientation with bounds tests
 * plus single-cell or row-bitmask probes of the PlayField. The offset tables position the piece's
 * image in half-cell units.
 */
public class Tetromino2 extends Piece {

   /**
    * Image offsets per orientation in half cells. getOffsetX turns them into pixels: orientation 1
    * with cellSize 12 gives -2 * 12 / 2 = -12.
    */
   static int[]   offsetX = { -1, -2, -1,  0 };
   static int[]   offsetY = {  0, -1, -2, -1 };

   Tetromino2() {
      blocks[0].setPosition(0, 0);
      blocks[1].setPosition(0, -1);
      blocks[2].setPosition(-1, 0);
      blocks[3].setPosition(1, 0);

      imageIndex = 7;
      rotation = 3;

      initKicksDefault();
      updateOffsets();
   }

   public boolean canMove(PlayField field, int column, int row, int moveRotation) {
      switch (moveRotation) {

      // Orientation 0 covers columns column-1..column+1 on row plus the cell above the pivot. 7 <<
      // column - 1 shifts by column-1. For example, column 4 gives bits 3 to 5. The column >= 1
      // test keeps the shift count from going negative.
      case 0:
         if (column < 1) return false;
         if (column > 8) return false;
         if (row > 19) return false;
         if (field.isCellFilled(column, row - 1)) return false;
         if (field.hasMaskOverlap(7 << column - 1, row)) return false;
         break;

      // Orientation 1 is a vertical bar through the pivot with a stub on the right, so the mask 3
      // << column covers column and column+1.
      case 1:
         if (column < 0) return false;
         if (column > 8) return false;
         if (row > 18) return false;
         if (field.isCellFilled(column, row - 1)) return false;
         if (field.hasMaskOverlap(3 << column, row)) return false;
         if (field.isCellFilled(column, row + 1)) return false;
         break;

      case 2:
         if (column < 1) return false;
         if (column > 8) return false;
         if (row > 18) return false;
         if (field.hasMaskOverlap(7 << column - 1, row)) return false;
         if (field.isCellFilled(column, row + 1)) return false;
         break;

      // Orientation 3 has its stub on the left, which is why column may reach 9 here.
      case 3:
         if (column < 1) return false;
         if (column > 9) return false;
         if (row > 18) return false;
         if (field.isCellFilled(column, row - 1)) return false;
         if (field.hasMaskOverlap(3 << column - 1, row)) return false;
         if (field.isCellFilled(column, row + 1)) return false;
         break;
      }

      // A rotation outside 0..3 matches no case and passes.
      return true;
   }

   /**
    * Probes only the cell just below the lowest block in each occupied column, since the piece's
    * other blocks sit over its own cells.
    */
   public boolean canMoveDown(PlayField field, int column, int row, int newRotation) {
      switch (newRotation) {

      // In orientation 0 the raised block sits over the centre, so one mask on the next row covers
      // all three columns.
      case 0:
         if (row >= 19) return false;
         if (field.hasMaskOverlap(7 << column - 1, row + 1)) return false;
         break;

      case 1:
         if (row >= 18) return false;
         if (field.isCellFilled(column + 1, row + 1)) return false;
         if (field.isCellFilled(column, row + 2)) return false;
         break;

      case 2:
         if (row >= 18) return false;
         if (field.hasMaskOverlap(7 << column - 1, row + 1)) return false;
         if (field.isCellFilled(column, row + 2)) return false;
         break;

      case 3:
         if (row >= 18) return false;
         if (field.isCellFilled(column - 1, row + 1)) return false;
         if (field.isCellFilled(column, row + 2)) return false;
         break;
      }

      return true;
   }

   public int getOffsetX(int orientation) {
      return offsetX[orientation] * GameRenderer.cellSize / 2;
   }

   public int getOffsetY(int orientation) {
      return offsetY[orientation] * GameRenderer.cellSize / 2;
   }


}

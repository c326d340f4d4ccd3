/*
 * Defines the shared shape, drawing, field-placement and rotation-kick data for a four-block
 * piece, leaving collision tests and preview offsets to subclasses. A subclass sets its block
 * cells for rotation 0, picks a kick table, and then calls updateOffsets. That call caches pixel
 * offsets and per-block neighbour masks. The draw, placement and coordinate methods then take a
 * rotation from 0 to 3 and derive each rotated cell from the rotation-0 data, either by swapping
 * and negating offsets or by shifting the mask. Rotation values outside 0..3 draw and place
 * nothing.
 */
import javax.microedition.lcdui.Graphics;

// This works only if Up direction is Y - 1 coordinate

abstract class Piece {
  /**
   * Every per-block array and loop in the piece classes is sized by this count.
   */
  public static final int BLOCK_COUNT = 4;
  /**
   * Used here only as the number of kick tests stored per rotation, the second dimension of kickX
   * and kickY.
   */
  public static final int GRID_SIZE   = 5;

  /**
   * A mutable cell position relative to the piece origin, always in rotation 0.
   */
  public class Block {
    public int x;
    public int y;
    public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
    }
  }

  // Block positions in cells, relative to the piece origin
  public Block[] blocks = new Block[BLOCK_COUNT];

  /**
   * Pixel offsets for rotation 0 only; the draw methods obtain the other rotations by negating and
   * swapping these two arrays.
   */
  public int[] xOffsets = new int[BLOCK_COUNT];
  public int[] yOffsets = new int[BLOCK_COUNT];

  /**
   * Passed by the queue as the colour index to drawRotated, and written into field cells by
   * placeOnGrid.
   */
  public byte   imageIndex;

  /**
   * Set by subclasses; none of the methods here read it, since each takes the rotation as a
   * parameter.
   */
  public int    rotation;
  /**
   * Low nibble holds up 0x08, right 0x04, down 0x02, left 0x01, and the high nibble repeats it so
   * that a right shift acts as a four-bit rotation.
   */
  public byte[] connectMask = new byte[BLOCK_COUNT];

  /**
   * Indexed [rotation][test], with five tests for each of four rotations.
   */
  public byte[][] kickX = new byte[BLOCK_COUNT][GRID_SIZE];
  public byte[][] kickY = new byte[BLOCK_COUNT][GRID_SIZE];

  /**
   * Only allocates the blocks; they all sit at (0,0) until the subclass sets them and calls
   * updateOffsets.
   */
  Piece() {
    for (int i = 0; i < BLOCK_COUNT; i++) {
      blocks[i] = new Block();
    }
  }

  /**
   * Must run after block positions are set; drawing and placement read only what it caches.
   */
  protected void updateOffsets() {
    // Update pixel offsets for each block in currently set direction
    for (int i = 0; i < BLOCK_COUNT; i++) {
      // GameRenderer.cellSize is read here once, so the offsets keep their old values if the cell
      // size changes until this runs again.
      xOffsets[i] = blocks[i].x * GameRenderer.cellSize;
      yOffsets[i] = blocks[i].y * GameRenderer.cellSize;
    }

    // Compute connections here as well
    boolean[][] grid = new boolean[7][7];
    // Mark Piece on grid
    int bx, by;
    for (int i = 0; i < BLOCK_COUNT; i++) {
      // The +3 shift needs block coordinates within -2..2, so that the neighbour reads at ±1 below
      // stay inside 0..6.
      grid[blocks[i].x + 3][blocks[i].y + 3] = true;
    }
    // Read connectivity
    for (int i = 0; i < BLOCK_COUNT; i++) {
      bx = blocks[i].x + 3;
      by = blocks[i].y + 3;
      // Asume nothing is there
      byte mask = 0x00;

      if (grid[bx][by - 1])
        mask |= 0x88; // Up bit (0x08 + 0x80) in both piece blocks

      if (grid[bx + 1][by])
        mask |= 0x44; // Right bit (0x04 + 0x40) in both piece blocks

      if (grid[bx][by + 1])
        mask |= 0x22; // Down bit (0x02 + 0x20) in both piece blocks

      if (grid[bx - 1][by])
        mask |= 0x11; // Left bit (0x01 + 0x10) in both piece blocks

      connectMask[i] = mask;
    }
  }

  /**
   * Each rotation step maps a rotation-0 offset (dx,dy) to (-dy,dx), a clockwise turn with y
   * pointing down; for example, cell (1,0) lands at (0,1) in rotation 1.
   */
  public void drawRotated(Graphics g, int colorIndex, int x, int y, int rotation) {
    // Color index start at one, so correct
    colorIndex--;

    switch (rotation) {
      case 0:
        for (int i = 0; i < BLOCK_COUNT; i++) {
          // The image variant is chosen by the block's rotated neighbour bits, a value 0..15.
          g.drawImage(GameRenderer.blockImages[colorIndex][getConnectBits(i, rotation)],
              x + xOffsets[i], y + yOffsets[i], Graphics.LEFT | Graphics.TOP);
        }
        break;

      case 1:
        for (int i = 0; i < BLOCK_COUNT; i++) {
          g.drawImage(GameRenderer.blockImages[colorIndex][getConnectBits(i, rotation)],
              x - yOffsets[i], y + xOffsets[i], Graphics.LEFT | Graphics.TOP);
        }
        break;

      case 2:
        for (int i = 0; i < BLOCK_COUNT; i++) {
          g.drawImage(GameRenderer.blockImages[colorIndex][getConnectBits(i, rotation)],
              x - xOffsets[i], y - yOffsets[i], Graphics.LEFT | Graphics.TOP);
        }
        break;

      case 3:
        for (int i = 0; i < BLOCK_COUNT; i++) {
          g.drawImage(GameRenderer.blockImages[colorIndex][getConnectBits(i, rotation)],
              x + yOffsets[i], y - xOffsets[i], Graphics.LEFT | Graphics.TOP);
        }
        break;
    }
  }

  /**
   * Uses the same placement as drawRotated, but picks a colourless border image by connectivity
   * alone.
   */
  public void drawPiece(Graphics g, int x, int y, int rotation) {
    switch (rotation) {
      case 0:
        for (int i = 0; i < BLOCK_COUNT; i++) {
          g.drawImage(GameRenderer.borderImages[getConnectBits(i, rotation)], x + xOffsets[i], y + yOffsets[i],
              Graphics.LEFT | Graphics.TOP);
        }
        break;

      case 1:
        for (int i = 0; i < BLOCK_COUNT; i++) {
          g.drawImage(GameRenderer.borderImages[getConnectBits(i, rotation)], x - yOffsets[i], y + xOffsets[i],
              Graphics.LEFT | Graphics.TOP);
        }
        break;

      case 2:
        for (int i = 0; i < BLOCK_COUNT; i++) {
          g.drawImage(GameRenderer.borderImages[getConnectBits(i, rotation)], x - xOffsets[i], y - yOffsets[i],
              Graphics.LEFT | Graphics.TOP);
        }
        break;

      case 3:
        for (int i = 0; i < BLOCK_COUNT; i++) {
          g.drawImage(GameRenderer.borderImages[getConnectBits(i, rotation)], x + yOffsets[i], y - xOffsets[i],
              Graphics.LEFT | Graphics.TOP);
        }
        break;
    }
  }

  /**
   * Draws a black frame per block at the same rotated positions as drawRotated, shifted one pixel
   * up and left of each cell.
   */
  public void drawOutline(Graphics g, int x, int y, int rotation) {
    // Cell size calculate only once for all cycles
    int cellSize = GameRenderer.cellSize;

    // Cell outline color as black
    g.setColor(0, 0, 0);

    switch (rotation) {
      case 0:
        for (int i = 0; i < BLOCK_COUNT; i++) {
          g.drawRect(x + xOffsets[i] - 1, y + yOffsets[i] - 1, cellSize, cellSize);
        }
        break;

      case 1:
        for (int i = 0; i < BLOCK_COUNT; i++) {
          g.drawRect(x - yOffsets[i] - 1, y + xOffsets[i] - 1, cellSize, cellSize);
        }
        break;

      case 2:
        for (int i = 0; i < BLOCK_COUNT; i++) {
          g.drawRect(x - xOffsets[i] - 1, y - yOffsets[i] - 1, cellSize, cellSize);
        }
        break;

      case 3:
        for (int i = 0; i < BLOCK_COUNT; i++) {
          g.drawRect(x + yOffsets[i] - 1, y - xOffsets[i] - 1, cellSize, cellSize);
        }
        break;
    }
  }

  /**
   * x and y are the field column and row of the piece origin; blocks whose row is negative are
   * skipped, so a piece can be placed partly above the field.
   */
  public void placeOnGrid(PlayField field, int x, int y, int rotation) {
    // Write each block of the rotated piece into its field row
    switch (rotation) {
      case 0:
        for (int i = 0; i < BLOCK_COUNT; i++) {
          // The cell mapping matches getBlockX and getBlockY for the same rotation.
          int cy = y + blocks[i].y;
          // A block in row 0 whose rotated mask is 0x0A (up and down) is stored as 0x02, so
          // nothing links upward out of the field.
          byte mask = getConnectBits(i, rotation);
          // Disable top mask at the top row
          if (cy == 0)
            mask &= ~0x8;

          // Only add if row in view
          if (cy >= 0) {
            field.getRow(cy).set(x + blocks[i].x, imageIndex, mask);
          }
        }
        break;

      case 1:
        for (int i = 0; i < BLOCK_COUNT; i++) {
          int cy = y + blocks[i].x;
          byte mask = getConnectBits(i, rotation);
          // Disable top mask at the top row
          if (cy == 0)
            mask &= ~0x8;

          // Only add if row in view
          if (cy >= 0) {
            field.getRow(cy).set(x - blocks[i].y, imageIndex, mask);
          }
        }
        break;

      case 2:
        for (int i = 0; i < BLOCK_COUNT; i++) {
          int cy = y - blocks[i].y;
          byte mask = getConnectBits(i, rotation);
          // Disable top mask at the top row
          if (cy == 0)
            mask &= ~0x8;

          // Only add if row in view
          if (cy >= 0) {
            field.getRow(cy).set(x - blocks[i].x, imageIndex, mask);
          }
        }
        break;

      case 3:
        for (int i = 0; i < BLOCK_COUNT; i++) {
          int cy = y - blocks[i].x;
          byte mask = getConnectBits(i, rotation);
          // Disable top mask at the top row
          if (cy == 0)
            mask &= ~0x8;

          // Only add if row in view
          if (cy >= 0) {
            field.getRow(cy).set(x + blocks[i].y, imageIndex, mask);
          }
        }
        break;
    }

    // Commit redraw of entire grid
    field.markRedraw();
  }

  /**
   * Return a block's cell offset after rotation, matching placeOnGrid; any rotation outside 0..3
   * yields 0.
   */
  public int getBlockX(int index, int rotation) {
    switch (rotation) {
      case 0:
        return blocks[index].x;

      case 1:
        return -blocks[index].y;

      case 2:
        return -blocks[index].x;

      case 3:
        return blocks[index].y;
    }

    return 0;
  }

  public int getBlockY(int index, int rotation) {
    switch (rotation) {
      case 0:
        return blocks[index].y;

      case 1:
        return blocks[index].x;

      case 2:
        return -blocks[index].y;

      case 3:
        return -blocks[index].x;
    }

    return 0;
  }

  /**
   * The test number comes first but the table is indexed by rotation first; the test must be 0..4.
   */
  public int getKickX(int kickTest, int rotation) {
    return kickX[rotation][kickTest];
  }

  public int getKickY(int kickTest, int rotation) {
    return kickY[rotation][kickTest];
  }

  public abstract boolean canMove(PlayField field, int x, int y, int rotation);

  public abstract boolean canMoveDown(PlayField field, int x, int y, int rotation);

  public abstract int getOffsetX(int rotation);
  public abstract int getOffsetY(int rotation);

  /**
   * Rotations 0 and 2 carry no offsets, and rotation 3 mirrors the x values of rotation 1.
   */
  protected void initKicksDefault() {
    // Kick offsets per rotation, five tests each
    kickX[0][0] =  0; kickY[0][0] =  0;
    kickX[0][1] =  0; kickY[0][1] =  0;
    kickX[0][2] =  0; kickY[0][2] =  0;
    kickX[0][3] =  0; kickY[0][3] =  0;
    kickX[0][4] =  0; kickY[0][4] =  0;

    kickX[1][0] =  0; kickY[1][0] =  0;
    kickX[1][1] =  1; kickY[1][1] =  0;
    kickX[1][2] =  1; kickY[1][2] =  1;
    kickX[1][3] =  0; kickY[1][3] = -2;
    kickX[1][4] =  1; kickY[1][4] = -2;

    kickX[2][0] =  0; kickY[2][0] =  0;
    kickX[2][1] =  0; kickY[2][1] =  0;
    kickX[2][2] =  0; kickY[2][2] =  0;
    kickX[2][3] =  0; kickY[2][3] =  0;
    kickX[2][4] =  0; kickY[2][4] =  0;

    kickX[3][0] =  0; kickY[3][0] =  0;
    kickX[3][1] = -1; kickY[3][1] =  0;
    kickX[3][2] = -1; kickY[3][2] =  1;
    kickX[3][3] =  0; kickY[3][3] = -2;
    kickX[3][4] = -1; kickY[3][4] = -2;
  }

  protected void initKicksAlt() {
    // Kick offsets per rotation, five tests each
    kickX[0][0] =  0; kickY[0][0] =  0;
    kickX[0][1] = -1; kickY[0][1] =  0;
    kickX[0][2] =  2; kickY[0][2] =  0;
    kickX[0][3] = -1; kickY[0][3] =  0;
    kickX[0][4] =  2; kickY[0][4] =  0;

    kickX[1][0] = -1; kickY[1][0] =  0;
    kickX[1][1] =  0; kickY[1][1] =  0;
    kickX[1][2] =  0; kickY[1][2] =  0;
    kickX[1][3] =  0; kickY[1][3] = -1;
    kickX[1][4] =  0; kickY[1][4] =  2;

    kickX[2][0] = -1; kickY[2][0] = -1;
    kickX[2][1] =  1; kickY[2][1] = -1;
    kickX[2][2] = -2; kickY[2][2] = -1;
    kickX[2][3] =  1; kickY[2][3] =  0;
    kickX[2][4] = -2; kickY[2][4] =  0;

    kickX[3][0] =  0; kickY[3][0] = -1;
    kickX[3][1] =  0; kickY[3][1] = -1;
    kickX[3][2] =  0; kickY[3][2] = -1;
    kickX[3][3] =  0; kickY[3][3] =  1;
    kickX[3][4] =  0; kickY[3][4] = -2;
  }

  /**
   * Overwrites every entry with zero, so each test leaves the position unchanged.
   */
  protected void initKicksNone() {
    // No kicks for any rotation
    kickX[0][0] =  0; kickY[0][0] =  0;
    kickX[0][1] =  0; kickY[0][1] =  0;
    kickX[0][2] =  0; kickY[0][2] =  0;
    kickX[0][3] =  0; kickY[0][3] =  0;
    kickX[0][4] =  0; kickY[0][4] =  0;

    kickX[1][0] =  0; kickY[1][0] =  0;
    kickX[1][1] =  0; kickY[1][1] =  0;
    kickX[1][2] =  0; kickY[1][2] =  0;
    kickX[1][3] =  0; kickY[1][3] =  0;
    kickX[1][4] =  0; kickY[1][4] =  0;

    kickX[2][0] =  0; kickY[2][0] =  0;
    kickX[2][1] =  0; kickY[2][1] =  0;
    kickX[2][2] =  0; kickY[2][2] =  0;
    kickX[2][3] =  0; kickY[2][3] =  0;
    kickX[2][4] =  0; kickY[2][4] =  0;

    kickX[3][0] =  0; kickY[3][0] =  0;
    kickX[3][1] =  0; kickY[3][1] =  0;
    kickX[3][2] =  0; kickY[3][2] =  0;
    kickX[3][3] =  0; kickY[3][3] =  0;
    kickX[3][4] =  0; kickY[3][4] =  0;
  }

  /**
   * For example, 0x88 (up) at rotation 1 gives 0x44 & 0x0F = 0x04 (right). The high bits brought
   * in by sign extension of the byte never reach the low nibble for shifts up to 3.
   */
  public byte getConnectBits(int blockIndex, int rotation) {
    // Push bits from required direction to first 4 bits
    return (byte)((connectMask[blockIndex] >> rotation) & 0x0F);
  }
}

import javax.microedition.lcdui.Graphics;

//
// field class
//
public class PlayField {
    public static final int COLS = 10;
    public static final int ROWS = 20;
    public static final int LAST_COL = COLS - 1;
    public static final int LAST_ROW = ROWS - 1; // zero based

    int flashLevel; // gray level used to flash full rows
    boolean redraw; // set to "true" if screen needs repainted
    boolean skipDraw = false; // if true, do not actually draw anything

    Row[] rows; // play field rows (0 = topmost row)

    // Nested record describing a single line, including cell occupancy.
    public class Row {
        short filled; // bit set if field at index is occupied
        byte[] colors; // colors of fields (0 = empty)
        byte[] types; // type of fields: set bit flags

        // Allocate row storage and start empty.
        Row() {
            colors = new byte[COLS];
            types = new byte[COLS];
            reset();
        }

        /** @return true when every cell in the row is occupied. */
        public boolean isFull() {
            // Ten low bits, one per column, so only a row with all COLS cells set counts as full.
            return filled == 0x03FF; // 0b1111111111
        }

        /** Mark a single cell with block color/type metadata. */
        public void set(int index, byte color, byte type) {
            colors[index] = color;
            types[index] = type;
            // Only ever sets bits; cells are emptied only through reset() or by copying another
            // row.
            filled |= 1 << index;
        }

        /** Check occupancy of a single cell. */
        public boolean isSet(int index) {
            return (filled & (1 << index)) != 0;
        }

        /** Check whether any cell in the row intersects with {@code mask}. */
        public boolean hasMask(int mask) {
            return (filled & mask) != 0;
        }

        public byte getColor(int index) {
            return colors[index];
        }

        public byte getType(int index) {
            return types[index];
        }

        /** Remove bits from the type of every cell. */
        public void clearMask(byte mask) {
            // Inverted so the AND below clears exactly the given bits and keeps the rest.
            mask = (byte) (~mask);
            for (int i = 0; i < COLS; i++)
                types[i] &= mask;
        }

        /** Reset every cell to empty. */
        public void reset() {
            filled = 0x0;

            for (int i = 0; i < COLS; i++) {
                colors[i] = 0;
                types[i] = 0x0;
            }
        }

        /** Copy contents from another row (used when shifting rows down). */
        public void copyFrom(Row other) {
            filled = other.filled;

            for (int i = 0; i < COLS; i++) {
                colors[i] = other.colors[i];
                types[i] = other.types[i];
            }
        }

        /** @return true if at least one cell is occupied. */
        public boolean isNotEmpty() {
            return filled != 0x0;
        }
    }

    //------------------------------------------------------------------------
    //
    //
    PlayField() {
        flashLevel = 0;

        rows = new Row[ROWS];

        for (int i = 0; i < ROWS; i++) {
            rows[i] = new Row();
        }

        markRedraw();
    }

    // Paint the play field; when {@code skipDraw} is set only the redraw
    // flag is cleared.
    public void draw(Graphics g, int x, int y, int cellSize) {
        if (skipDraw) {
            clearRedraw();
            return;
        }

        Row row;
        int xi;
        byte color;

        for (int rowIndex = 0; rowIndex < ROWS; rowIndex++) {
            row = getRow(rowIndex);

            // Full rows are painted as one solid gray bar while a flash is active, hiding their
            // blocks.
            if (row.isFull() && (flashLevel > 0)) {
                g.setColor(flashLevel, flashLevel, flashLevel);
                g.fillRect(x, y, COLS * cellSize, cellSize);
            } else {
                xi = x;

                for (int i = 0; i < COLS; i++) {
                    color = row.getColor(i);

                    // Color 0 means empty, so stored colors are one-based indexes into
                    // blockImages.
                    if (color > 0)
                        g.drawImage(GameRenderer.blockImages[color - 1][row.getType(i)], xi, y, 20);

                    xi += cellSize;
                }
            }

            y += cellSize;
        }

        clearRedraw();
    }

    //--------------------------------------------------------------------------
    //
    //

    // Remove row {@code y} by shifting the rows above it down, then clear
    // type bits on the affected rows.
    public void clearRow(int y) {
        // Copies from the top down to y, so each row takes the one above before that one is
        // overwritten.
        for (int i = y; i > 0; i--)
            rows[i].copyFrom(rows[i - 1]);

        // The top row has nothing above it and becomes empty.
        rows[0].reset();

        // Clears type bit 2 on the row now at y and bit 8 on the row below it; the bound check
        // keeps y + 1 inside the field.
        rows[y].clearMask((byte) 2);
        if (y < LAST_ROW)
            rows[y + 1].clearMask((byte) 8);

        markRedraw();
    }

    /** @return count of rows whose {@link Row#isFull()} is true. */
    public int countFullRows() {
        int n = 0;
        for (int i = 0; i < ROWS; i++) {
            if (rows[i].isFull())
                n++;
        }
        return n;
    }

    /** Clear all full rows and return the number of cleared lines. */
    public int clearFullRows() {
        int n = 0;
        for (int i = 0; i < ROWS; i++) {
            // After clearRow(i) a new row sits at i, but i still advances; this stays correct
            // because rows shift down and the scan runs top to bottom.
            if (rows[i].isFull()) {
                clearRow(i);
                n++;
            }
        }
        return n;
    }

    /** @return true if the cell is filled; false if {@code y < 0} (off-screen). */
    public boolean isCellFilled(int x, int y) {
        // Cells above the top edge count as empty, so a piece may sit partly above the field; x
        // and y beyond the field are not checked.
        if (y < 0)
            return false; // out of play field range

        return rows[y].isSet(x);
    }

    /** @return true if the row intersects with {@code mask} (out of range returns false). */
    public boolean hasMaskOverlap(int mask, int y) {
        if (y < 0)
            return false; // out of play field range

        return rows[y].hasMask(mask);
    }

    /**
     * @return rows[y] - allows accessing the data directly instead of having
     *         to call the
     *         isSet, getColor, etc. methods one at a time. (does not check
     *         if y is in acceptable range).
     */
    public Row getRow(int y) {
        return rows[y];
    }

    //--------------------------------------------------------------------------
    //
    // redraw methods
    //

    /** Adjust the flash level of full rows. */
    public void setFlash(int flash) {
        flashLevel = flash;
        markRedraw();
    }

    /** @return true if the canvas should refresh the board visuals. */
    public boolean needsRedraw() {
        return redraw;
    }

    /** Flag the board as requiring a repaint at the next draw call. */
    public void markRedraw() {
        redraw = true;
    }

    /** Clear the redraw flag. */
    public void clearRedraw() {
        redraw = false;
    }

    /** Enable or disable actual rendering. */
    public void setSkipDraw(boolean skip) {
        skipDraw = skip;
        markRedraw();
    }

} // end class PlayField

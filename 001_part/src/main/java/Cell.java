/**
 * One terrain cell of a row (start and length in pixels, edgeY the height of its top), or the
 * place of a level's marker (row and column in the sprite grid, start and length on the row).
 */
public class Cell {
    public byte type;
    public int start;
    public int length;
    /**
     * The row's line (row * ROW) plus the cell's height; water (type 5) lies below it.
     */
    public int edgeY;
    public int row;
    public int column;
    public boolean visible;
}

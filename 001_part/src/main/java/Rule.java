/**
 * One goal of a level: 1 points scored in it, 5 reach the marker, 6 pick up the marker,
 * 12 a combo of tricks in it; value is the points, pickup value or tricks in a row.
 */
public class Rule {
    public byte type;
    /**
     * One field serves every type; read it only together with type.
     */
    public int value;
    public Cell[] cells;
}

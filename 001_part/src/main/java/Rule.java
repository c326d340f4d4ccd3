/**
 * One goal of a level: 1 score, 5 reach the marker, 6 pick up the marker, 12 time in the air;
 * value is the score, pickup value or milliseconds.
 */
public class Rule {
    public byte type;
    public int value;
    public Cell[] cells;
}

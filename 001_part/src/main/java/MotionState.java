/**
 * Channel values that a track drives into a component: values 0-3 current, 4-7 base, 8-11
 * previous; frame is the part of the component they go to.
 */
public class MotionState {
    /**
     * Allocated with the object; indices 0-11 hold all three groups of four.
     */
    public int[] values = new int[12];
    public Component component;
    public int frame;
    public int offsetMode;
    public int rendered;
    public int started;
    public int position;
    public int elapsed;
}

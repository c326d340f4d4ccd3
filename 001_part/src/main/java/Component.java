/**
 * Supplies empty part-rendering and timed tick hooks that subclasses override.
 */
public class Component {
    public void renderPart(int part, boolean flag, MotionState state) {
    }
    public void tick(int now, int dt) {
    }
}

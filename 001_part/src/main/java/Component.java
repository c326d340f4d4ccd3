/**
 * No-op defaults that subclasses override.
 */
public class Component {
    public void renderPart(int i, boolean flag, MotionState state) {
    }
    public void applyOffset(int i, int i1) {
    }
}

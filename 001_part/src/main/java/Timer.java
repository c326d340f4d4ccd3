/**
 * Engine clock of a widget: the time of its last update, in ms.
 */
public class Timer {
    /**
     * An int of ms wraps after about 24.8 days of running.
     */
    public int time;
}

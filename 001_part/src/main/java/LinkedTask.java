/**
 * Tasks linked through nextTask; negative key codes drive attaching, dropping and unwinding the
 * chain.
 */
public class LinkedTask extends Widget {
    public LinkedTask nextTask;

    /**
     * Handles four negative key codes and returns true for each. Any other key returns false.
     */
    public boolean handleKey(Element sender, int key, int action) {
        switch (key) {
            case -119:
                Engine.attach(null, sender);
                ((LinkedTask)sender).reset2();
                return true;

            case -118:
                Engine.drop(this);
                return true;

            // Walks from sender along nextTask until it reaches this. Each task is unlinked before
            // it is sent -119 with its former successor. Precondition: this must be reachable from
            // sender through nextTask.
            case -117:
                LinkedTask task = (LinkedTask) sender;
                while (task != this) {
                    LinkedTask next = task.nextTask;
                    task.nextTask = null;
                    Engine.send(task, -119, -1, next);
                    task = next;
                }
                return true;

            case -116:
                // With a successor, this attaches itself and forwards the same key and action down
                // the chain.
                if (nextTask != null) {
                    Engine.attach(null, this);
                    Engine.send(sender, key, action, nextTask);
                } else {
                    // At the end of the chain, the current listener of the root handler is told to
                    // unwind down to this. This then becomes the listener, and the mode is set to
                    // -3.
                    Widget w = Engine.root.handler;
                    Engine.send(w.listener, -117, -1, this);
                    w.listener = this;
                    Engine.setMode(-3);
                }
                return true;
        }
        return false;
    }

    public LinkedTask() {
        super(7);
    }

    public void reset2() {}
}

/**
 * Measures running time in milliseconds, leaving out stopped spans, using state 0 (idle), 1
 * (running) and 2 (stopped). start from idle records the start time, and start after stop adds the
 * stopped gap to pausedTotal. elapsed changes only when update runs while running, so callers
 * update before reading it.
 */
final class Stopwatch {

    private int elapsed;
    private long pausedTotal;
    private long lastStop;
    private long startTime;
    private int state = 0;

    final int getElapsed() {
        return elapsed;
    }

    final void start() {
        long now = System.currentTimeMillis();
        switch (state) {
            case 0:
                startTime = now;
                break;
            case 2:
                pausedTotal += now - lastStop;
                break;
        }
        state = 1;
        update();
    }

    final void stop() {
        if (state != 1) {
            return;
        }
        update();
        lastStop = System.currentTimeMillis();
        state = 2;
    }

    final void reset() {
        elapsed = 0;
        lastStop = (startTime = (pausedTotal = 0L));
        state = 0;
    }

    final void update() {
        if (state == 1) {
            elapsed = (int) (System.currentTimeMillis() - startTime - pausedTotal);
        }
    }
}

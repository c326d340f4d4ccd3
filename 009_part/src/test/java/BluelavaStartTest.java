import static testkit.Midp.*;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The start of bluelava when keys on the splash come before its first paint. */
public class BluelavaStartTest {

    @Test
    public void keysOnTheSplashBeforeItsFirstPaintStillLeadToTheMainMenu() {
        final CountDownLatch held = new CountDownLatch(1);
        // the start's show("splash") waits for this lock while the event thread is held, so three
        // FIRE presses are queued before the splash's first paint
        synchronized (bluelava.class) {
            start("bluelava");
            // Blocks the event thread until held opens, so the key events below queue up behind
            // it.
            Display.getDisplay(midlet()).callSerially(() -> {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
            for (int i = 0; i < 3; i++) {
                // -5 is FIRE.
                display().keyPressed(-5);
                display().keyReleased(-5);
            }
        }
        await("splash", 5000, () -> bluelava.currentScreen() instanceof SplashScreen);
        // Freed only once the splash is on top, so the queued FIRE presses reach it.
        held.countDown();
        // the third FIRE replaces the splash while the start may still be in show
        await("main menu", 10000, () -> bluelava.currentScreen() instanceof MainMenu2);
    }
}

/*
 * Starts Tarot twice. First, key 4 in the menu must destroy the MIDlet. Then a reading is taken to
 * the shuffle, SOFT2 opens Options, and 3 exits; afterwards the canvas counter must stay unchanged
 * for 800 ms.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Exit from the menu, and from the Options overlay during the shuffle. */
public class TarotExitTest {

    @Test
    public void menuFourExitsAndOptionsExitStopsTheShuffle() {
        MIDlet m = start("Tarot");
        awaitText("4. Exit", 12000);
        key('4');
        await("MIDlet destroyed", 2000, () -> destroyed(m));

        MIDlet again = start("Tarot");
        TarotCanvas canvas = (TarotCanvas) current();
        awaitText("4. Exit", 12000);
        key('1');
        key('1');
        key(-6);
        awaitText("SHUFFLING", 1000);
        key(-7);
        key('3');
        await("MIDlet destroyed", 2000, () -> destroyed(again));
        short frame = get(canvas, "counter");
        sleep(800);
        assertEquals("shuffle frames go on after exit", frame, (short) get(canvas, "counter"));
    }
}

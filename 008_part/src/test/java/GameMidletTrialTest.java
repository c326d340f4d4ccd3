/*
 * Checks that a start more than 30 days after the previous one ends the trial: the test reaches
 * the menu, stores a timestamp 31 days old in the "TS" record, quits, starts again and expects an
 * error form with one command.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The 30-day trial: a start more than 30 days after the last one stops at an Exit-only form. */
public class GameMidletTrialTest {

    @Test
    public void aStartOver30DaysAfterTheLastEndsTheTrial() throws Exception {
        GameMidlet m = GameMidletMenuTest.toMenu();
        ByteArrayOutputStream last = new ByteArrayOutputStream();
        DataOutputStream ts = new DataOutputStream(last);
        // 86400000 ms is one day, so this puts the stored start 31 days back, one day past the
        // limit.
        ts.writeLong(System.currentTimeMillis() - 31 * 86400000L);
        ts.writeLong(0);
        m.writeRecord("TS", last.toByteArray());
        GameMidletMenuTest.choose("Quit");
        // The quit must finish before the next start, so that the new instance reads the stored
        // record.
        await("quit", 2000, () -> destroyed(m));

        MIDlet again = start("GameMidlet");
        assertEquals("Error|The trial period has ended.", GameMidletMenuTest.form());
        // Exactly one command means Exit is the only way out.
        assertEquals("Exit only", 1, commands().size());
        command("Quit");
        await("ended", 2000, () -> destroyed(again));
    }
}

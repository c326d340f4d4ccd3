/*
 * Drives ZalviTia_2 through title, play and pause with commands, keys and a platform pause,
 * checking soft-key labels, the canvas's screen field and the frame rate. The tests run in name
 * order on one MIDlet, each starting on the screen the last one left. Labels change only when
 * GameCanvas.paint next consumes actionCode, so each step is awaited.
 */
package ZalviTia;

import static org.junit.Assert.*;
import static testkit.Midp.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The MIDlet's frame loop driving its canvas: title, play, pause and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZalviTiaTest {

    static ZalviTia_2 midlet;

    @BeforeClass
    public static void startIt() {
        midlet = (ZalviTia_2) start("ZalviTia.ZalviTia_2");
    }

    /**
     * True once the shown screen carries exactly these two labels in this order.
     */
    static void awaitCommands(String left, String right) {
        await(left + " / " + right, 2000, () -> {
            List<String> labels = new ArrayList<>();
            for (Command c : commands()) {
                labels.add(c.getLabel());
            }
            return labels.equals(Arrays.asList(left, right));
        });
    }

    @Test
    public void a_titleWithItsTwoCommands() {
        awaitCommands("Jugar", "Salir");
        assertEquals(1, midlet.gameCanvas.screen);
        // frameDelay is expected to be 66 on the title and 50 in play.
        assertEquals(66, midlet.frameDelay);
    }

    @Test
    public void b_playActsAndRunsAtItsRate() {
        command("Jugar");
        awaitCommands("Acción", "Pausa");
        assertEquals(0, midlet.gameCanvas.screen);
        await("frames every 50 ms in play", 500, () -> midlet.frameDelay == 50);
        long frames = get(midlet.gameCanvas, "frames");
        sleep(1000);
        long run = (long) get(midlet.gameCanvas, "frames") - frames;
        // At 50 ms a frame, a second gives about 20 frames; the range 12 to 21 allows for
        // scheduling.
        assertTrue("frames in a second at 20 fps: " + run, run >= 12 && run <= 21);
        command("Acción");
        await("Acción acts", 1000, () -> (int) get(midlet.gameCanvas, "actions") == 1);
        // Key 5 gives code 53, the same code as Acción.
        key('5');
        await("5 acts", 1000, () -> (int) get(midlet.gameCanvas, "actions") == 2);
        assertTrue(paint().has("Acción: 2"));
    }

    @Test
    public void c_pauseResumeAndBackToTheTitle() {
        command("Pausa");
        awaitCommands("Aceptar", "Volver");
        assertEquals(11, midlet.gameCanvas.screen);
        command("Aceptar");
        awaitCommands("Acción", "Pausa");
        // # (35) pauses play, Volver returns to the title, and * (42) starts play again.
        key('#');
        awaitCommands("Aceptar", "Volver");
        command("Volver");
        awaitCommands("Jugar", "Salir");
        key('*');
        awaitCommands("Acción", "Pausa");
        // Called directly, as the platform would; screen must read 11 at once, before any frame.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals("the platform pausing play shows the pause screen", 11, midlet.gameCanvas.screen);
        awaitCommands("Aceptar", "Volver");
        command("Aceptar");
        awaitCommands("Acción", "Pausa");
        command("Pausa");
        awaitCommands("Aceptar", "Volver");
        command("Volver");
        awaitCommands("Jugar", "Salir");
    }

    @Test
    public void d_salirEndsTheMidlet() {
        command("Salir");
        await("MIDlet destroyed", 2000, () -> destroyed(midlet));
    }
}

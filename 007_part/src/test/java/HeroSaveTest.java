/*
 * Checks saving in two ordered steps that share the record store across restarts. a_ reaches the
 * crossroads, where the savegame record is written, passes a d20 check to scene 2 or 3, quits from
 * the menu and starts again. The first menu choice must then bring back that scene and the name.
 * b_ loads the listed slot and lands on scene 1.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The autosave and the script's checkpoints, kept across a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroSaveTest extends Play {

    @Test
    public void a_autosaveContinuedAfterARestart() {
        begin();
        newHero("Hugo");
        toCrossroads();
        assertNotNull("checkpoint saved by the script", midlet.readRecord("savegame"));
        act(FIRE);
        await("the d20 rolls", 5000, Play::rolling);
        push(FIRE);
        awaitKeyWait("selectEntry", 8000);
        short scene = canvas.sceneId;
        assertTrue(scene == 2 || scene == 3);
        cmd("Menu");
        acts(DOWN, DOWN, DOWN, FIRE);
        await("MIDlet destroyed", 5000, () -> destroyed(midlet));

        begin();
        assertNotNull("autosave restored", canvas.gameState);
        act(FIRE);
        awaitKeyWait("selectEntry", 5000);
        assertEquals("Continue is the menu's first choice", scene, canvas.sceneId);
        assertArrayEquals(codes("Hugo"), canvas.gameState[0]);
    }

    @Test
    public void b_checkpointLoadedFromTheList() {
        cmd("Menu");
        acts(DOWN, FIRE);
        awaitKeyWait("loadBestSlot", 3000);
        act(DOWN);
        act(FIRE);
        awaitKeyWait("selectEntry", 5000);
        assertEquals("the one saved slot of two, at the crossroads", 1, canvas.sceneId);
        assertArrayEquals(codes("Hugo"), canvas.gameState[0]);
    }
}

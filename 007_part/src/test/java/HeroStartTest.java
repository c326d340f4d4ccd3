import static org.junit.Assert.*;
import static testkit.Midp.*;

import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Loading and the intro, a new hero, and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroStartTest {

    @Test
    public void a_loadingThenIntroPagesThenTheMenu() {
        Play.midlet = (HeroSyncMidlet) start("HeroSyncMidlet");
        await("game", 5000, () -> Play.midlet.engine != null);
        GameCanvas c = Play.canvas = Play.midlet.engine;
        await("first intro page", 5000, () -> c.phase == 1 && c.imageKey == 0);
        assertEquals("the loading bar ran full", c.screenWidth, c.progressWidth);
        await("second page, 2 s later", 4000, () -> c.imageKey == 1);
        assertNotNull(c.splashImage);
        assertEquals("waits for FIRE on the last page", 1, c.phase);
        Play.act(Play.FIRE);
        await("main menu", 5000, () -> c.phase == 3 && Play.waits("waitKey", "runMenu"));
        assertNull("no hero yet", c.gameState);
    }

    @Test
    public void b_newHeroGenderTypeNameSheetFirstScene() {
        GameCanvas c = Play.canvas;
        Play.act(Play.FIRE);
        Play.act(Play.DOWN);
        Play.acts(Play.FIRE, Play.FIRE);
        await("name box", 5000, () -> current() instanceof TextBox && Play.waits("waitForCommand", "run"));
        TextBox box = (TextBox) current();
        command("OK");
        sleep(300);
        assertSame("an empty name is asked again", box, current());
        box.setString("hugo bo@");
        command("OK");
        Play.awaitKeyWait("runMenu", 5000);
        assertNull("no scene before the sheet is closed", c.midlet.readRecord("autosave"));
        Play.act(Play.FIRE);
        Play.awaitKeyWait("selectEntry", 5000);
        assertEquals(0, c.sceneId);
        assertArrayEquals("capitalised, space and @ dropped", Play.codes("Hugobo"), c.gameState[0]);
        assertFalse("female", c.hasFlag(9));
        assertEquals(0, c.currentRecord);
        assertEquals("status 4 gives 4*4*4 tens of money", 6, c.readNumber(53));
        assertEquals("sword and potion", 0, c.gameState[5][0]);
        assertEquals(0, c.gameState[6][0]);
        assertEquals("adventure points of scene 0", 50, c.balance);
    }

    @Test
    public void c_exitFromTheMenu() {
        Play.cmd("Menu");
        Play.acts(Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE);
        await("MIDlet destroyed", 5000, () -> destroyed(Play.midlet));
    }
}

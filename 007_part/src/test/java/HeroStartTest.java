/*
 * Drives the first run step by step, without begin(). a_ sees the loading bar fill to screen
 * width, intro images 0 and then 1 in phase 1, and FIRE leading to the menu in phase 3. b_ makes a
 * hero and checks that an empty name reopens the same box, that the name is filtered, and the
 * starting money, items and points. c_ exits from the menu.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Loading and the intro, a new hero, and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroStartTest extends Play {

    @Test
    public void a_loadingThenIntroPagesThenTheMenu() {
        midlet = (HeroSyncMidlet) start("HeroSyncMidlet");
        await("game", 5000, () -> midlet.engine != null);
        GameCanvas c = canvas = midlet.engine;
        await("first intro page", 5000, () -> c.phase == 1 && c.imageKey == 0);
        assertEquals("the loading bar ran full", c.screenWidth, c.progressWidth);
        await("second page, 2 s later", 4000, () -> c.imageKey == 1);
        assertNotNull(c.splashImage);
        assertEquals("waits for FIRE on the last page", 1, c.phase);
        act(FIRE);
        await("main menu", 5000, () -> c.phase == 3 && waits("waitKey", "runMenu"));
        assertNull("no hero yet", c.gameState);
    }

    @Test
    public void b_newHeroGenderTypeNameSheetFirstScene() {
        GameCanvas c = canvas;
        act(FIRE);
        // Unlike newHero's FIRE, FIRE, FIRE, this DOWN leaves flag 9 clear, which the test treats
        // as female.
        act(DOWN);
        acts(FIRE, FIRE);
        await("name box", 5000, () -> current() instanceof TextBox && waits("waitForCommand", null));
        TextBox box = (TextBox) current();
        push("OK");
        await("an empty name is asked again", 3000, () -> waits("waitForCommand", null));
        assertSame(box, current());
        // "hugo bo@" becomes Hugobo: the first letter is raised, and the space and @ are dropped.
        box.setString("hugo bo@");
        push("OK");
        awaitKeyWait("runMenu", 5000);
        act(FIRE);
        awaitKeyWait("selectEntry", 5000);
        assertEquals(0, c.sceneId);
        assertArrayEquals("capitalised, space and @ dropped", codes("Hugobo"), c.gameState[0]);
        assertFalse("female", c.hasFlag(9));
        assertEquals(0, c.currentRecord);
        // readNumber(53) holds the money. The trader test in HeroStoryTest starts from the same 6.
        assertEquals("status 4 gives 4*4*4 tens of money", 6, c.readNumber(53));
        assertEquals("sword and potion", 0, c.gameState[5][0]);
        assertEquals(0, c.gameState[6][0]);
        assertEquals("adventure points of scene 0", 50, c.balance);
    }

    @Test
    public void c_exitFromTheMenu() {
        cmd("Menu");
        acts(DOWN, DOWN, DOWN, FIRE);
        await("MIDlet destroyed", 5000, () -> destroyed(midlet));
    }
}

/*
 * Follows THAW from a launch with no device locale and the THAW.jad properties: the four splash
 * frames, the language menu, choosing a language, and each main-menu entry. The tests run in name
 * order on one MIDlet, each starting on the screen the previous one reached.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the start: the splash frames, the language menu, the main menu and its screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ThawStartTest {

    @BeforeClass
    public static void startWithoutLocale() {
        // With no locale, no language is picked at launch, so the language menu has to appear.
        System.clearProperty("microedition.locale");
        start("THAW", "--propertiesjad", "THAW.jad");
    }

    @Test
    public void a_splashFramesThenTheLanguageMenu() {
        GameScreen s = Thaw.top();
        assertEquals(1, s.screenType);
        await("splash built", 2000, () -> s.hasParent());
        long t0 = System.currentTimeMillis();
        // Each of the four frames must show its own layout entry (3 to 6) as the score sprite's
        // background, and all four together must take at least 2000 ms.
        for (int p = 1; p <= 4; p++) {
            final int frame = p;
            await("frame " + p, 1500, () -> s.progress >= frame);
            assertSame(Engine.getEntry(2 + p, s.layout), s.scoreSprite.background);
        }
        assertTrue("four 750 ms frames", System.currentTimeMillis() - t0 >= 2000);
        GameScreen second = Thaw.awaitScreen(2, 2000);
        await("the logo", 1000, () -> second.reserves[0].visible);
        assertTrue(awaitText("English", 5000).has("Italiano"));
        // The language menu, listing English and Italiano, is screen type 17.
        assertEquals(17, Thaw.top().screenType);
    }

    @Test
    public void b_aLanguageFromTheMenuLeadsToTheMainMenu() {
        key(Thaw.DOWN);
        key(Thaw.FIRE);
        awaitText("Main menu", 2000);
        // One DOWN then FIRE picks the row below the first language, which the world stores as
        // variant 4.
        assertEquals(4, Thaw.world().variant);
    }

    @Test
    public void c_eachEntryReachesItsScreen() {
        // A digit moves to a main-menu entry and FIRE opens it: 2 the riding text, 3 the key help
        // (left with SOFT2), 4 the version and name screen, and 1 the rider choice.
        key('2');
        key(Thaw.FIRE);
        awaitText("Ride to the flag", 2000);
        key(Thaw.FIRE);
        awaitText("Main menu", 2000);
        key('3');
        key(Thaw.FIRE);
        awaitText("Left, right: run", 2000);
        key(Thaw.SOFT2);
        awaitText("Main menu", 2000);
        key('4');
        key(Thaw.FIRE);
        awaitText("1.0.83", 2000);
        // the name label is set just after the version
        await("the name from THAW.jad", 1000, () -> "THAW".equals(Engine.str(((Widget) Engine.getEntry(4, Thaw.top().layout)).tileMap)));
        key(Thaw.FIRE);
        awaitText("Main menu", 2000);
        key('1');
        key(Thaw.FIRE);
        awaitText("Choose a rider", 2000);
        key(Thaw.SOFT2);
        awaitText("Main menu", 2000);
    }
}

/*
 * Visits the main menu's pages in name order. Each test starts on the menu, screen 15, where the
 * one before returned. The menu keeps its selected item between tests, so each page is reached by
 * DOWN presses from the item opened last. The setup picks language 1 and declines sound, so sound
 * starts off. The last test quits through the exit question and starts a new MIDlet to see what
 * outlasts it.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's pages: settings, help, credits, and exit with its question. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends Rider {

    /**
     * Kept for the destroyed() check after the exit in d_.
     */
    static MIDlet midlet;

    @BeforeClass
    public static void startToMenu() {
        midlet = start("TimeRiderII");
        awaitScreen(557, 5000);
        key('1');
        soundToMenu(SOFT2);
        assertFalse(GameConfig.soundOn);
    }

    @Test
    public void a_languageCyclesAndSoundToggles() {
        // Two DOWN presses from the first item open settings, screen 2.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        awaitScreen(2, 1000);
        key(FIRE);
        assertEquals(2, GameConfig.languageIndex);
        key(FIRE);
        assertEquals("cycles back", 1, GameConfig.languageIndex);
        // FIRE has stepped languageIndex 1, 2, 1, and this third press sets 2 again. d_ expects 2
        // after the restart.
        key(FIRE);
        key(DOWN);
        key(DOWN);
        // After two DOWN presses from row 0 the row is 1, not 2.
        assertEquals(1, GameConfig.pageRow);
        key(FIRE);
        assertTrue(GameConfig.soundOn);
        MusicPlayer music = GameCanvas.music;
        // Sound on starts music track 2 with a player, and turning it off again sets player to
        // null.
        assertEquals(2, (int) get(music, "track"));
        assertNotNull(get(music, "player"));
        key(FIRE);
        assertNull(get(music, "player"));
        key('#');
        awaitScreen(15, 1000);
        // The menu labels now come from language 2.
        assertEquals("NEUES SPIEL", GameConfig.menuLabels[0]);
    }

    @Test
    public void b_helpTextAndItemGrid() {
        // With settings still selected, one DOWN reaches help, screen 3.
        key(DOWN);
        key(FIRE);
        awaitScreen(3, 1000);
        assertEquals(0, GameConfig.pageRow);
        key(SOFT1);
        assertEquals("item grid", 1, GameConfig.pageRow);
        key(RIGHT);
        key(UP);
        assertEquals("up wraps to the lower row", 6, GameConfig.helpCell);
        key(DOWN);
        key(LEFT);
        key(LEFT);
        assertEquals("left wraps to the last cell", 9, GameConfig.helpCell);
        key(SOFT1);
        assertEquals(0, GameConfig.pageRow);
        key(SOFT2);
        awaitScreen(15, 1000);
    }

    @Test
    public void c_credits() {
        key(DOWN);
        key(FIRE);
        awaitScreen(4, 1000);
        key('#');
        awaitScreen(15, 1000);
    }

    @Test
    public void d_exitAskedThenRestartKeepsTheLanguage() {
        // One DOWN from credits selects exit, and FIRE on it asks a question before quitting.
        key(DOWN);
        key(FIRE);
        assertTrue(GameConfig.askingExit);
        key(SOFT2);
        assertFalse("cancelled", GameConfig.askingExit);
        key(FIRE);
        // FIRE asks again, and SOFT1 confirms the exit.
        key(SOFT1);
        await("MIDlet destroyed", 2000, () -> destroyed(midlet));
        start("TimeRiderII");
        awaitScreen(556, 5000);
        // The new run keeps language 2, but askingExit and selectedItem start over.
        assertEquals(2, GameConfig.languageIndex);
        assertEquals("TON", GameConfig.optionLabels[0]);
        assertFalse(GameConfig.askingExit);
        assertEquals(0, GameConfig.selectedItem);
    }
}

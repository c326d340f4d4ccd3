/*
 * Starts the MIDlet fresh and checks that '5' is ignored on screen 557 and '2' picks language 2.
 * SOFT1 at the sound prompt starts music track 2, and the first splash holds for over 2 s before
 * the menu.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import org.junit.Test;

/** The first run: language, sound prompt, the two timed splashes, the main menu. */
public class StartupTest extends Rider {

    @Test
    public void languageSoundSplashesMenu() {
        start("TimeRiderII");
        awaitScreen(557, 5000);
        assertEquals(1, GameConfig.languageIndex);
        key('5');
        assertEquals("other keys do not choose", 557, GameConfig.screen);
        key('2');
        awaitScreen(556, 1000);
        assertEquals(2, GameConfig.languageIndex);
        assertEquals("TON", GameConfig.optionLabels[0]);
        key(SOFT1);
        assertTrue(GameConfig.soundOn);
        MusicPlayer music = GameCanvas.music;
        assertEquals(2, (int) get(music, "track"));
        assertNotNull(get(music, "player"));
        awaitScreen(555, 1000);
        long t = System.currentTimeMillis();
        awaitScreen(10, 8000);
        // Counted from screen 555 to screen 10, over 2 s shows the splash waits for its timer.
        assertTrue("splash held about 3 s", System.currentTimeMillis() - t > 2000);
        awaitScreen(15, 8000);
        assertEquals("NEUES SPIEL", GameConfig.menuLabels[GameConfig.selectedItem]);
    }
}

import static org.junit.Assert.*;
import static testkit.Midp.*;

import org.junit.Test;

/** A supported device language skips the language menu; the main menu opens on Play. */
public class ThawLocaleTest {

    @Test
    public void theLocaleChoosesTheLanguage() {
        // Italian is a supported device language, so the splash (screen 2) leads straight to
        // screen 3 with variant 7.
        System.setProperty("microedition.locale", "it-IT");
        start("THAW");
        Thaw.awaitScreen(2, 8000);
        Thaw.awaitScreen(3, 6000);
        assertEquals(7, Thaw.world().variant);
        assertEquals(7, Engine.mainScreen.localeLanguage);
        // the main menu opens on Play, not on the language's row (Italian's is Exit)
        key(Thaw.FIRE);
        Thaw.awaitScreen(7, 2000);
    }
}

/*
 * An Italian device locale with fr.jad's properties must give variant 5, not the 7 that the
 * Italian locale alone gives.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import org.junit.Test;

/** The suite's MIDlet-Language comes before the device language. */
public class ThawSuiteLanguageTest {

    @Test
    public void theSuitesLanguageChoosesTheLanguage() {
        System.setProperty("microedition.locale", "it-IT");
        start("THAW", "--propertiesjad", "src/test/resources/fr.jad");
        Thaw.awaitScreen(2, 8000);
        Thaw.awaitScreen(3, 6000);
        assertEquals(5, Thaw.world().variant);
    }
}

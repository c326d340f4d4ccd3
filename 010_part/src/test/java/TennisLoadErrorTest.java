/*
 * Checks that a missing image leads to the error dialog. The test renames one image of the built
 * test resources, starts the MIDlet, expects an "Error" form with the load message, and presses OK
 * to end the MIDlet. A finally block renames the file back, so later tests still find it.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** An image that cannot be loaded shows the error dialog, whose OK ends the MIDlet. */
public class TennisLoadErrorTest {

    @Test
    public void aMissingImageShowsTheErrorDialog() throws Exception {
        // This works only while the resources are plain files on disk, because a File is made from
        // the resource's URI.
        File image = new File(TNS.class.getResource("/images/img20.png").toURI());
        File away = new File(image.getPath() + ".away");
        assertTrue(image.renameTo(away));
        try {
            MIDlet midlet = start("TNS");
            await("the error dialog", 20000, () -> current() instanceof Form && "Error".equals(current().getTitle()));
            assertEquals("Could not load the game data.", ((StringItem) ((Form) current()).get(0)).getText());
            command("OK");
            await("MIDlet destroyed", 2000, () -> destroyed(midlet));
        } finally {
            away.renameTo(image);
        }
    }
}

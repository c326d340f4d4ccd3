/*
 * Plays level 1 to its end, exits from the main menu, follows the goodbye text as it scrolls until
 * the MIDlet is destroyed, then starts it again and checks that the language and the rider's
 * progress are kept.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Exit from the menu: the text scrolls, the game saves and ends; a restart finds the progress. */
public class ThawExitTest {

    @Test
    public void exitSavesAndARestartGoesOnFromThere() {
        // Clears any locale left by another test before the MIDlet starts.
        System.clearProperty("microedition.locale");
        MIDlet m = start("THAW");
        awaitText("Espanol", 15000);
        key('4');
        key(Thaw.FIRE);
        awaitText("Main menu", 2000);
        Thaw.play(2, 1);
        Thaw.dismiss();
        Thaw.runTo(300, false);
        awaitText("Level complete", 1000);
        Thaw.dismiss();
        // The first SOFT2 brings the retry question and the second declines it, back to the menu.
        key(Thaw.SOFT2);
        awaitText("Try the level again?", 2000);
        key(Thaw.SOFT2);
        awaitText("Main menu", 2000);

        key('5');
        key(Thaw.FIRE);
        GameScreen exit = Thaw.awaitScreen(8, 2000);
        assertTrue(awaitText("Goodbye", 1000).has("Thanks for playing!"));
        Widget text = exit.nextSprite;
        short y0 = text.posY;
        await("scrolls", 4000, () -> exit.comboCount > 0 && text.posY != y0);
        // Within 20 px of y0 means the scroll goes on from the shown place rather than jumping.
        assertTrue("the text goes on from where it was, not from " + text.posY, text.posY > y0 - 20);
        await("scrolled up", 7000, () -> text.posY < y0 - 100);
        await("MIDlet ends", 12000, () -> destroyed(m));

        start("THAW");
        awaitText("Main menu", 15000);
        assertEquals("the language is kept", 8, Thaw.world().variant);
        key('1');
        key(Thaw.FIRE);
        Thaw.awaitScreen(7, 2000);
        // '3' is '1' + 2, the same rider as play(2, 1); index 1 in the form is level 2.
        key('3');
        key(Thaw.FIRE);
        await("level form", 2000, () -> current() instanceof Form);
        assertEquals("Zed goes on at level 2", 1, ((ChoiceGroup) ((Form) current()).get(0)).getSelectedIndex());
    }
}

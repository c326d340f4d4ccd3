/*
 * Checks the menu of a MIDlet started with a properties JAD: its items, Help and About texts, the
 * option toggles and how they are stored. toMenu() waits for loadProgress to reach 0, then a key
 * brings up the List menu. choose() presses DOWN until the named item is selected and FIRE opens
 * it. form() joins a Form's title and texts with '|' so one string check covers the page. The test
 * changes options, quits, starts again and reads them back.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The menu's Help, About, Options (kept across a restart) and Quit. */
public class GameMidletMenuTest {

    static final int UP = -1, DOWN = -2, FIRE = -5;

    static GameMidlet toMenu() {
        GameMidlet m = (GameMidlet) start("GameMidlet", "--propertiesjad", "GameMidlet.jad");
        GameScreen c = (GameScreen) current();
        await("loading done", 6000, () -> c.loadProgress == 0);
        key('5');
        await("menu", 2000, () -> current() instanceof List);
        return m;
    }

    static void choose(String item) {
        await("menu", 2000, () -> current() instanceof List);
        List menu = (List) current();
        // At most five moves, the menu's size, so an item that is not there fails the assert below
        // instead of looping.
        for (int i = 0; i < 5 && !menu.getString(menu.getSelectedIndex()).equals(item); i++) {
            key(DOWN);
        }
        assertEquals(item, menu.getString(menu.getSelectedIndex()));
        key(FIRE);
    }

    static String form() {
        await("form", 2000, () -> current() instanceof Form);
        Form f = (Form) current();
        String all = f.getTitle();
        for (int i = 0; i < f.size(); i++) {
            // Casts each item to StringItem, so it works only on forms made of those.
            all += "|" + ((StringItem) f.get(i)).getText();
        }
        return all;
    }

    @Test
    public void helpAboutOptionsAndQuit() {
        GameMidlet m = toMenu();
        List menu = (List) current();
        assertEquals("no Scores", "New game,Help,Options,About,Quit",
                menu.getString(0) + "," + menu.getString(1) + "," + menu.getString(2) + "," + menu.getString(3) + "," + menu.getString(4));
        choose("Help");
        assertTrue(form(), form().startsWith("Help|LEFT/RIGHT choose a verb"));
        command("Back");
        choose("About");
        String about = form();
        assertTrue(about, about.startsWith("About|\n(c) 2003\nSample Studio") && about.contains("Sample Publisher"));
        assertTrue(about, about.contains("Version: |1.0.0"));
        command("Back");

        choose("Options");
        await("options", 2000, () -> current() == m.optionsList);
        List options = (List) current();
        assertEquals("Sound,Music,Vibration", options.getString(0) + "," + options.getString(1) + "," + options.getString(2));
        assertTrue(options.isSelected(0) && options.isSelected(1) && options.isSelected(2));
        // FIRE clears Sound on row 0. After the two UP presses, FIRE clears Vibration and leaves
        // Music on.
        key(FIRE);
        key(UP);
        key(UP);
        key(FIRE);
        command("Back");
        assertFalse(m.soundOn);
        assertTrue(m.musicOn);
        assertFalse(m.vibrationOn);
        choose("Quit");
        await("quit", 2000, () -> destroyed(m));

        GameMidlet again = toMenu();
        // Stored as "010": one digit per option in list order, with Sound off, Music on and
        // Vibration off.
        assertEquals("010", again.getSetting("cfg"));
        choose("Options");
        await("options", 2000, () -> current() == again.optionsList);
        options = (List) current();
        assertFalse(options.isSelected(0));
        assertTrue(options.isSelected(1));
        assertFalse(options.isSelected(2));
        assertFalse(again.soundOn || again.vibrationOn);
    }
}

/*
 * Starts a HeroServer on port 0, a free port, and puts its address in a system property before
 * begin() starts the MIDlet, so the game's save and load go to it. The tests run in name order and
 * share one hero. a_ uploads it and records its values, items and points, b_ fails to log in eight
 * times, and c_ loads it back and compares. login() waits for the credentials form, fills the user
 * and password fields and sends them.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import herosync.HeroServer;

/** Save the hero to the server at the end of the adventure and load it back, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroServerTest extends Play {

    /**
     * Taken in a_ just before the upload and compared in c_ after the download.
     */
    static HeroServer server;
    static byte[] values, items;
    static short points;

    @BeforeClass
    public static void serverAndHero() throws Exception {
        server = new HeroServer(0);
        System.setProperty("herosync.server", "http://localhost:" + server.port() + "/server");
        begin();
        newHero("Hugo");
    }

    @AfterClass
    public static void stop() {
        // Shuts down the server started in setup once all tests are done.
        server.stop();
    }

    static void login(String title, String user, String password) {
        await(title, 5000, () -> current() instanceof Form && waits("waitForCommand", null));
        Form f = (Form) current();
        assertEquals(title, f.getTitle());
        ((TextField) f.get(0)).setString(user);
        ((TextField) f.get(1)).setString(password);
        push("Send");
    }

    @Test
    public void a_saveHeroAtTheEnd() {
        toCrossroads();
        // Three RIGHT presses from the crossroads pick the choice that leads to the save.
        acts(RIGHT, RIGHT, RIGHT, FIRE);
        awaitKeyWait("runCommand", 3000);
        values = canvas.gameState[4].clone();
        items = canvas.gameState[5].clone();
        points = canvas.balance;
        act(FIRE);
        act(FIRE);
        login("Save Hero", "hugo", "sword");
        awaitKeyWait("runGameSelect", 10000);
        // After the upload gameState is null, so the hero is no longer on the device.
        assertNull("the hero went to the server", canvas.gameState);
        act(FIRE);
        awaitKeyWait("runCommand", 3000);
    }

    @Test
    public void b_wrongPasswordShowsTheServersError() {
        act(UP);
        // the error asks to try again; whether the host shows the error before or after a queued
        // switch to the canvas varies from try to try, so a few tries
        for (int i = 0; i < 8; i++) {
            act(FIRE);
            login("Load Hero", "hugo", "shield");
            await("error", 5000, () -> current() instanceof Alert && waits("waitForCommand", "showError"));
            Alert error = (Alert) current();
            assertEquals("Wrong password or user name unavailable. Please try again.", error.getString());
            // sync() lets queued display changes take effect before checking that the alert is
            // still showing.
            sync();
            assertSame("the error stays up until dismissed", error, current());
            push(commands().get(0).getLabel());
            awaitKeyWait("runCommand", 5000);
            sync();
            assertSame(canvas, current());
        }
        assertNull(canvas.gameState);
    }

    @Test
    public void c_heroLoadedBack() {
        act(FIRE);
        login("Load Hero", "hugo", "sword");
        awaitKeyWait("runGameSelect", 10000);
        act(FIRE);
        awaitKeyWait("selectEntry", 5000);
        assertEquals(0, canvas.sceneId);
        assertArrayEquals(codes("Hugo"), canvas.gameState[0]);
        assertArrayEquals(values, canvas.gameState[4]);
        assertArrayEquals(items, canvas.gameState[5]);
        // Loading enters scene 0 again, which adds its 50 points to the saved balance.
        assertEquals("the points kept, and scene 0's again", points + 50, canvas.balance);
    }
}

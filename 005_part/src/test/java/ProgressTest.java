/*
 * Checks that pausing stops the level clock and that hiding the display pauses too. Walking into a
 * laser ends in game over, Retry restores health to 100, and Use at row 6 shows a message banner.
 * After the unlock code, finishing world 6 gives a bonus that must show on screen and survive an
 * exit and restart.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import testkit.Midp.Screen;

/** Job 6: pause, game over and a retry, a banner, the last world's bonus, kept across a restart. */
public class ProgressTest {

    @Test
    public void pauseGameOverBannerAndTheBonusKept() {
        Game.startToTitle();
        Game.play(0, 0);
        command("Pause");
        Game.awaitState(35, 1000);
        assertTrue(Game.frame().has("PAUSED"));
        int t = BoardState.currentTime();
        // A running clock would move during these 150 ms, so equal readings show that it stopped.
        sleep(150);
        assertEquals("the level's clock stops", t, BoardState.currentTime());
        command("Resume");
        Game.awaitState(33, 1000);
        // Calling hideNotify on the current displayable must also pause the game (state 35).
        call(current(), Options.class, "hideNotify");
        Game.awaitState(35, 1000);
        Game.fire(33);

        Game.hold(Game.DOWN, () -> Game.hero().getTileY() >= 2);
        Game.hold(Game.RIGHT, () -> Game.state() != 33);
        assertTrue("the laser killed the hero", Game.hero().isDead());
        Game.awaitState(21, 3000);
        assertTrue(Game.frame().has("Game over"));
        command("Retry");
        Game.awaitState(33, 3000);
        assertEquals(100, Game.hero().getHealth());
        Game.hold(Game.DOWN, () -> BoardState.getSelRow() == 6);
        command("Use");
        Game.awaitState(39, 1000);
        Screen banner = Game.frame();
        assertTrue(banner.all(), banner.has("Message") && banner.has("Nothing happens "));
        Game.fire(33);

        // The code from CodesTest opens worlds 0 to 5 before quitting to the menu and playing
        // world 6.
        type("8622#");
        command("Pause");
        command("Quit");
        Game.awaitState(4, 3000);
        Game.play(6, 0);
        Game.hold(Game.DOWN, () -> BoardState.getSelRow() == 6);
        command("Use");
        Game.awaitState(42, 4000);
        assertTrue(Game.frame().has("Well done!"));
        Game.fire(43);
        int bonus = BoardState.getBonus();
        // The bonus may be anywhere in this range, so its value is read back and looked for on
        // screen and after the restart.
        assertTrue("bonus " + bonus, bonus >= 4719 && bonus <= 4791);
        assertTrue(Game.frame().has("Bonus: " + bonus));
        Game.fire(4);
        // Here Exit is index 7, one more than in SettingsTest, because the menu now shows a Bonus
        // entry.
        GameController.setSelectedIndex(7);
        assertTrue(Game.frame().has("Exit"));
        MIDlet first = midlet();
        key(Game.FIRE);
        await("exit", 2000, () -> destroyed(first));

        Game.restart();
        assertTrue("the last world stays done", BoardState.isUnlocked(6));
        key(Game.FIRE);
        // After the restart, FIRE opens the menu, and item 5 leads to state 3, which must still
        // show the same bonus.
        GameController.setSelectedIndex(5);
        Game.fire(3);
        assertTrue(Game.frame().has("Bonus: " + bonus));
    }
}

/*
 * Plays a game to its end, enters a name, and checks that the score table is saved and read back
 * after a restart, with keys and waits driven through the testkit helpers.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Game over: name entry, the score saved into the table, and the table again after a restart. */
public class GameOverTest extends Rider {

    @Test
    public void gameOverNameEntryAndTheTableKept() {
        MIDlet m = start("TimeRiderII");
        GameCanvas canvas = (GameCanvas) current();
        awaitScreen(557, 5000);
        key('1');
        soundToMenu(SOFT2);
        // A fresh run starts with no score store.
        assertFalse(m instanceof TimeRiderII && ((TimeRiderII) m).hasSavedScores());
        // A short frame time speeds the mission up.
        GameConfig.frameMillis = 15;
        newGame();
        awaitScreen(129, 30000);
        int points = GameConfig.points;
        assertTrue("points from the mission", points > 0);
        // fly into the top wall, again after each respawn, until the last life is gone
        await("game over", 30000, () -> {
            int state = BattleScene.player.state;
            if (GameConfig.screen == 129 && state != 2 && state != 11) {
                press(UP);
            }
            return GameConfig.screen == 128;
        });
        release(UP);
        // Game over is reached only with every life spent.
        assertEquals(0, GameConfig.lives);
        int score = GameConfig.points;

        key(FIRE);
        // In name entry FIRE adds the letter under the cursor, and the arrows move it.
        assertTrue(get(canvas, "editingName"));
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals("ABI", get(canvas, "enteredName"));
        key(SOFT1);
        key('*');
        // Together SOFT1 and * cut "ABI" back to "A".
        assertEquals("A", get(canvas, "enteredName"));
        key(LEFT);
        key(LEFT);
        for (int i = 0; i < 4; i++) {
            key(FIRE);
        }
        // The four FIRE presses add only three letters, since names stop at four.
        assertEquals("four letters at most", "AHHH", get(canvas, "enteredName"));
        key(SOFT2);
        awaitScreen(15, 1000);
        String[] row = {"AHHH", "" + score, "1"};
        // The new row heads the table, and the next is still a placeholder.
        assertArrayEquals(row, GameCanvas.state.scoreTable[0]);
        assertEquals("-", GameCanvas.state.scoreTable[1][0]);
        assertEquals(score, GameConfig.bestScore);
        GameConfig.selectedItem = 1;
        key(FIRE);
        awaitScreen(1, 1000);
        key(SOFT2);
        awaitScreen(15, 1000);

        GameConfig.selectedItem = 5;
        key(FIRE);
        key(SOFT1);
        await("MIDlet destroyed", 2000, () -> destroyed(m));
        GameConfig.bestScore = 0;
        start("TimeRiderII");
        // With the language saved, the restart waits on screen 556 instead of 557; the table and
        // best score come from the store.
        awaitScreen(556, 5000);
        assertArrayEquals(row, GameCanvas.state.scoreTable[0]);
        assertEquals(score, GameConfig.bestScore);
    }
}

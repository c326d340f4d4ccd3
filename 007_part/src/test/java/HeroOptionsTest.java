/*
 * Makes a hero, snapshots the crossroads screen, turns on flags 11 and 12 from the menu and checks
 * the text is drawn differently. It then starts a fight and presses FIRE only to open it and one
 * round, and waits for runCombat to await a key with enemy 1 dead.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import java.util.Arrays;

import org.junit.Test;

/** Options: compact text, and fast mode, whose dice stop by themselves. */
public class HeroOptionsTest extends Play {

    @Test
    public void compactTextAndFastMode() {
        begin();
        newHero("Hugo");
        toCrossroads();
        int[] justified = pixels();
        cmd("Menu");
        acts(DOWN, DOWN, FIRE);
        act(FIRE);
        await("fast mode", 3000, () -> canvas.hasFlag(11));
        acts(DOWN, FIRE);
        await("compact text", 3000, () -> canvas.hasFlag(12));
        cmd("Back");
        cmd("Back");
        awaitKeyWait("run", 3000);
        assertFalse("lines no longer justified", Arrays.equals(justified, pixels()));

        acts(RIGHT, FIRE);
        awaitKeyWait("runCombat", 5000);
        act(FIRE);
        awaitKeyWait("fightRound", 10000);
        act(FIRE);
        await("won with no key for the dice", 20000, () -> waits("waitKey", "runCombat"));
        assertFalse(canvas.isAlive(1));
    }
}

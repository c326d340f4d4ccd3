/*
 * Checks that a player who has not stepped since the match began dives at a wide ball. The test
 * serves at full power and waits for a low ball. It then moves the player 400 units plus one stepX
 * to the ball's right, and expects '5' to carry the player 125 back towards the ball.
 */
import static testkit.Midp.*;

import org.junit.Test;

/** A player who has not stepped yet since the match began dives at a wide ball. */
public class TennisDiveTest {

    @Test
    public void aDiveAtAWideBallBeforeAnyStep() {
        TennisTest.startIt();
        TennisTest.awaitTitle();
        TennisTest.startMatch();
        TennisTest.tap('5');
        await("the power meter", 5000, () -> TennisTest.the("playerPhase") == 6);
        await("full power", 5000, () -> TennisTest.the("power") >= 16);
        TennisTest.tap('5');
        await("the serve is in play", 3000, () -> TennisTest.the("state") == 100);
        await("after the serve's follow-through", 2000, () -> TennisTest.table("actionState")[0] <= 1);
        await("a low ball", 5000, () -> TennisTest.table("posHeight")[2] >= 990);
        // The player is placed 400 units plus one stepX from the ball. With the ball at 1000 and
        // stepX at 50, x is 1450, and the dive should end at 1325.
        int x = TennisTest.table("posX")[2] + TennisTest.the("stepX") + 400;
        TennisTest.table("posX")[0] = x;
        press('5');
        await("the dive towards the ball", 2000, () -> TennisTest.table("posX")[0] == x - 125);
        release('5');
    }
}

import static org.junit.Assert.*;

import org.junit.Test;

/** Main.angleDifference, which steers a tank: the short way round across 0 degrees. */
public class AngleTest {

    @Test
    public void shortestTurnAcrossZero() {
        // The first angle minus the second, taken the short way: 350-10 = 340 becomes -20.
        assertEquals(-20, Main.angleDifference(350, 10));
        assertEquals(20, Main.angleDifference(10, 350));
        assertEquals(-90, Main.angleDifference(270, 0));
        assertEquals(45, Main.angleDifference(90, 45));
    }
}

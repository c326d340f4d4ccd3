/*
 * Sets engine fields by hand in a running game on level 1. One test places the hero falling 5 px
 * before each edge of a flat cell and runs a single 50 ms step. The other paints with the dash's
 * energy bar forced on at the bottom of the screen. Both set fields and read the results inside
 * Engine.lock.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The mended slips: falling left takes the time falling right does, the energy bar stays in. */
public class ThawSlipTest {

    @BeforeClass
    public static void toLevelOne() {
        System.setProperty("microedition.locale", "en");
        start("THAW");
        awaitText("Main menu", 15000);
        Thaw.play(0, 1);
        Thaw.dismiss();
    }

    /** One 50 ms step of the hero falling (state 5) from 5 pixels before an edge of flat cell 2. */
    static int[] fall(int dir) {
        synchronized (Engine.lock) {
            Engine h = Thaw.hero();
            Cell c = h.rowCells[2];
            // Positions are fixed point, shifted by 8. Going left he starts 5 px after the cell's
            // start, going right 5 px before its end, so both start the same distance from their
            // edge.
            int x = dir < 0 ? c.start + (5 << 8) : Engine.cellEnd(c) - (5 << 8);
            h.state = 5;
            h.cellIndex = 2;
            h.currentCell = c;
            h.posX = x;
            h.posY = 60 << 8;
            h.direction = (byte) dir;
            h.velX = dir * (140 << 8);
            h.velY = 0;
            Thaw.top().tick(h.time, 50);
            // Returns the cell index after the step, the way moved in the fall direction (positive
            // either way), and the height and vertical speed, so left and right can be compared
            // value by value.
            return new int[] {h.cellIndex, (h.posX - x) * dir, h.posY, h.velY};
        }
    }

    @Test
    public void fallingLeftOverAnEdgeTakesAsLongAsFallingRight() {
        int[] left = fall(-1);
        int[] right = fall(1);
        // The step carries him over the edge into the neighbouring cell: cell 1 going left, cell 3
        // going right.
        assertEquals(1, left[0]);
        assertEquals(3, right[0]);
        assertEquals("way", right[1], left[1]);
        assertEquals("height", right[2], left[2]);
        assertEquals("fall speed", right[3], left[3]);
    }

    @Test
    public void theEnergyBarAtTheBottomStaysOnTheScreen() {
        Screen s;
        int x;
        synchronized (Engine.lock) {
            GameScreen gs = Thaw.top();
            Engine h = Thaw.hero();
            // Action 7 at half health makes the bar show half full; with no scroll and the player
            // at y 200, the bar comes at the bottom of the 208-pixel screen.
            h.action = 7;
            h.health = h.maxHealth / 2;
            gs.camera.scrollBase = 0;
            gs.camera.scrollShift = 0;
            gs.playerActor.posY = 200;
            x = 120;
            gs.playerActor.posX = (short) (gs.camera.scrollX + x - (gs.playerActor.width - 26) / 2);
            s = paint();
            h.action = 0;
        }
        // Rows 204 to 206 must be the bar's green, with black at 203 and at 207, the screen's last
        // row, so the bar is drawn whole.
        for (int y = 204; y <= 206; y++) {
            assertEquals("filled at " + y, 0x6FB600, s.rgb(x + 5, y) & 0xFFFFFF);
        }
        assertEquals("lower border", 0, s.rgb(x + 5, 207) & 0xFFFFFF);
        assertEquals("upper border", 0, s.rgb(x + 5, 203) & 0xFFFFFF);
    }
}

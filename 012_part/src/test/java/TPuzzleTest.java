/*
 * Plays the puzzle through the host as a player would, reading the board's cells back after keys
 * and commands. The tests share the static board and pos, so NAME_ASCENDING order matters: each
 * test starts where the last one left the game, and pos must follow the focused pin for move to
 * walk the right way.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The puzzle from its start: the splash, the board, the keys, the levels and the commands. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TPuzzleTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static MIDlet midlet;
    static TBoard board;
    /**
     * Column of the focused pin; move keeps it in step, and the tests reset it to 1 wherever focus
     * returns to the middle pin.
     */
    static int pos;

    @BeforeClass
    public static void startIt() {
        midlet = start("TPuzzleMIDlet");
    }

    static int cell(int x, int y) {
        return board.GetCell(x, y);
    }

    /** Moves the top disk from pin a to pin b with the arrows or the digits. */
    static void move(int a, int b, boolean digits) {
        // Focus walks to pin a, the top disk is lifted into row 0, carried to pin b and dropped;
        // 4, 6, 2 and 8 act as left, right, up and down.
        for (; pos > a; pos--) key(digits ? '4' : LEFT);
        for (; pos < a; pos++) key(digits ? '6' : RIGHT);
        key(digits ? '2' : UP);
        for (; pos > b; pos--) key(digits ? '4' : LEFT);
        for (; pos < b; pos++) key(digits ? '6' : RIGHT);
        key(digits ? '8' : DOWN);
    }

    static void solve(int n, int from, int to, int via) {
        if (n > 0) {
            solve(n - 1, from, via, to);
            // Even n plays by digits and odd n by arrows, so both key sets are used; three disks
            // take 7 moves.
            move(from, to, n % 2 == 0);
            solve(n - 1, via, to, from);
        }
    }

    @Test
    public void a_splashThenBoardWithThreeDisksOnTheMiddlePin() {
        assertTrue(current() instanceof TSplashScreen);
        assertTrue(paint().has("Ханойская башня"));
        // The splash hands over after 2000 ms.
        await("the board after the splash", 4000, () -> current() instanceof TCanvas);
        board = get(current(), "fBoard");
        assertEquals(1, board.Level());
        // At level 1, disks 11 to 13 fill rows 7 to 9 of the middle pin, smallest on top; row 0
        // holds the focus or a lifted disk.
        assertArrayEquals(new int[] {11, 12, 13}, new int[] {cell(1, 7), cell(1, 8), cell(1, 9)});
        assertEquals(TBoard.bsPin, cell(1, 6));
        assertEquals(TBoard.bsFocused, cell(1, 0));
        pos = 1;
    }

    @Test
    public void b_arrowsAndDigitsMoveLiftAndDrop() {
        key(LEFT);
        assertEquals(TBoard.bsFocused, cell(0, 0));
        key('6');
        assertEquals(TBoard.bsFocused, cell(1, 0));
        key('2');
        assertEquals(11, cell(1, 0));
        key('4');
        assertEquals(11, cell(0, 0));
        key('8');
        assertEquals(11, cell(0, 9));
        key(RIGHT);
        key(UP);
        assertEquals(12, cell(1, 0));
        key(LEFT);
        key(DOWN);
        // A drop onto a smaller disk is refused, and the warning stays painted until a valid drop.
        assertEquals("a larger disk stays lifted over a smaller one", 12, cell(0, 0));
        assertTrue(paint().has("Нельзя !"));
        key(RIGHT);
        key(DOWN);
        assertEquals(12, cell(1, 8));
        assertFalse(paint().has("Нельзя !"));
        command("Restart");
        pos = 1;
        assertEquals(TBoard.bsPin, cell(0, 9));
        assertEquals(11, cell(1, 7));
    }

    @Test
    public void c_levelsCompleteUpToTheEndOfTheGame() {
        solve(3, 1, 2, 0);
        assertTrue(paint().has("Уровень 1 завершен"));
        key('5');
        assertEquals(2, board.Level());
        // Level 2 has four disks, so its top one sits at row 6.
        assertEquals(11, cell(1, 6));
        assertFalse(paint().has("завершен"));
        // Levels 2 to 5 are skipped unsolved; level 6 has eight disks.
        for (int level = 2; level < 6; level++) {
            command("Next Level");
        }
        pos = 1;
        assertEquals(6, board.Level());
        solve(8, 1, 0, 2);
        assertTrue(paint().has("Игра завершена"));
        assertEquals(TBoard.bsGameComplete, board.State());
    }

    @Test
    public void d_commands() {
        command("Next Level");
        assertEquals("Next Level wraps past level 6", 1, board.Level());
        pos = 1;
        // Restart also puts the lifted disk back, so 13 is again at the bottom.
        key(UP);
        command("Restart");
        assertEquals(13, cell(1, 9));
        assertEquals(TBoard.bsFocused, cell(1, 0));
        command("Help");
        Form help = (Form) current();
        assertEquals("Правила", help.getTitle());
        assertTrue(((StringItem) help.get(0)).getText().contains("2, 4, 6, 8"));
        command("Back");
        assertTrue(current() instanceof TCanvas);
        command("About");
        assertEquals("О программе", current().getTitle());
        assertEquals(1, ((Form) current()).size());
        command("Back");
        assertTrue(current() instanceof TCanvas);
        command("Exit");
        assertTrue(destroyed(midlet));
    }
}

/*
 * Drives bluelava through the host's keys in tests that JUnit runs in name order. Each test starts
 * from the screen the previous one left: a leaves the main menu, c leaves a game running that d
 * pauses and ends, e stores a best score that f reads back after a restart, and g stores options
 * that h reads back. The static helpers read the screens' fields directly, and prefs and bestScore
 * read the "prefs" record store. A test run alone, without the ones before it, does not start from
 * the screen it expects.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The bluelava MIDlet from its start, driven through the host's keys, across two restarts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluelavaTest {

    /**
     * Host key codes: arrows, FIRE and the two soft keys. Digit keys are passed as their
     * characters, such as '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    /**
     * Shared by every test in the class; only restart replaces it.
     */
    static MIDlet midlet;

    static BaseScreen top() {
        return bluelava.currentScreen();
    }

    static void awaitTop(final Class<?> cls) {
        await(cls.getName() + " on top", 5000, () -> cls.isInstance(top()));
    }

    /** Skips the splash and waits for the main menu with PLAY selected. */
    static void toMenu() {
        // The splash advances one image per key, as test a shows, so FIRE is pressed until the
        // splash is no longer on top, however many images are left.
        await("splash", 5000, () -> top() instanceof SplashScreen);
        while (top() instanceof SplashScreen) {
            key(FIRE);
        }
        awaitTop(MainMenu2.class);
    }

    /** Moves the main menu's selection to the item and selects it. */
    static void menu(int item) {
        MainMenu2 m = (MainMenu2) top();
        // At most four steps, because the five items run from 0 to 4. From 4 to item 1 this
        // presses UP three times.
        for (int i = 0; i < 4 && m.selected != item; i++) key(m.selected > item ? UP : DOWN);
        key(FIRE);
    }

    static GameThread play() {
        menu(0);
        awaitTop(GameScreen.class);
        final GameScreen s = (GameScreen) top();
        // A non-null piece alone is not enough: the engine must also be in its play state before
        // keys move the piece.
        await("a piece falls", 8000, () -> s.engine.currentPiece != null && s.engine.state == s.engine.playState);
        return s.engine;
    }

    /** Fills the field's row, leaving out the cells that the falling piece takes when it lands. */
    static void fillUnder(GameThread e, int row) {
        // A cell is left empty only where one of the piece's blocks, at its current column,
        // rotation and scanRow, falls on this row. Every other cell of the row is set.
        ActivePiece p = e.currentPiece;
        PlayField.Row r = e.board.getRow(row);
        for (int x = 0; x < PlayField.COLS; x++) {
            boolean piece = false;
            for (int i = 0; i < Piece.BLOCK_COUNT; i++) {
                piece |= p.column + p.shape.getBlockX(i, p.rotation) == x
                        && p.scanRow + p.shape.getBlockY(i, p.rotation) == row;
            }
            if (!piece) r.set(x, (byte) 1, (byte) 0);
        }
    }

    /**
     * Starts again after an exit. Statics outlive the MIDlet in one JVM, so those that prefs fill
     * are scrambled first: what the test then finds came back from the record store.
     */
    static void restart() {
        set(GameScreen.class, "bestScore", -1);
        set(GameScreen.class, "startLevel", (byte) 3);
        set(GameScreen.class, "ghostEnabled", !GameScreen.ghostEnabled);
        set(SoundManager.class, "muted", !SoundManager.isMuted());
        // The old MIDlet is destroyed by now, so the shared field is pointed at the new one.
        midlet = start("bluelava");
        toMenu();
    }

    static byte[] prefs() throws Exception {
        // The store is opened with create set to false, so this throws if no prefs were ever
        // saved.
        RecordStore rs = RecordStore.openRecordStore("prefs", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    static int bestScore() throws Exception {
        byte[] b = prefs();
        // The best score is the first four bytes, read big-endian. For example, 0, 0, 1, 44 gives
        // 256 + 44 = 300.
        return (b[0] & 255) << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | b[3] & 255;
    }

    @Test
    public void a_splashImagesThenTheMainMenu() {
        midlet = start("bluelava");
        await("splash", 5000, () -> top() instanceof SplashScreen);
        SplashScreen splash = (SplashScreen) top();
        // The first image shows at once, and the second must come from the timer, before any key
        // is pressed.
        await("first image", 2000, () -> splash.imageIndex == 0);
        await("second image on the timer", 4000, () -> splash.imageIndex == 1);
        // A key skips straight to image 2; the next key leaves the splash.
        key('5');
        assertEquals(2, splash.imageIndex);
        key('5');
        awaitTop(MainMenu2.class);
        MainMenu2 m = (MainMenu2) top();
        paint();
        // The layout is only known after a paint.
        assertTrue("menu laid out under the logo", m.menuBottom > 46);
        // Five DOWN presses from 0 stop at 4, so the selection stops at the last item instead of
        // wrapping.
        for (int i = 1; i <= 5; i++) key(DOWN);
        assertEquals("five items: PLAY RECORDS HELP OPTIONS EXIT", 4, m.selected);
        // '2' moves up like UP, so '2' and UP together take 4 to 2.
        key('2');
        key(UP);
        assertEquals(2, m.selected);
        key(UP);
        key(UP);
        assertEquals(0, m.selected);
    }

    @Test
    public void b_helpPagesForwardAndBackThenTheMenu() {
        menu(2);
        awaitTop(HelpScreen.class);
        HelpScreen h = (HelpScreen) top();
        assertTrue(h.lines.toString(), ((String) h.lines.elementAt(0)).startsWith("BLOCKS OF FOUR FALL"));
        assertTrue(h.lines.toString(), h.lines.toString().contains("0: HOLD THE BLOCK"));
        assertTrue("pages: " + h.pageCount, h.pageCount >= 2);
        // DOWN turns a page forward and '2' turns it back.
        key(DOWN);
        assertEquals(1, h.pageIndex);
        key('2');
        assertEquals(0, h.pageIndex);
        // One RIGHT per page turns past the last page and back to the menu.
        for (int i = 0; i < h.pageCount; i++) key(RIGHT);
        awaitTop(MainMenu2.class);
        menu(2);
        awaitTop(HelpScreen.class);
        // '#' leaves help at once from its first page.
        key('#');
        awaitTop(MainMenu2.class);
    }

    /** True if the ghost's red outline shows in the field's bottom four rows. */
    static boolean ghostShows() {
        GameRenderer v = ((GameScreen) top()).view;
        // The scan covers rows 16 to 19 and ten columns of cells. With a cell size of 8, it scans
        // 32 pixel rows starting 128 pixels below the board's top.
        int cs = GameRenderer.cellSize, x0 = v.boardLeft + v.boardPadding, y0 = v.boardTop + 16 * cs;
        Screen s = paint();
        for (int y = y0; y < y0 + 4 * cs; y++) {
            for (int x = x0; x < x0 + 10 * cs; x++) {
                // Only pure red counts as the ghost's outline.
                if (s.rgb(x, y) == 0xff0000) return true;
            }
        }
        return false;
    }

    @Test
    public void c_playMovesTurnsDropsHoldsClearsAndLevelsUp() {
        final GameThread e = play();
        // A new game starts at level 1, six lines away from level 2.
        assertEquals(1, e.gameState.level);
        assertEquals(6, e.gameState.linesToNextLevel);
        assertTrue("ghost on by default", ghostShows());
        // The flag is static and read at paint time, so it is turned back on before the rest of
        // the test.
        GameScreen.ghostEnabled = false;
        assertFalse(ghostShows());
        GameScreen.ghostEnabled = true;

        ActivePiece p = e.currentPiece;
        int col = p.column;
        key(LEFT);
        assertEquals(col - 1, p.column);
        // '6' and RIGHT each move one column right, so two right moves after one left end at col +
        // 1.
        key('6');
        key(RIGHT);
        assertEquals(col + 1, p.column);
        // turns is the number of orientations. UP turns backwards: from 0 to turns - 1, or to 0
        // for a shape with a single orientation.
        int turns = p.shape.rotation + 1;
        key(UP);
        assertEquals(turns == 1 ? 0 : turns - 1, p.rotation);
        key(FIRE);
        key('5');
        // FIRE and '5' each turn forwards. For four orientations: UP gives 3, FIRE gives 0, '5'
        // gives 1 = 1 % 4. For two orientations: 1, 0, 1.
        assertEquals(turns == 1 ? 0 : 1 % turns, p.rotation);

        key('0');
        assertSame("held", p, e.heldPiece);
        assertNotSame(p, e.currentPiece);
        // The second hold is refused, because the piece now falling came out of the first hold.
        key('0');
        assertSame("once per piece", p, e.heldPiece);

        p = e.currentPiece;
        int row = p.row;
        // press holds the key down until release, so the piece keeps falling fast until it has
        // gone four rows.
        press(DOWN);
        final ActivePiece falling = p;
        await("soft drop", 3000, () -> falling.row >= row + 4);
        release(DOWN);
        int score = e.gameState.score;
        // Soft dropping scores one point per row fallen, so the score lies between 4 and the rows
        // actually fallen.
        assertTrue("a point a row: " + score, score >= 4 && score <= falling.row - row);
        // The distance from the piece's scanRow down to the bottom row 19; the drop below is
        // expected to score at least two points for each of these rows, plus 100 for the line.
        int rows = 19 - p.scanRow;
        fillUnder(e, 19);
        key('1');
        await("row cleared", 3000, () -> e.gameState.totalLines == 1 && !e.board.getRow(19).isFull());
        assertTrue(e.gameState.score >= score + 2 * rows + 100);
        // One line cleared takes the count from 6 to 5.
        assertEquals(5, e.gameState.linesToNextLevel);

        await("next piece", 3000, () -> e.currentPiece != null && e.currentPiece != falling);
        // With one line left, the row filled under the next piece's first block is enough to reach
        // level 2.
        e.gameState.linesToNextLevel = 1;
        fillUnder(e, e.currentPiece.scanRow + e.currentPiece.shape.getBlockY(0, e.currentPiece.rotation));
        key('*');
        await("level up", 3000, () -> e.gameState.level == 2);
        // Level 2 asks for nine lines.
        assertEquals(9, e.gameState.linesToNextLevel);
    }

    @Test
    public void d_pauseResumeSoundAndEndGame() throws Exception {
        final GameThread e = ((GameScreen) top()).engine;
        // SOFT1 pauses the game behind a menu, and FIRE resumes it.
        key(SOFT1);
        awaitTop(MenuScreen.class);
        assertTrue(e.isPaused());
        key(FIRE);
        awaitTop(GameScreen.class);
        assertFalse(e.isPaused());

        key(SOFT2);
        awaitTop(MenuScreen.class);
        // In the SOFT2 menu, DOWN then FIRE turns the sound off; UP then FIRE returns to the game.
        key(DOWN);
        key(FIRE);
        key(UP);
        key(FIRE);
        awaitTop(GameScreen.class);
        assertTrue("sound off", SoundManager.isMuted());
        // Byte 20 of the prefs record holds the sound setting, and 1 means off.
        assertEquals("sound off stored", 1, prefs()[20]);

        // A system pause must also bring up the pause menu.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        awaitTop(MenuScreen.class);
        assertTrue(e.isPaused());
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // The third item of the pause menu ends the game and stops the engine's thread.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        awaitTop(MainMenu2.class);
        assertFalse(e.running);
    }

    @Test
    public void e_gameOverStoresANewBest() throws Exception {
        final GameThread e = play();
        key('9');
        // The score must already be above 0 before the rows are filled.
        await("next piece", 3000, () -> e.currentPiece != null && e.state == e.playState && e.gameState.score > 0);
        for (int y = e.currentPiece.row + 1; y < PlayField.ROWS; y++) {
            // Column 0 is left empty, so no row is full or cleared, and the stack reaches the
            // piece and ends the game.
            for (int x = 1; x < PlayField.COLS; x++) e.board.getRow(y).set(x, (byte) 1, (byte) 0);
        }
        key('9');
        await("result screen", 12000, () -> top() instanceof RecordsScreen && !e.isAlive());
        RecordsScreen r = (RecordsScreen) top();
        assertTrue(r.hasRecord);
        // A game that beats the stored best shows the new-record heading, and its score is stored.
        assertEquals(Strings.newRecordLabel, r.heading);
        int score = e.gameState.score;
        assertEquals(score, r.score);
        assertEquals("level", 1, r.level);
        assertEquals(score, bestScore());
        key('5');
        awaitTop(MainMenu2.class);
        menu(1);
        awaitTop(RecordsScreen.class);
        // The assertions use the same RecordsScreen object r as before, now opened from RECORDS,
        // where it has no new record to show.
        assertFalse(r.hasRecord);
        assertEquals(score, r.score);
        key('5');
        awaitTop(MainMenu2.class);
    }

    @Test
    public void f_exitAndTheBestAfterARestart() throws Exception {
        // The best is read before exiting, so it can be compared after the restart.
        int best = bestScore();
        menu(4);
        await("destroyed", 3000, () -> destroyed(midlet));
        restart();
        // The sound was turned off in test d, and restart flipped the static, so true here means
        // it came back from prefs.
        assertTrue(SoundManager.isMuted());
        menu(1);
        awaitTop(RecordsScreen.class);
        assertEquals(best, ((RecordsScreen) top()).score);
        key(FIRE);
        awaitTop(MainMenu2.class);
    }

    @Test
    public void g_optionsEraseRecordsAndSettings() throws Exception {
        int best = bestScore();
        menu(3);
        awaitTop(MainMenu.class);
        MainMenu o = (MainMenu) top();
        // The fifth option opens a yes/no screen. FIRE alone answers NO, and DOWN then FIRE
        // answers YES.
        for (int i = 0; i < 4; i++) key(DOWN);
        key(FIRE);
        awaitTop(TitleMenu.class);
        key(FIRE);
        awaitTop(MainMenu.class);
        assertEquals("NO keeps the records", best, bestScore());
        key(FIRE);
        awaitTop(TitleMenu.class);
        key(DOWN);
        key(FIRE);
        awaitTop(MainMenu.class);
        assertEquals("YES erases them", 0, bestScore());

        // Back at the top item, four RIGHT presses raise value 1 to 5.
        for (int i = 0; i < 3; i++) key(UP);
        for (int i = 0; i < 4; i++) key(RIGHT);
        assertEquals(5, o.menu.getValueById(1));
        key(DOWN);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        for (int i = 0; i < 3; i++) key(UP);
        key(FIRE);
        awaitTop(MainMenu2.class);
        assertEquals(5, GameScreen.startLevel);
        assertFalse(GameScreen.ghostEnabled);
        assertFalse(SoundManager.isMuted());
        byte[] b = prefs();
        // Bytes 20, 21 and 22 of the prefs record hold sound, ghost and start level.
        assertEquals("stored: sound, ghost, level", "0 0 5", b[20] + " " + b[21] + " " + b[22]);
    }

    @Test
    public void h_optionsKeptAcrossARestart() {
        menu(4);
        await("destroyed", 3000, () -> destroyed(midlet));
        restart();
        assertFalse(SoundManager.isMuted());
        assertFalse(GameScreen.ghostEnabled);
        // The start level stored in test g is used by the new game.
        GameThread e = play();
        assertEquals(5, e.gameState.level);
    }
}

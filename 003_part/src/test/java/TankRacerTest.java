/*
 * Plays TankRacer from launch with the Play helpers. The tests run in name order on the same
 * MIDlet: start-up screens, help pages, options, the exit question, a race driven by steer until
 * its two laps end, its result and points, the pause menu, a picked-up weapon, the fourth race
 * closing the cup, and exit. Each test begins where the previous one left the game, except k,
 * which builds its own tanks. Screen and menu state are read from the race screen's fields through
 * get.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** TankRacer from its start: menus, help, options, a cup of four races, the pause menu, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TankRacerTest extends Play {

    /**
     * Kept so that d and j can check whether the MIDlet was destroyed.
     */
    static MIDlet midlet;
    /**
     * The states the game passes through before the main menu, each recorded once per change.
     */
    static List<Integer> states = new ArrayList<>();

    @BeforeClass
    public static void startIt() {
        start("TankRacer");
        midlet = midlet();
        c = (RaceScreen) current();
        // The wait's condition also records states. Every poll appends the current state if it
        // differs from the last one recorded, which gives a the order 64, 65, 66, 67, 90.
        await("main menu", 20000, () -> {
            if (states.isEmpty() || states.get(states.size() - 1) != state()) {
                states.add(state());
            }
            return state() == 90;
        });
    }

    @Test
    public void a_logoSplashTitleAndLoadingLeadToTheMainMenu() {
        assertEquals(Arrays.asList(64, 65, 66, 67, 90), states);
        assertEquals(Arrays.asList("New game", "Help", "Options", "Exit"), Arrays.asList(items()));
    }

    @Test
    public void b_helpPagesFollowOnWithoutSkippingLines() {
        choose("Help");
        awaitState(91, 2000);
        List<Integer> firstLines = new ArrayList<>();
        for (int page = 0; ; page++) {
            paint();
            int[] offsets = get(c, "pageOffsets");
            firstLines.add((offsets[page] - 1) / 5);
            if (offsets[page + 1] < 0) {
                break;
            }
            key(DOWN);
            int next = page + 1;
            await("page " + next, 2000, () -> (int) get(c, "pageIndex") == next);
        }
        // nine lines of the 154 px text box on a page, then the next page goes on with the tenth
        assertEquals(Arrays.asList(0, 9, 18), firstLines);
        // UP goes back to page 1, and SOFT2 leaves help for the main list, id 0.
        key(UP);
        await("back a page", 2000, () -> (int) get(c, "pageIndex") == 1);
        go(SOFT2, 90);
        assertEquals(0, (int) get(c, "listId"));

        // an image that does not fit also starts the next page at its own first entry
        Animation box = new Animation(Image.createImage(12, 40), 12, 40, 0);
        c.setClipRect(0, 0, 160, 100, 1);
        int[] tokens = {0, 1, 0, 0, 0, 1, 0, 50, 0, 1, 0, 70, 0};
        // With the image and this token list in a 160 x 100 clip, layoutText must return 9, the
        // token index the next page starts from.
        assertEquals(9, c.layoutText(Image.createImage(176, 208).getGraphics(), null, "", new Animation[] {box}, tokens, 0));
    }

    @Test
    public void c_optionsToggleSoundAndShowRecordsAndCredits() {
        choose("Options");
        assertEquals(Arrays.asList("Back", "Sound: on", "Records", "Credits"), Arrays.asList(items()));
        // The sound item flips its label between on and off and the volume between 0 and 255.
        choose("Sound: on");
        assertEquals("Sound: off", items()[1]);
        assertEquals(0, (int) get(c, "volume"));
        choose("Sound: off");
        assertEquals(255, (int) get(c, "volume"));
        choose("Records");
        awaitState(40, 2000);
        assertEquals("Bronze cup", get(c, "cupName"));
        assertEquals(-1, ((int[]) get(c, "bestPlace"))[0]);
        // RIGHT moves from a cup's records (state 40) to its track records (state 41) and then to
        // the next cup.
        go(RIGHT, 41);
        assertEquals("Ring 1", ((String[]) get(c, "trackNames"))[0]);
        go(RIGHT, 40);
        assertEquals("Silver cup", get(c, "cupName"));
        go(SOFT2, 90);
        choose("Options");
        choose("Credits");
        awaitState(92, 2000);
        int y = get(c, "creditsY");
        // The credits must scroll up by more than 6 pixels within 2 s.
        await("credits scroll up", 2000, () -> (int) get(c, "creditsY") < y - 6);
        go(FIRE, 90);
        // FIRE leaves the credits for the options list (id 3), and Back then returns to the main
        // list (id 0).
        assertEquals(3, (int) get(c, "listId"));
        choose("Back");
        assertEquals(0, (int) get(c, "listId"));
    }

    @Test
    public void d_exitAsksFirstAndNoKeepsTheGame() {
        choose("Exit");
        assertEquals(Arrays.asList("Yes", "No"), Arrays.asList(items()));
        assertEquals("Exit the game?", get(c, "footerText"));
        // No, at index 1, is marked from the start, so a bare FIRE answers No and the MIDlet
        // stays.
        assertEquals(1, (int) get(c, "selectedIndex"));
        key(FIRE);
        await("main menu", 2000, () -> (int) get(c, "listId") == 0);
        assertFalse(destroyed(midlet));
    }

    @Test
    public void e_raceDrivenWithTheKeysUntilItsTwoLapsAreDone() {
        choose("New game");
        awaitState(10, 2000);
        // On the tank choice, RIGHT and LEFT pass through state 11 and back to 10, moving
        // playerIndex to 1 and back to 0.
        go(RIGHT, 11);
        awaitState(10, 3000);
        assertEquals(1, (int) get(c, "playerIndex"));
        go(LEFT, 11);
        awaitState(10, 3000);
        assertEquals(0, (int) get(c, "playerIndex"));
        go(FIRE, 12);
        assertEquals("Bronze cup", get(c, "cupName"));
        key(RIGHT);
        await("next cup", 2000, () -> "Silver cup".equals(get(c, "cupName")));
        key(LEFT);
        await("back", 2000, () -> "Bronze cup".equals(get(c, "cupName")));
        go(FIRE, 2);
        assertEquals("Ring 1", get(c, "trackTitle"));
        assertEquals("Laps: 2", get(c, "lapsText"));
        Kart p = toStart();
        assertSame(c.cars[0], p);

        // After GO the tank speeds up by itself. One DOWN eases off, a second brakes it below
        // speed 10 and then reverses it, raising posY by over 100, and UP drives it forward again.
        await("GO starts the tank", 3000, () -> p.speed > 60);
        key(DOWN);
        int fast = p.speed;
        await("DOWN lets it roll", 2000, () -> p.speed < fast - 5);
        key(DOWN);
        await("DOWN again brakes", 2000, () -> p.speed < 10);
        int y = p.posY;
        await("and backs it up", 3000, () -> p.posY > y + 100);
        key(UP);
        await("UP drives it forward", 3000, () -> p.posY < y && p.speed > 60);
        int heading = p.angle;
        // Angles run from 0 to 15, and LEFT turns one step down with wrap-around, e.g. 0 to 15;
        // RIGHT turns one step back.
        press(LEFT);
        await("LEFT turns it", 2000, () -> p.angle == (heading + 15) % 16);
        release(LEFT);
        press(RIGHT);
        await("RIGHT turns it back", 2000, () -> p.angle == heading);
        release(RIGHT);

        boolean lastLapShown = false;
        int[] lapStart = new int[6], lap = new int[6];
        long end = System.currentTimeMillis() + 60000;
        // Steers until the race leaves state 1 or 60 s pass. Meanwhile it notes whether Final lap
        // showed during lap 1 and, for tanks 1 to 5, the update count when lap 0 begins and how
        // many updates that lap took.
        while (state() == 1 && System.currentTimeMillis() < end) {
            steer(p);
            lastLapShown |= p.lap == 1 && "Final lap".equals(get(c, "lapText"));
            for (int i = 1; i < 6; i++) {
                int ticks = get(c.cars[i], "tickCount");
                if (c.cars[i].lap == 0 && lapStart[i] == 0) {
                    lapStart[i] = ticks;
                } else if (c.cars[i].lap == 1 && lap[i] == 0) {
                    lap[i] = ticks - lapStart[i];
                }
            }
        }
        letGo();
        assertTrue(lastLapShown);
        assertEquals(20, state());
        assertTrue(p.finished);
        assertEquals(2, p.lap);
        // the computer's tanks aim along the track while inside its sides: a lap in about 90 updates
        Arrays.sort(lap);
        assertTrue(Arrays.toString(lap), lap[3] > 0 && lap[3] < 125);
    }

    /**
     * Finish time of the first race, compared in g with the second race on the same track.
     */
    static int raceOneTime;

    @Test
    public void f_resultPointsAndStandingsFollowTheRace() {
        Kart p = c.player;
        awaitState(21, 5000);
        Kart[] result = get(c, "rankedCars");
        // rankedCars is indexed by finishing place, so the player sits at its own racePosition.
        assertSame(p, result[p.racePosition]);
        raceOneTime = p.finishTime;
        assertEquals(raceOneTime, ((int[]) get(c, "bestTimes"))[0]);
        go(FIRE, 22);
        // Points by place, first to sixth. The player's points count up to its place's value, and
        // after this first race each standings entry holds exactly these points.
        int[] points = {10, 6, 4, 2, 1, 0};
        await("points counted", 5000, () -> p.points == points[p.racePosition]);
        awaitState(23, 5000);
        Kart[] standings = get(c, "standings");
        for (int i = 0; i < 6; i++) {
            assertEquals(points[i], standings[i].points);
        }
        go(FIRE, 2);
        // Leaving the standings counts the first race as finished.
        assertEquals(1, (int) get(c, "finishedCount"));
    }

    @Test
    public void g_pauseMenuHelpSoundConfirmationsAndContinue() {
        Kart p = toStart();
        go(SOFT2, 90);
        // The pause menu is list 2; help and each No return to it.
        assertEquals(Arrays.asList("Continue", "Help", "Sound: on", "To menu", "Quit"), Arrays.asList(items()));
        choose("Help");
        awaitState(91, 2000);
        go(SOFT2, 90);
        assertEquals("closing help goes back to the pause menu", 2, (int) get(c, "listId"));
        choose("Sound: on");
        assertEquals(0, (int) get(c, "volume"));
        choose("Sound: off");
        choose("To menu");
        assertEquals("Leave the race?", get(c, "footerText"));
        choose("No");
        choose("Quit");
        assertEquals("Quit the cup?", get(c, "footerText"));
        choose("No");
        assertEquals(2, (int) get(c, "listId"));
        choose("Continue");
        awaitState(1, 2000);
        int x = p.posX, y = p.posY;
        // Continue must resume state 1, shown by the player moving within 2 s.
        await("the race goes on", 2000, () -> p.posX != x || p.posY != y);

        cheat("2909");
        // 2909 ends the race with the player first (racePosition 0), and its time, ahead of race
        // one's, must become the track's best.
        awaitState(20, 2000);
        assertEquals(0, p.racePosition);
        // the faster time of the two races on this track is kept as its record
        awaitState(21, 5000);
        assertTrue(c.isLaterTime(p.finishTime, raceOneTime));
        assertEquals(p.finishTime, ((int[]) get(c, "bestTimes"))[0]);
        toStandings();
        go(FIRE, 2);
    }

    @Test
    public void h_aPickedUpWeaponFiresFromPole() {
        Kart p = toStart();
        assertEquals(0, p.currentRank);
        long end = System.currentTimeMillis() + 30000;
        // Steers for up to 30 s until a weapon is picked up. weaponState then indexes shotType,
        // giving the poolCounts slot that firing must raise while weaponState drops back to 0.
        while (p.weaponState == 0 && System.currentTimeMillis() < end) {
            steer(p);
        }
        letGo();
        int weapon = p.weaponState;
        assertTrue(weapon > 0);
        int[] shotType = {2, 1, 3, 4, 7};
        int[] counts = get(Sprite.class, "poolCounts");
        int before = counts[shotType[weapon]];
        key(FIRE);
        await("weapon " + weapon + " fired", 2000, () -> p.weaponState == 0 && counts[shotType[weapon]] > before);

        go(SOFT2, 90);
        choose("To menu");
        choose("Yes");
        // Leaving with To menu keeps the cup, so Continue leads back to the standings with two
        // races done, and the third race is then ended with the cheat.
        assertEquals(Arrays.asList("Continue", "New game", "Help", "Options", "Exit"), Arrays.asList(items()));
        choose("Continue");
        awaitState(23, 2000);
        assertEquals(2, (int) get(c, "finishedCount"));
        go(FIRE, 2);
        toStart();
        cheat("2909");
        toStandings();
        go(FIRE, 2);
    }

    @Test
    public void i_theFourthRaceEndsTheCupOnThePodium() {
        Kart p = toStart();
        cheat("2909");
        toStandings();
        // After the fourth race the player leads the standings, so FIRE opens state 30, where the
        // second tank must drive in. The cup's best place becomes 0 and its best points the
        // player's total.
        assertSame(p, ((Kart[]) get(c, "standings"))[0]);
        go(FIRE, 30);
        Kart second = ((Kart[]) get(c, "standings"))[1];
        int x = second.posX;
        await("the podium tanks drive up", 3000, () -> second.posX != x);
        go(FIRE, 90);
        assertEquals(Arrays.asList("New game", "Help", "Options", "Exit"), Arrays.asList(items()));
        assertEquals(0, ((int[]) get(c, "bestPlace"))[0]);
        assertEquals(p.points, ((int[]) get(c, "bestPoints"))[0]);
    }

    @Test
    public void j_exitYesEndsTheMidlet() {
        choose("Exit");
        choose("Yes");
        // Yes on the exit question must destroy the MIDlet within 3 s.
        await("MIDlet destroyed", 3000, () -> destroyed(midlet));
    }

    @Test
    public void k_aTankPushedInAPileUpWaitsForItsNextUpdate() {
        // else three tanks in one spot push each other round for ever and the race stops
        Kart a = new Kart(0), b = new Kart(1), d = new Kart(2);
        // Tanks at x 0 and 100 collide. d then stands 50 to the right of b's position after that
        // push, and b must not collide again with d in the same update.
        a.posX = a.prevX = 0;
        b.posX = b.prevX = 100;
        assertTrue(b.collideWith(a));
        d.posX = d.prevX = b.posX + 50;
        d.posY = d.prevY = b.posY;
        assertFalse(b.collideWith(d));
    }
}

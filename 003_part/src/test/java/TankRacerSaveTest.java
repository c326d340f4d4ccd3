/*
 * Runs, in name order on one TankRacer session, the cheat codes, a cup race whose result and sound
 * setting must survive destroying and restarting the MIDlet, quitting a cup, the losing scene,
 * records viewed mid-cup, and race states written straight into tank fields. Tests hand state on
 * through the shared race screen and the time field.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The cheat codes, the cup and records kept across a restart, quitting a cup, the losing scene, records seen mid-cup, a tank in the wall, a race that ends before a tank got going, a long race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TankRacerSaveTest extends Play {

    /**
     * Finish time of the race in b, which c expects to find as the first track's record after the
     * restart.
     */
    static int time;

    @BeforeClass
    public static void startIt() {
        boot();
    }

    @Test
    public void a_codesTypedInAMenuSwitchTheCheatsOn() {
        // Typed in the main menu, these two codes switch on the weapon and ghost cheats but leave
        // the finish cheat off.
        type("1004");
        type("2901");
        await("cheats on", 2000, () -> RaceScreen.weaponCheat && RaceScreen.ghostCheat);
        assertFalse(RaceScreen.finishCheat);
    }

    @Test
    public void b_cheatsInTheRaceThenItsResultIsSaved() {
        choose("New game");
        go(FIRE, 12);
        go(FIRE, 2);
        Kart p = toStart();
        // Key 3 hands out the next weapon. Firing raises the missile count in poolCounts[1], yet
        // weaponState stays 1.
        key('3');
        await("key 3 hands out the next weapon", 2000, () -> p.weaponState == 1 && p.ready);
        int[] counts = get(Sprite.class, "poolCounts");
        int missiles = counts[1];
        key(FIRE);
        await("missile fired", 2000, () -> counts[1] > missiles);
        assertEquals("the weapon is kept", 1, p.weaponState);

        // Another tank moved onto the player's spot must not leave the player stunned 300 ms
        // later.
        Kart other = c.cars[3];
        other.posX = other.prevX = p.posX;
        other.posY = other.prevY = p.posY;
        sleep(300);
        assertEquals("no bump between overlapping tanks", 0, p.stunTicks);

        go(SOFT2, 90);
        // Sound is switched off here so that c can check it after the restart; typing 2909 then
        // brings the race to its result, state 21.
        choose("Sound: on");
        type("2909");
        choose("Continue");
        awaitState(21, 6000);
        time = p.finishTime;
        toStandings();
        assertEquals(10, p.points);
    }

    @Test
    public void c_afterARestartTheCupAndRecordsAreThere() throws Exception {
        MIDlet m = midlet();
        // The MIDlet is ended through the bridge's destroyApp, so boot starts a new instance that
        // must read the saved cup and records.
        MIDletBridge.getMIDletAccess(m).destroyApp(true);
        await("MIDlet destroyed", 3000, () -> destroyed(m));

        boot();
        // Continue is listed only while a cup is in progress; once the cup is quit below, the menu
        // is back to four items.
        assertEquals(Arrays.asList("Continue", "New game", "Help", "Options", "Exit"), Arrays.asList(items()));
        choose("Options");
        assertEquals("Sound: off", items()[1]);
        choose("Records");
        go(RIGHT, 41);
        assertEquals(time, ((int[]) get(c, "trackBest"))[0]);
        go(SOFT2, 90);
        choose("Continue");
        awaitState(23, 2000);
        assertEquals(10, c.player.points);
        // One race of the cup counted as finished, the one from b.
        assertEquals(1, (int) get(c, "finishedCount"));

        go(FIRE, 2);
        toStart();
        go(SOFT2, 90);
        choose("Quit");
        choose("Yes");
        assertEquals(Arrays.asList("New game", "Help", "Options", "Exit"), Arrays.asList(items()));
    }

    @Test
    public void d_lastInTheCupEndsInTheLosingScene() {
        choose("New game");
        go(FIRE, 12);
        go(FIRE, 2);
        toStart();
        set(c, "finishedCount", 3); // this race ends the cup
        // With three races done this race ends the cup. The player finishes only after four
        // others, so it is last of six (racePosition 5), and FIRE leads through state 31 while the
        // best place stays -1.
        await("the others finish", 40000, () -> c.finishCounter == 4);
        cheat("2909");
        awaitState(21, 6000);
        assertEquals(5, c.player.racePosition);
        toStandings();
        go(FIRE, 31);
        go(FIRE, 90);
        assertEquals(-1, ((int[]) get(c, "bestPlace"))[0]);
    }

    @Test
    public void e_viewingAnotherCupsRecordsKeepsTheCupInProgress() {
        choose("New game");
        go(FIRE, 12);
        key(RIGHT);
        // The Silver cup is raced and then left with To menu. The records screen opens on the
        // Bronze cup, but Continue must bring the Silver cup back with its one finished race.
        await("Silver cup", 2000, () -> "Silver cup".equals(get(c, "cupName")));
        go(FIRE, 2);
        toStart();
        cheat("2909");
        toStandings();
        go(FIRE, 2);
        toStart();
        go(SOFT2, 90);
        choose("To menu");
        choose("Yes");
        choose("Options");
        choose("Records");
        awaitState(40, 2000);
        assertEquals("Bronze cup", get(c, "cupName"));
        go(SOFT2, 90);
        choose("Continue");
        awaitState(23, 2000);
        assertEquals("Silver cup", get(c, "cupName"));
        assertEquals(1, (int) get(c, "finishedCount"));
        go(FIRE, 2);
    }

    @Test
    public void f_aTankThatStartsAnUpdateInTheWallIsPushedOnceAndTheRaceGoesOn() {
        Kart p = toStart();
        go(SOFT2, 90);
        // where a pile-up at the top edge threw a tank: above the track, running along the wall row
        p.posX = p.prevX = 64;
        p.posY = p.prevY = -311;
        p.velX = 15;
        p.velY = 0;
        p.angle = 4;
        // The update count is read while paused; more than three updates after Continue show the
        // race loop goes on.
        int ticks = get(p, "tickCount");
        choose("Continue");
        await("the race goes on", 5000, () -> (int) get(p, "tickCount") > ticks + 3);
    }

    @Test
    public void g_tanksThatCoveredNoDistanceStillGetATimeAndTheStandingsCome() {
        go(SOFT2, 90); // the race stands still
        Kart still = c.cars[3], behind = c.cars[4];
        still.lap = 0; // first lap, nothing into segment 1
        still.segmentIndex = 1;
        still.distanceToSegmentEnd = 0;
        behind.lap = -1; // still behind the start line
        behind.segmentIndex = Kart.trackLength - 1;
        behind.distanceToSegmentEnd = 0;
        // finishRace is called by reflection on these set positions, and both tanks must still get
        // a finish time above zero.
        call(c, RaceScreen.class, "finishRace");
        assertTrue(still.finishTime > 0 && behind.finishTime > 0);
        cheat("2909");
        toStandings();
    }

    @Test
    public void h_aLongRaceStillGivesATankBehindALaterTime() {
        go(FIRE, 2);
        toStart();
        go(SOFT2, 90);
        Kart late = c.cars[3];
        // lapCount - 1 puts the tank on its last lap; with the race finished at 3 minutes, its
        // time must come after 180000 ms packed as the race packs times.
        late.lap = (int) get(c, "lapCount") - 1; // on its last lap
        late.segmentIndex = 1;
        late.distanceToSegmentEnd = 0;
        set(c, "minutes", 3);
        call(c, RaceScreen.class, "finishRace");
        assertTrue(c.isLaterTime(c.packMillis(180000), late.finishTime));
    }
}

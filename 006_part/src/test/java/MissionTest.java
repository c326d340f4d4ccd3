/*
 * Plays a new game from the main menu through mission 1, its two stages, the result screen and
 * missions 2 to 5 up to the ending. The setup starts the MIDlet, picks language 1, turns sound
 * down with SOFT2 and reaches the menu, then shortens frames and stage lengths and sets life loss
 * to zero. The tests run in name order, a_ to g_, and each picks up on the screen the one before
 * left, so none can run alone or be moved. State is read from GameConfig's statics and from
 * private canvas fields through reflection.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game through mission 1 and both shooter stages, the result, the next missions, the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest extends Rider {

    /**
     * Set once in setup; later tests read its musicTrack and its private page fields.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void startToMenu() {
        start("TimeRiderII");
        canvas = (GameCanvas) current();
        // On screen 557 a digit key picks the language, so '1' leaves languageIndex at 1.
        awaitScreen(557, 5000);
        key('1');
        soundToMenu(SOFT2);
        // shorter frames and stages, and no life lost, so the run is quick
        GameConfig.frameMillis = 15;
        GameConfig.sideStageFrames = 200;
        GameConfig.depthStageTicks = 100;
        GameConfig.lifeLoss = 0;
    }

    /**
     * Reads the private levelScreen field on every call instead of keeping it, and f_ checks it is
     * set again once mission 2 starts.
     */
    static LevelScreen level() {
        return get(GameCanvas.class, "levelScreen");
    }

    @Test
    public void a_difficultyAndIntroLeadToMissionOne() {
        key(FIRE);
        awaitScreen(234, 1000);
        // From index 0, three DOWN presses would reach 3, but difficulty goes no higher than 2.
        key(DOWN);
        key(DOWN);
        key(DOWN);
        assertEquals("clamped at the last of three", 2, GameConfig.difficulty);
        // UP from 2 gives 1, which FIRE confirms before screen 99.
        key(UP);
        key(FIRE);
        awaitScreen(99, 1000);
        assertEquals(1, GameConfig.difficulty);
        key(SOFT2);
        await("story page", 3000, () -> GameConfig.introPhase == 1);
        // On story page introPhase 1, DOWN turns introPage from 0 to 1.
        key(DOWN);
        assertEquals(1, (byte) get(canvas, "introPage"));
        key(SOFT2);
        awaitScreen(0, 5000);
        assertEquals(1, GameConfig.mission);
        assertEquals(3, GameConfig.lives);
        // Mission 1 has two stages, screens 129 and 130, which b_ and d_ await in that order.
        assertArrayEquals(new int[] {129, 130}, level().stages);
    }

    @Test
    public void b_missionShootsEnemiesThenWarnsAndOpensTheSideStage() {
        // Waits up to 30 s for the warning counter to go above zero, after enemies have been shot.
        await("warning", 30000, () -> (int) get(level(), "warning") > 0);
        assertTrue("enemies shot for points", GameConfig.points > 0);
        awaitScreen(129, 5000);
        // stageIndex has moved to 1 once screen 129, the first entry of stages, is open.
        assertEquals(1, level().stageIndex);
    }

    @Test
    public void c_sideStageWavesTakeFreeSlotsOnly() {
        // battleScene is set a little after screen 129 opens, so it is polled instead of read at
        // once.
        await("side stage built", 5000, () -> get(GameCanvas.class, "battleScene") != null);
        BattleScene scene = get(GameCanvas.class, "battleScene");
        await("an enemy on the way", 10000, () -> live() != null);
        GameConfig.shown = false; // the loop stops ticking
        // 300 ms lets any tick already running finish before the missile array is changed by hand.
        sleep(300);
        try {
            BattleScene.Missile keep = live();
            // Two forced waves: waveCount 3 must put kinds 13 and 14 into slots 1 and 2, and
            // waveCount 5 must put kind 15 into slot 1.
            int[] waves = {3, 5};
            int[][] kinds = {{13, 14}, {15}};
            for (int w = 0; w < 2; w++) {
                // All slots are cleared but slot 0, so the wave can only land from slot 1 on, and
                // a kept slot 0 shows a taken slot is skipped.
                java.util.Arrays.fill(BattleScene.missiles, null);
                BattleScene.missiles[0] = keep;
                set(scene, "missileCount", BattleScene.missiles.length);
                set(scene, "waveCount", waves[w]);
                set(scene, "tick", (int) get(scene, "fireInterval") + 1);
                // tick is one past fireInterval, so this single call fires the wave at once.
                call(scene, BattleScene.class, "updateMissiles");
                assertSame("wave " + waves[w] + " keeps the live enemy", keep, BattleScene.missiles[0]);
                for (int k = 0; k < kinds[w].length; k++) {
                    assertEquals(kinds[w][k], BattleScene.missiles[1 + k].kind);
                }
            }
        } finally {
            // In finally, so a failed assert does not leave the loop halted for the tests after
            // it.
            GameConfig.shown = true;
        }
    }

    /**
     * Returns the first missile with energy left, x above 60 and kind below 12, or null. The wave
     * kinds 13 to 15 never match.
     */
    static BattleScene.Missile live() {
        for (BattleScene.Missile m : BattleScene.missiles) {
            if (m != null && m.energy > 0 && m.x > 60 && m.kind < 12) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void d_sideStageEndsBackInTheMission() {
        // Key '2' is pressed in the side stage. The test then waits up to 30 s for mission screen
        // 0 and then for stage screen 130.
        key('2');
        awaitScreen(0, 30000);
        await("into-the-screen stage", 30000, () -> GameConfig.screen == 130);
        // stageIndex 2 shows that 130 is the second entry of stages.
        assertEquals(2, level().stageIndex);
    }

    @Test
    public void e_intoTheScreenStageFiresAtTheLockBox() {
        // Also waits for the player's width, because the hitbox must be set before the shot.
        await("stage built, its hitbox set", 5000,
                () -> get(GameCanvas.class, "infoScreen") != null && InfoScreen.player.getWidth() > 0);
        InfoScreen stage = get(GameCanvas.class, "infoScreen");
        key('5');
        Bullet shot = null;
        // Keeps the last non-null bullet in the array.
        for (Bullet b : InfoScreen.bullets) {
            shot = b != null ? b : shot;
        }
        assertNotNull(shot);
        int[] center = get(stage, "center");
        // The shot ends at the x of the stage's center.
        assertEquals(center[0], shot.endX);
        awaitScreen(0, 30000);
        // musicTrack 6 once the mission screen is back after both stages.
        assertEquals("all stages done", 6, canvas.musicTrack);
    }

    @Test
    public void f_missionEndsInTheResultThenTheNextMission() {
        // Result screen 126 comes while mission is still 1, and FIRE moves on to mission 2 on
        // screen 0.
        awaitScreen(126, 30000);
        assertEquals(1, GameConfig.mission);
        key(FIRE);
        awaitScreen(0, 5000);
        assertEquals(2, GameConfig.mission);
        assertNotNull(level());
    }

    @Test
    public void g_afterMissionFiveTheEnding() {
        // Set before missions 2 to 5. In each one, SOFT2 must reach result screen 126 within 2 s.
        GameConfig.initialLives = 0;
        for (int m = 2; m <= 5; m++) {
            assertEquals(m, GameConfig.mission);
            key(SOFT2);
            awaitScreen(126, 2000);
            key(FIRE);
            // Missions 2 to 4 go back to screen 0, while FIRE after mission 5 goes to 131, where
            // musicTrack 5 and the ending pages are checked.
            awaitScreen(m < 5 ? 0 : 131, 5000);
        }
        assertEquals(5, canvas.musicTrack);
        key(DOWN);
        assertEquals(1, (byte) get(canvas, "endingPage"));
        // '#' on the ending page turns on name editing.
        key('#');
        assertTrue(get(canvas, "editingName"));
    }
}

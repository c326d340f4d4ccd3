/*
 * Runs a one-screen tennis match against a computer opponent, driven by a state machine held in
 * the static `state` field: -10 splash, -1 loading, 0 title, 50 serve and between points, 100 ball
 * in play, 150 pause after a point, 200 end of match, plus 300 and 500 screens that wait for a
 * key. `loadResources` reads lookup tables from `/package.bin`, then a background thread loads
 * images and switches to the title. Each `updateGame` call advances the current state from key
 * bits. It moves players and ball in court units (near baseline depth 0, net at 1440, far baseline
 * 2580, ground height 1190 with smaller heights meaning higher), and calls `paintFrame` only if
 * the state did not change during that call. `paintFrame` projects court units onto a centred
 * 120x120 area and draws back to front. Nearly all data is static and shared by the key handler,
 * the update, the painter and the loader thread.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TennisGame extends BaseCanvas
{
    /**
     * Set by any non-soft key press on the title screen and consumed at the top of the next
     * `updateGame`, which then starts a fresh match.
     */
    private boolean restartPending;
    /**
     * While true, `paintFrame` returns without drawing anything.
     */
    public boolean paused;
    /**
     * Only read here, to print the title screen's highscore line.
     */
    public int highScore;
    private static DataInputStream packageStream;
    private static Font font;
    private static Image[] images;
    private static Random random;
    private static DialogForm messageBox;
    /**
     * 190 slots, indexed by `messageId` (directly in the serve phase, offset by 20 after a point);
     * only some slots are filled in this class.
     */
    private static String[] messages;
    /**
     * Slot 1 accumulates the match-win bonus, slot 2 mirrors it, slot 6 holds the stamina margin
     * of the last win, and slot 5 takes slot 4's value after a win.
     */
    public static long[] scores;
    private static int state;
    /**
     * Pixel offsets that centre the 120x120 play area; all court drawing happens after translating
     * by them.
     */
    private static int[] screenOffset;
    /**
     * Slot 0 white, 1 grass green, 2 darker green for the score band, 3 red for stamina and a
     * strong serve; slot 4 is never set here.
     */
    private static int[] palette;
    /**
     * Per player: [0] keys held this tick, [1] keys newly pressed this tick, [3] the previous
     * tick's held keys (player 0 only). For player 1 these are filled by the opponent logic
     * instead of the keypad.
     */
    private static int[][] keyInput;
    /**
     * Nine key bit masks read from the package file. Index 4 is the action key; the rest form a
     * 3x3 grid: 0-2 increase depth, 6-8 decrease it, 0/3/6 move left and 2/5/8 move right.
     */
    private static int[] keyMasks;
    /**
     * Reused scratch value: the serve power meter (0 to 22) in serve phases, the ball's depth from
     * the previous tick for the net test in state 100, and each player's stamina before the tick
     * to detect a change.
     */
    private static int power;
    /**
     * Raised by `requestRedraw`; any non-zero value makes the next `paintFrame` redraw the whole
     * background and resets it to 0.
     */
    private static int dirtyCount;
    /**
     * Tick counter for timed phases; most phases move on once it passes 20, i.e. after 21 ticks.
     */
    private static int frameTimer;
    /**
     * Index 0 is the player, 1 the opponent, 2 the ball; the same indexing holds for the height,
     * depth and sprite base arrays below.
     */
    private static int[] posX;
    /**
     * Only the ball's entry moves; larger values are lower, with 1190 the ground and 990 the
     * height at which strokes reach the ball.
     */
    private static int[] posHeight;
    private static int[] posDepth;
    /**
     * First image index for each entity; the ball uses 11 on the far half and 12 on the near half.
     */
    private static int[] spriteBase;
    /**
     * Either a column of `animTable` (normal play) or a direct offset from `spriteBase` (serve,
     * end of match and serve follow-through).
     */
    private static int[] frameIndex;
    private static int[] animTick;
    /**
     * Row of `animTable` and index into `cycleLengths`: 0-2 running, 3-4 stroke, 5-8 lunges, 9
     * high ball, 10 near the net.
     */
    private static int[] poseIndex;
    /**
     * Index into `frameCounts`, giving how many ticks each animation frame lasts.
     */
    private static int[] swingType;
    private static int[] frameCounts;
    private static int[] cycleLengths;
    /**
     * 0 for a plain stroke, 1 for a short lunge, 2 for a long lunge.
     */
    private static int[] shotKind;
    /**
     * 12 poses of 4 frame offsets each, read row by row from the package file.
     */
    private static int[][] animTable;
    /**
     * Opponent reaction counter: reset to 0 on every hit, set to 4 on a serve, and counted up
     * until it passes `8 - setNumber`.
     */
    private static int rallyCount;
    /**
     * +1 when the ball travels toward larger depth (toward the opponent), -1 toward the player;
     * multiplies `stepY` every tick.
     */
    private static int ballDirection;
    /**
     * Added to the ball height each tick after gravity adds 10 to it; negative values make the
     * ball rise.
     */
    private static int verticalVelocity;
    /**
     * Per-tick ball movement; `stepY` is kept as a magnitude and given its sign by
     * `ballDirection`.
     */
    private static int stepX;
    private static int stepY;
    private static int[] pointLabels;
    /**
     * Point index per player, 0 to 3 for 0/15/30/40 and 4 for advantage; both reaching 4 drops
     * them back to 3.
     */
    private static int[] points;
    /**
     * Games won in the current match; either side reaching 2 ends the match.
     */
    private static int[] setsWon;
    /**
     * Winner of the most recent game, which also decides the match result and the end screens.
     */
    private static int lastScorer;
    /**
     * 0 to 99, clamped at the end of every update; at 0 movement and lunges are halved.
     */
    private static int[] stamina;
    /**
     * Running total of extra stamina spent (kept negative); the difference between players scales
     * the match-win bonus.
     */
    private static int[] staminaUsed;
    private static int imageCount;
    private static int tickLimit;
    /**
     * 0 idle, 1 moving, 2 swinging, 3 serve follow-through.
     */
    private static int[] actionState;
    /**
     * Dash flag: player 0 gets it from a double tap in `onGameAction`, the opponent from the reach
     * estimate made at each hit.
     */
    private static int[] spinFlag;
    private static int[] lastKeys;
    /**
     * 1 normally, 2 when a lunge leaves the player exhausted, halving lunge distances until the
     * player next moves.
     */
    private static int[] speedDivisor;
    private static int lastKeyTime;
    /**
     * Ticks until the ball next reaches ground height, found by simulating gravity; divides the
     * distances to get `stepX` and `stepY`. State 300 reuses it as a counter.
     */
    private static int flightFrames;
    /**
     * Predicted ground point of the current shot; the opponent runs toward it and a marker is
     * drawn there for the player.
     */
    private static int landingX;
    private static int landingY;
    /**
     * Ground contacts since the last hit; a second one, or an out on the first, ends the point.
     * State 300 reuses it as a counter.
     */
    private static int bounceCount;
    /**
     * 0 for a normal shot, 2 for a super shot; added to the ball image index and, when non-zero,
     * exempts the shot from the net and out checks.
     */
    private static int hitVariant;
    /**
     * Sub-phase inside state 50: 0-2 timed intro messages, 3 game won, 4 fault shown, 5 waiting to
     * serve, 6 power meter, 7 toss and serve.
     */
    private static int playerPhase;
    private static int messageId;
    /**
     * Faults on the current serve: 1 after a first fault, 2 on a double fault, which awards the
     * point and resets it to 0.
     */
    private static int faultCount;
    /**
     * 0 when the player serves, 1 when the opponent serves; flips after each game.
     */
    private static int serverIndex;
    /**
     * Match number within the progression, starting at 1; raises opponent speed and shot variety
     * and picks the icon from `setIcons`.
     */
    private static int setNumber;
    /**
     * Points of games won by player 0, summed over the match and used in the win bonus.
     */
    private static int[] gameTotals;
    private static int[] spriteTable;
    private static int[] spriteOffsets;
    /**
     * Per-match offsets added to image 44 to pick the icon drawn in the score band.
     */
    private static int[] setIcons;
    /**
     * True once the current shot crossed the net legally; a ball that touches the ground while
     * this is false ends the point at once.
     */
    private static boolean ballLanded;
    private static boolean netContact;
    private static boolean lowShot;
    /**
     * True when the last return is predicted to land outside |x| 490; the opponent then does not
     * swing at it.
     */
    private static boolean missedReturn;
    private static boolean[] superShot;
    /**
     * [0] run the entry block of the current state, [1] full background redraw, [2] score bar, [3]
     * stamina bars, [4] busy flag that stops `updateGame` running twice at once.
     */
    private static boolean[] redrawFlags;
    private static byte[][] buffers;
    /**
     * 16 grey levels running bright to dark and back, stepped once per title-screen frame to pulse
     * the start prompt.
     */
    public int[] flashColors;
    public int flashIndex;
    
    /**
     * Allocates every static table, so building a second instance replaces the data of the first.
     * Screen size and font are fixed here, before anything is loaded.
     */
    public TennisGame() {
        // Starts the flash cycle at full white; `paintFrame` advances the index modulo 16.
        this.flashColors = new int[] { 255, 223, 191, 159, 127, 95, 63, 31, 0, 31, 63, 95, 127, 159, 191, 223 };
        this.flashIndex = 0;
        System.gc();
        TennisGame.messages = new String[190];
        TennisGame.scores = new long[7];
        TennisGame.buffers = new byte[8][55];
        TennisGame.palette = new int[5];
        TennisGame.keyInput = new int[2][4];
        TennisGame.keyMasks = new int[9];
        TennisGame.posX = new int[3];
        TennisGame.posHeight = new int[3];
        TennisGame.posDepth = new int[3];
        TennisGame.spriteBase = new int[3];
        TennisGame.points = new int[2];
        TennisGame.setsWon = new int[2];
        TennisGame.stamina = new int[2];
        TennisGame.staminaUsed = new int[2];
        TennisGame.actionState = new int[2];
        TennisGame.spinFlag = new int[2];
        TennisGame.gameTotals = new int[2];
        TennisGame.frameIndex = new int[2];
        TennisGame.animTick = new int[2];
        TennisGame.poseIndex = new int[2];
        TennisGame.swingType = new int[2];
        TennisGame.frameCounts = new int[11];
        TennisGame.cycleLengths = new int[12];
        TennisGame.shotKind = new int[2];
        TennisGame.animTable = new int[12][4];
        TennisGame.screenOffset = new int[2];
        TennisGame.lastKeys = new int[2];
        TennisGame.speedDivisor = new int[2];
        // Both players start at normal lunge distance; the divisor only changes after an exhausted
        // lunge.
        TennisGame.speedDivisor[0] = 1;
        TennisGame.speedDivisor[1] = 1;
        TennisGame.spriteTable = new int[7];
        TennisGame.spriteOffsets = new int[28];
        TennisGame.setIcons = new int[8];
        TennisGame.superShot = new boolean[2];
        TennisGame.redrawFlags = new boolean[20];
        // Centres the 120x120 area, e.g. a 176x208 screen gives offsets 28 and 44; a screen
        // smaller than 120 gives a negative offset.
        TennisGame.screenOffset[0] = (ScreenManager.getWidth() - 120) / 2;
        TennisGame.screenOffset[1] = (ScreenManager.getHeight() - 120) / 2;
        TennisGame.palette[0] = ColorUtil.rgb(255, 255, 255);
        TennisGame.palette[1] = ColorUtil.rgb(0, 175, 0);
        TennisGame.palette[2] = ColorUtil.rgb(0, 135, 0);
        TennisGame.palette[3] = ColorUtil.rgb(255, 0, 0);
        // MIDP system face, bold style, small size.
        TennisGame.font = Font.getFont(0, 1, 8);
        this.getBufferGraphics().setFont(TennisGame.font);
        TennisGame.messages[0] = "scratchpad:///0";
        TennisGame.messages[2] = "";
        TennisGame.messages[3] = "Could not load the game data.";
        TennisGame.messages[4] = ";pos=";
        TennisGame.messages[5] = "Error";
        // Seeded from the clock, so serves, returns and messages differ between runs.
        TennisGame.random = new Random(new Date().getTime());
        // Keeps `paintFrame` on the splash screen until `loadResources` switches to the loading
        // state.
        TennisGame.state = -10;
    }
    
    /**
     * Reads the tables first, then starts the image loader thread, which must finish before the
     * title state (0) begins.
     */
    public void loadResources() {
        try {
            // A missing resource gives a null stream, so the first read throws and lands in the
            // catch block below, which shows the error and exits.
            TennisGame.packageStream = new DataInputStream(this.getClass().getResourceAsStream("/package.bin"));
            System.gc();
            TennisGame.imageCount = 71;
            TennisGame.images = new Image[TennisGame.imageCount + 1];
            TennisGame.messages[19] = "Fault !";
            TennisGame.messages[20] = "Double Fault !";
            TennisGame.messages[21] = "Out !";
            TennisGame.messages[23] = "Serve now !";
            TennisGame.messages[24] = "Game, set, match.";
            TennisGame.messages[60] = "Net !";
            // The read order must match the file layout exactly: 48 bytes of `animTable`, 11 frame
            // counts, 12 cycle lengths, 9 four-byte masks, 7 shorts, 28 bytes, 8 bytes. Changing
            // any count shifts every later value.
            for (int row = 0; row < 12; ++row) {
                for (int col = 0; col < 4; ++col) {
                    // `readByte` is signed, so table values above 127 would come out negative.
                    TennisGame.animTable[row][col] = TennisGame.packageStream.readByte();
                }
            }
            for (int i = 0; i < 11; ++i) {
                TennisGame.frameCounts[i] = TennisGame.packageStream.readByte();
            }
            for (int i = 0; i < 12; ++i) {
                TennisGame.cycleLengths[i] = TennisGame.packageStream.readByte();
            }
            for (int i = 0; i < 9; ++i) {
                TennisGame.keyMasks[i] = TennisGame.packageStream.readInt();
            }
            for (int i = 0; i < 7; ++i) {
                TennisGame.spriteTable[i] = TennisGame.packageStream.readShort();
            }
            for (int i = 0; i < 28; ++i) {
                TennisGame.spriteOffsets[i] = TennisGame.packageStream.readByte();
            }
            for (int i = 0; i < 8; ++i) {
                TennisGame.setIcons[i] = TennisGame.packageStream.readByte();
            }
            TennisGame.packageStream.close();
            // Holds the match number at 10 until the title or a restart sets it back to 1.
            TennisGame.setNumber = 10;
            // State -1 makes `paintFrame` return early, leaving the buffer to the loader's
            // progress bar.
            TennisGame.state = -1;
        }
        catch (Exception ex) {
            this.showErrorDialog();
            BaseMidlet.instance().exit();
        }
        // Image decoding runs on its own thread; only after it returns are the soft keys set, the
        // state moved to 0 and the title entry block armed through `redrawFlags[0]`.
        new Thread() {
            public void run() {
                try {
                    TennisGame.loadAssets(TennisGame.this);
                    TennisGame.this.setSoftKey(0, ((TNS)BaseMidlet.instance()).texts.getText("cmdMenu")[0]);
                    TennisGame.this.setSoftKey(1, ((TNS)BaseMidlet.instance()).texts.getText("cmdExit")[0]);
                    setState(0);
                    getRedrawFlags()[0] = true;
                }
                catch (Exception ex) {
                    TennisGame.this.showErrorDialog();
                    BaseMidlet.instance().exit();
                }
            }
        }.start();
    }
    
    /**
     * Prepares a new match: loads the second batch of images under a progress bar, then enters
     * state 50 with the player serving and match totals cleared. A failed load is swallowed and
     * play still starts.
     */
    public void resetRally() {
        try {
            this.setSoftKey(0, null);
            this.setSoftKey(1, null);
            // Blocks `paintFrame` while `loadExtraImages` draws its own progress bar into the
            // buffer.
            TennisGame.state = -1;
            this.loadExtraImages();
        }
        catch (Exception ex) {}
        // Reached even when loading threw, so play starts with whatever images are present.
        TennisGame.state = 50;
        TennisGame.frameTimer = 0;
        TennisGame.tickLimit = 72;
        TennisGame.serverIndex = 0;
        TennisGame.staminaUsed[0] = 0;
        TennisGame.staminaUsed[1] = 0;
        TennisGame.gameTotals[0] = 0;
        TennisGame.gameTotals[1] = 0;
    }
    
    /**
     * Handles key events outside the tick: on the title it exits, opens the menu or queues a
     * restart; during play it detects double taps; in other states the back soft key returns to
     * the title.
     */
    public void onGameAction(final int type, final int code) {
        if (TennisGame.state == 0) {
            if (type == 0) {
                // Codes 21 and 22 are the two soft keys, whose labels are set to menu and exit on
                // the title.
                if (code == 22) {
                    BaseMidlet.instance().exit();
                }
                else if (code == 21) {
                    ((TNS)BaseMidlet.instance()).showMenu();
                }
                else {
                    this.restartPending = true;
                }
            }
        }
        else if (TennisGame.state >= 50 && TennisGame.state <= 200 && code < 21) {
            // In play, a key other than the soft keys: type 1 is treated as a key release, which
            // ends any dash.
            if (type == 1) {
                TennisGame.spinFlag[0] = 0;
            }
            if (type == 0) {
                // Shifts the previous key state down so the new press can be compared with it.
                TennisGame.lastKeys[1] = TennisGame.lastKeys[0];
                TennisGame.lastKeys[0] = this.takeKeyState();
                TennisGame.spinFlag[0] = 0;
                // the same key pressed twice within 250 ms
                if (TennisGame.lastKeys[1] == TennisGame.lastKeys[0] && TennisGame.lastKeyTime + 250 > (int)System.currentTimeMillis()) {
                    TennisGame.spinFlag[0] = 1;
                    // Clearing the stored keys means a third quick press needs two fresh presses
                    // to dash again.
                    TennisGame.lastKeys[0] = 0;
                }
                // Both sides of the time test are truncated to int the same way, so only
                // differences matter.
                TennisGame.lastKeyTime = (int)System.currentTimeMillis();
            }
        }
        else if (type == 0 && code == 22) {
            TennisGame.redrawFlags[0] = true;
            TennisGame.state = 0;
            TennisGame.power = 1;
        }
    }
    
    /**
     * One game tick. It merges keys, runs the current state, may chain into the next state in the
     * same call, clamps stamina, and paints only when the state was unchanged. A skipped paint
     * leaves `redrawFlags[0]` set, which is how a new state's entry block gets to run on the
     * following tick.
     */
    public void updateGame(final int keys) {
        // Restart from the title: clears scores and points, restarts the progression at match 1
        // and, through `resetRally`, loads images and enters state 50 before the code below runs.
        if (this.restartPending) {
            TennisGame.power = 1;
            TennisGame.frameTimer = 21;
            TennisGame.scores[1] = 0L;
            TennisGame.scores[4] = 0L;
            TennisGame.setNumber = 1;
            this.resetRally();
            // Phase 1 with `frameTimer` 21 shows one intro message and goes on to the "Serve now
            // !" phase after a single tick.
            TennisGame.playerPhase = 1;
            TennisGame.points[0] = 0;
            TennisGame.points[1] = 0;
            TennisGame.setsWon[0] = 0;
            TennisGame.setsWon[1] = 0;
            TennisGame.stamina[0] = 99;
            TennisGame.stamina[1] = 99;
            TennisGame.redrawFlags[0] = true;
            this.restartPending = false;
        }
        // Guards against overlapping calls; the flag is released at the very end of this method.
        if (TennisGame.redrawFlags[4]) {
            return;
        }
        TennisGame.redrawFlags[4] = true;
        TennisGame.keyInput[0][0] = keys;
        TennisGame.keyInput[0][1] = 0;
        // the frame is painted at the end only if this still equals the state
        int prevState = TennisGame.state;
        TennisGame.keyInput[0][0] |= this.takeKeyState();
        // Edge detection: newly pressed = held and not held last tick. With last 0b0101 and now
        // 0b0110 the result is 0b0010.
        TennisGame.keyInput[0][1] = (TennisGame.keyInput[0][0] & ~TennisGame.keyInput[0][3]);
        TennisGame.keyInput[0][3] = TennisGame.keyInput[0][0];
        // A fresh press of bit 0x400000 stalls for 500 ms and then forces a full repaint before
        // the tick goes on.
        if ((TennisGame.keyInput[0][1] & 0x400000) != 0x0) {
            if (TennisGame.state >= 50 && TennisGame.state <= 200 && !TennisGame.redrawFlags[0]) {}
            try {
                Thread.sleep(500L);
            }
            catch (Exception ex) {}
            TennisGame.redrawFlags[1] = true;
            this.paintFrame();
            TennisGame.redrawFlags[1] = true;
        }
        if (TennisGame.state == 0) {
            // Title entry block: restores the soft keys and resets the match number to 1.
            if (TennisGame.redrawFlags[0]) {
                this.setSoftKey(0, ((TNS)BaseMidlet.instance()).texts.getText("cmdMenu")[0]);
                this.setSoftKey(1, ((TNS)BaseMidlet.instance()).texts.getText("cmdExit")[0]);
                TennisGame.power = 1;
                TennisGame.setNumber = 1;
            }
        }
        else if (TennisGame.state == 50) {
            // Entry block for a new point: places the player on the near baseline, the opponent on
            // the far one and the ball beside the server. The server's sprite starts on frame
            // offset 9, its serve pose.
            if (TennisGame.redrawFlags[0]) {
                TennisGame.power = 0;
                TennisGame.posX[0] = -310;
                TennisGame.posDepth[0] = 0;
                TennisGame.posX[1] = 310;
                TennisGame.posDepth[1] = 2460;
                // Player serve puts the ball at x -250, depth 10; opponent serve at x 250, depth
                // 2450.
                TennisGame.posX[2] = -250 + TennisGame.serverIndex * 500;
                TennisGame.posHeight[2] = 1030;
                TennisGame.posDepth[2] = 10 + TennisGame.serverIndex * 2440;
                TennisGame.spriteBase[0] = 17;
                TennisGame.spriteBase[1] = 48;
                TennisGame.spriteBase[2] = 12 - TennisGame.serverIndex;
                TennisGame.frameIndex[0] = 9 - TennisGame.serverIndex * 9;
                TennisGame.frameIndex[1] = TennisGame.serverIndex * 9;
                TennisGame.bounceCount = 0;
                TennisGame.frameTimer = 21;
                TennisGame.hitVariant = 0;
                TennisGame.redrawFlags[1] = true;
                this.setSoftKey(0, "Smash");
                this.setSoftKey(1, ((TNS)BaseMidlet.instance()).texts.getText("cmdBack")[0]);
                TennisGame.messageId = 28 + Math.abs(TennisGame.random.nextInt() % 3);
            }
            // The player may slide along the baseline while waiting to serve or during the
            // opponent's toss, limited to x -510..-120.
            if (TennisGame.playerPhase == 5 || (TennisGame.playerPhase == 7 && TennisGame.serverIndex == 1)) {
                if ((TennisGame.keyInput[0][0] & TennisGame.keyMasks[3]) != 0x0) {
                    TennisGame.posX[0] -= 30;
                }
                if ((TennisGame.keyInput[0][0] & TennisGame.keyMasks[5]) != 0x0) {
                    TennisGame.posX[0] += 30;
                }
                if (TennisGame.posX[0] < -510) {
                    TennisGame.posX[0] = -510;
                }
                if (TennisGame.posX[0] > -120) {
                    TennisGame.posX[0] = -120;
                }
            }
            // Phases 0-2 each show a message for 21 ticks. A `frameTimer` already above 20, as the
            // entry block leaves it, moves on after one tick.
            if (TennisGame.playerPhase == 0) {
                TennisGame.faultCount = 0;
                ++TennisGame.frameTimer;
                if (TennisGame.frameTimer > 20) {
                    TennisGame.frameTimer = 0;
                    TennisGame.playerPhase = 1;
                    TennisGame.messageId = 31 + Math.abs(TennisGame.random.nextInt() % 3);
                }
            }
            else if (TennisGame.playerPhase == 1) {
                ++TennisGame.frameTimer;
                if (TennisGame.frameTimer > 20) {
                    TennisGame.frameTimer = 0;
                    TennisGame.playerPhase = 2;
                    TennisGame.messageId = 23;
                }
            }
            else if (TennisGame.playerPhase == 2) {
                ++TennisGame.frameTimer;
                if (TennisGame.frameTimer > 20) {
                    TennisGame.frameTimer = 0;
                    TennisGame.playerPhase = 5;
                }
            }
            else if (TennisGame.playerPhase == 3) {
                // First tick of phase 3 (state 150 leaves `frameTimer` at 0): the side with more
                // points takes the game and the serve passes to the other side.
                if (TennisGame.frameTimer == 0) {
                    if (TennisGame.points[0] > TennisGame.points[1]) {
                        TennisGame.lastScorer = 0;
                        ++TennisGame.setsWon[0];
                    }
                    else {
                        TennisGame.lastScorer = 1;
                        ++TennisGame.setsWon[1];
                    }
                    TennisGame.serverIndex = (TennisGame.serverIndex + 1) % 2;
                    TennisGame.redrawFlags[1] = true;
                }
                TennisGame.frameIndex[0] = 0;
                TennisGame.frameIndex[1] = 0;
                TennisGame.messageId = 27;
                ++TennisGame.frameTimer;
                if (TennisGame.frameTimer > 20) {
                    TennisGame.frameTimer = 0;
                    TennisGame.playerPhase = 5;
                    // Shows the winner on the advantage glyph for the final display, since scoring
                    // capped the score.
                    TennisGame.points[TennisGame.lastScorer] = 4;
                    // Is 1 only when player 0 won this game, so `gameTotals` counts points from
                    // games won by player 0; e.g. a 4-2 game adds 4 and 2.
                    final int serverScore = 1 - TennisGame.lastScorer;
                    if (TennisGame.setsWon[0] > 1 || TennisGame.setsWon[1] > 1) {
                        TennisGame.state = 200;
                        TennisGame.gameTotals[0] += TennisGame.points[0] * serverScore;
                        TennisGame.gameTotals[1] += TennisGame.points[1] * serverScore;
                    }
                    else {
                        TennisGame.stamina[0] += 50;
                        TennisGame.stamina[1] += 50;
                        TennisGame.gameTotals[0] += TennisGame.points[0] * serverScore;
                        TennisGame.gameTotals[1] += TennisGame.points[1] * serverScore;
                        TennisGame.points[0] = 0;
                        TennisGame.points[1] = 0;
                        // skips this frame's repaint
                        prevState = 0;
                    }
                    TennisGame.redrawFlags[0] = true;
                }
                TennisGame.faultCount = 0;
            }
            else if (TennisGame.playerPhase == 4) {
                // The ball keeps drifting along its last path while the fault message is shown.
                TennisGame.posX[2] += TennisGame.stepX;
                TennisGame.posDepth[2] += TennisGame.stepY * TennisGame.ballDirection;
                TennisGame.frameIndex[0] = 0;
                TennisGame.frameIndex[1] = 0;
                // messages 19 and 20 (fault and double fault) are picked by faultCount 1 and 2.
                TennisGame.messageId = 18 + TennisGame.faultCount;
                ++TennisGame.frameTimer;
                if (TennisGame.frameTimer > 20) {
                    TennisGame.frameTimer = 0;
                    TennisGame.playerPhase = 5;
                    prevState = 0;
                    // After a fault, faultCount keeps 1 for a first fault, while a double fault (2)
                    // resets to 0 for the next point.
                    TennisGame.faultCount %= 2;
                    TennisGame.redrawFlags[0] = true;
                }
            }
            else if (TennisGame.playerPhase == 5) {
                TennisGame.hitVariant = 0;
                TennisGame.actionState[0] = 0;
                TennisGame.actionState[1] = 0;
                // Holds the ball 60 units toward the centre from the server: +60 beside the
                // player, -60 beside the opponent.
                TennisGame.posX[2] = TennisGame.posX[TennisGame.serverIndex] + 60 - 120 * TennisGame.serverIndex;
                if (TennisGame.serverIndex == 0) {
                    // The player starts the power meter with a fresh press of the action key.
                    if ((TennisGame.keyInput[TennisGame.serverIndex][1] & TennisGame.keyMasks[4]) != 0x0) {
                        TennisGame.playerPhase = 6;
                    }
                }
                else if (TennisGame.frameTimer > 20) {
                    // The opponent waits 21 ticks and always serves at power 20, which is above
                    // the low-shot limit of 16.
                    TennisGame.power = 20;
                    TennisGame.playerPhase = 7;
                    TennisGame.verticalVelocity = -80;
                }
                else {
                    ++TennisGame.frameTimer;
                }
            }
            else if (TennisGame.playerPhase == 6) {
                if ((TennisGame.keyInput[TennisGame.serverIndex][1] & TennisGame.keyMasks[4]) != 0x0) {
                    TennisGame.playerPhase = 7;
                    TennisGame.verticalVelocity = -60;
                    TennisGame.animTick[0] = 0;
                    TennisGame.animTick[1] = 0;
                }
                else {
                    // The meter climbs by 2 and wraps: 0, 2, ..., 22, 0. The second press stops it
                    // at the current value.
                    TennisGame.power += 2;
                    TennisGame.power %= 24;
                }
            }
            else {
                // Toss: gravity adds 10 per tick. From the player's toss at height 1030 and
                // velocity -60, the ball peaks at 880 and falls back past 990 on the 11th tick,
                // where it is struck.
                TennisGame.verticalVelocity += 10;
                TennisGame.posHeight[2] += TennisGame.verticalVelocity;
                if (TennisGame.posHeight[2] > 990 && TennisGame.verticalVelocity > 0) {
                    TennisGame.actionState[TennisGame.serverIndex] = 3;
                    TennisGame.posHeight[2] = 990;
                    TennisGame.state = 100;
                    // The state changed to 100 here, but `prevState` follows it so this frame is
                    // still painted.
                    prevState = TennisGame.state;
                    // Player serve sends the ball toward larger depth (+1), opponent serve toward
                    // smaller (-1).
                    TennisGame.ballDirection = 1 - 2 * TennisGame.serverIndex;
                    TennisGame.bounceCount = 0;
                    TennisGame.verticalVelocity = -50;
                    TennisGame.messageId = 0;
                    TennisGame.rallyCount = 4;
                    TennisGame.keyInput[1][1] = 0;
                    TennisGame.animTick[1] = 0;
                    TennisGame.missedReturn = false;
                    TennisGame.netContact = false;
                    TennisGame.redrawFlags[1] = true;
                    // Lane 0 left, 1 centre, 2 right; random for the opponent, chosen by held
                    // direction keys for the player, with right winning if both sides are held.
                    int shotType = Math.abs(TennisGame.random.nextInt() % 3);
                    if (TennisGame.serverIndex == 0) {
                        shotType = 1;
                        if ((TennisGame.keyInput[0][0] & (TennisGame.keyMasks[0] | TennisGame.keyMasks[3] | TennisGame.keyMasks[6])) != 0x0) {
                            shotType = 0;
                        }
                        if ((TennisGame.keyInput[0][0] & (TennisGame.keyMasks[2] | TennisGame.keyMasks[5] | TennisGame.keyMasks[8])) != 0x0) {
                            shotType = 2;
                        }
                    }
                    // Simulates the flight from height 990 at velocity -50 until the ground; this
                    // always takes 13 ticks.
                    int vel = TennisGame.verticalVelocity;
                    TennisGame.flightFrames = 0;
                    int height = TennisGame.posHeight[2];
                    while (height < 1190) {
                        vel += 10;
                        height += vel;
                        ++TennisGame.flightFrames;
                    }
                    TennisGame.ballLanded = false;
                    TennisGame.lowShot = false;
                    // Picks a point 0..450 to one side, e.g. lane 1 with a roll of 100 gives 250;
                    // the opponent's target is mirrored.
                    int targetX = shotType * 150 + Math.abs(TennisGame.random.nextInt() % 151);
                    if (TennisGame.serverIndex == 1) {
                        targetX *= -1;
                    }
                    // From ball x -250 to target 250 over 13 ticks gives 500/13 = 38 per tick.
                    TennisGame.stepX = (targetX - TennisGame.posX[2]) / TennisGame.flightFrames;
                    int courtOffset = 0;
                    // Serve power below 16 makes the shot a low one. It will be stopped by the net
                    // check in state 100 and counts toward a fault through faultCount.
                    if (TennisGame.power < 16) {
                        TennisGame.lowShot = true;
                        ++TennisGame.faultCount;
                        courtOffset = -480;
                    }
                    // Player serve from depth 10: 2020..2320 units over 13 ticks, about 155..178
                    // per tick. Opponent serve from 2450: |590 + roll - 2450| gives 1560..1860,
                    // about 120..143 per tick. A low shot takes 480 off the distance.
                    TennisGame.stepY = Math.abs(2030 - TennisGame.serverIndex * 1440 + Math.abs(TennisGame.random.nextInt() % 301) - TennisGame.posDepth[2] + courtOffset) / TennisGame.flightFrames;
                    // Landing point of the serve after all 13 steps, for the opponent logic and
                    // the player's marker.
                    TennisGame.landingX = TennisGame.stepX * TennisGame.flightFrames + TennisGame.posX[2];
                    TennisGame.landingY = -1 * TennisGame.stepY * TennisGame.flightFrames + TennisGame.posDepth[2];
                }
            }
        }
        if (TennisGame.state == 100) {
            // Keeps last tick's depth so the net test can see the ball move across 1440.
            TennisGame.power = TennisGame.posDepth[2];
            TennisGame.posX[2] += TennisGame.stepX;
            TennisGame.posDepth[2] += TennisGame.stepY * TennisGame.ballDirection;
            TennisGame.verticalVelocity += 10;
            TennisGame.posHeight[2] += TennisGame.verticalVelocity;
            // Each tick far behind either baseline adds a bounce, so two such ticks end the point
            // even without reaching the ground.
            if (TennisGame.posDepth[2] > 2780 || TennisGame.posDepth[2] < -500) {
                ++TennisGame.bounceCount;
            }
            // the ball crosses the net line
            if ((TennisGame.posDepth[2] > 1440 && TennisGame.power <= 1440) || (TennisGame.posDepth[2] < 1440 && TennisGame.power >= 1440)) {
                // `|` binds tighter than `&&`, so this reads: a normal shot that is either low or
                // below height 1140 at the net.
                if (TennisGame.hitVariant == 0 && TennisGame.lowShot | TennisGame.posHeight[2] > 1140) {
                    TennisGame.netContact = true;
                    TennisGame.ballDirection *= -1;
                    // Integer n divided by |n|+1 is always 0 (e.g. 155/156), so a ball hitting the
                    // net stops travelling and just drops.
                    TennisGame.stepY /= Math.abs(TennisGame.stepY) + 1;
                    TennisGame.stepX /= Math.abs(TennisGame.stepX) + 1;
                    // Puts the ball 5 units back on the side it came from, so the next tick does
                    // not count another crossing.
                    TennisGame.posDepth[2] = 1440 + 5 * TennisGame.ballDirection;
                }
                else {
                    TennisGame.faultCount = 0;
                    TennisGame.ballLanded = true;
                }
                // Only the first crossing after a serve can be a low-shot net ball.
                TennisGame.lowShot = false;
            }
            if (1190 < TennisGame.posHeight[2] || TennisGame.bounceCount > 1) {
                ++TennisGame.bounceCount;
                // Bounce keeps four fifths of the speed: falling at 80 rebounds at -64.
                TennisGame.verticalVelocity = -(TennisGame.verticalVelocity * 4) / 5;
                TennisGame.posHeight[2] = 1190;
                // On the first bounce a normal shot that left the court (depth 0..2580, |x| 490)
                // is called out; `messageId` 1 selects the "Out !" text.
                if (TennisGame.bounceCount == 1) {
                    TennisGame.messageId = 0;
                    if (TennisGame.hitVariant == 0 && !TennisGame.netContact && (TennisGame.posDepth[2] < 0 | TennisGame.posDepth[2] > 2580 | TennisGame.posX[2] < -490 | TennisGame.posX[2] > 490)) {
                        TennisGame.messageId = 1;
                    }
                    // An out adds 1 more, so the bounce count reaches 2 at once and the point ends
                    // this tick.
                    TennisGame.bounceCount += TennisGame.messageId;
                }
                // The point ends on a second bounce, on an out, or when the ball reaches the
                // ground without having crossed the net.
                if (TennisGame.bounceCount > 1 || !TennisGame.ballLanded) {
                    TennisGame.state = 150;
                    prevState = 150;
                    TennisGame.frameTimer = 0;
                    TennisGame.playerPhase = 5;
                    int scorer = 0;
                    TennisGame.redrawFlags[1] = true;
                    // The ball ending on the player's half (depth below 1440) scores for the
                    // opponent, index 1.
                    if (TennisGame.posDepth[2] < 1440) {
                        ++scorer;
                    }
                    // An out swaps the scorer, so the side that hit the ball loses: a player shot
                    // out at depth 2600 gives the point to the opponent.
                    if (TennisGame.messageId == 1 && TennisGame.ballLanded) {
                        scorer = (scorer + 1) % 2;
                    }
                    // A point is only scored when the ball had legally crossed the net, or after a
                    // second fault (faultCount > 1 means a double fault).
                    if (TennisGame.ballLanded || TennisGame.faultCount > 1) {
                        ++TennisGame.points[scorer];
                        // Deuce: both at advantage collapse to 40-40.
                        if (TennisGame.points[scorer] == 4 && TennisGame.points[(scorer + 1) % 2] == 4) {
                            TennisGame.points[0] = 3;
                            TennisGame.points[1] = 3;
                        }
                        // Wins from 40 against 30 or less: 4-2 is clamped to 3 and phase 3 later
                        // shows the winner.
                        if (TennisGame.points[scorer] > 3 && TennisGame.points[(scorer + 1) % 2] < 3) {
                            TennisGame.points[scorer] = 3;
                            TennisGame.playerPhase = 3;
                            TennisGame.faultCount = 0;
                        }
                        // Wins from advantage: 5-3 is clamped to 4 and the game goes to phase 3;
                        // 4-3 stays as advantage.
                        if (TennisGame.points[scorer] > 4 && TennisGame.points[(scorer + 1) % 2] < 4) {
                            TennisGame.points[scorer] = 4;
                            TennisGame.playerPhase = 3;
                            TennisGame.faultCount = 0;
                        }
                    }
                    if (!TennisGame.ballLanded) {
                        // A first fault ends the pause after one tick, since state 150 waits for
                        // the timer to pass 20.
                        TennisGame.frameTimer = 20;
                    }
                }
            }
            TennisGame.spriteBase[2] = 12;
            if (TennisGame.posDepth[2] > 1440) {
                TennisGame.spriteBase[2] = 11;
            }
            for (int playerIndex = 0; playerIndex < 2; ++playerIndex) {
                // Remembers stamina before this player's update so a change can trigger a stamina
                // bar redraw.
                TennisGame.power = TennisGame.stamina[playerIndex];
                if (playerIndex == 1) {
                    // computer-controlled opponent
                    TennisGame.keyInput[1][0] = 0;
                    // Decides only while the opponent is idle or running; during a swing or
                    // follow-through its keys are left alone.
                    if (TennisGame.actionState[1] <= 1) {
                        TennisGame.actionState[1] = 0;
                        // While the ball heads to the player, drift back toward within 60 of the
                        // centre line.
                        if (TennisGame.ballDirection < 0) {
                            TennisGame.spinFlag[1] = 0;
                            if (Math.abs(TennisGame.posX[1]) > 60) {
                                if (TennisGame.posX[1] > 0) {
                                    TennisGame.keyInput[1][0] = TennisGame.keyMasks[3];
                                }
                                else {
                                    TennisGame.keyInput[1][0] = TennisGame.keyMasks[5];
                                }
                            }
                        }
                        else if (TennisGame.rallyCount > 8 - TennisGame.setNumber) {
                            if (Math.abs(TennisGame.posX[1] - TennisGame.landingX) > 100) {
                                if (TennisGame.posX[1] > TennisGame.landingX) {
                                    TennisGame.keyInput[1][0] = TennisGame.keyMasks[3];
                                }
                                else {
                                    TennisGame.keyInput[1][0] = TennisGame.keyMasks[5];
                                }
                            }
                            // Mask 7 lowers depth and mask 1 raises it, moving toward the
                            // predicted landing depth within 100.
                            if (Math.abs(TennisGame.posDepth[1] - TennisGame.landingY) > 100) {
                                if (TennisGame.posDepth[1] > TennisGame.landingY) {
                                    TennisGame.keyInput[1][0] |= TennisGame.keyMasks[7];
                                }
                                else {
                                    TennisGame.keyInput[1][0] |= TennisGame.keyMasks[1];
                                }
                            }
                            if (TennisGame.keyInput[1][0] == 0) {
                                TennisGame.spinFlag[1] = 0;
                            }
                            if (Math.abs(TennisGame.posDepth[1] - TennisGame.posDepth[2]) <= 200 && !TennisGame.missedReturn) {
                                int shot = 1;
                                // Chance (20 + 30*setNumber/8) out of 101 of aiming left or right
                                // instead of centre: in match 4 the threshold is 35.
                                if (Math.abs(TennisGame.random.nextInt() % 101) < 20 + 30 * TennisGame.setNumber / 8) {
                                    shot = Math.abs(TennisGame.random.nextInt() % 2) * 2;
                                }
                                // Queues the swing as newly pressed keys, which the swing test
                                // further down reads.
                                TennisGame.keyInput[1][1] = TennisGame.keyMasks[4] | TennisGame.keyMasks[shot];
                            }
                        }
                        else {
                            ++TennisGame.rallyCount;
                        }
                        if (TennisGame.keyInput[1][0] != 0) {
                            TennisGame.actionState[1] = 1;
                        }
                    }
                    if (TennisGame.actionState[1] == 2) {
                        TennisGame.spinFlag[1] = 0;
                        // During a swing the held keys mirror the queued ones, so the aim chosen
                        // at the hit comes from the queued shot.
                        TennisGame.keyInput[1][0] = TennisGame.keyInput[1][1];
                    }
                }
                // Counts ticks since the current animation frame started.
                ++TennisGame.animTick[playerIndex];
                if (TennisGame.actionState[playerIndex] == 0) {
                    TennisGame.poseIndex[playerIndex] = 0;
                    TennisGame.frameIndex[playerIndex] = 1;
                    if ((TennisGame.keyInput[playerIndex][0] & (TennisGame.keyMasks[0] | TennisGame.keyMasks[1] | TennisGame.keyMasks[2] | TennisGame.keyMasks[3] | TennisGame.keyMasks[5] | TennisGame.keyMasks[6] | TennisGame.keyMasks[7] | TennisGame.keyMasks[8])) != 0x0) {
                        TennisGame.actionState[playerIndex] = 1;
                    }
                    // Adds a second step per idle tick, so the counter returns to 0 every 5 idle
                    // ticks and regains 3 stamina each time.
                    TennisGame.animTick[playerIndex] = (TennisGame.animTick[playerIndex] + 1) % 10;
                    if (TennisGame.animTick[playerIndex] == 0) {
                        TennisGame.stamina[playerIndex] += 3;
                    }
                }
                if (TennisGame.actionState[playerIndex] == 1) {
                    TennisGame.speedDivisor[playerIndex] = 1;
                    TennisGame.spriteBase[playerIndex] = 17 + playerIndex * 31;
                    TennisGame.swingType[playerIndex] = 0;
                    if (TennisGame.spinFlag[playerIndex] != 0) {
                        TennisGame.staminaUsed[playerIndex] -= 2;
                        TennisGame.stamina[playerIndex] -= 2;
                    }
                    int divisor = 1;
                    if (TennisGame.stamina[playerIndex] <= 0) {
                        divisor = 2;
                    }
                    // Player moves 40 per tick, the opponent 30; with stamina at 0 both halve,
                    // e.g. 40 becomes 20 and a dash's extra 25 becomes 12.
                    final int step = 40 - 10 * playerIndex;
                    if ((TennisGame.keyInput[playerIndex][0] & (TennisGame.keyMasks[0] | TennisGame.keyMasks[1] | TennisGame.keyMasks[2])) != 0x0) {
                        TennisGame.posDepth[playerIndex] += step / divisor;
                        TennisGame.poseIndex[playerIndex] = 0;
                        if (TennisGame.spinFlag[playerIndex] != 0) {
                            TennisGame.swingType[playerIndex] = 1;
                            TennisGame.posDepth[playerIndex] += 25 / divisor;
                        }
                    }
                    if ((TennisGame.keyInput[playerIndex][0] & (TennisGame.keyMasks[6] | TennisGame.keyMasks[7] | TennisGame.keyMasks[8])) != 0x0) {
                        TennisGame.posDepth[playerIndex] -= step / divisor;
                        TennisGame.poseIndex[playerIndex] = 0;
                        if (TennisGame.spinFlag[playerIndex] != 0) {
                            TennisGame.swingType[playerIndex] = 1;
                            TennisGame.posDepth[playerIndex] -= 25 / divisor;
                        }
                    }
                    if ((TennisGame.keyInput[playerIndex][0] & (TennisGame.keyMasks[0] | TennisGame.keyMasks[3] | TennisGame.keyMasks[6])) != 0x0) {
                        TennisGame.posX[playerIndex] -= step / divisor;
                        TennisGame.poseIndex[playerIndex] = 2;
                        if (TennisGame.spinFlag[playerIndex] != 0) {
                            TennisGame.swingType[playerIndex] = 1;
                            TennisGame.posX[playerIndex] -= 25 / divisor;
                        }
                    }
                    if ((TennisGame.keyInput[playerIndex][0] & (TennisGame.keyMasks[2] | TennisGame.keyMasks[5] | TennisGame.keyMasks[8])) != 0x0) {
                        TennisGame.posX[playerIndex] += step / divisor;
                        TennisGame.poseIndex[playerIndex] = 1;
                        if (TennisGame.spinFlag[playerIndex] != 0) {
                            TennisGame.swingType[playerIndex] = 1;
                            TennisGame.posX[playerIndex] += 25 / divisor;
                        }
                    }
                    // Player depth stays within 0..1290 and the opponent within 1640..2580,
                    // keeping both off the net; x is not limited during play.
                    if (TennisGame.posDepth[playerIndex] < playerIndex * 1640) {
                        TennisGame.posDepth[playerIndex] = playerIndex * 1640;
                    }
                    if (TennisGame.posDepth[playerIndex] > 1290 + playerIndex * 1290) {
                        TennisGame.posDepth[playerIndex] = 1290 + playerIndex * 1290;
                    }
                    // Advances the run animation once the frame has lasted its tick count,
                    // wrapping by the pose's cycle length.
                    if (TennisGame.animTick[playerIndex] >= TennisGame.frameCounts[TennisGame.swingType[playerIndex]]) {
                        TennisGame.animTick[playerIndex] = 0;
                        ++TennisGame.frameIndex[playerIndex];
                        TennisGame.frameIndex[playerIndex] %= TennisGame.cycleLengths[TennisGame.poseIndex[playerIndex]];
                    }
                    // Letting go of all keys returns to idle on the same tick.
                    if (TennisGame.keyInput[playerIndex][0] == 0) {
                        TennisGame.animTick[playerIndex] = 0;
                        TennisGame.actionState[playerIndex] = 0;
                    }
                }
                else if (TennisGame.actionState[playerIndex] == 2) {
                    // Clears the queued swing so one press gives one swing.
                    TennisGame.keyInput[playerIndex][1] = 0;
                    if (TennisGame.frameCounts[TennisGame.swingType[playerIndex]] <= TennisGame.animTick[playerIndex]) {
                        TennisGame.animTick[playerIndex] = 0;
                        ++TennisGame.frameIndex[playerIndex];
                        TennisGame.frameIndex[playerIndex] %= TennisGame.cycleLengths[TennisGame.poseIndex[playerIndex]];
                        // Wrapping back to frame 0 ends the swing.
                        if (TennisGame.frameIndex[playerIndex] == 0) {
                            TennisGame.poseIndex[playerIndex] = 0;
                            TennisGame.actionState[playerIndex] = 0;
                        }
                    }
                    // Each time a new frame starts, a lunge pose moves the body again: poses 7/8
                    // by +125/-125 and 5/6 by +75/-75, halved when exhausted.
                    if (TennisGame.animTick[playerIndex] == 1) {
                        if (TennisGame.poseIndex[playerIndex] == 7 || TennisGame.poseIndex[playerIndex] == 8) {
                            TennisGame.posX[playerIndex] += (125 + (7 - TennisGame.poseIndex[playerIndex]) * 250) / TennisGame.speedDivisor[playerIndex];
                        }
                        if (TennisGame.poseIndex[playerIndex] == 5 || TennisGame.poseIndex[playerIndex] == 6) {
                            TennisGame.posX[playerIndex] += (75 + (5 - TennisGame.poseIndex[playerIndex]) * 150) / TennisGame.speedDivisor[playerIndex];
                        }
                    }
                    // Only the player the ball is travelling toward can hit it.
                    if ((playerIndex == 0 && TennisGame.ballDirection < 0) || (playerIndex == 1 && TennisGame.ballDirection > 0)) {
                        // The ball must be within 200 depth and 150 x of the player, bounced no
                        // more than once, and low, i.e. below height 990.
                        if (Math.abs(TennisGame.posDepth[2] - TennisGame.posDepth[playerIndex]) <= 200 && TennisGame.bounceCount < 2 && Math.abs(TennisGame.posX[playerIndex] - TennisGame.posX[2]) <= 150 && TennisGame.posHeight[2] > 990) {
                            TennisGame.hitVariant = 0;
                            TennisGame.ballDirection *= -1;
                            TennisGame.bounceCount = 0;
                            TennisGame.rallyCount = 0;
                            TennisGame.netContact = false;
                            TennisGame.missedReturn = false;
                            // A super shot starts flat at height 990 and reaches the ground in 5
                            // ticks (990, 1010, 1040, 1080, 1130, 1190).
                            if (TennisGame.superShot[playerIndex]) {
                                TennisGame.hitVariant = 2;
                                TennisGame.verticalVelocity = 10;
                                TennisGame.posHeight[2] = 990;
                            }
                            else if (Math.abs(TennisGame.posDepth[playerIndex] - 1440) > 500) {
                                // Away from the net the lift follows how low the ball is: at 1190
                                // velocity is -70, at 1090 it is -35.
                                TennisGame.verticalVelocity = -(70 * (TennisGame.posHeight[2] - 990)) / 200;
                            }
                            else {
                                TennisGame.verticalVelocity = -80;
                            }
                            int targetLine = 1;
                            if ((TennisGame.keyInput[playerIndex][0] & (TennisGame.keyMasks[0] | TennisGame.keyMasks[3] | TennisGame.keyMasks[6])) != 0x0) {
                                targetLine = 0;
                            }
                            if ((TennisGame.keyInput[playerIndex][0] & (TennisGame.keyMasks[2] | TennisGame.keyMasks[5] | TennisGame.keyMasks[8])) != 0x0) {
                                targetLine = 2;
                            }
                            int vel = TennisGame.verticalVelocity;
                            TennisGame.flightFrames = 0;
                            int height = TennisGame.posHeight[2];
                            // Unlike the serve, this also keeps going while the ball is rising, so
                            // a shot already at ground height still travels until it comes down
                            // again.
                            while (vel < 0 || height < 1190) {
                                vel += 10;
                                height += vel;
                                ++TennisGame.flightFrames;
                            }
                            // A ball already on the ground and not rising gives 0 ticks; 1 avoids
                            // dividing by zero below.
                            if (TennisGame.flightFrames == 0) {
                                ++TennisGame.flightFrames;
                            }
                            // Lane 0 aims at x -500..-200, lane 1 at -167..133, lane 2 at
                            // 166..466.
                            TennisGame.stepX = (-500 + targetLine * 333 + Math.abs(TennisGame.random.nextInt() % 301) - TennisGame.posX[2]) / TennisGame.flightFrames;
                            if (playerIndex == 0) {
                                // The player's return goes deeper from deeper positions: from
                                // depth 0 it aims at 1880..2180, from 1290 at 2380..2680.
                                TennisGame.stepY = Math.abs(500 * TennisGame.posDepth[playerIndex] / 1290 + 1880 + Math.abs(TennisGame.random.nextInt() % 301) - TennisGame.posDepth[2]) / TennisGame.flightFrames;
                            }
                            else {
                                // The opponent aims into the player's half, from 0..500 when it
                                // stands at depth 1640 up to 364..864 at 2580.
                                TennisGame.stepY = Math.abs(500 * (TennisGame.posDepth[playerIndex] - 1640) / 1290 + 500 - Math.abs(TennisGame.random.nextInt() % 501) - TennisGame.posDepth[2]) / TennisGame.flightFrames;
                            }
                            TennisGame.landingX = TennisGame.stepX * TennisGame.flightFrames + TennisGame.posX[2];
                            final int spreadIndex = Math.abs(TennisGame.random.nextInt() % 3);
                            // For player shots the prediction the opponent chases is shifted by
                            // -300, +300 or +900 at random and capped at the far baseline.
                            TennisGame.landingY = TennisGame.stepY * TennisGame.flightFrames * TennisGame.ballDirection + TennisGame.posDepth[2] + (-300 + 600 * spreadIndex) * (1 - playerIndex);
                            if (TennisGame.landingY > 2580) {
                                TennisGame.landingY = 2580;
                            }
                            // The opponent dashes unless the distance estimate divided by its
                            // normal 30 per tick fits within the flight time.
                            TennisGame.spinFlag[1] = 1;
                            if (Math.abs(TennisGame.landingX - TennisGame.posX[1] + Math.abs(TennisGame.landingY - TennisGame.posDepth[1])) / 30 <= TennisGame.flightFrames) {
                                TennisGame.spinFlag[1] = 0;
                            }
                            // A return predicted to land wide of |x| 490 is left for the opponent
                            // not to play.
                            if (TennisGame.landingX < -490 | TennisGame.landingX > 490) {
                                TennisGame.missedReturn = true;
                            }
                        }
                    }
                }
                else if (TennisGame.actionState[playerIndex] == 3) {
                    // Serve follow-through: frame offset 21 after the serve pose (9), otherwise
                    // 10, held until the tick counter is a multiple of 5.
                    if (TennisGame.frameIndex[playerIndex] == 9) {
                        TennisGame.frameIndex[playerIndex] = 21;
                    }
                    else {
                        TennisGame.frameIndex[playerIndex] = 10;
                    }
                    TennisGame.animTick[playerIndex] %= 5;
                    if (TennisGame.animTick[playerIndex] == 0) {
                        TennisGame.frameIndex[playerIndex] = 1;
                        TennisGame.keyInput[playerIndex][1] = 0;
                        TennisGame.actionState[playerIndex] = 0;
                    }
                }
                // A fresh action key or bit 0x200000 starts a swing, but only while idle or
                // moving.
                if ((TennisGame.keyInput[playerIndex][1] & (0x200000 | TennisGame.keyMasks[4])) != 0x0 && (TennisGame.actionState[playerIndex] == 0 || TennisGame.actionState[playerIndex] == 1)) {
                    TennisGame.superShot[playerIndex] = false;
                    // Bit 0x200000 makes a super shot when at least 35 stamina is left, costing 34
                    // plus the usual 1.
                    if ((TennisGame.keyInput[playerIndex][1] & 0x200000) != 0x0 && TennisGame.stamina[playerIndex] >= 35) {
                        TennisGame.superShot[playerIndex] = true;
                        TennisGame.staminaUsed[playerIndex] -= 34;
                        TennisGame.stamina[playerIndex] -= 34;
                    }
                    --TennisGame.stamina[playerIndex];
                    TennisGame.actionState[playerIndex] = 2;
                    TennisGame.frameIndex[playerIndex] = 0;
                    TennisGame.animTick[playerIndex] = 0;
                    // Measures from where the ball will be next tick; a ball to the left mirrors
                    // the pose.
                    final int diff = TennisGame.posX[2] - TennisGame.posX[playerIndex] + TennisGame.stepX;
                    int mirror = 0;
                    if (diff < 0) {
                        mirror = 1;
                    }
                    TennisGame.poseIndex[playerIndex] = 3 + mirror;
                    TennisGame.swingType[playerIndex] = 2;
                    TennisGame.shotKind[playerIndex] = 0;
                    // A low normal stroke far from the body becomes a lunge: beyond 230 the long
                    // one (3 stamina, 125 step), beyond 150 the short one (1 stamina, 75 step).
                    if (TennisGame.posHeight[2] >= 990 && !TennisGame.superShot[playerIndex]) {
                        if (Math.abs(diff) > 230) {
                            TennisGame.stamina[playerIndex] -= 3;
                            TennisGame.staminaUsed[playerIndex] -= 3;
                            if (TennisGame.stamina[playerIndex] <= 0) {
                                TennisGame.speedDivisor[playerIndex] = 2;
                            }
                            TennisGame.poseIndex[playerIndex] = 7 + mirror;
                            TennisGame.swingType[playerIndex] = 6;
                            TennisGame.shotKind[playerIndex] = 2;
                            TennisGame.posX[playerIndex] += (125 - 250 * mirror) / TennisGame.speedDivisor[playerIndex];
                        }
                        else if (Math.abs(diff) > 150) {
                            --TennisGame.stamina[playerIndex];
                            --TennisGame.staminaUsed[playerIndex];
                            if (TennisGame.stamina[playerIndex] <= 0) {
                                TennisGame.speedDivisor[playerIndex] = 2;
                            }
                            TennisGame.poseIndex[playerIndex] = 5 + mirror;
                            TennisGame.swingType[playerIndex] = 4;
                            TennisGame.shotKind[playerIndex] = 1;
                            TennisGame.posX[playerIndex] += (75 - mirror * 150) / TennisGame.speedDivisor[playerIndex];
                        }
                    }
                    else {
                        // A high ball or a super shot uses the overhead pose.
                        TennisGame.poseIndex[playerIndex] = 9;
                        TennisGame.swingType[playerIndex] = 8;
                    }
                    // Within 500 of the net a volley pose replaces whatever was chosen above.
                    if (Math.abs(TennisGame.posDepth[playerIndex] - 1440) <= 500) {
                        TennisGame.poseIndex[playerIndex] = 10;
                        TennisGame.swingType[playerIndex] = 9;
                    }
                }
                if (TennisGame.stamina[playerIndex] != TennisGame.power) {
                    TennisGame.redrawFlags[3] = true;
                }
            }
        }
        if (TennisGame.state == 150) {
            // Message 40 selects the "Net !" text in the point-end banner.
            if (TennisGame.netContact) {
                TennisGame.messageId = 40;
            }
            ++TennisGame.frameTimer;
            TennisGame.posX[2] += TennisGame.stepX;
            TennisGame.posDepth[2] += TennisGame.stepY * TennisGame.ballDirection;
            // After 21 ticks back to state 50: a fault goes to phase 4, a game win stays in phase
            // 3, and any other point re-runs the entry block for the next serve.
            if (TennisGame.frameTimer > 20) {
                TennisGame.frameTimer = 0;
                TennisGame.state = 50;
                if (TennisGame.faultCount > 0) {
                    TennisGame.playerPhase = 4;
                }
                else if (TennisGame.playerPhase != 3) {
                    TennisGame.redrawFlags[0] = true;
                }
            }
        }
        else if (TennisGame.state == 200) {
            // Entry into the match end: the winner's and loser's sprites take frame offsets 22 and
            // 23 and the closing message is shown.
            if (TennisGame.redrawFlags[0]) {
                TennisGame.redrawFlags[1] = true;
                TennisGame.playerPhase = 2;
                TennisGame.messageId = 24;
                TennisGame.power = 0;
                TennisGame.serverIndex = 0;
                TennisGame.frameIndex[0] = 22 + TennisGame.lastScorer;
                TennisGame.frameIndex[1] = 23 - TennisGame.lastScorer;
            }
            ++TennisGame.frameTimer;
            if (TennisGame.frameTimer > 20) {
                TennisGame.frameTimer = 0;
                // Phases run 2, then 0 (after the closing message), then 1, each for 21 ticks,
                // with a random remark chosen by the winner; reaching 2 again ends the match.
                ++TennisGame.playerPhase;
                if (TennisGame.messageId == 24) {
                    TennisGame.playerPhase = 0;
                }
                TennisGame.redrawFlags[1] = true;
                if (TennisGame.playerPhase == 0) {
                    TennisGame.messageId = 34 + Math.abs(TennisGame.random.nextInt() % 3) + TennisGame.lastScorer * 6;
                }
                else {
                    TennisGame.messageId = 43 + Math.abs(TennisGame.random.nextInt() % 3) - (1 - TennisGame.lastScorer) * 6;
                }
                if (TennisGame.playerPhase > 1) {
                    this.setSoftKey(0, null);
                    this.setSoftKey(1, null);
                    TennisGame.state = 0;
                    TennisGame.redrawFlags[0] = true;
                    if (TennisGame.lastScorer == 0) {
                        // The bonus grows when the opponent spent more extra stamina: spent -40
                        // against -100 gives 60, and with game totals 12 against 6 adds 360.
                        TennisGame.scores[6] = TennisGame.staminaUsed[0] - TennisGame.staminaUsed[1];
                        if (TennisGame.scores[6] < 0L) {
                            TennisGame.scores[6] = 0L;
                        }
                        TennisGame.scores[1] += TennisGame.scores[6] * (TennisGame.gameTotals[0] - TennisGame.gameTotals[1]);
                        if (TennisGame.scores[1] > 999999999L) {
                            TennisGame.scores[1] = 999999999L;
                        }
                        TennisGame.scores[2] = TennisGame.scores[1];
                        ++TennisGame.setNumber;
                        // A win before the ninth match calls `resetRally`, which sets state 50
                        // again, so play goes straight on to the next match.
                        if (TennisGame.setNumber == 9) {
                            ((TNS)BaseMidlet.instance()).checkHighscore();
                        }
                        else {
                            this.resetRally();
                        }
                        TennisGame.scores[5] = TennisGame.scores[4];
                    }
                    else {
                        ((TNS)BaseMidlet.instance()).checkHighscore();
                    }
                    // Leaves a fresh scoreboard; with `redrawFlags[0]` set and the state changed,
                    // no frame is painted and the next state's entry block runs next tick.
                    TennisGame.playerPhase = 1;
                    TennisGame.points[0] = 0;
                    TennisGame.points[1] = 0;
                    TennisGame.setsWon[0] = 0;
                    TennisGame.setsWon[1] = 0;
                    TennisGame.stamina[0] = 99;
                    TennisGame.stamina[1] = 99;
                    TennisGame.frameTimer = 21;
                    TennisGame.messageId = 0;
                }
            }
        }
        else if (TennisGame.state == 300) {
            // Timed sequence: every 31 ticks the step advances and bumps a reused counter by 3
            // until step 7, then a fresh action key returns to the title.
            TennisGame.setNumber = 8;
            if (TennisGame.messageId < 7) {
                ++TennisGame.frameTimer;
                if (TennisGame.frameTimer > 30) {
                    TennisGame.frameTimer = 0;
                    ++TennisGame.messageId;
                    if (TennisGame.messageId == 2 || TennisGame.messageId == 4) {
                        TennisGame.bounceCount += 3;
                    }
                    else {
                        TennisGame.flightFrames += 3;
                    }
                }
            }
            else if ((TennisGame.keyInput[0][1] & (0x200000 | TennisGame.keyMasks[4])) != 0x0) {
                TennisGame.state = 0;
                TennisGame.redrawFlags[0] = true;
            }
        }
        else if (TennisGame.state == 500) {
            // The action key or bit 0x400000 returns to the title.
            if ((TennisGame.keyInput[0][1] & (TennisGame.keyMasks[4] | 0x400000)) != 0x0) {
                TennisGame.state = 0;
                TennisGame.redrawFlags[0] = true;
            }
            if ((TennisGame.keyInput[0][1] & 0x200000) != 0x0) {}
        }
        // One clamp for all states keeps stamina within 0..99 for the bar width and the super-shot
        // test.
        if (TennisGame.stamina[0] > 99) {
            TennisGame.stamina[0] = 99;
        }
        if (TennisGame.stamina[1] > 99) {
            TennisGame.stamina[1] = 99;
        }
        if (TennisGame.stamina[0] < 0) {
            TennisGame.stamina[0] = 0;
        }
        if (TennisGame.stamina[1] < 0) {
            TennisGame.stamina[1] = 0;
        }
        // Painting and clearing the draw flags only on a tick that kept its state lets a new
        // state's entry block see `redrawFlags[0]` still set.
        if (prevState == TennisGame.state) {
            this.paintFrame();
            TennisGame.redrawFlags[0] = false;
            TennisGame.redrawFlags[1] = false;
            TennisGame.redrawFlags[2] = false;
            TennisGame.redrawFlags[3] = false;
        }
        TennisGame.redrawFlags[4] = false;
    }
    
    /**
     * Draws text centred on `centerX` with a one-pixel black shadow down and to the right. Anchor
     * 68 is MIDP LEFT|BASELINE, so the centring is done by subtracting half the string width.
     */
    public void drawCenteredText(final Graphics graphics, final String text, final int centerX, final int centerY) {
        graphics.setColor(0);
        graphics.drawString(text, centerX - TennisGame.font.stringWidth(text) / 2 + 1, centerY + TennisGame.font.getBaselinePosition() + 1, 68);
        graphics.setColor(TennisGame.palette[0]);
        graphics.drawString(text, centerX - TennisGame.font.stringWidth(text) / 2, centerY + TennisGame.font.getBaselinePosition(), 68);
    }
    
    /**
     * Draws the ball and its ground shadow only when its depth lies strictly between the two
     * limits; `paintFrame` calls this for each depth band so the ball is layered correctly against
     * players and net.
     */
    public void drawBall(final Graphics graphics, final int furthestZ, final int nearestZ) {
        if (TennisGame.posDepth[2] < furthestZ && TennisGame.posDepth[2] > nearestZ) {
            // Perspective: vertical scale (170 - 11d/258)/1700 shrinks with depth, so ground
            // height 1190 maps to row 119 at depth 0 and to row 42 at depth 2580.
            final int ballY = TennisGame.posHeight[2] * (170 - 11 * TennisGame.posDepth[2] / 258) / 1700 - TennisGame.images[TennisGame.spriteBase[2]].getHeight();
            // Keeps the ball out of the top 24 rows, where the score band is drawn.
            if (ballY > 23) {
                // Horizontal scale (120 - 5d/258)/1200: x 490 lies 49 pixels from the centre at
                // depth 0 and about 28 at depth 2580.
                final int shadowX = 58 + TennisGame.posX[2] * (120 - 5 * TennisGame.posDepth[2] / 258) / 1200;
                final int shadowY = 1190 * (170 - 11 * TennisGame.posDepth[2] / 258) / 1700 - 4;
                graphics.drawImage(TennisGame.images[15], shadowX, shadowY, 20);
                final int ballX = 60 - TennisGame.images[TennisGame.spriteBase[2]].getWidth() / 2 + TennisGame.posX[2] * (120 - 5 * TennisGame.posDepth[2] / 258) / 1200;
                // Adding `hitVariant` (0 or 2) picks the super-shot ball image. Anchor 20 is MIDP
                // TOP|LEFT.
                graphics.drawImage(TennisGame.images[TennisGame.spriteBase[2] + TennisGame.hitVariant], ballX, ballY, 20);
            }
        }
    }
    
    /**
     * Renders the current state into the off-screen buffer and pushes it out. Synchronized because
     * both the tick and the pause branch of `updateGame` call it.
     */
    public synchronized void paintFrame() {
        if (this.paused || TennisGame.state == -1) {
            return;
        }
        final Graphics graphics = this.getBufferGraphics();
        // A pending `requestRedraw` upgrades this frame to a full background redraw.
        if (TennisGame.dirtyCount != 0) {
            TennisGame.dirtyCount = 0;
            TennisGame.redrawFlags[1] = true;
        }
        this.setOrigin(graphics, 0, 0);
        // Splash shown from construction until loading begins.
        if (TennisGame.state == -10) {
            graphics.setColor(TennisGame.palette[1]);
            graphics.fillRect(0, 0, ScreenManager.getWidth(), ScreenManager.getHeight());
            this.setOrigin(graphics, TennisGame.screenOffset[0], TennisGame.screenOffset[1]);
            this.drawCenteredText(graphics, "\u2019\u00ca?M\u2019\u2020", 60, 48);
        }
        else if (TennisGame.state != -1 && TennisGame.state < -1) {
            graphics.setColor(TennisGame.palette[1]);
            graphics.fillRect(0, 0, ScreenManager.getWidth(), ScreenManager.getHeight());
            this.setOrigin(graphics, TennisGame.screenOffset[0], TennisGame.screenOffset[1]);
            int moon = 0;
            int shift = 3;
            final int finalMessageId = TennisGame.setNumber * 3 + 10;
            if (TennisGame.state == -1) {
                final int loadProgress = TennisGame.frameTimer / 26 * 4;
                final int offset = 0;
                shift = 4;
            }
            if (TennisGame.state != -2) {
                if (TennisGame.frameTimer >= 50 && TennisGame.state != -1) {
                    int moonCount = 0;
                    for (int i = 0; i < 3; ++i) {
                        if (TennisGame.frameTimer > 75) {}
                        moonCount += 13;
                    }
                    graphics.drawImage(TennisGame.images[43], 7, 80, 20);
                    graphics.drawImage(TennisGame.images[44 + TennisGame.setIcons[TennisGame.setNumber - 1]], 96, 20, 20);
                }
                else if (TennisGame.setNumber > 1) {
                    for (int i = 0; i < shift; ++i) {}
                }
            }
        }
        // Title: green field, title image, pulsing prompt, highscore and credit line.
        if (TennisGame.state == 0) {
            graphics.setColor(TennisGame.palette[1]);
            graphics.fillRect(0, 0, ScreenManager.getWidth(), ScreenManager.getHeight());
            this.setOrigin(graphics, TennisGame.screenOffset[0], TennisGame.screenOffset[1]);
            graphics.drawImage(TennisGame.images[0], 0, -7, 20);
            graphics.setColor(this.flashColors[this.flashIndex], this.flashColors[this.flashIndex], this.flashColors[this.flashIndex]);
            graphics.drawString("Push key to start!", 60, 80, 65);
            // Masking with 0xF wraps 15 back to 0.
            this.flashIndex = (this.flashIndex + 1 & 0xF);
            graphics.setColor(255, 255, 255);
            graphics.drawString("Highscore: " + this.highScore, 60, 95, 65);
            graphics.drawString("(c) ACME GAMES", 60, 110, 65);
        }
        if (TennisGame.state >= 50 && TennisGame.state <= 200) {
            // The dark score band is only redrawn when asked; it then forces the score and stamina
            // parts to redraw too.
            if (TennisGame.redrawFlags[1]) {
                graphics.setColor(TennisGame.palette[1]);
                graphics.fillRect(0, 0, ScreenManager.getWidth(), ScreenManager.getHeight());
                graphics.setColor(TennisGame.palette[2]);
                graphics.fillRect(0, 0, ScreenManager.getWidth(), 24 + TennisGame.screenOffset[1]);
                this.setOrigin(graphics, TennisGame.screenOffset[0], TennisGame.screenOffset[1]);
                graphics.drawImage(TennisGame.images[43], 1, 0, 20);
                graphics.drawImage(TennisGame.images[44 + TennisGame.setIcons[TennisGame.setNumber - 1]], 100, 0, 20);
                TennisGame.redrawFlags[2] = true;
                TennisGame.redrawFlags[3] = true;
            }
            // The court below the band is cleared and redrawn on every frame.
            graphics.setColor(TennisGame.palette[1]);
            graphics.fillRect(0, 24 + TennisGame.screenOffset[1], ScreenManager.getWidth(), ScreenManager.getHeight());
            this.setOrigin(graphics, TennisGame.screenOffset[0], TennisGame.screenOffset[1]);
            graphics.setColor(TennisGame.palette[0]);
            // The court lines use the same perspective as the sprites: far baseline at row 42,
            // near baseline at 117.
            graphics.drawLine(24, 42, 95, 42);
            graphics.drawLine(30, 50, 89, 50);
            graphics.drawLine(19, 102, 100, 102);
            graphics.drawLine(0, 117, 119, 117);
            graphics.drawLine(24, 42, 0, 117);
            graphics.drawLine(32, 42, 14, 117);
            graphics.drawLine(60, 50, 60, 102);
            graphics.drawLine(87, 42, 105, 117);
            graphics.drawLine(95, 42, 119, 117);
            if (TennisGame.redrawFlags[2]) {
                if (TennisGame.state != 200) {
                    graphics.drawImage(TennisGame.images[10], 57, 6, 20);
                    for (int i = 0; i < 2; ++i) {
                        // Games won appear as stacked pips, 7 pixels apart.
                        for (int j = 0; j < TennisGame.setsWon[i]; ++j) {
                            graphics.drawImage(TennisGame.images[14], 22 + 72 * i, 1 + j * 7, 20);
                        }
                        if (TennisGame.points[i] == 0) {
                            graphics.drawImage(TennisGame.images[3], 48 + 17 * i, 0, 20);
                        }
                        else if (TennisGame.points[i] == 4) {
                            graphics.drawImage(TennisGame.images[8], 40 + 24 * i, 0, 20);
                            graphics.drawImage(TennisGame.images[9], 48 + 24 * i, 0, 20);
                        }
                        else {
                            // pointLabels gives each point index two glyph offsets from image 3, tens
                            // then units; images 3..7 hold 0, 1, 3, 4 and 5, so 14 draws 15, 20 draws
                            // 30 and 30 draws 40.
                            graphics.drawImage(TennisGame.images[3 + TennisGame.pointLabels[TennisGame.points[i]] / 10], 39 + 26 * i, 0, 20);
                            graphics.drawImage(TennisGame.images[3 + TennisGame.pointLabels[TennisGame.points[i]] % 10], 48 + 26 * i, 0, 20);
                        }
                    }
                }
                else if (TennisGame.lastScorer == 0) {
                    graphics.drawImage(TennisGame.images[41], 40, 0, 20);
                }
                else {
                    graphics.drawImage(TennisGame.images[42], 40, 0, 20);
                }
            }
            if (TennisGame.redrawFlags[3]) {
                graphics.setColor(0);
                graphics.fillRect(21, 17, 28, 6);
                graphics.fillRect(71, 17, 28, 6);
                graphics.setColor(TennisGame.palette[3]);
                if (TennisGame.stamina[0] > 0) {
                    // Full stamina fills 26 pixels; 50 stamina gives 26*50/99 = 13.
                    graphics.fillRect(22, 18, 26 * TennisGame.stamina[0] / 99, 4);
                }
                if (TennisGame.stamina[1] > 0) {
                    graphics.fillRect(72, 18, 26 * TennisGame.stamina[1] / 99, 4);
                }
            }
            // Marks the predicted landing point while the ball is coming toward the player in
            // play.
            if (TennisGame.ballDirection < 0 && TennisGame.state == 100 && !TennisGame.netContact) {
                final int shadowX = 58 + TennisGame.landingX * (120 - 5 * TennisGame.landingY / 258) / 1200;
                final int shadowY = 1190 * (170 - 11 * TennisGame.landingY / 258) / 1700 - 4;
                graphics.drawImage(TennisGame.images[13], shadowX, shadowY, 20);
            }
            // Back to front: ball beyond the opponent, opponent, ball between opponent and net,
            // the net, ball between net and player, player, ball in front of the player.
            this.drawBall(graphics, 5000, TennisGame.posDepth[1]);
            int opponentX;
            int opponentY;
            // During serve and match end `frameIndex` is a direct image offset; in play it is a
            // column of the current pose row, except during the follow-through.
            if (TennisGame.state != 50 && TennisGame.state != 200) {
                opponentX = 60 - TennisGame.images[TennisGame.spriteBase[1]].getWidth() / 2 + TennisGame.posX[1] * (120 - 5 * TennisGame.posDepth[1] / 258) / 1200;
                opponentY = 1190 * (170 - 11 * TennisGame.posDepth[1] / 258) / 1700 - TennisGame.images[TennisGame.spriteBase[1]].getHeight();
                if (TennisGame.actionState[1] == 3) {
                    graphics.drawImage(TennisGame.images[TennisGame.spriteBase[1] + TennisGame.frameIndex[1]], opponentX, opponentY, 20);
                }
                else {
                    graphics.drawImage(TennisGame.images[TennisGame.spriteBase[1] + TennisGame.animTable[TennisGame.poseIndex[1]][TennisGame.frameIndex[1]]], opponentX, opponentY, 20);
                }
            }
            else {
                opponentX = 60 - TennisGame.images[TennisGame.spriteBase[1]].getWidth() / 2 + TennisGame.posX[1] * (120 - 5 * TennisGame.posDepth[1] / 258) / 1200;
                opponentY = 1190 * (170 - 11 * TennisGame.posDepth[1] / 258) / 1700 - TennisGame.images[TennisGame.spriteBase[1]].getHeight();
                graphics.drawImage(TennisGame.images[TennisGame.spriteBase[1] + TennisGame.frameIndex[1]], opponentX, opponentY, 20);
            }
            this.drawBall(graphics, TennisGame.posDepth[1], 1440);
            // Net posts and five net segments sit between the far and near halves.
            graphics.drawImage(TennisGame.images[1], 11, 63, 20);
            graphics.drawImage(TennisGame.images[1], 105, 63, 20);
            graphics.drawImage(TennisGame.images[2], 15, 65, 20);
            graphics.drawImage(TennisGame.images[2], 33, 65, 20);
            graphics.drawImage(TennisGame.images[2], 51, 65, 20);
            graphics.drawImage(TennisGame.images[2], 69, 65, 20);
            graphics.drawImage(TennisGame.images[2], 87, 65, 20);
            this.setOrigin(graphics, TennisGame.screenOffset[0], TennisGame.screenOffset[1]);
            this.drawBall(graphics, 1440, TennisGame.posDepth[0]);
            int playerX;
            int playerY;
            if (TennisGame.state != 50 && TennisGame.state != 200) {
                playerX = 60 - TennisGame.images[TennisGame.spriteBase[0]].getWidth() / 2 + TennisGame.posX[0] * (120 - 5 * TennisGame.posDepth[0] / 258) / 1200;
                playerY = 1190 * (170 - 11 * TennisGame.posDepth[0] / 258) / 1700 - TennisGame.images[TennisGame.spriteBase[0]].getHeight();
                if (TennisGame.actionState[0] == 3) {
                    graphics.drawImage(TennisGame.images[TennisGame.spriteBase[0] + TennisGame.frameIndex[0]], playerX, playerY, 20);
                }
                else {
                    graphics.drawImage(TennisGame.images[TennisGame.spriteBase[0] + TennisGame.animTable[TennisGame.poseIndex[0]][TennisGame.frameIndex[0]]], playerX, playerY, 20);
                }
            }
            else {
                playerX = 60 - TennisGame.images[TennisGame.spriteBase[0]].getWidth() / 2 + TennisGame.posX[0] * (120 - 5 * TennisGame.posDepth[0] / 258) / 1200;
                playerY = 1190 * (170 - 11 * TennisGame.posDepth[0] / 258) / 1700 - TennisGame.images[TennisGame.spriteBase[0]].getHeight();
                graphics.drawImage(TennisGame.images[TennisGame.spriteBase[0] + TennisGame.frameIndex[0]], playerX, playerY, 20);
            }
            this.drawBall(graphics, TennisGame.posDepth[0], -1000);
            if (TennisGame.state == 50 || TennisGame.state == 200) {
                // Power meter beside the serving player: white below 16, red from 16, where the
                // serve is no longer low.
                if (TennisGame.playerPhase > 5 && TennisGame.serverIndex == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(playerX + 22, playerY + 14, 24, 8);
                    if (TennisGame.power > 0) {
                        graphics.setColor(TennisGame.palette[0]);
                        if (TennisGame.power >= 16) {
                            graphics.setColor(TennisGame.palette[3]);
                        }
                        graphics.fillRect(playerX + 23, playerY + 15, TennisGame.power, 6);
                    }
                }
                else if (TennisGame.playerPhase < 5) {
                    int boxRow = 1;
                    if (TennisGame.playerPhase < 2) {
                        boxRow = 0;
                    }
                    // Intro texts are only boxed in phase 2, on the second banner row.
                    if (TennisGame.playerPhase == 2) {
                        graphics.setColor(0);
                        graphics.fillRect(2, 28 + 19 * boxRow, 116, 16);
                        graphics.setColor(TennisGame.palette[0]);
                        graphics.fillRect(3, 29 + 19 * boxRow, 114, 14);
                        graphics.setColor(0);
                        graphics.drawString(TennisGame.messages[TennisGame.messageId], 60 - TennisGame.font.stringWidth(TennisGame.messages[TennisGame.messageId]) / 2 + 1, 30 + 19 * boxRow + TennisGame.font.getBaselinePosition(), 68);
                    }
                }
            }
            if (TennisGame.state == 150) {
                this.setOrigin(graphics, TennisGame.screenOffset[0], TennisGame.screenOffset[1]);
                if (TennisGame.messageId > 0) {
                    graphics.setColor(0);
                    graphics.fillRect(2, 47, 116, 16);
                    graphics.setColor(TennisGame.palette[0]);
                    graphics.fillRect(3, 48, 114, 14);
                    graphics.setColor(0);
                    // `messageId` 1 shows slot 21 ("Out !") and 40 shows slot 60 ("Net !"); 0
                    // shows no banner.
                    graphics.drawString(TennisGame.messages[20 + TennisGame.messageId], 60 - TennisGame.font.stringWidth(TennisGame.messages[20 + TennisGame.messageId]) / 2 + 1, 49 + TennisGame.font.getBaselinePosition(), 68);
                }
            }
        }
        if (TennisGame.state == 300) {
            graphics.setColor(TennisGame.palette[1]);
            graphics.fillRect(0, 0, ScreenManager.getWidth(), ScreenManager.getHeight());
            this.setOrigin(graphics, TennisGame.screenOffset[0], TennisGame.screenOffset[1]);
            if (TennisGame.messageId < 7) {
                int moonCount = 0;
                for (int i = 0; i < 3; ++i) {
                    if (TennisGame.messageId > 1) {}
                    moonCount += 12;
                }
                graphics.drawImage(TennisGame.images[43], 7, 80, 20);
                graphics.drawImage(TennisGame.images[44 + TennisGame.setIcons[TennisGame.setNumber - 1]], 96, 20, 20);
            }
            else {
                graphics.setColor(0);
                for (int i = 0; i < 9; ++i) {}
                graphics.setColor(TennisGame.palette[3]);
            }
        }
        if (TennisGame.state == 500) {
            graphics.setColor(TennisGame.palette[1]);
            graphics.fillRect(0, 0, ScreenManager.getWidth(), ScreenManager.getHeight());
            this.setOrigin(graphics, TennisGame.screenOffset[0], TennisGame.screenOffset[1]);
        }
        // `serviceRepaints` waits for the pending paint, so the buffer is on screen before the
        // next tick changes it.
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Asks the next `paintFrame` to redraw the whole background.
     */
    public void requestRedraw() {
        TennisGame.redrawFlags[1] = true;
        ++TennisGame.dirtyCount;
    }
    
    /**
     * Shows the load error dialog (title slot 5, text slot 3) and drops any pending full redraw
     * request.
     */
    public void showErrorDialog() {
        (TennisGame.messageBox = new DialogForm(2, TennisGame.messages[5])).addLine(TennisGame.messages[3]);
        TennisGame.messageBox.show();
        TennisGame.dirtyCount = 0;
    }
    
    /**
     * Loads `start.png` into slot 0 and `img0`..`img47` into slots 1..48, drawing a progress bar
     * straight into the buffer after each image. `Image.createImage` throws on a missing file,
     * which ends the load.
     */
    private void loadImagesWithProgress() throws IOException {
        final Graphics graphics = this.getBufferGraphics();
        // With 71 images this is 48; the other 24 come later from `loadExtraImages`.
        final int totalCount = TennisGame.imageCount - 24 + 1;
        int loaded = 0;
        final int textHeight = graphics.getFont().getHeight();
        // Half the screen width shared among the images, e.g. (176-8)/2/48 = 1 pixel each; a
        // result of 0 is raised to 1 below.
        final int widthPerImage = (this.getWidth() - 4 - 4) / 2 / totalCount;
        final int stepWidth = (widthPerImage == 0) ? 1 : widthPerImage;
        final int totalWidth = stepWidth * totalCount + 1 + 2;
        final int progressHeight = 8;
        // The top y that centres the label and bar vertically.
        final int topY = (this.getHeight() - textHeight - 2 - progressHeight) / 2;
        graphics.setColor(TennisGame.palette[1]);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(255, 255, 255);
        for (int i = -1; i < totalCount; ++i) {
            if (i == -1) {
                TennisGame.images[0] = Image.createImage("/images/" + "start.png");
            }
            else {
                TennisGame.images[i + 1] = Image.createImage("/images/" + "img" + i + ".png");
            }
            ++loaded;
            // Anchor 17 is MIDP TOP|HCENTER, centring the label on the screen.
            graphics.drawString("Loading ...", this.getWidth() / 2, topY, 17);
            graphics.drawRect((this.getWidth() - totalWidth) / 2, topY + textHeight + 2, totalWidth, progressHeight);
            graphics.fillRect((this.getWidth() - totalWidth) / 2 + 2, topY + textHeight + 2 + 2, stepWidth * loaded, progressHeight - 1 - 2);
            this.repaint();
            this.serviceRepaints();
        }
        System.gc();
    }
    
    /**
     * Loads `img47`..`img70` into slots 48..71 with the same progress bar, called by `resetRally`
     * before each match.
     */
    private void loadExtraImages() throws IOException {
        final Graphics graphics = this.getBufferGraphics();
        this.setOrigin(graphics, 0, 0);
        final int totalCount = 24;
        int loaded = 0;
        final int textHeight = graphics.getFont().getHeight();
        final int widthPerImage = (this.getWidth() - 4 - 4) / 2 / totalCount;
        final int stepWidth = (widthPerImage == 0) ? 1 : widthPerImage;
        final int totalWidth = stepWidth * totalCount + 1 + 2;
        final int progressHeight = 8;
        final int topY = (this.getHeight() - textHeight - 2 - progressHeight) / 2;
        graphics.setColor(TennisGame.palette[1]);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(255, 255, 255);
        for (int i = 47; i < 47 + totalCount; ++i) {
            TennisGame.images[i + 1] = Image.createImage("/images/" + "img" + i + ".png");
            ++loaded;
            graphics.drawString("Loading ...", this.getWidth() / 2, topY, 17);
            graphics.drawRect((this.getWidth() - totalWidth) / 2, topY + textHeight + 2, totalWidth, progressHeight);
            graphics.fillRect((this.getWidth() - totalWidth) / 2 + 2, topY + textHeight + 2 + 2, stepWidth * loaded, progressHeight - 1 - 2);
            this.repaint();
            this.serviceRepaints();
        }
        System.gc();
    }
    
    /**
     * MIDP translations add up, so the current one is undone before applying the new origin; from
     * (28,44), `setOrigin(g, 0, 0)` translates by (-28,-44).
     */
    private void setOrigin(final Graphics graphics, final int x, final int y) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.translate(x, y);
    }
    
    /**
     * Static entry used by the loader thread in `loadResources`.
     */
    public static void loadAssets(final TennisGame game) throws IOException {
        game.loadImagesWithProgress();
    }
    
    /**
     * Lets the loader thread switch the shared state; returns the new value.
     */
    public static int setState(final int newState) {
        return TennisGame.state = newState;
    }
    
    /**
     * Returns the live shared flag array, so writes through it, as the loader thread does, change
     * what `updateGame` and `paintFrame` see.
     */
    public static boolean[] getRedrawFlags() {
        return TennisGame.redrawFlags;
    }
    
    static {
        pointLabels = new int[] { 0, 14, 20, 30 };
    }
}

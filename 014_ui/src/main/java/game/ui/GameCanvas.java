/*
 * Runs a tower-climbing game on a full-screen canvas: the player walks around a cylinder drawn in
 * pseudo-3D, stands on ledges, rides lifts, passes through door pairs to other heights and shoots
 * aliens. A thread started by the constructor ticks about every 50 ms through a state machine held
 * in state, stepping aliens, lifts and the player, then asks for a repaint. paint projects every
 * ledge, lift, alien, door and shot from its height and angle relative to the player's depth and
 * heading, using one shared sine table. Key handlers only set flags and fields that the next tick
 * reads. resetGame must run before play, because it seeds the stars, builds the grid image and
 * starts the intro.
 */
package game.ui;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the constructor can hand this object to its own game thread; the loop,
 * paint and the key handlers all share the fields below without locking.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    // <editor-fold defaultstate="collapsed" desc="Fields">
    public int screenWidth;
    public int screenHeight;
    /**
     * Loaded in the constructor and split into frames by the grid sizes computed there:
     * spriteImage as 6 by 7 player cells, alienImage 3 by 3, bossImage 3 by 2, and rocketImage and
     * fireImage as two frames side by side.
     */
    private Image spriteImage, topImage, messageImage, bottomImage, blankImage,
            stairImage, liftImage, liftPlatformImage, alienImage, waterImage,
            rocketImage, fireImage, bossImage, starImage;
    /**
     * Built in code rather than loaded: a dashed one-pixel stripe, a one-pixel black line, a
     * vertical strip of stacked lift tiles and the ruled tower face, which is created on the first
     * resetGame call.
     */
    private Image stripeImage, skyLineImage, liftTileImage,gridImage;
    private Thread gameThread;
    /**
     * Named constants that equal their own values; the code mixes them freely with plain literals,
     * so changing one only changes the places that use that name.
     */
    private final int zeroStart=0;
    private final int oneStart=1;
    private final int twoStart=2;
    private final int threeStart=3;
    private final int fourStart=4;
    private final int fiveStart=5;
    private final int sixStart=6;
    private final int sevenStart=7;
    private final int eightStart=8;
    
    private final int thirtyLimit=30;
    private final int fifteenStep=15;
    private final int eightStep=8;
    private final int eightyLimit=80;
    private final int fiveStep=5;
    private final int twentyCount=20;
    private final int tenStep=10;
    private final int fiveStepAlt=5;
    /**
     * Half the drawn width of the tower face in pixels; the constructor replaces the 60 with 40
     * percent of the screen width before scaledSin is built from it.
     */
    private int trackHalfWidth = 60;
    private int depth;// vertical position of the player on the tower
    private int heading;// angle of the player around the tower
    private final int[] extraSlots = {};
    private int idleTicks;
    private int lastTick;
    private int bonusCount = 0;
    /**
     * Game state read by run and paint: 0 idle at the menu, 1 playing, 2 showing a lost life, 3
     * game over, 4 level done, 5 and 6 the overlays entered by keys -7 and -6, 7 the rocket intro
     * and 8 the rocket outro.
     */
    private int state = 0;
    /**
     * The state that overlay 5 or 6 returns to when it is left.
     */
    private int savedState = 0;
    /**
     * Set by a key press; the next updatePlayer call acts on it and clears it, and a climb in
     * progress discards it.
     */
    private boolean jumpRequested = false;
    private boolean pauseRequested = false;
    /**
     * Set on press and cleared on release, so turning continues for as long as the key is held.
     */
    private boolean leftHeld = false, rightHeld = false;
    /**
     * False while paint runs and true once it has finished; the play and rocket branches of the
     * loop request a repaint only when it is true, so they don't stack up paints, and they request
     * none until the platform has painted the canvas once.
     */
    private boolean painted = false;
    /**
     * True while nothing supports the player; each tick then lowers depth by 4 until updatePlayer
     * finds a ledge or lift.
     */
    private boolean falling = false;
    private Random random = new Random();
    private int stepCount;
    private int lives;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private int auxA, auxB;
    private String message = "";
    /**
     * Indexed by messageIndex while a countdown runs, and by the fixed entries 3 and 4 that paint
     * uses for overlays 6 and 5.
     */
    private final String[] messages = {"Oops!", "Game Over", "Level Completed!", "Pause", "Are you sure?"};
    /**
     * Countdown for the current message, lowered by 200 on every loop tick in every state: 3000
     * lasts 15 ticks and 1500 lasts 8. States 2, 3 and 4 wait for it to reach zero.
     */
    private int pauseTicks = 0;
    private int messageIndex = 0;
    private final int sceneTicks = 1500;    
    /**
     * sinTable rescaled so that index 90 + a gives the screen x offset, from the tower centre, of
     * an object a degrees from the heading. Index 160 (70 degrees) maps to exactly trackHalfWidth,
     * so objects between 70 and 90 degrees sit slightly past the tower edge.
     */
    private  short[] scaledSin;
    /**
     * Indices run 0..180; renderStars divides by index 170 (80 degrees) so that the star band
     * spans the whole screen width.
     */
    private final short[] sinTable = {
        // 1000 * sin(i - 90 degrees), i = 0..180
        -1000, -1000, -999, -999, -998, -996, -995, -993, -990, -988, -985, -982, -978, -974, -970,
        -966, -961, -956, -951, -946, -940, -934, -927, -921, -914, -906, -899, -891, -883, -875,
        -866, -857, -848, -839, -829, -819, -809, -799, -788, -777, -766, -755, -743, -731, -719,
        -707, -695, -682, -669, -656, -643, -629, -616, -602, -588, -574, -559, -545, -530, -515,
        -500, -485, -469, -454, -438, -423, -407, -391, -375, -358, -342, -326, -309, -292, -276,
        -259, -242, -225, -208, -191, -174, -156, -139, -122, -105, -87, -70, -52, -35, -17,
        0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242,
        259, 276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485,
        500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643, 656, 669, 682, 695,
        707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857,
        866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961,
        966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000,
        1000,
    };
    // {height, start angle, span}: ledges, by height
    public final int[][] obstacles = {
        {0, 0, 30}, {40, 45, 30}, {80, 165, 90}
    };
    // {base, angle, travel, current, wait, dir}: lifts
    public final int[][] platforms = {
        {0, 40, 40, 0, 0, 0}
    };
    // {height, angle, door height, target}: door pairs, by height
    public final int[][] stairs = {
        {48, 60, 20, 1}, {88, 180, 20, 0}
    };
    // {height, angle, type, status, base height, v amplitude, v step, base angle, a amplitude, a step, phase}
    public final int[][] aliens = {
        {88, 200, 1, 0, 88, 0, 1, 200, 0, 1, 0},
        {88, 225, 1, 0, 88, 0, 1, 225, 0, 1, 0},
        {88, 250, 2, 0, 88, 0, 1, 250, 0, 1, 0}
    };
    /**
     * Scratch lists of tile centre offsets for the ledge being drawn, refilled for each ledge in
     * each pass.
     */
    private int[] leftSlots = new int[twentyCount];
    private int[] rightSlots = new int[twentyCount];
    private int leftCount;
    private int rightCount;
    private final int unusedA=3;
    private final int unusedB=3;
    private final int unusedC=5;
    
    /**
     * facing 0 means the player faces right and 1 means left; it selects the sprite column group
     * (3 * facing) and the direction a shot travels. walkPhase cycles 0..3 while a turn key is
     * held.
     */
    private int facing=0,walkPhase=0;
    /**
     * Single-frame sizes, found by dividing each sheet by its grid in the constructor; all sprite
     * clipping and sheet offsets depend on them.
     */
    private int spriteFrameWidth, spriteFrameHeight, alienFrameWidth, alienFrameHeight;
    /**
     * frameIndex selects a sprite-sheet cell, column frameIndex % 6 and row frameIndex / 6.
     * swingPhase is -1 except during the turn-around animation.
     */
    private int frameIndex=0, swingPhase=-1;
    /**
     * Screen y of the top of the playfield; with 0 the world reaches the top edge.
     */
    private int topLimit;
    /**
     * Recomputed by renderWorld on every paint, so the constructor value only matters until the
     * first frame.
     */
    private int groundY;// y of the ground line
    private int centerX;
    /**
     * climbPhase is -1 unless the player is passing through a door; targetStair is the index into
     * stairs of the door the player arrives at.
     */
    private int climbPhase, targetStair;
    /**
     * -1 unless an alien touched the player; it then counts 0..10 while the player is knocked
     * downwards.
     */
    private int hitPhase;
    /**
     * Animation tick, wrapped at one million; updateAliens also uses it as the time base for alien
     * motion.
     */
    private int  frameTick = 0;
    /**
     * Left edge of the rocket: -rocketFrameWidth places it just off the left of the screen, and
     * values of screenWidth or more hide it.
     */
    private int rocketX;
    private int rocketFrameWidth, rocketFrameHeight;
    /**
     * Ticks the rocket has waited at the screen centre; paint uses it to decide when the player
     * appears or vanishes.
     */
    private int introWait;
    /**
     * shotAngle is relative to the heading, and only values strictly between -40 and 40 mean a
     * shot is in flight, so 80 and -80 both mean no shot. shotY is the depth the shot was fired
     * from.
     */
    private int shotAngle, shotY;
    private int fireFrameWidth, fireFrameHeight;
    private int waterTileWidth, waterHeight;
    private int bossFrameWidth, bossFrameHeight;
    /**
     * Twenty stars, each {height offset, angle}, filled by resetGame.
     */
    private int[][] starField;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Main Constructor">
    public GameCanvas() {        
        // The screen size is read once; everything sized below, including the tower width and the
        // sine scaling, depends on it.
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Load failures are swallowed here, so an image that fails to load leaves its field null
        // for the code below.
        try {
            topImage = Image.createImage("/img/top.png");
            messageImage = Image.createImage("/img/message.png");
            spriteImage = Image.createImage("/img/sprites.png");
            bottomImage = Image.createImage("/img/bottom.png");
            blankImage = Image.createImage("/img/blank.png");
            stairImage = Image.createImage("/img/stair.png");
            liftImage = Image.createImage("/img/lift.png");
            liftPlatformImage = Image.createImage("/img/liftplatform.png");
            alienImage = Image.createImage("/img/aliens.png");
            waterImage = Image.createImage("/img/water.png");
            rocketImage = Image.createImage("/img/rocket.png");
            fireImage = Image.createImage("/img/fire.png");
            bossImage = Image.createImage("/img/boss.png");
            starImage = Image.createImage("/img/star.png");            
        } catch (Exception e) {
        }
        // One-pixel-wide column filled with 0x0000FF (setColor takes an RGB int), with 8-pixel
        // black dashes every 16 pixels. The 16 extra rows give room for the vertical dash offset
        // used when stripes are drawn.
        stripeImage = Image.createImage(oneStart, screenHeight + 16);
        Graphics graphics = stripeImage.getGraphics();
        graphics.setColor(255);
        graphics.fillRect(0, 0, oneStart, screenHeight + 16);
        graphics.setColor(0);
        for (int i = 0; i < screenHeight + 16; i += 16) {
            graphics.fillRect(0, i, oneStart, eightStep);
        }
        graphics = null;
        // One-pixel black line across the full screen width.
        skyLineImage = Image.createImage(screenWidth, oneStart);
        graphics = skyLineImage.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, oneStart);
        graphics = null;
        // create lifttile
        liftTileImage = Image.createImage(liftImage.getWidth(), screenHeight + 16);
        graphics = liftTileImage.getGraphics();
        for (int i = 0; i < (screenHeight + 16) / liftImage.getHeight(); i++) {
            graphics.drawImage(liftImage, 0, i * liftImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
        graphics = null;
        // calc sprite sizes
        spriteFrameWidth = spriteImage.getWidth() / sixStart;
        spriteFrameHeight = spriteImage.getHeight() / sevenStart;
        alienFrameWidth = alienImage.getWidth() / threeStart;
        alienFrameHeight = alienImage.getHeight() / threeStart;
        rocketFrameWidth = rocketImage.getWidth() / twoStart;
        rocketFrameHeight = rocketImage.getHeight();
        fireFrameWidth = fireImage.getWidth() / twoStart;
        fireFrameHeight = fireImage.getHeight();
        waterTileWidth = waterImage.getWidth();
        waterHeight = waterImage.getHeight();
        bossFrameWidth = bossImage.getWidth() / 3;
        bossFrameHeight = bossImage.getHeight() / 2;
        // set offets
        topLimit = 0;
        // Starting ground line, one pixel above the bottom bar image; renderWorld raises it when
        // the player is low on the tower.
        groundY = screenHeight - oneStart - bottomImage.getHeight();
        centerX = screenWidth / 2;
        // Example: a 176-pixel screen gives a half width of 70; scaledSin[180] (90 degrees)
        // becomes 70 * 1000 / 940 = 74, and scaledSin[90] stays 0.
        trackHalfWidth = 40 * screenWidth / 100;
        scaledSin = new short[sinTable.length];
        for (int i = 0; i < sinTable.length; i++) {
            scaledSin[i] = (short) (trackHalfWidth * sinTable[i] / sinTable[160]);
        }
        // The loop starts at once but idles in state 0 until resetGame moves it to the intro.
        gameThread = new Thread(this);
        gameThread.start();
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Reset()">
    public void resetGame() {
        // Puts the player on the lowest ledge with three lives: depth 8 is ledge height 0 plus the
        // 8 units a standing player sits above a ledge, and heading 10 lies inside that ledge's
        // 0..30 span.
        stepCount = 0;
        lives = 3;
        depth = 8;
        heading = tenStep;
        frameIndex = 0;
        falling = false;
        climbPhase = -1;
        hitPhase = -1;
        pauseTicks = 0;
        // With the rocket just off the left edge and shotAngle 80, outside the ±40 flight window,
        // the intro starts from the beginning and no shot is in flight.
        rocketX = -rocketFrameWidth;
        shotAngle = 80;        
        for (int i = 0; i < aliens.length; i++) {
            aliens[i][3] = 0;
        }
        // Returns every lift to its base; the wait and direction entries are left as they are,
        // because a jump sets both again when it starts the lift.
        for (int i = 0; i < platforms.length; i++) {
            platforms[i][3] = platforms[i][0];
        }
        //init stars
        starField = new int[20][2];
        for (int i = 0; i < 20; i++) {
            starField[i][0] = randomInt(groundY - topLimit);
            starField[i][1] = randomInt(360);
        }
        // The grid depends only on trackHalfWidth and the screen height, neither of which changes
        // after construction, so the image is created once and redrawn on each reset.
        if (gridImage == null) {
            gridImage = Image.createImage(trackHalfWidth * 2, screenHeight + 8);
        }
        // Blue face ruled with black lines every 8 pixels; the 8 extra rows let renderWorld shift
        // it by depth % 8 and still cover the screen.
        Graphics graphics = gridImage.getGraphics();
        graphics.setColor(255);
        graphics.fillRect(0, 0, trackHalfWidth * 2, screenHeight + 8);
        graphics.setColor(0);
        for (int i = 0; i < screenHeight + 8; i += 8) {
            graphics.drawLine(0, i, trackHalfWidth * 2, i);
        }
        graphics = null;
        // State 7 starts the rocket intro; the loop switches to play once the rocket leaves the
        // screen.
        state = 7;

    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ReturnToMenu()">
    public void returnToMenu() {
        // State 0 makes the loop idle before TowerMidlet.instance.showMenu() is called.
        state = 0;
        TowerMidlet.instance.showMenu();
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="UpdatePlayer()">
    public void updatePlayer() {
        // One player step per play tick. It turns from the held keys, snaps onto or falls off
        // supports, starts a lift or door climb on a jump, advances a knock-down, and then picks
        // the sprite frame. Turning, jumping and the support search are all blocked while hitPhase
        // is not -1.
        boolean turning = false;
        boolean aboveGround = depth > 0;
        if (rightHeld && !falling && hitPhase == -1) {
            if (facing == 1) {
                facing = 0;
            }
            // Turning moves 5 degrees per tick and wraps around 360; turning left from heading 3
            // gives 355 + 3 = 358.
            heading = (heading + fiveStep) % 360;
            turning = true;
        }
        if (leftHeld && !falling && hitPhase == -1) {
            if (facing == 0) {
                facing = 1;
            }
            if (heading >= fiveStep) {
                heading -= 5;
            } else {
                heading = 355 + heading;
            }
            turning = true;
        }
        // Supports are only searched after a turn or while falling. A player standing still keeps
        // their depth, and a lift carries its rider through updatePlatforms instead.
        if ((turning  || falling) && hitPhase == -1) {
            int supportDepth = -1;
            // A ledge counts if its height lies between 16 below depth and depth, and the heading
            // lies within its span measured forward from its start angle. The highest such ledge
            // wins, and the player stands 8 above it. Example: depth 52 and heading 50 against
            // {40, 45, 30}: 40 lies in 36..52 and 50 - 45 = 5 ≤ 30, so depth snaps to 48.
            for (int i = 0; i < obstacles.length; ++i) {
                if (depth - 16 <= obstacles[i][0] && obstacles[i][0] <= depth) {
                    int angleDiff = heading - obstacles[i][1];
                    // A single +360 turns a negative difference into the forward distance; heading
                    // 10 against a start angle of 350 gives 20.
                    if (angleDiff < 0) {
                        angleDiff += 360;
                    }
                    if (angleDiff <= obstacles[i][2] && obstacles[i][0] + 8 > supportDepth) {
                        supportDepth = obstacles[i][0] + 8;
                    }
                }
            }
            // A lift is tested at its current height and only within 10 degrees either side of its
            // angle. The -350 and 350 bounds accept the same window across the 0/360 seam; for
            // example, heading 355 against angle 5 gives 350.
            for (int i = 0; i < platforms.length; ++i) {
                if (depth - 16 <= platforms[i][3] && platforms[i][3] <= depth) {
                    int angleDiff = heading - platforms[i][1];
                    if ((angleDiff <= -350 || angleDiff >= -10 && angleDiff <= 10 || angleDiff >= 350) &&
                            platforms[i][3] + 8 > supportDepth) {
                        supportDepth = platforms[i][3] + 8;
                    }
                }
            }
            // supportDepth stays -1 when nothing qualifies, which starts or continues a fall.
            if (supportDepth > 0) {
                depth = supportDepth;
                falling = false;
            } else {
                falling = true;
            }
        }
        // A jump request starts a resting lift the player stands on, or a climb through a door the
        // player stands in front of; anywhere else it has no effect.
        if (jumpRequested && hitPhase == -1) {
            for (int i = 0; i < this.platforms.length; ++i) {
                // Only a lift resting at its base, with the player standing exactly on it at base
                // + 8, can be started.
                if (platforms[i][3] != platforms[i][0] ||
                        platforms[i][0] + 8 != depth) {
                    continue;
                }
                int angleDiff = heading - platforms[i][1];
                if (angleDiff <= -350 || angleDiff >= -10 && angleDiff <= 10 || angleDiff >= 350) {
                    // Starting a lift raises it and the player by 3 at once, so updatePlatforms no
                    // longer sees it at its base; the direction 1 and cleared wait counter make it
                    // keep rising.
                    this.platforms[i][3] = this.platforms[i][0] + 3;
                    this.platforms[i][5] = 1;
                    this.platforms[i][4] = 0;
                    this.depth += 3;
                }
            }
            for (int i = 0; i < this.stairs.length; ++i) {
                // A door needs depth to equal its height exactly; in the shown table that is where
                // a player standing on the ledge below it sits.
                if (depth != this.stairs[i][0]) {
                    continue;
                }
                // A door spans 15 degrees from its angle, so angle + 7 is its centre. The player
                // must be within 10 degrees of that centre and is snapped onto it.
                int angleDiff = heading - (this.stairs[i][1] + 7) % 360;
                if (angleDiff <= -350 || angleDiff >= -10 && angleDiff <= 10 || angleDiff >= 350) {
                    climbPhase = 0;
                    targetStair = this.stairs[i][3];
                    heading = (this.stairs[i][1] + 7) % 360;
                }
            }
        }
        // Cleared whether or not it acted, so a press is not remembered for a later tick.
        jumpRequested = false;
        // Knock-down: ten ticks of 4 units down, 40 in all. The hit then ends, and normal falling
        // takes over until a support is found.
        if (hitPhase != -1) {
            if (hitPhase < 10) {
                ++hitPhase;
                depth -= 4;
            } else {
                hitPhase = -1;
                falling = true;
            }
        }
        // Falling 4 units per tick is less than the 16-unit search window, so a falling player
        // can't pass a ledge or lift between two support checks.
        if (falling) {
            depth -= 4;
        }
        // Facing right uses row 0 columns 0..2 and facing left columns 3..5. While a turn key is
        // held, walkPhase runs 1, 2, 3, 0, giving column offsets 1, 0, 2, 0.
        frameIndex = 3 * facing;

        if (rightHeld || leftHeld) {
            walkPhase = (walkPhase + 1) % 4;
            if (walkPhase < threeStart) {
                frameIndex += walkPhase % twoStart;
            } else if (walkPhase == threeStart) {
                frameIndex += twoStart;
            }
        }
        // A knock-down uses row 4 (right) or row 5 (left) for hitPhase 0..6, in column hitPhase %
        // 6, so 6 wraps to column 0. Later hit ticks and falling alternate two cells of row 6 each
        // tick: columns 0-1 facing right, 2-3 facing left.
        if (hitPhase != -1) {
            if (hitPhase <= sixStart) {
                frameIndex = sixStart * (4 + facing) + hitPhase % 6;
            }else {
                frameIndex = sixStart * sixStart +facing*2+(frameTick %twoStart);
            }
        } else if (falling) {
            frameIndex = sixStart * sixStart +facing*twoStart +(frameTick %twoStart);
        }

    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="TurnToward()">
    public void turnToward(int target) {
        // Rotates heading toward target by at most 10 degrees per call, the shorter way round, and
        // snaps to the target once it is within 10. Example: heading 355 and target 7 give a
        // difference of -348, below -180; since 7 + 350 ≥ 355, heading becomes 365 % 360 = 5, and
        // the next call sees +2 and snaps to 7.
        if (this.heading == target) {
            return;
        }
        if (target - this.heading > 0 && target - this.heading <= 180) {
            if (target - this.heading >= tenStep) {
                this.heading += 10;
            } else {
                this.heading = target;
            }
        } else if (target - this.heading > 180) {
            if (this.heading + 350 >= target) {
                this.heading = (this.heading + 350) % 360;
            } else {
                this.heading = target;
            }
        } else if (target - this.heading >= -180) {
            if (target - this.heading <= -10) {
                this.heading -= 10;
            } else {
                this.heading = target;
            }
        } else if (target + 350 >= this.heading) {
            this.heading = (this.heading + 10) % 360;
        } else {
            this.heading = target;
        }
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Run()">
    public void run() {
        // The outer loop restarts the tick loop after any Exception, which is only printed. Each
        // pass handles one tick for the current state, counts pauseTicks down and sleeps 50 ms.
        // States 0, 5 and 6 match no branch, so in them only the countdown runs.
        while (true) {
            try {
                while (true) {
                    // Level complete, game over and a lost life each wait for their message
                    // countdown before acting.
                    if (state == 4 && pauseTicks <= 0) {
                        returnToMenu();
                    } else if (state == 3 && pauseTicks <= 0) {
                        state = 0;
                        TowerMidlet.instance.showMenu();
                    } else if (state == 2 && pauseTicks <= 0) {
                        loseLife();
                    } else if (state == 7 || state == 8) {
                        // Rocket intro (7) and outro (8): aliens and lifts keep moving while the
                        // player stays frozen.
                        frameTick = (frameTick + 1) % 1000000;
                        updateAliens();
                        updatePlatforms();
                        // The rocket flies in 5 px per tick until its left edge reaches the
                        // centring position, waits there for 6 ticks while introWait climbs from 0
                        // to 6, then flies out. The 5-pixel-wide window always catches it, because
                        // it moves in steps of 5.
                        if (rocketX < screenWidth / 2 - rocketFrameWidth / 2) {
                            rocketX += 5;
                            introWait = 0;
                        } else if (rocketX >= screenWidth / 2 - rocketFrameWidth / 2 && rocketX < screenWidth / 2 - rocketFrameWidth / 2 + 5 && introWait <= 5) {
                            ++introWait;
                        } else if (rocketX < screenWidth) {
                            rocketX += 5;
                        } else if (state == 7) {
                            state = 1;
                        } else {
                            //complete level
                            state = 4;
                            pauseTicks = 1500;
                            messageIndex = 2;
                        }
                        if (painted) {
                            repaint();
                            serviceRepaints();
                        }
                    } else if (state == 1) {
                        ++frameTick;
                        frameTick %= 1000000;
                        updateAliens();
                        updatePlatforms();
                        // Door climb stages: 0..4 show climb cells from row 2 or 3; stage 5 moves
                        // the hidden player toward the target door by 4 units of depth and up to
                        // 10 degrees per tick; stages 6 and 7 show two exit cells.
                        if (climbPhase != -1) {
                            if (climbPhase < 5) {
                                frameIndex = sixStart * (twoStart + facing) + climbPhase;
                                ++climbPhase;
                            } else if (climbPhase == 5) {
                                // fifteenStep / 2 is 7, the same door-centre offset updatePlayer
                                // snaps to when the climb starts.
                                turnToward(stairs[targetStair][1] + fifteenStep/2);
                                if (depth < stairs[targetStair][0]) {
                                    if (stairs[targetStair][0] - depth >= 4) {
                                        depth += 4;
                                    } else {
                                        depth = stairs[targetStair][0];
                                    }
                                } else if (depth > stairs[targetStair][0]) {
                                    if (depth - stairs[targetStair][0] >= 4) {
                                        depth -= 4;
                                    } else {
                                        depth = stairs[targetStair][0];
                                    }
                                }
                                if (depth == stairs[targetStair][0] && heading == stairs[targetStair][1] + fifteenStep/2) {
                                    ++climbPhase;
                                }
                            } else if (climbPhase == sixStart) {
                                frameIndex = sevenStart;
                                ++climbPhase;
                            } else if (climbPhase == sevenStart) {
                                frameIndex = sixStart + (1 - facing) * twoStart;
                                climbPhase = -1;
                                // Setting falling makes the next updatePlayer run a support
                                // search; in the shown table each door sits 8 above a ledge, so
                                // that search lands the player on it.
                                falling = true;
                            }
                            // Jump presses made during a climb are discarded.
                            jumpRequested = false;
                        } else if (swingPhase == -1) {
                            // Pressing against the current facing first plays a turn-around
                            // lasting four ticks instead of moving. Facing right shows cells 8, 7,
                            // 6 and then lands on 3 facing left; facing left shows 6, 7, 8 and
                            // then lands on 0 facing right. updatePlayer is not called meanwhile,
                            // so movement, falling and knock-down wait.
                            if (facing == 0 && leftHeld && !falling && hitPhase == -1) {
                                swingPhase = twoStart;
                                frameIndex = sixStart + swingPhase;
                            } else if (facing == oneStart && rightHeld && !falling && hitPhase == -1) {
                                swingPhase = zeroStart;
                                frameIndex = sixStart + swingPhase;
                            } else {
                                updatePlayer();
                            }
                        } else if (facing == 0) {
                            if (swingPhase == 0) {
                                swingPhase = -1;
                                frameIndex = sixStart / twoStart;
                                facing = oneStart;
                            } else {
                                --swingPhase;
                                frameIndex = sixStart + swingPhase;
                            }
                        } else if (swingPhase == twoStart) {
                            swingPhase = -1;
                            frameIndex = 0;
                            facing = 0;
                        } else {
                            ++swingPhase;
                            frameIndex = sixStart + swingPhase;
                        }
                        if (painted) {
                            repaint();
                            serviceRepaints();
                        }
                        // Dropping below -spriteFrameHeight, one sprite height under the ground,
                        // loses a life: "Oops!" shows for 3000 (15 ticks) before loseLife runs.
                        if (depth <= -spriteFrameHeight) {
                            // player fell off the tower
                            state = twoStart;
                            messageIndex = 0;
                            pauseTicks = 3000;
                        }
                    } else if (state == 2) {
                        repaint();
                    }
                    // The countdown runs in every state, including the overlays.
                    if (pauseTicks > 0) {
                        pauseTicks -= 200;
                    }
                    Thread.sleep(50);
                }
            } catch (Exception exception) {
                System.out.println(exception);
            }
        }
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="RandomInt()">
    public int randomInt(int bound) {
        // Reduces a random int to below bound by absolute value and remainder; a bound of zero
        // throws ArithmeticException.
        return Math.abs(random.nextInt()) % bound;
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="LoseLife()">
    public void loseLife() {
        // Runs when the "Oops!" countdown ends. With lives left, the player restarts on the lowest
        // ledge and every alien, including the boss, is revived. Otherwise "Game Over" shows for
        // 3000, and state 3 then returns to the menu.
        --lives;
        if (lives > 0) {
            depth = eightStep;
            heading = tenStep;
            frameIndex = 0;
            falling = false;
            climbPhase = -1;
            hitPhase = -1;
            pauseTicks = 0;
            shotAngle = 80;
            for (int i = 0; i < aliens.length; ++i) {
                aliens[i][3] = 0;
            }
        } else {
            //game over
            messageIndex = 1;
            pauseTicks = 3000;
            state = 3;
            return;
        }
        state = oneStart;
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="UpdateAliens()">
    public void updateAliens() {
        // Per tick and per alien: status -1 means gone, 0 means alive and moving, and positive
        // values count through its death animation.
        int cycleTick;
        for (int i = 0; i < aliens.length; ++i) {
            if (aliens[i][3] == -1) {
                continue;
            }
            if (aliens[i][3] == 0) {
                // Height and angle each follow a triangle wave. With amplitude A and step S, n = A
                // / S: the value rises by S per tick for n ticks and then falls back, a period of
                // 2n, shifted by the phase entry. Example with A 20 and S 2: tick 0 gives base,
                // tick 10 gives base + 20, tick 15 gives base + 40 - 30 = base + 10. An n of 0, as
                // for every alien in the shown table, keeps the stored value. S must not be 0,
                // since it is a divisor.
                if (aliens[i][5] / aliens[i][6] != 0) {
                    cycleTick = (frameTick + aliens[i][10]) % (2 * (aliens[i][5] / aliens[i][6]));
                    if (cycleTick <= aliens[i][5] / aliens[i][6]) {
                        aliens[i][0] = aliens[i][4] + aliens[i][6] * cycleTick;
                    } else {
                        aliens[i][0] = aliens[i][4] + 2 * aliens[i][5] - cycleTick * aliens[i][6];
                    }
                }
                if (aliens[i][8] / aliens[i][9] != 0) {
                    cycleTick = (frameTick +aliens[i][10]) % (2 * (aliens[i][8] / aliens[i][9]));
                    if (cycleTick <= aliens[i][8] / aliens[i][9]) {
                        aliens[i][1] = aliens[i][7] + aliens[i][9] * cycleTick;
                    } else {
                        aliens[i][1] = (aliens[i][7] + 2 * aliens[i][8] - cycleTick * aliens[i][9]);
                    }
                    // Keeps the moved angle below 360.
                    aliens[i][1] %= 360;
                }
                // player's shot hits the alien
                if ((aliens[i][2] == oneStart || aliens[i][2] == twoStart) && shotAngle > -40 && shotAngle < 40 && shotY + fireFrameHeight > aliens[i][0] && shotY < aliens[i][0] + alienFrameHeight) {
                    int shotHeading = heading + shotAngle;
                    int angleDiff;
                    if (shotHeading < 0) {
                        angleDiff = shotHeading + 360 - aliens[i][1];
                    } else {
                        angleDiff = shotHeading % 360 - aliens[i][1];
                    }
                    if (angleDiff <= -350 || angleDiff >= -10 && angleDiff <= 10 || angleDiff >= 350) {
                        // Status 1 starts the death animation, and shotAngle -80 ends the shot so
                        // it can't hit a second alien.
                        aliens[i][3] = 1;
                        shotAngle = -80;
                    }
                }
                //hit
                if (hitPhase == -1 && depth + spriteFrameHeight > aliens[i][0] && depth < aliens[i][0] + alienFrameHeight) {
                    int angleDiff = heading - aliens[i][1];
                    if (angleDiff <= -350 || angleDiff >= -10 && angleDiff <= 10 || angleDiff >= 350) {
                        hitPhase = 0;
                    }
                }
            } else if (aliens[i][2] == 1) {
                if (aliens[i][3] < 2) {
                    ++aliens[i][3];
                } else {
                    aliens[i][3] = -1;
                }
            } else if (aliens[i][2] == 2) {
                if (aliens[i][3] < 3) {
                    ++aliens[i][3];
                } else {
                    aliens[i][3] = -1;
                    state = sevenStart + 1;
                    rocketX = -rocketFrameWidth;
                }
            }
        }
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="UpdatePlatforms()">
    public void updatePlatforms() {
        // Moves each lift that is away from its base by 3 per tick. It rises to base + travel,
        // waits 10 ticks there, then drops back to its base and rests until a jump restarts it.
        // Example with base 0 and travel 40: started at 3, it rises to 39, clamps to 40, waits,
        // jumps to 37, and comes down to 0.
        for (int i = 0; i < platforms.length; ++i) {
            if (platforms[i][3] == platforms[i][0]) {
                continue;
            }
            // Whether the player is riding is decided from the lift's height before it moves, so
            // the rider can be carried by exactly the change below.
            boolean standingOn = false;
            int previousHeight = platforms[i][3];
            if (platforms[i][3] + 8 == depth) {
                int angleDiff = heading - platforms[i][1];
                if (angleDiff <= -350 || angleDiff >= -10 &&
                        angleDiff <= 10 || angleDiff >= 350) {
                    standingOn = true;
                }
            }
            if (platforms[i][3] >= platforms[i][0] + platforms[i][2]) {
                if (platforms[i][4] < 10) {
                    ++platforms[i][4];
                } else {
                    platforms[i][3] = platforms[i][0] + platforms[i][2] - 3;
                    platforms[i][5] = 0;
                    platforms[i][4] = 0;
                }
            } else if (platforms[i][5] == 1) {
                platforms[i][3] += 3;
                if (platforms[i][3] > platforms[i][0] + platforms[i][2]) {
                    platforms[i][3] = platforms[i][0] + platforms[i][2];
                }
            } else {
                platforms[i][3] -= 3;
                if (platforms[i][3] < platforms[i][0]) {
                    platforms[i][3] = platforms[i][0];
                }
            }
            // A rider is not carried while a door climb is moving them.
            if (!standingOn || climbPhase != -1) {
                continue;
            }
            depth += platforms[i][3] - previousHeight;
        }
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="DrawAlien()">
    public void drawAlien(Graphics graphics, int index, int x, int y) {
        // Draws one alien cell by clipping to a frame-sized window at (x, y) and offsetting the
        // whole sheet behind it.
        if (aliens[index][2] == 0) {
            graphics.setClip(x, y, alienFrameWidth, alienFrameHeight);
            // Type 0 steps every 2 ticks through columns 1, 2, 1, 0 of row 0.
            if (frameTick / 2 % 2 == 0) {
                graphics.drawImage(alienImage, x - alienFrameWidth, y, Graphics.LEFT | Graphics.TOP);
            } else if (frameTick / 2 % 4 == 1) {
                graphics.drawImage(alienImage, x - 2 * alienFrameWidth, y, Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.drawImage(alienImage, x, y, Graphics.LEFT | Graphics.TOP);
            }
        } else if (aliens[index][2] == 1) {
            graphics.setClip(x, y, alienFrameWidth, alienFrameHeight);
            // Type 1 alternates row 1 columns 0 and 1 each tick while alive, then shows row 2
            // columns 0 and 1 for death statuses 1 and 2.
            switch (aliens[index][3]) {
                case 0: {
                    graphics.drawImage(alienImage, x - frameTick % 2 * alienFrameWidth, y - alienFrameHeight, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 1: {
                    graphics.drawImage(alienImage, x, y - alienFrameHeight * 2, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 2: {
                    graphics.drawImage(alienImage, x - alienFrameWidth, y - alienFrameHeight * 2, Graphics.LEFT | Graphics.TOP);
                    break;
                }
            }
        } else if (aliens[index][2] == 2) {
            graphics.setClip(x, y, bossFrameWidth, bossFrameHeight);
            // Boss: row 0 columns 0 and 1 alternate while alive, and row 1 columns 0..2 show death
            // statuses 1..3.
            switch (aliens[index][3]) {
                case 0: {
                    graphics.drawImage(bossImage, x - frameTick % 2 * bossFrameWidth, y, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 1: {
                    graphics.drawImage(bossImage, x, y - bossFrameHeight, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 2: {
                    graphics.drawImage(bossImage, x - bossFrameWidth, y - bossFrameHeight, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 3: {
                    graphics.drawImage(bossImage, x - bossFrameWidth * 2, y - bossFrameHeight, Graphics.LEFT | Graphics.TOP);
                    break;
                }
            }
        }

    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="DrawWater()">
    public void drawWater(Graphics graphics) {
        // Water fills only the screen below the ground line, which is on screen only while depth
        // is under half the screen height. Drawn after the player, it covers a player who has
        // dropped below height 0.
        if (screenHeight / 2 <= depth) {
            return;
        }
        int offsetY = screenHeight / 2 + depth;
        // The water scrolls four tile widths per full turn. With 64-pixel tiles at heading 45, 45
        // * 4 * 64 / 360 = 32, so each row starts 32 px left of the screen edge; rows of three
        // tiles repeat down to the bottom.
        int offsetX = -(heading * 4 * waterTileWidth / 360 % waterTileWidth);
        while (offsetY < screenHeight) {
            for (int k = 0; k < 3; ++k) {
                graphics.drawImage(waterImage, offsetX + waterTileWidth * k, offsetY, 0);
            }
            offsetY += waterImage.getHeight();
        }
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="RenderStars()">
    public void renderStars(Graphics graphics) {
        // Only stars within 80 degrees of the heading are placed, and dividing by sinTable[170]
        // puts 80 degrees at the screen edge. Stars over the tower face are skipped, so stars show
        // only beside it. Their height scrolls at a third of the player's depth and wraps at the
        // screen height.
        for (int i = 0; i < 20; ++i) {
            int relAngle;
            // Brings the angle difference into -180..180, so a star behind the player isn't
            // mistaken for one in front.
            if (starField[i][1] - heading > 180) {
                relAngle = starField[i][1] - heading - 360;
            } else if (starField[i][1] - heading < -180) {
                relAngle = starField[i][1] - heading + 360;
            } else {
                relAngle = starField[i][1] - heading;
            }
            if (-80 > relAngle || relAngle > 80) {
                continue;
            }
            int starX = screenWidth / 2 * sinTable[90 + relAngle] / sinTable[170];
            int starY = (starField[i][0] + depth / 3) % screenHeight;
            if (starX < -trackHalfWidth || starX > trackHalfWidth) {
                graphics.drawImage(starImage, screenWidth / 2 + starX - 1, starY - 1, Graphics.LEFT | Graphics.TOP);
            }
        }
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="RenderWorld()">
    public void renderWorld(Graphics graphics) {
        // Draws back to front: the back halves of ledges, lifts and aliens, then the tower face
        // with its grid, stripes and doors over them, then the front halves and the shot. A world
        // height h appears at screen y = groundY + viewDepth - h. Because groundY + viewDepth
        // equals screenHeight / 2 + depth, the player's feet stay at the screen centre.
        int stripeAngle;
        int sweepAngle = heading - 80;
        int startOffset = 0;
        // Near the bottom of the tower, the ground line sits depth pixels below the centre; higher
        // up it stays at the bottom bar. Example with a 208-pixel screen and a 20-pixel bar: depth
        // 30 gives 134, and depth 150 gives 187.
        if (screenHeight / 2 > depth) {
            groundY = screenHeight / 2 + depth;
        } else {
            groundY = screenHeight - oneStart - bottomImage.getHeight();
        }
        // stripeAngle becomes the multiple of 15 at or below heading - 80, taken into 0..359;
        // heading 10 gives 290 / 15 * 15 = 285.
        if (heading - 80 < 0) {
            stripeAngle = (heading + 360 - 80) / 15 * 15;
        } else {
            stripeAngle = (heading - 80) / 15 * 15;
        }
        // viewDepth is the world height at the ground line: 0 while the ground follows the player,
        // and positive above that. Example: depth 150, groundY 187 and a 208-pixel screen give 150
        // - 187 + 104 = 67.
        int viewDepth = depth - groundY + screenHeight / 2;
        int obstacleIndex = 0;
        // stairs on the back side of the tower
        while (obstacleIndex < this.obstacles.length && viewDepth + groundY - topLimit > this.obstacles[obstacleIndex][0]) {
            if (viewDepth <= this.obstacles[obstacleIndex][0]) {
                int relAngle;
                if (this.obstacles[obstacleIndex][1] - heading > 180) {
                    relAngle = this.obstacles[obstacleIndex][1] - heading - 360;
                } else if (this.obstacles[obstacleIndex][1] - heading < -180) {
                    relAngle = this.obstacles[obstacleIndex][1] - heading + 360;
                } else {
                    relAngle = this.obstacles[obstacleIndex][1] - heading;
                }
                int startAngle = relAngle;
                this.rightCount = 0;
                this.leftCount = 0;
                int slot = 0;
                // Each ledge is drawn as one tile per 15 degrees of span, centred at start + 15k +
                // 7, so a span of 90 gives six tiles.
                for (slot = 0; slot < this.obstacles[obstacleIndex][2] / fifteenStep; ++slot) {
                    relAngle = startAngle + slot * fifteenStep + 7;
                    if (relAngle > 180) {
                        relAngle -= 360;
                    }
                    // This pass keeps only tiles behind the tower, beyond ±90 degrees, placed at
                    // the front angle with the same x. It keeps them only if the tile reaches the
                    // tower edge, since the face drawn later covers the rest. Example: -100
                    // degrees uses scaledSin[-90 + 100] = scaledSin[10], the x of -80.
                    if (relAngle >= -90 && relAngle <= 90) {
                        continue;
                    }
                    if (relAngle < -90 && this.scaledSin[-90 - relAngle] - this.stairImage.getWidth() / 2 <= -trackHalfWidth) {
                        this.leftSlots[this.leftCount++] = this.scaledSin[-90 - relAngle];
                    }
                    if (relAngle <= 90 || this.scaledSin[270 - relAngle] + this.stairImage.getWidth() / 2 < trackHalfWidth) {
                        continue;
                    }
                    this.rightSlots[this.rightCount++] = this.scaledSin[270 - relAngle];
                }
                for (slot = 0; slot < this.leftCount; ++slot) {
                    // A tile starts just below the line where a player standing on the ledge, at
                    // height h + 8, has their feet.
                    graphics.drawImage(this.stairImage, centerX + this.leftSlots[slot] - this.stairImage.getWidth() / 2, groundY - this.obstacles[obstacleIndex][0] + viewDepth + 1 - eightStep, 0);
                }
                for (slot = this.rightCount - 1; slot >= 0; --slot) {
                    graphics.drawImage(this.stairImage, centerX + this.rightSlots[slot] - this.stairImage.getWidth() / 2, groundY - this.obstacles[obstacleIndex][0] + viewDepth + 1 - eightStep, 0);
                }
            }
            ++obstacleIndex;
        }

        int index = 0;
        while (index < this.platforms.length) {
            // baseY and liftY are the screen y of the lift's base and its current height, with the
            // same + 1 - 8 offset as ledge tiles.
            int baseY = groundY - this.platforms[index][0] + viewDepth + 1 - eightStep;
            int liftY = groundY - this.platforms[index][3] + viewDepth + 1 - eightStep;
            int relAngle;
            if (this.platforms[index][1] - heading > 180) {
                relAngle = this.platforms[index][1] - heading - 360;
            } else if (this.platforms[index][1] - heading < -180) {
                relAngle = this.platforms[index][1] - heading + 360;
            } else {
                relAngle = this.platforms[index][1] - heading;
            }
            if (relAngle > 180) {
                relAngle -= 360;
            }
            if (relAngle >= -90 && relAngle <= 90) {
                ++index;
                continue;
            }
            // A lift behind the tower is drawn at the front angle with the same x: -100 becomes
            // -80, and 100 becomes 80.
            if (relAngle < -90) {
                relAngle = -180 - relAngle;
            }
            if (relAngle > 90) {
                relAngle = 180 - relAngle;
            }
            short s = this.scaledSin[90 + relAngle];
            // The shaft is drawn only while the lift is raised and on screen; the stacked tiles
            // are bottom-aligned 8 below the base and clipped to start at the platform.
            if (baseY - liftY > 0 && baseY >= topLimit && liftY <= groundY) {
                graphics.setClip(centerX + s - this.liftTileImage.getWidth() / 2, liftY, this.liftTileImage.getWidth(), baseY - liftY + eightStep);
                graphics.drawImage(this.liftTileImage, centerX + s - this.liftTileImage.getWidth() / 2, baseY - this.liftTileImage.getHeight() + eightStep, 0);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.liftPlatformImage, centerX + s - this.liftPlatformImage.getWidth() / 2, liftY - this.liftPlatformImage.getHeight() + eightStep, 0);
            ++index;
        }

        // Aliens are skipped when wholly below the ground line or above the screen top; each
        // sprite's bottom sits at its height.
        for (index = 0; index < this.aliens.length; ++index) {
            int relAngle;
            if (this.aliens[index][0] - viewDepth < -this.alienFrameHeight || this.aliens[index][0] - viewDepth > groundY - topLimit) {
                continue;
            }
            if (this.aliens[index][1] - heading > 180) {
                relAngle = this.aliens[index][1] - heading - 360;
            } else if (this.aliens[index][1] - heading < -180) {
                relAngle = this.aliens[index][1] - heading + 360;
            } else {
                relAngle = this.aliens[index][1] - heading;
            }
            if (relAngle > 180) {
                relAngle -= 360;
            }
            if (relAngle >= -90 && relAngle <= 90) {
                continue;
            }
            if (relAngle < -90) {
                relAngle = -180 - relAngle;
            }
            if (relAngle > 90) {
                relAngle = 180 - relAngle;
            }
            short s = this.scaledSin[90 + relAngle];
            this.drawAlien(graphics, index, centerX + s - this.alienFrameWidth / 2, groundY - this.aliens[index][0] + viewDepth - this.alienFrameHeight);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The ruled face scrolls with depth, repeating every 8 units, and is drawn under the
        // full-screen clip.
        graphics.drawImage(gridImage, centerX - trackHalfWidth, topLimit - 8 + depth % 8, 0);
        //stripes
        graphics.setClip(centerX - trackHalfWidth, topLimit, trackHalfWidth * 2, groundY - topLimit);
        // Thirteen stripes, 15 degrees apart from stripeAngle, cover the view around the heading;
        // any outside -90..90 fail the index check. Example at heading 10: angles 285..465 give
        // relative angles -85, -70, ..., 80 after subtracting 360, and 95 is skipped.
        for (; sweepAngle <= heading + 80 + 30; sweepAngle += 15) {
            // Alternate stripes shift their dashes by 8, half the 16-pixel dash period, which
            // gives a brick pattern; depth % 16 scrolls them with the player.
            int phaseOffset = stripeAngle / 15 % 2 * 8;
            int relAngle = stripeAngle - this.heading;
            if (relAngle > 160) {
                relAngle = -360 + relAngle;
            }

            if (90 + relAngle >= 0 && 90 + relAngle < this.sinTable.length) {
                short s = this.scaledSin[90 + relAngle];
                int stripeY = -phaseOffset + depth % 16;
                graphics.drawImage(this.stripeImage, centerX + s, stripeY, 0);
            }
            stripeAngle += 15;
        }
        index=0;
        graphics.setColor(0);
        // Doors must be sorted by height, like ledges. Each is a black rectangle 15 degrees wide
        // and door-height tall standing on its height, drawn if its top is above the ground line
        // and cut at ±80 degrees.
        while (index < this.stairs.length && this.stairs[index][0] <= viewDepth + groundY - topLimit) {
            if (this.stairs[index][0] + this.stairs[index][2] >= viewDepth) {
                int relAngle;
                if (this.stairs[index][1] - heading > 180) {
                    relAngle = this.stairs[index][1] - heading - 360;
                } else if (this.stairs[index][1] - heading < -180) {
                    relAngle = this.stairs[index][1] - heading + 360;
                } else {
                    relAngle = this.stairs[index][1] - heading;
                }
                int endAngle = relAngle + 15;
                if (relAngle <= 80 & endAngle >= -80) {
                    if (relAngle < -80) {
                        relAngle = -80;
                    }
                    if (endAngle > 80) {
                        endAngle = 80;
                    }
                    short s = this.scaledSin[90 + relAngle];
                    short endX = this.scaledSin[90 + endAngle];
                    graphics.fillRect(centerX + s, groundY - this.stairs[index][0] - this.stairs[index][2] + viewDepth, endX - s, this.stairs[index][2]);
                }
            }
            ++index;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);

        // stairs on the front side of the tower
        obstacleIndex = 0;
        // Second ledge pass: tiles within ±90 degrees, on the front of the tower, drawn over the
        // face.
        while (obstacleIndex < this.obstacles.length && viewDepth + groundY - topLimit > this.obstacles[obstacleIndex][0]) {
            if (viewDepth <= this.obstacles[obstacleIndex][0]) {
                int relAngle;
                if (this.obstacles[obstacleIndex][1] - heading > 180) {
                    relAngle = this.obstacles[obstacleIndex][1] - heading - 360;
                } else if (this.obstacles[obstacleIndex][1] - heading < -180) {
                    relAngle = this.obstacles[obstacleIndex][1] - heading + 360;
                } else {
                    relAngle = this.obstacles[obstacleIndex][1] - heading;
                }
                int startAngle = relAngle;
                this.rightCount = 0;
                this.leftCount = 0;
                int slot = 0;
                for (slot = 0; slot < this.obstacles[obstacleIndex][2] / fifteenStep; ++slot) {
                    relAngle = startAngle + slot * fifteenStep + 7;
                    if (relAngle > 180) {
                        relAngle -= 360;
                    }
                    if (-90 <= relAngle && relAngle <= 0) {
                        this.leftSlots[this.leftCount++] = this.scaledSin[90 + relAngle];
                        continue;
                    }
                    if (0 > relAngle || relAngle > 90) {
                        continue;
                    }
                    this.rightSlots[this.rightCount++] = this.scaledSin[90 + relAngle];
                }
                // Left tiles were collected moving toward the centre and are drawn in that order,
                // while right tiles were collected moving outward and are drawn in reverse. Either
                // way, the tile nearest the screen centre is drawn last, on top.
                for (slot = 0; slot < this.leftCount; ++slot) {
                    graphics.drawImage(this.stairImage, centerX + this.leftSlots[slot] - this.stairImage.getWidth() / 2, groundY - this.obstacles[obstacleIndex][0] + viewDepth + 1 - eightStep, 0);
                }
                for (slot = this.rightCount - 1; slot >= 0; --slot) {
                    graphics.drawImage(this.stairImage, centerX + this.rightSlots[slot] - this.stairImage.getWidth() / 2, groundY - this.obstacles[obstacleIndex][0] + viewDepth + 1 - eightStep, 0);
                }
            }
            ++obstacleIndex;
        }
        index = 0;
        while (index < this.platforms.length) {
            int baseY = groundY - this.platforms[index][0] + viewDepth + 1 - eightStep;
            int liftY = groundY - this.platforms[index][3] + viewDepth + 1 - eightStep;
            int relAngle;
            if (this.platforms[index][1] - heading > 180) {
                relAngle = this.platforms[index][1] - heading - 360;
            } else if (this.platforms[index][1] - heading < -180) {
                relAngle = this.platforms[index][1] - heading + 360;
            } else {
                relAngle = this.platforms[index][1] - heading;
            }
            if (relAngle > 180) {
                relAngle -= 360;
            }
            // Front lifts, like front aliens below, use their relative angle directly, with no
            // mirroring.
            if (-90 > relAngle || relAngle > 90) {
                ++index;
                continue;
            }
            short s = this.scaledSin[90 + relAngle];
            if (baseY - liftY > 0 && baseY >= topLimit && liftY <= groundY) {
                graphics.setClip(centerX + s - this.liftTileImage.getWidth() / 2, liftY + eightStep, this.liftTileImage.getWidth(), baseY - liftY);
                graphics.drawImage(this.liftTileImage, centerX + s - this.liftTileImage.getWidth() / 2, baseY - this.liftTileImage.getHeight() + eightStep, 0);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.liftPlatformImage, centerX + s - this.liftPlatformImage.getWidth() / 2, liftY - this.liftPlatformImage.getHeight() + eightStep, 0);
            ++index;
        }
        for (index = 0; index < this.aliens.length; ++index) {
            int relAngle;
            if (this.aliens[index][0] - viewDepth < -this.alienFrameHeight || this.aliens[index][0] - viewDepth > groundY - topLimit) {
                continue;
            }
            if (this.aliens[index][1] - heading > 180) {
                relAngle = this.aliens[index][1] - heading - 360;
            } else if (this.aliens[index][1] - heading < -180) {
                relAngle = this.aliens[index][1] - heading + 360;
            } else {
                relAngle = this.aliens[index][1] - heading;
            }
            if (relAngle > 180) {
                relAngle -= 360;
            }
            if (-90 > relAngle || relAngle > 90) {
                continue;
            }
            short s = this.scaledSin[90 + relAngle];
            this.drawAlien(graphics, index, centerX + s - this.alienFrameWidth / 2, groundY - this.aliens[index][0] + viewDepth - this.alienFrameHeight);
        }
        // player's shot
        if (shotAngle > -40 && shotAngle < 40) {
            short s = this.scaledSin[90 + shotAngle];
            graphics.setClip(centerX + s - this.fireFrameWidth / 2, groundY - this.shotY + viewDepth - this.fireFrameHeight, this.fireFrameWidth, this.fireFrameHeight);
            graphics.drawImage(this.fireImage, centerX + s - this.fireFrameWidth / 2 - this.fireFrameWidth * (frameTick % 2), groundY - this.shotY + viewDepth - this.fireFrameHeight, 0);
            if (shotAngle < 0) {
                shotAngle -= 5;
            } else {
                shotAngle += 5;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);

    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="DrawMessage()">
    public void drawMessage(Graphics graphics, int index) {
        // Centres the message panel and the chosen text on the screen, with the text in light
        // green.
        graphics.drawImage(messageImage, (screenWidth - messageImage.getWidth()) / 2, (screenHeight - messageImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(font);
        graphics.setColor(0x80FF80);
        graphics.drawString(messages[index], (screenWidth - font.stringWidth(messages[index])) / 2, (screenHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="DrawPlayer()">
    public void drawPlayer(Graphics graphics) {
        if (climbPhase == 5) {// hidden while moving to the stair's target
            return;
        }
        // The player is drawn centred horizontally with feet at the screen middle while the world
        // moves around them. The clip and sheet offset pick cell frameIndex; frame 8, for example,
        // is column 2 of row 1.
        graphics.setClip((screenWidth - spriteFrameWidth) / 2, screenHeight / 2 - spriteFrameHeight, spriteFrameWidth, spriteFrameHeight);
        graphics.drawImage(spriteImage, (screenWidth - spriteFrameWidth) / 2 - spriteFrameWidth * (frameIndex % sixStart), screenHeight / 2 - spriteFrameHeight - spriteFrameHeight * (frameIndex / sixStart), Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }// </editor-fold>

    // < editor-fold defaultstate="collapsed" desc="paint()">
    public void paint(Graphics graphics) {
        // Clearing painted while drawing makes the loop skip repaint requests until this paint has
        // finished.
        this.painted = false;
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Layers: black sky, stars, the tower world, the player, water over anything below the
        // ground line, lives, the rocket, then message overlays and the bottom bar.
        renderStars(graphics);
        renderWorld(graphics);
        // show the player only when the rocket sequence allows it
        if ((introWait >= 2 && state != 8 || introWait <= 2 && state == 8) && state != 4) {
            drawPlayer(graphics);
        }
        drawWater(graphics);
        // One life icon per remaining life, stacked 12 px apart down the right edge: a 10 by 12
        // corner of the cell at column 3, row 1.
        for (int life = 0; life < lives; ++life) {
            graphics.setClip(this.screenWidth - 10, life * 12, 10, 12);
            graphics.drawImage(this.spriteImage, this.screenWidth - 10 - this.spriteFrameWidth * 3, life * 12 - this.spriteFrameHeight, 0);
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The rocket is drawn while its left edge is on the screen, alternating its two frames
        // each tick.
        if (rocketX < screenWidth) {
            graphics.setClip(rocketX, (screenHeight - rocketFrameHeight) / 2, rocketFrameWidth, rocketFrameHeight);
            graphics.drawImage(rocketImage, rocketX - rocketFrameWidth *(frameTick%2), (screenHeight - rocketFrameHeight) / 2, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        // A running countdown shows messages[messageIndex]. Overlay 5 shows entry 4 over a blank
        // bar, and overlay 6 shows entry 3 over the usual bottom bar.
        if (this.pauseTicks > 0) {
            drawMessage(graphics, this.messageIndex);
        }
        if (this.state == 5) {
            drawMessage(graphics, 4);
            graphics.drawImage(this.blankImage, 0, this.screenHeight - this.blankImage.getHeight(), 0);
        } else {
            if (this.state == 6) {
                drawMessage(graphics, 3);
            }
            graphics.drawImage(this.bottomImage, 0, this.screenHeight - this.bottomImage.getHeight(), 0);
        }
        this.painted = true;
    }// < editor-fold>

    // <editor-fold defaultstate="collapsed" desc="TogglePause()">
    public void togglePause() {
        // Bound to key -7. From any state but 0 it enters overlay 5, remembering the state to
        // return to, and a second press returns to it. Coming from overlay 6, it keeps the state
        // saved before 6, so returning skips past 6.
        if (state == 5) {
            state = savedState;
        } else if (state != 0) {
            if (state != 6) {
                savedState = state;
            }
            state = 5;
        }
        repaint();
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="GoBack()">
    public void goBack() {
        // Bound to key -6. In overlay 5 it quits to the menu, in overlay 6 it resumes, and from
        // any other state but 0 it enters 6. In state 0 it only repaints.
        if (state == 5) {
            state = 0;
            TowerMidlet.instance.showMenu();
        } else if (state == 6) {
            state = savedState;
        } else if (state != 0) {
            savedState = state;
            state = 6;
        }
        repaint();
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="KeyPressed(int n)">
    protected void keyPressed(int keyCode) {
        int action;
        // The two negative codes are handled before game-action mapping; every other key is turned
        // into a game action.
        if (keyCode == -6) {
            goBack();
            return;
        } else if (keyCode == -7) {
            togglePause();
            return;
        } else {
            action = -1;
            // getGameAction may throw for a code it doesn't know; the action then stays -1 and
            // matches no case.
            try {
                action = this.getGameAction(keyCode);
            } catch (Exception exception) {
            }
            // Number keys 2, 4, 6, 8 and 5 override the device mapping, so the keypad works as a
            // direction pad with fire in the centre.
            if (keyCode == KEY_NUM2) {
                action = UP;
            }
            if (keyCode == KEY_NUM4) {
                action = LEFT;
            }
            if (keyCode == KEY_NUM6) {
                action = RIGHT;
            }
            if (keyCode == KEY_NUM8) {
                action = DOWN;
            }
            if (keyCode == KEY_NUM5) {
                action = FIRE;
            }
            switch (action) {
                case UP: {
                    this.jumpRequested = true;
                    break;
                }
                case LEFT: {
                    this.leftHeld = true;
                    break;
                }
                case RIGHT: {
                    this.rightHeld = true;
                    break;
                }
                case DOWN: {
                    this.pauseRequested = true;
                    break;
                }
                case FIRE: {
                    // Fires only in play, with no shot in flight, and while the player is neither
                    // knocked down nor falling. The shot starts 5 degrees ahead in the facing
                    // direction (5 facing right, -5 facing left), at the player's depth.
                    if (state== 1 && (shotAngle <= -40 || shotAngle >= 40) && hitPhase == -1 && !falling) {
                        shotAngle = fiveStep - tenStep * facing;
                        shotY = depth;
                    }
                    break;
                }
            }
        }
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="KeyReleased(int)">
    protected void keyReleased(int keyCode) {
        // Only the turn keys have held flags to clear on release; the other actions act on press
        // alone.
        int action = -1;
        try {
            action = this.getGameAction(keyCode);
        } catch (Exception exception) {
        }


        if (keyCode == KEY_NUM2) {
            action = UP;
        }
        if (keyCode == KEY_NUM4) {
            action = LEFT;
        }
        if (keyCode == KEY_NUM6) {
            action = RIGHT;
        }
        if (keyCode == KEY_NUM8) {
            action = DOWN;
        }
        if (keyCode == KEY_NUM5) {
            action = FIRE;
        }
        switch (action) {
            case LEFT: {
                this.leftHeld = false;
                break;
            }
            case RIGHT: {
                this.rightHeld = false;
                break;
            }
        }
    }// </editor-fold>
}

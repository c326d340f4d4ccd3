/*
 * Simulates one race kart per instance in fixed point: a heading in 16 steps, velocity and
 * position in sixteenths of a pixel, progress across the track's segment lines, and laps. For mode
 * 1 karts, update also picks an aim point, steers, throttles, fires weapons and retunes
 * acceleration and drag from the race standings. Wall and kart-to-kart collisions are resolved by
 * stepping back along the last move. Those calls leave collisionSide and collidedWith set, and the
 * end of update clears both, so each collision is seen by exactly one update. A short-array script
 * interpreter can also drive the kart, using the same move step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Kart {
    // Kart physics constants
    public static final int[] cosTable = { 256, 237, 181, 98, 0, -98, -181, -237,
            -256, -237, -181, -98, 0, 98, 181, 237 };
    /**
     * Both tables hold 16 headings scaled so that 256 means one. Forward motion at heading a is
     * (sinTable[a], -cosTable[a]), so heading 0 points towards negative Y and heading 4 towards
     * positive X.
     */
    public static final int[] sinTable = { 0, 98, 181, 237, 256, 237, 181, 98,
            0, -98, -181, -237, -256, -237, -181, -98 };
    /** Drag added per terrain tile type */
    public static byte[] terrainPenalty;

    /** Grip class per kart type; shifts the AI's racing line */
    public static final int[] gripByType = { 2, 2, 5, 4, 5, 3 };
    /** Steering class per kart type */
    public static final int[] steerByType = { 2, 3, 5, 4, 4, 3 };
    /** Weapon odds per race position */
    private static final int[][] weaponTable = {
            { 10, 3, 0, 3 },
            { 7, 7, 0, 2 },
            { 6, 8, 0, 2 },
            { 4, 9, 0, 3 },
            { 2, 9, 2, 3 },
            { 2, 8, 3, 3 },
    };

    /**
     * Pixel offsets indexed by heading. fireWeapon uses them to place the shot's starting point,
     * and draw uses them to place hitImage, so both land at the same spot within the kart's 24x24
     * frame.
     */
    public static byte[] spriteOffsetX;
    public static byte[] spriteOffsetY;

    /** Base acceleration per kart type */
    private static final int[] accelByType = { 190, 195, 230, 215, 220, 210 };
    /** Base drag per kart type */
    private static final int[] frictionByType = { -50, -80, -200, -150, -180,
            -140 };
    /** Acceleration added per handicap step */
    private static final int[] accelStep = { 10, 11, 8, 9, 9, 10 };
    /** Drag added per handicap step */
    private static final int[] frictionStep = { 3, 3, 6, 4, 5, 4 };
    /** Base handicap per kart type */
    private static final int[] baseHandicapByType = { 1, 1, 1, 1, 1, 1 };

    /** Terrain probe offsets around the kart, read in pairs from the end */
    public static final byte[] probeOffsets = { -9, -9, -9, 9, 9, 9, 9, -9 };

    /** Forward X offset at speed 192 for each heading */
    public static final int[] cosTimes192 = new int[16];
    /** Forward Y offset at speed 192 for each heading */
    public static final int[] sinTimes192 = new int[16];
    /** Forward X offset at speed 256 for each heading */
    public static final int[] cosTimes256 = new int[16];
    /** Forward Y offset at speed 256 for each heading */
    public static final int[] sinTimes256 = new int[16];

    static {
        // Builds forward steps for each heading at two speeds from the sine and cosine tables. For
        // example, heading 4 has sinTable 256 and cosTable 0, giving cosTimes192[4] = 192 and
        // sinTimes192[4] = 0.
        int i = 16;
        while (--i >= 0) {
            cosTimes192[i] = (192 * sinTable[i]) >> 8;
            // The minus is applied before the shift, so negative results round down. A cosTable
            // value of 98 gives -74 here, where the positive case gives 73.
            sinTimes192[i] = -(192 * cosTable[i]) >> 8;
            cosTimes256[i] = (256 * sinTable[i]) >> 8;
            sinTimes256[i] = -(256 * cosTable[i]) >> 8;
        }
        // These fields copy references to RaceScreen's arrays when Kart is first initialized, so
        // those arrays must already exist at that point. Later changes to the arrays' contents are
        // seen here, but a new array assigned in RaceScreen is not.
        trackX1 = RaceScreen.cpX1;
        trackY1 = RaceScreen.cpY1;
        trackX2 = RaceScreen.cpX2;
        trackY2 = RaceScreen.cpY2;
        segmentDirX = RaceScreen.cpNormX;
        segmentDirY = RaceScreen.cpNormY;
        nextDirX = RaceScreen.cpNormX2;
        nextDirY = RaceScreen.cpNormY2;
        cpFlags = RaceScreen.cpFlags;
        segmentLength = RaceScreen.cpLength;
    }

    /** X components of the ten-shot burst directions */
    private static final int[] spreadX = { 44, 184, 254, 226, 112,
            -44, -184, -254, -226, -112 };
    /** Y components of the ten-shot burst directions */
    private static final int[] spreadY = { -252, -178, -36, 120, 230,
            252, 178, 36, -120, -230 };

    /** Track geometry, shared with RaceScreen. */
    public static int trackLength;
    /**
     * Segment i begins at the line from (trackX1[i], trackY1[i]) to (trackX2[i], trackY2[i]);
     * advanceSegment and the AI both work from these start lines.
     */
    private static int[] trackX1, trackY1;
    private static int[] trackX2, trackY2;
    /**
     * These are the direction vectors of the two side lines that update tests the kart against.
     * One runs through the current segment's first corner and the other through the next segment's
     * second corner.
     */
    private static int[] segmentDirX, segmentDirY;
    private static int[] nextDirX, nextDirY;
    /**
     * Read by racingLineAt as half the racing-line fraction. Doubling it gives a value out of 256
     * along a start line.
     */
    private static byte[] cpFlags;
    /**
     * The length of each segment, used to measure progress within a segment and to walk the AI's
     * lookahead forward segment by segment.
     */
    private static int[] segmentLength;

    /**
     * Mode 0 keeps throttle and brakeForce from one update to the next and switches into reverse
     * when braking at rest. Any other mode clears them after each update, and mode 1 also runs the
     * AI.
     */
    public int mode;
    public int type;
    /**
     * Reset from the type tables by initialize. For mode 1 they are reset again every update and
     * then shifted by the handicap.
     */
    private int accelRate;
    private int frictionRate;
    /**
     * Coordinates are in sixteenths of a pixel, since draw and the tile probes shift them right by
     * 4. The prev values hold the position before the last move, so collision code can step back
     * along that path.
     */
    public int prevX, prevY;
    public int posX, posY;
    public int angle;
    public int prevVelX, prevVelY;
    public int velX, velY;
    /**
     * Recomputed at each update from the velocity through approxDistance.
     */
    public int speed;
    /**
     * The peak speed found by initialize's full-throttle simulation. The AI's lookahead adds four
     * times this value.
     */
    public int topSpeed;
    public int scaledTopSpeed;
    /**
     * Added to spinAngle by each move; each time spinAngle passes ±16, the heading turns one step.
     * Update decays it every tick.
     */
    public int spin;
    public int spinAngle;
    public int cameraOffsetX;
    public int cameraOffsetY;
    /**
     * The AI's aim point and its offset from the kart. bounceOffWall reads toTargetX and toTargetY
     * to tell whether the kart hit the wall while heading for its target.
     */
    public int targetX, targetY;
    public int toTargetX, toTargetY;
    /**
     * Holds accelRate after accelerate and -90 while reversing. brakeForce is -450 while braking
     * and 0 otherwise.
     */
    private int throttle;
    private int brakeForce;
    /**
     * The last steer code and the number of calls left before the next heading step. A held turn
     * rotates one step every third applySteer call.
     */
    private int steerMode;
    private int steerCounter;
    /**
     * Net count of segment lines crossed: a forward crossing adds one and a backward crossing
     * subtracts one. The handicap compares it with the kart ranked just ahead.
     */
    public int segmentsPassed;
    /**
     * Starts at the last segment, so the first forward crossing lands on segment 0 and moves lap
     * from -1 to 0.
     */
    public int segmentIndex;
    public int distanceToSegmentEnd;
    public int lap;
    /**
     * Set when the kart backs over the start line and takes a lap away. The next forward crossing
     * of that line then restores the lap without calling onLap.
     */
    public boolean skipCheckpoint;
    public int points;
    /**
     * racePosition seeds currentRank in initialize and feeds the AI handicap. currentRank only
     * changes through trackRank.
     */
    public int racePosition;
    public int pendingPoints;
    public boolean finished;
    public int finishTime;
    public int totalTime;
    /**
     * Counts forward segment crossings since currentRank last changed.
     */
    public int currentRank;
    public int ticksInRank;
    /**
     * The rank that is waiting to be confirmed, and how many more matching reports trackRank needs
     * before it takes that rank.
     */
    private int pendingRank;
    private int rankConfirmTicks;
    public int standingIndex;

    /** Wall hit this tick: side code (0-3) or -1 */
    public int collisionSide;

    /** Counts down each update; while set, drift pull and thrust are weakened */
    public int bumpTicks;
    /** Counts down each update; while set, sideways slip is kept */
    public int stunTicks;
    /**
     * A following AI kart reads this value in update to build its racingLineOverride. initialize
     * sets it to -1, which that code treats as no override.
     */
    public int tintCode;

    /** Racing-line override: -1 = none, else used instead of the segment's value */
    public int racingLineOverride;

    /**
     * The kart met in this tick's collision, set on both karts by collideWith and cleared at the
     * end of update. While it is set, collideWith skips further contacts.
     */
    private Kart collidedWith;
    /**
     * Selects the weapon that fireWeapon uses. armWeapon sets it to 1 plus an index picked from
     * four weights, cycleWeapon steps it through 0 to 4, and a shot resets it to 0.
     */
    public int weaponState;
    /**
     * Counts forward segment crossings since the kart last armed or fired. The AI's firing rules
     * and bumpScore are based on it.
     */
    public int idleTicks;

    /**
     * Set to 2 by the single shot and counted down each update. While it is above zero, draw
     * overlays hitImage.
     */
    public int hitAnimTicks;
    /**
     * The single shot that is currently out. While it is non-null, weapon 0 neither fires nor
     * triggers the AI.
     */
    public Sprite weaponShot;
    /**
     * Becomes true on reaching segment 1, or through cycleWeapon. Until then fireWeapon returns
     * false and armWeapon leaves weaponState alone.
     */
    public boolean ready;
    /**
     * The AI fires only while this is true. It is cleared by initialize.
     */
    public boolean canFire;
    private boolean fireLocked;

    /**
     * Each shot adds idleTicks - 7 to it. The firing gate adds it to idleTicks, so a long wait
     * makes the next shot come sooner: firing at 10 adds 3, which allows the next shot at 4.
     */
    private int bumpScore;
    /**
     * The sprite the AI is steering towards. Its target field points back at this kart while it is
     * being chased, and is cleared when it is dropped.
     */
    private Sprite targetEffect;
    /**
     * Allows one search for a sprite to chase. It is re-armed at each crossing or correction, but
     * only while weaponState is 0.
     */
    private boolean seekPickup;
    /**
     * Set when a wall is hit while moving towards the target. Until the kart is back inside both
     * side lines, the AI follows the raw racing line between start lines.
     */
    private boolean brakingSlide;

    private int tickCount;

    private byte[] scratchA;
    private byte[] scratchB;

    /**
     * One image per kart type, laid out as a 4x4 grid of 24-pixel frames with one frame per
     * heading.
     */
    public static Image[] carImages;
    public static Image hitImage;
    /**
     * The script being run, the read position in it and the end flag, used by runScript and
     * stepScript.
     */
    private int scriptPos;
    private short[] script;
    private boolean scriptDone;

    /**
     * Creates a kart of the given type.
     */
    public Kart(int type) {
        this.scratchA = new byte[50];
        this.scratchB = new byte[50];
        // Only the type is set here. initialize must run before update, because it sets the rates,
        // topSpeed and all track progress fields.
        this.type = type;
    }

    /**
     * Reset kart to starting position with given facing angle.
     */
    public void initialize(int x, int y, int angle) {
        posX = prevX = x;
        posY = prevY = y;
        this.angle = angle;
        velX = prevVelX = 0;
        velY = prevVelY = 0;
        speed = 0;
        spinAngle = 0;
        spin = 0;
        cameraOffsetY = 0;
        cameraOffsetX = 0;
        throttle = brakeForce = 0;
        steerMode = 1;
        steerCounter = 3;
        segmentsPassed = 0;
        // With lap at -1 and segmentIndex on the last segment, the first crossing of segment 0's
        // line counts as lap 0.
        lap = -1;
        segmentIndex = trackLength - 1;
        skipCheckpoint = false;
        distanceToSegmentEnd = 0;
        finished = false;
        pendingPoints = 0;
        // currentRank is copied from racePosition, so racePosition should be set before initialize
        // is called.
        currentRank = racePosition;
        ticksInRank = 0;
        pendingRank = currentRank;
        rankConfirmTicks = 4;
        collisionSide = -1;
        bumpTicks = 0;
        stunTicks = 0;
        tintCode = -1;
        racingLineOverride = -1;
        collidedWith = null;
        fireLocked = false;
        hitAnimTicks = 0;
        idleTicks = 0;
        weaponState = 0;
        weaponShot = null;
        canFire = false;
        ready = false;
        bumpScore = 0;
        targetEffect = null;
        seekPickup = false;
        brakingSlide = false;
        accelRate = accelByType[type];
        frictionRate = frictionByType[type];
        topSpeed = 0;
        {
            // Simulate full throttle until speed stops rising; keep the peak
            int iter = 0;
            // For type 0 (accel 190, friction -50), the first pass goes from 0 to 11. The second
            // pass gives v = -550, and -550 >> 12 = -1, so speed goes from 11 to 21. The gains
            // shrink from there until they stop.
            do {
                // Each pass applies one tick of full throttle: drag grows with speed (-36 per 16
                // units) plus the type's friction, so the loop stops once the net gain is no
                // longer positive and topSpeed keeps the highest speed reached.
                int v = (-36 * (iter >> 4) + frictionRate) * iter;
                iter += (accelRate >> 4) + (v >> 12);
            } while (iter > topSpeed && (topSpeed = iter) != 0);
        }
        // Keeps 230/256 of the top speed; for example, 100 becomes 89.
        scaledTopSpeed = (topSpeed * 230) >> 8;
    }

    /**
     * Updates the rank; a new rank is taken only after it has been reported
     * repeatedly.
     */
    public void trackRank(int rank) {
        // The current rank resets the count; a different rank must arrive four times in a row
        // before currentRank takes it, and any third value restarts the count.
        if (rank == currentRank) {
            pendingRank = currentRank;
            rankConfirmTicks = 4;
        } else if (rank == pendingRank) {
            rankConfirmTicks--;
            if (rankConfirmTicks <= 0) {
                currentRank = rank;
                // ticksInRank restarts, so AI weapon 2 must see four more forward crossings before
                // it fires at karts ahead.
                ticksInRank = 0;
            }
        } else if (rank != pendingRank) {
            pendingRank = rank;
            rankConfirmTicks = 4;
        }
    }

    /** Steer direction code: 0 and 2 turn, 1 keeps straight */
    public void applySteer(int steer) {
        // A bumped kart cannot steer. While reversing, codes 0 and 2 swap, so the same input turns
        // the kart the opposite way.
        if (bumpTicks > 0) {
            steer = 1;
        } else if (throttle == -90) {
            steer = 2 - steer;
        }
        // A new direction restarts the count, so the first heading step comes on the third call.
        // Starting from 3, the calls count down 2, 1, 0 and the kart rotates.
        if (steer != steerMode) {
            steerCounter = 3;
            steerMode = steer;
        }
        if (steerMode != 1 && (--steerCounter <= 0)) {
            steerCounter = 3;
            rotateHeading(steer);
        }
    }

    private void rotateHeading(int dir) {
        int nvX, nvY;
        // Code 0 lowers the angle and any other code raises it. The velocity is turned by about
        // one heading step using 237 and 97 or 98 per 256, so momentum follows the new heading.
        if (dir == 0) {
            angle--;
            nvX = (velX * 237 + velY * 98) >> 8;
            nvY = (velY * 237 - velX * 97) >> 8;
        } else {
            angle++;
            nvX = (velX * 237 - velY * 97) >> 8;
            nvY = (velY * 237 + velX * 98) >> 8;
        }
        // While bumpTicks is set, the heading turns but the velocity does not, so the kart keeps
        // sliding in its old direction.
        if (bumpTicks == 0) {
            velX = nvX;
            velY = nvY;
        }
        // The angle wraps to stay within 0 to 15, matching the 16-entry tables.
        if (angle < 0) {
            angle = 15;
        }
        if (angle >= 16) {
            angle = 0;
        }
    }

    public void accelerate() {
        // Setting throttle cancels any brake force.
        throttle = accelRate;
        brakeForce = 0;
    }

    public void brake() {
        // For mode 0 with forward throttle, the first brake only lifts the throttle. Later calls
        // apply brake force and test for reverse.
        if (mode == 0 && throttle > 0) {
            throttle = 0;
        } else {
            brakeForce = -450;
            reverse();
        }
    }

    public void reverse() {
        // Both checks pass when each velocity component is zero or points against the forward
        // vector (sp, -cp). That means the kart is stopped or rolling backwards relative to its
        // heading.
        int sp = sinTable[angle];
        int cp = cosTable[angle];
        boolean sidewaysMatch = (velX >= 0 && sp <= 0) || (velX <= 0 && sp >= 0);
        boolean upMatch = (velY >= 0 && cp >= 0) || (velY <= 0 && cp <= 0);
        // At heading 0 with the kart at rest, both checks hold, so a mode 0 kart switches to
        // throttle -90. The brake is dropped so it does not fight the reverse thrust.
        if (sidewaysMatch && upMatch) {
            if (mode == 0) {
                throttle = -90;
            }
            brakeForce = 0;
        }
    }

    /**
     * Advances the kart by one tick; AI karts (mode 1) also steer, pick a
     * target and fire.
     */
    public void update(RaceScreen screen) {
        if (mode == 0) {
        }
        boolean checkpointAdvanced = false; // set when the kart crossed a segment line
        // The forward crossing is tested first, and the backward one only if there was none. The
        // index therefore moves at most one segment per update.
        if (advanceSegment(false)) {
            // Arriving on segment 0 counts a lap. onLap is not called when this crossing only
            // undoes an earlier backward crossing, or once the kart has finished.
            if (segmentIndex == 0) {
                lap++;
                if (skipCheckpoint) {
                    skipCheckpoint = false;
                } else if (!finished) {
                    screen.onLap(this, lap);
                }
            } else if (segmentIndex == 1) {
                // Reaching segment 1 arms weapons through ready.
                ready = true;
            }
            idleTicks++;
            ticksInRank++;
            segmentsPassed++;
            checkpointAdvanced = true;
        } else if (advanceSegment(true)) {
            // Backing from segment 0 onto the last segment takes a lap away only once, and
            // skipCheckpoint blocks a second removal.
            if (segmentIndex == trackLength - 1 && !skipCheckpoint) {
                skipCheckpoint = true;
                lap--;
            }
            segmentsPassed--;
            checkpointAdvanced = true;
        }

        // The o values are the current segment's start line and the n values are the next
        // segment's start line.
        int ox1 = trackX1[segmentIndex];
        int oy1 = trackY1[segmentIndex];
        int ox2 = trackX2[segmentIndex];
        int oy2 = trackY2[segmentIndex];
        int next = segmentIndex + 1;
        if (next >= trackLength) {
            next = 0;
        }
        int nx1 = trackX1[next];
        int ny1 = trackY1[next];
        int nx2 = trackX2[next];
        int ny2 = trackY2[next];
        // (ix, iy) is the racing-line point on the next start line, t/256 of the way from its
        // first end; for example, t = 128 gives the midpoint.
        int t = racingLineAt(next);
        int ix = ((nx1 + (((nx2 - nx1) * t) >> 8)));
        int iy = ((ny1 + (((ny2 - ny1) * t) >> 8)));
        int dx = posX - ((nx2 + nx1) >> 1);
        int dy = posY - ((ny2 + ny1) >> 1);
        // The result grows as the kart nears the next line, so it works as progress along the
        // segment. A segment 800 long with the kart 300 from the next line's midpoint gives 500.
        distanceToSegmentEnd = segmentLength[segmentIndex] - RaceScreen.approxDistance(dx, dy);
        int lnx = segmentDirX[segmentIndex];
        int lny = segmentDirY[segmentIndex];
        int rnx = nextDirX[segmentIndex];
        int rny = nextDirY[segmentIndex];
        int dxO = posX - ox1;
        int dyO = posY - oy1;
        int dxD = posX - nx2;
        int dyD = posY - ny2;
        // Interpolates the kart's position between the segment's two side lines as a 0-256
        // fraction.
        int alpha = ((((dyO * lnx - dxO * lny) << 8)) / ((dyO * lnx - dxO * lny) + (dxD * rny - dyD * rnx)));
        // The AI chooses one aim point in priority order. First comes the braking-slide path, then
        // a chase override, then a correction when the kart is outside a side line, then a
        // correction for where the kart will be three ticks ahead. If none applies, it looks ahead
        // along the track.
        if (mode == 1) {
            int cosA = cosTable[angle];
            int sinA = sinTable[angle];
            // This sets how well aligned the kart must be before it accelerates. 0 allows any
            // target in front, while cosTable[2] and cosTable[1] demand two steps or one step of
            // heading.
            int threshCos = 0;
            boolean correcting = false;
            boolean aimFixed = false;
            // Slides the target from the current line's racing point to the next line's racing
            // point in proportion to progress. Halfway through a segment, the target is midway
            // between the two.
            if (brakingSlide) {
                int t0 = racingLineAt(segmentIndex);
                int cx1 = ((ox1 + (((ox2 - ox1) * t0) >> 8)));
                int cy1 = ((oy1 + (((oy2 - oy1) * t0) >> 8)));
                int sl = segmentLength[segmentIndex];
                targetX = cx1 + (((ix - cx1) * distanceToSegmentEnd / sl));
                targetY = cy1 + (((iy - cy1) * distanceToSegmentEnd / sl));
                correcting = true;
                aimFixed = true;
                checkpointAdvanced = true;
            }
            // An override makes racingLineAt return the override value, so (ix, iy) already sits
            // at the chased fraction.
            if (!correcting && racingLineOverride >= 0) {
                targetX = ix;
                targetY = iy;
                aimFixed = true;
            }
            if (!aimFixed || brakingSlide) {
                // A negative cross product means the kart is outside the line through the
                // segment's first corner. It then aims straight at the next line's racing point
                // and must line up within two heading steps before it accelerates.
                if (dyO * lnx - dxO * lny < 0 && !aimFixed) {
                    targetX = ix;
                    targetY = iy;
                    threshCos = cosTable[2];
                    correcting = true;
                    aimFixed = true;
                    checkpointAdvanced = true;
                }
                if (dxD * rny - dyD * rnx < 0 && !aimFixed) {
                    targetX = ix;
                    targetY = iy;
                    threshCos = cosTable[2];
                    correcting = true;
                    aimFixed = true;
                    checkpointAdvanced = true;
                }
                // The slide ends only once the kart is strictly inside both side lines.
                if (brakingSlide && dyO * lnx - dxO * lny > 0 && dxD * rny - dyD * rnx > 0) {
                    brakingSlide = false;
                }
            }
            if (!aimFixed) {
                // Uses the position three ticks ahead at the current velocity, so the kart
                // corrects before it leaves the track, with the stricter one-step alignment.
                int ahX = posX + 3 * velX;
                int ahY = posY + 3 * velY;
                if ((ahY - oy1) * lnx - (ahX - ox1) * lny < 0) {
                    targetX = ix;
                    targetY = iy;
                    threshCos = cosTable[1];
                    correcting = true;
                    aimFixed = true;
                    checkpointAdvanced = true;
                }
                if ((ahX - nx2) * rny - (ahY - ny2) * rnx < 0) {
                    targetX = ix;
                    targetY = iy;
                    threshCos = cosTable[1];
                    correcting = true;
                    aimFixed = true;
                    checkpointAdvanced = true;
                }
            }
            // Any segment crossing or correction drops the chased sprite and releases it. A new
            // search is allowed only while the kart holds no weapon.
            if (checkpointAdvanced) {
                if (targetEffect != null) {
                    targetEffect.target = null;
                }
                targetEffect = null;
                seekPickup = weaponState == 0;
            }
            if (!aimFixed) {
                // Aim at a point further along the track the faster the kart goes
                int lookahead = 4 * topSpeed + 5 * speed + distanceToSegmentEnd;
                int idx = segmentIndex;
                // The lookahead is measured from the current segment's start, so it includes the
                // progress already made. For example, topSpeed 100, speed 60 and progress 200 give
                // 900. Whole segment lengths are then subtracted until the remainder fits inside
                // one segment.
                while (lookahead > 0) {
                    if (idx >= trackLength) {
                        idx = 0;
                    }
                    int sl = segmentLength[idx];
                    if (lookahead < sl) {
                        int tFr = racingLineAt(idx);
                        int ax1 = trackX1[idx];
                        int ay1 = trackY1[idx];
                        int ax2 = trackX2[idx];
                        int ay2 = trackY2[idx];
                        int bx1 = ((ax1 + (((ax2 - ax1) * tFr) >> 8)));
                        int by1 = ((ay1 + (((ay2 - ay1) * tFr) >> 8)));
                        int idx2 = idx + 1;
                        if (idx2 >= trackLength) {
                            idx2 = 0;
                        }
                        racingLineAt(idx2);
                        int cx1 = trackX1[idx2];
                        int cy1 = trackY1[idx2];
                        int cx2 = trackX2[idx2];
                        int cy2 = trackY2[idx2];
                        int dx2 = ((cx1 + (((cx2 - cx1) * tFr) >> 8)));
                        int dy2 = ((cy1 + (((cy2 - cy1) * tFr) >> 8)));
                        // The target lies the remaining fraction of the way from this segment's
                        // racing point to the next line's point at the same fraction.
                        targetX = bx1 + (((dx2 - bx1) * lookahead / sl));
                        targetY = by1 + (((dy2 - by1) * lookahead / sl));
                        lookahead = 0;
                    } else {
                        lookahead -= sl;
                    }
                    idx++;
                }
            }
            // toTargetX and toTargetY keep the offset to the track target, even when the aim below
            // switches to a sprite.
            int aimX = toTargetX = targetX - posX;
            int aimY = toTargetY = targetY - posY;
            // The search runs once per allowance, and seekPickup is cleared whether or not a
            // sprite was found.
            if (!correcting && targetEffect == null && seekPickup) {
                targetEffect = Sprite.findNearest(this, screen, 0, 4);
                if (targetEffect != null) {
                    targetEffect.target = this;
                }
                seekPickup = false;
            }
            if (!correcting && targetEffect != null) {
                int evx = targetEffect.posX - posX;
                int evy = targetEffect.posY - posY;
                // The sprite is chased only while it lies within three heading steps of the track
                // target. The test is the dot product against both lengths times 98/256. Otherwise
                // it is released.
                if (toTargetX * evx + toTargetY * evy >= RaceScreen.approxDistance(evx, evy)
                        * RaceScreen.approxDistance(toTargetX, toTargetY) * cosTable[3] >> 8) {
                    aimX = evx;
                    aimY = evy;
                    threshCos = cosTable[2];
                } else {
                    targetEffect.target = null;
                    targetEffect = null;
                }
            }
            // Each comparison tests how far the aim lies along the heading against the aim's
            // length times a cosine. Steering starts once the aim is more than one step off.
            int dist = RaceScreen.approxDistance(aimX, aimY);
            boolean pastNear = sinA * aimX - cosA * aimY < dist * cosTable[1];
            boolean pastMed = sinA * aimX - cosA * aimY < dist * threshCos;
            boolean steep = sinA * aimX - cosA * aimY < dist * cosTable[4];
            if (pastNear) {
                // Despite its name, this is the sideways component: it is positive when the aim
                // lies to the right, which is +X at heading 0. In that case code 2 turns towards
                // it, and otherwise code 0 does.
                int fwd = aimX * cosA + aimY * sinA;
                if (fwd < 0) {
                    applySteer(0);
                } else {
                    applySteer(2);
                }
            }
            // An aim behind the kart brakes it. If the aim is within the threshold, the kart
            // accelerates, and between the two it coasts, because the throttle is cleared after
            // each non-player update.
            if (steep) {
                brake();
            } else if (!pastMed) {
                accelerate();
            }
            // Recomputed every tick from the kart ahead, so the override lasts only while a kart
            // is found.
            racingLineOverride = -1;
            Kart kChase = screen.findCarAhead(this, 0, 2);
            if (kChase != null) {
                racingLineOverride = kChase.tintCode;
                // Values above 128 become v/4 + 8v, so 130 gives 1072. Lower values are mirrored
                // around 255, transformed the same way and mirrored back. racingLineAt ignores
                // negative results.
                if (racingLineOverride < 0 || racingLineOverride > 255) {
                    racingLineOverride = -1;
                } else if (racingLineOverride > 128) {
                    racingLineOverride = (racingLineOverride >> 2) + (racingLineOverride << 3);
                } else {
                    racingLineOverride = 255 - racingLineOverride;
                    racingLineOverride = (racingLineOverride >> 2) + (racingLineOverride << 3);
                    racingLineOverride = 255 - racingLineOverride;
                }
            }
            // No shot is fired while the kart is bumped or finished, or until idleTicks plus
            // bumpScore reaches 7.
            boolean shouldFire = canFire;
            if (shouldFire && (bumpTicks > 0 || finished || idleTicks + bumpScore < 7)) {
                shouldFire = false;
            }
            if (shouldFire) {
                // Each weapon has its own trigger. A single shot fires when a kart is near the
                // point seven ticks ahead. Weapon 1 fires when a kart is behind or after more than
                // six crossings. Weapons 2, 3 and 4 wait for a kart ahead or for exactly 20
                // crossings.
                switch (weaponState) {
                    case 0:
                        if (weaponShot == null && screen.findCarNear(this,
                                posX + 7 * (velX + cosTimes192[angle]),
                                posY + 7 * (velY + sinTimes192[angle]), 7, 921600) != null) {
                            fireWeapon(screen);
                        }
                        break;
                    case 1:
                        if (screen.findCarBehind(this) != null) {
                            fireWeapon(screen);
                            break;
                        }
                        if (idleTicks > 6) {
                            fireWeapon(screen);
                        }
                        break;
                    case 2:
                        if (ticksInRank >= 4) {
                            if (screen.findCarAhead(this, 1, 3) != null) {
                                fireWeapon(screen);
                            }
                            break;
                        }
                        if (idleTicks == 20) {
                            fireWeapon(screen);
                        }
                        break;
                    case 3:
                    case 4:
                        if (idleTicks == 20) {
                            fireWeapon(screen);
                            break;
                        }
                        if (currentRank > 0) {
                            // Fires when the kart ranked just ahead is on the same segment. A
                            // leader compares itself with the kart in second place instead.
                            if (screen.rankedCar(currentRank - 1).segmentIndex == segmentIndex) {
                                fireWeapon(screen);
                            }
                            break;
                        }
                        if (currentRank == 0 && screen.rankedCar(1).segmentIndex == segmentIndex) {
                            fireWeapon(screen);
                        }
                        break;
                }
            }
            // Rates start from the type tables and gain one step per handicap point. Because the
            // drag values are negative, a positive handicap makes the kart accelerate harder and
            // drag less.
            accelRate = accelByType[type];
            frictionRate = frictionByType[type];
            int handicap = baseHandicapByType[type];
            // Take type 0 at racePosition 0 and currentRank 3, with the player ranked 1: that
            // gives 1 + 2 + 3 + 3 = 9. If the kart ahead has passed 12 segments and this one 8,
            // the clamped gap of 3 brings the total to 12. accelRate then becomes 190 + 120 = 310
            // and frictionRate becomes -50 + 36 = -14.
            if (racePosition < 2) {
                handicap += 2;
            } else if (racePosition < 4) {
                handicap++;
            } else if (racePosition > 5) {
                handicap--;
            }
            if (racePosition - currentRank > 1) {
                handicap--;
            } else if (racePosition - currentRank < -2) {
                handicap += 3;
            } else if (racePosition - currentRank < 0) {
                handicap += 2;
            }
            if (screen.player.currentRank - currentRank > 3) {
                handicap--;
            }
            if (screen.player.currentRank - currentRank < 0) {
                handicap += 3;
            }
            if (currentRank > 0) {
                // The segment count gap to the kart ranked just ahead, clamped to -3..9.
                int behind = screen.rankedCars[currentRank - 1].segmentsPassed - (segmentsPassed + 1);
                if (behind > 9) {
                    behind = 9;
                } else if (behind < -3) {
                    behind = -3;
                }
                handicap += behind;
            }
            accelRate += accelStep[type] * handicap;
            frictionRate += frictionStep[type] * handicap;
        }
        // The brake is rechecked every tick, so a braking player kart switches to reverse as soon
        // as it stops.
        if (mode == 0 && brakeForce < 0) {
            reverse();
        }
        // Drag grows by 36 for every 16 units of speed. Terrain and wall drag are added on top.
        int speedDrag = -36;
        int drag = 0;
        int pixelX = (posX >> 4);
        int pixelY = (posY >> 4);
        int k = 8;
        while (k > 0) {
            // Java evaluates the arguments from left to right, so odd indices give X and even
            // indices give Y. The four probes sit at the corners 9 pixels out, and negative tiles
            // are skipped. Each remaining probe adds the terrain penalty times 16 to the drag; a
            // penalty of 3 on two probes adds -96.
            int tile = screen.tileAt(pixelX + probeOffsets[--k], pixelY + probeOffsets[--k]);
            if (tile < 0) {
                continue;
            }
            drag -= terrainPenalty[tile] << 4;
        }
        // A wall hit from bounceOffWall zeroes velX for odd sides and velY for even sides, and
        // adds heavy drag.
        if (collisionSide >= 0) {
            if ((collisionSide & 1) > 0) {
                velX = 0;
            } else {
                velY = 0;
            }
            drag -= 2500;
        }
        prevVelX = velX;
        prevVelY = velY;
        int cosA = cosTable[angle];
        int sinA = sinTable[angle];
        int thrustX = (sinA * throttle);
        int thrustY = (-(cosA * throttle));
        int brakeX = (sinA * brakeForce);
        int brakeY = (-(cosA * brakeForce));
        // An axis that is already at rest gets no brake push, so braking cannot drive the kart
        // backwards along it.
        if (velX == 0) {
            brakeX = 0;
        }
        if (velY == 0) {
            brakeY = 0;
        }
        // rawDrift is the velocity along the heading times 256. driftX and driftY are that forward
        // part of the velocity, and dlX and dlY below are the sideways rest.
        int rawDrift = (velX * sinA - velY * cosA);
        int driftX = (rawDrift * sinA >> 16);
        int driftY = (rawDrift * (-cosA) >> 16);
        // At speed 160 with no terrain, the factor is -36 × 10 = -360, applied to each velocity
        // component.
        int aX = (speedDrag * (speed >> 4) + drag) * velX;
        int aY = (speedDrag * (speed >> 4) + drag) * velY;
        if (bumpTicks == 0) {
            aX += frictionRate * driftX;
            aY += frictionRate * driftY;
        } else {
            aX += (frictionRate * driftX >> 1);
            aY += (frictionRate * driftY >> 1);
        }
        if (stunTicks > 0) {
            stunTicks--;
        }
        if (bumpTicks > 0) {
            bumpTicks--;
        }
        int dlX = velX - driftX;
        int dlY = velY - driftY;
        // Spin values of 1 or 2 are zeroed because the decay below would never reduce them: 2 ×
        // 120 >> 8 is 0.
        if (spin > 0 && spin < 3) {
            spin = 0;
        } else if (spin < 0 && spin > -3) {
            spin = 0;
        }
        // Without stun, the sideways slip is removed at once and the kart moves where it points.
        // When stunned, only about 120/4096 of the slip is removed per tick, and spin decays at
        // half the rate: spin 80 drops by 18 instead of 37.
        if (stunTicks == 0) {
            velX -= dlX;
            velY -= dlY;
            spin -= (spin * 120) >> 8;
        } else {
            aX += -120 * dlX;
            aY += -120 * dlY;
            spin -= (spin * 60) >> 8;
        }
        if (bumpTicks == 0) {
            aX += thrustX + brakeX;
            aY += thrustY + brakeY;
        }
        // The shift is applied to the magnitude so that negative values round towards zero as
        // positive ones do. An aX of -5000 gives -1 this way, where -5000 >> 12 would give -2.
        if (aX < 0) {
            velX -= (-aX) >> 12;
        } else {
            velX += aX >> 12;
        }
        if (aY < 0) {
            velY -= (-aY) >> 12;
        } else {
            velY += aY >> 12;
        }
        // While braking, an axis whose velocity changes sign is stopped at zero rather than
        // reversing.
        if (brakeForce != 0 && ((velX > 0 && prevVelX < 0) || (velX < 0 && prevVelX > 0))) {
            velX = 0;
        }
        if (brakeForce != 0 && ((velY > 0 && prevVelY < 0) || (velY < 0 && prevVelY > 0))) {
            velY = 0;
        }
        speed = RaceScreen.approxDistance(velX, velY);
        move();
        // Karts in modes other than 0 must be given input again on every tick.
        if (mode != 0) {
            throttle = brakeForce = 0;
        }
        // Clearing these lets the next bounceOffWall and collideWith calls start fresh, and ends
        // the collision skip from collideWith.
        collisionSide = -1;
        collidedWith = null;
        if (hitAnimTicks > 0) {
            hitAnimTicks--;
        }
        tickCount++;
    }

    /**
     * Fraction (of 256) along a segment's start line that the kart aims for.
     */
    private int racingLineAt(int segIdx) {
        // cpFlags holds the racing-line fraction in halves; grip classes below 3 pull it a quarter
        // of the way towards 0 and classes above 3 pull it a quarter of the way towards 256.
        int base = cpFlags[segIdx] << 1;
        // Player karts and sliding AI karts use the stored fraction as it is. For example, cpFlags
        // 100 gives base 200, which grip 2 shifts to 150 and grip 5 to 214.
        if (mode != 0) {
            if (brakingSlide) {
                return base;
            }
            if (racingLineOverride >= 0) {
                return racingLineOverride;
            }
            if (gripByType[type] < 3) {
                base -= base >> 2;
            } else if (gripByType[type] > 3) {
                base += (256 - base) >> 2;
            }
            return base;
        }
        return base;
    }

    private void move() {
        prevX = posX;
        prevY = posY;
        posX += velX;
        posY += velY;
        // Turns at most one heading step per move, so a large spin keeps spinAngle above 16 across
        // several ticks. Spin 80 turns the heading once and carries 64 into the next move.
        spinAngle += spin;
        if (spinAngle > 16) {
            rotateHeading(2);
            spinAngle -= 16;
        } else if (spinAngle < -16) {
            rotateHeading(0);
            spinAngle += 16;
        }
    }

    /**
     * The kart belongs to segment i while it is on or past line i and before line i+1. Standing
     * exactly on a line counts as past it.
     */
    public boolean advanceSegment(boolean backward) {
        boolean crossed = false;
        int nextSeg = segmentIndex;
        if (!backward) {
            nextSeg++;
            if (nextSeg >= trackLength) {
                nextSeg = 0;
            }
        }
        int sx = trackX1[nextSeg];
        int sy = trackY1[nextSeg];
        int ex = trackX2[nextSeg];
        int ey = trackY2[nextSeg];
        // The backward test uses the current segment's own start line with the direction reversed.
        // This makes it the exact negation of the forward test for that line, so strictly negative
        // means behind it.
        if (backward) {
            int dx = sx - ex;
            int dy = sy - ey;
            crossed = (sx - posX) * dy - (sy - posY) * dx < 0;
        } else {
            int dx = ex - sx;
            int dy = ey - sy;
            crossed = (posX - sx) * dy - (posY - sy) * dx >= 0;
        }
        if (crossed) {
            if (backward) {
                segmentIndex--;
                if (segmentIndex < 0) {
                    segmentIndex = trackLength - 1;
                }
            } else {
                segmentIndex = nextSeg;
            }
        }
        return crossed;
    }

    /**
     * Tile wall collision.
     */
    public boolean bounceOffWall(RaceScreen screen) {
        // A kart whose previous position lies in a wall too came in by no edge: it is pushed out
        // once, then waits for its next update to clear collisionSide, else it goes to and fro.
        if (velX == 0 && velY == 0
                || collisionSide >= 0 && (screen.tileAt(prevX >> 4, prevY >> 4) & 0x80) != 0) {
            // A kart at rest, or one re-entering from inside a wall, is left to the existing
            // collision state.
            return false;
        }
        boolean collision = false;
        // The tiles are 24 pixels square. After the modulo, cellX and cellY are the pixel offsets
        // inside the wall tile.
        int cellX = (posX >> 4) + 0;
        int cellY = (posY >> 4) + 0;
        int tile = screen.tileAt(cellX, cellY);
        if ((tile & 0x80) != 0) {
            int dx = posX - prevX;
            int dy = posY - prevY;
            if (cellX < 0) {
                cellX += 24;
            }
            if (cellY < 0) {
                cellY += 24;
            }
            cellX %= 24;
            cellY %= 24;
            // Pick the crossed tile edge from the movement direction; offsets
            // become relative to the far edge when moving towards it
            int hit;
            // The edge is picked by comparing the entry offset with the movement slope. Side 0 is
            // the top edge, 1 the right, 2 the bottom and 3 the left. Moving right and down at
            // equal rates from offset (2, 10) gives 2 < 10, so the left edge.
            if (dx > 0) {
                if (dy > 0) {
                    hit = (cellX * dy < cellY * dx) ? 3 : 0;
                } else {
                    cellY -= 24;
                    hit = (cellX * dy < cellY * dx) ? 2 : 3;
                }
            } else {
                cellX -= 24;
                if (dy > 0) {
                    hit = (cellX * dy < cellY * dx) ? 0 : 1;
                } else {
                    cellY -= 24;
                    hit = (cellX * dy < cellY * dx) ? 1 : 2;
                }
            }
            int retract;
            // Move back along the path and push out through the crossed edge
            switch (hit) {
                case 0:
                    if (dy == 0)
                        dy = 1;
                    // retract is how much of the step is kept along the edge, in 256ths, less a
                    // margin of 32. With dy = 64 and cellY = 2 it is 256 - (32 + 128) = 96, and
                    // the kart then moves 48 units to sit one pixel outside the edge.
                    retract = 256 - ((32 + ((cellY << 12) / dy)));
                    posX = prevX + (((posX - prevX) * retract) >> 8);
                    posY -= (cellY + 1) << 4;
                    break;
                case 1:
                    if (dx == 0)
                        dx = -1;
                    retract = 256 - ((32 + ((cellX << 12) / dx)));
                    posY = prevY + (((posY - prevY) * retract) >> 8);
                    posX -= (cellX - 1) << 4;
                    break;
                case 2:
                    if (dy == 0)
                        dy = -1;
                    retract = 256 - ((32 + ((cellY << 12) / dy)));
                    posX = prevX + (((posX - prevX) * retract) >> 8);
                    posY -= (cellY - 1) << 4;
                    break;
                case 3:
                    if (dx == 0)
                        dx = 1;
                    retract = 256 - ((32 + ((cellX << 12) / dx)));
                    posY = prevY + (((posY - prevY) * retract) >> 8);
                    posX -= (cellX + 1) << 4;
                    break;
            }
            // A wall hit ends any stun, bump and spin.
            stunTicks = 0;
            bumpTicks = 0;
            spin = 0;
            // A hit made while moving towards the AI target starts brakingSlide; a tile value of
            // -1 does not.
            if (dx * toTargetX + dy * toTargetY > 0 && tile != -1) {
                brakingSlide = true;
            }
            collision = true;
            collisionSide = hit;
        }
        return collision;
    }

    /** Car-vs-car collision. Returns true if collision occurred. */
    public boolean collideWith(Kart partner) {
        // ghostCheat lets a mode 0 kart pass through other karts in either role.
        if (mode == 0 && RaceScreen.ghostCheat) {
            return false;
        }
        if (partner.mode == 0 && RaceScreen.ghostCheat) {
            return false;
        }
        boolean collided = false;
        int ox = partner.posX;
        int oy = partner.posY;
        int dist = RaceScreen.approxDistance(ox - posX, oy - posY);
        // 320 is the contact distance; a kart that already collided is skipped until the end of
        // its next update clears collidedWith, so a pile-up of three ends after a few pushes.
        if (dist < 320) {
            if (collidedWith != null) {
                return false;
            }
            int ox0 = partner.prevX;
            int oy0 = partner.prevY;
            int dMax = RaceScreen.approxDistance(ox0 - prevX, oy0 - prevY);
            // Bumping dMax when the distances are equal keeps the divisor below from being zero.
            if (dMax == dist) {
                dMax++;
            }
            // Both karts step back to where they were 320 apart, plus a margin. For example, a
            // previous distance of 400 and a current one of 240 give 32 + 128 = 160, so frac is 96
            // and each kart keeps 96/256 of its last step.
            int frac = 256 - ((32 + ((320 - dist) << 8) / (dMax - dist)));
            posX = prevX + (((posX - prevX) * frac) >> 8);
            posY = prevY + (((posY - prevY) * frac) >> 8);
            ox0 = ((ox0 + (((ox - ox0) * frac) >> 8)));
            oy0 = ((oy0 + (((oy - oy0) * frac) >> 8)));
            int collX = (posX + ox0) >> 1;
            int collY = (posY + oy0) >> 1;
            int vox = partner.velX;
            int voy = partner.velY;
            // Each kart keeps a quarter of its own velocity and takes half of the other's. If this
            // kart moves at 64 and the partner is at rest, they end up at 16 and 32.
            partner.velX = (vox * 8 + velX * 16) >> 5;
            partner.velY = (voy * 8 + velY * 16) >> 5;
            velX = (velX * 8 + vox * 16) >> 5;
            velY = (velY * 8 + voy * 16) >> 5;
            // Each kart is pushed away from the contact midpoint by a fifth of its offset from it.
            velX += 32 * (posX - collX) / 160;
            velY += 32 * (posY - collY) / 160;
            stunTicks = 10;
            partner.velX += 32 * (ox0 - collX) / 160;
            partner.velY += 32 * (oy0 - collY) / 160;
            partner.stunTicks = 10;
            partner.posX = ox0;
            partner.posY = oy0;
            // Marking both karts makes the reverse call, partner.collideWith(this), skip the same
            // contact in the same tick.
            collidedWith = partner;
            partner.collidedWith = this;
            collided = true;
        }
        return collided;
    }

    public boolean fireWeapon(RaceScreen screen) {
        if (!ready) {
            return false;
        }
        // The shot starts at the centre of the 12-pixel hitImage box that draw places at the
        // sprite offsets, measured from the kart's frame corner.
        int hOx = (posX + (16 * (spriteOffsetX[angle] + 6 - 12)));
        int hOy = (posY + (16 * (spriteOffsetY[angle] + 6 - 14)));
        switch (weaponState) {
            case 0: {
                // Only one single shot can be out at a time. It moves at 192 along the heading
                // plus the kart's own velocity.
                if (weaponShot != null) {
                    return false;
                }
                weaponShot = Sprite.acquire(2, screen);
                weaponShot.start(hOx, hOy, this);
                weaponShot.velX = (velX + cosTimes192[angle]);
                weaponShot.velY = (velY + sinTimes192[angle]);
                hitAnimTicks = 2;
            }
                break;
            case 1:
                // Spawns a type 1 sprite at the kart's position with no velocity set here.
                Sprite.acquire(1, screen).start(posX, posY, this);
                break;
            case 2: {
                // Moves at 256 along the heading plus the kart's velocity, and its frame follows
                // the heading.
                Sprite bs = Sprite.acquire(3, screen);
                bs.start(hOx, hOy, this);
                bs.velX = (velX + cosTimes256[angle]);
                bs.velY = (velY + sinTimes256[angle]);
                bs.setFrame(angle);
            }
                break;
            case 3: {
                int i = 10;
                while (--i >= 0) {
                    Sprite rs = Sprite.acquire(4, screen);
                    // Ten sprites are placed on a ring around a point ten ticks ahead of the kart,
                    // shifted by 45 × 64 on both axes. The radius is dist × spread / 256 pixels,
                    // so 254 at dist 60 is about 59 pixels.
                    int cx = ((velX * 10)) + posX - 45 * 64;
                    int cy = ((velY * 10)) + posY - 45 * 64;
                    int dist = 30 + GameCanvas.randomInt(60);
                    rs.start(cx + (((spreadX[i] * dist) << 4) >> 8),
                            cy + (((spreadY[i] * dist) << 4) >> 8),
                            this);
                    rs.velX = 288;
                    rs.velY = 288;
                }
            }
                break;
            case 4: {
                int j = 0;
                int angleOff = 0;
                // Eight sprites leave two heading steps apart, covering all 16 headings. The shift
                // applies to the sum of the kart's velocity and the outward push.
                while (j < 8) {
                    Sprite mi = Sprite.acquire(7, screen);
                    mi.start(posX, posY, this);
                    mi.velX = (velX + 288 * sinTable[angleOff]) >> 8;
                    mi.velY = (velY - 288 * cosTable[angleOff]) >> 8;
                    mi.setFrame(8 + j);
                    j++;
                    angleOff += 2;
                }
                // The event is sent once for the whole ring, after the eight sprites.
                screen.sendEvent(posX, posY, this);
            }
                break;
        }
        // weaponCheat keeps the current weapon after firing.
        if (!RaceScreen.weaponCheat) {
            weaponState = 0;
        }
        // A shot after 10 crossings adds 3, and one after 4 takes 3 away.
        bumpScore += idleTicks - 7;
        idleTicks = 0;
        fireLocked = false;
        return true;
    }

    /** Explosion knockback: close hits spin the kart, farther ones push it away */
    public void applyBlast(int x, int y, Kart owner) {
        // The owner is never hit by its own blast.
        if (owner == this) {
            return;
        }
        int dx = posX - x;
        int dy = posY - y;
        int distSq = dx * dx + dy * dy;
        // Within 480 units the kart spins and is stunned and bumped for 20 ticks, losing steering
        // and thrust. Between 480 and 960 it is pushed outwards: s falls from 128 to 0, so at r =
        // 720 it is 64.
        if (distSq < 480 * 480) {
            spin = 80;
            stunTicks = bumpTicks = 20;
        } else if (distSq < 960 * 960) {
            int r = RaceScreen.approxDistance(dx, dy);
            int s = (960 - r) * 128 / 480;
            velX += s * dx / r;
            velY += s * dy / r;
            stunTicks = 10;
        }
    }

    /** Shockwave push: applied within 1280 units */
    public void applyShockwave(int x, int y, Kart owner) {
        if (owner == this) {
            return;
        }
        int dx = posX - x;
        int dy = posY - y;
        if (dx * dx + dy * dy < 1280 * 1280) {
            int r = RaceScreen.approxDistance(dx, dy);
            // The push falls linearly from 256 at the centre to 0 at 1280; r = 640 gives 128.
            int s = (1280 - r) * 256 / 1280;
            velX += s * dx / r;
            velY += s * dy / r;
            stunTicks = 10;
        }
    }

    public void armWeapon(Sprite box) {
        if (ready) {
            // The row is chosen by currentRank, and each row's four weights add up to 16. The
            // third weapon has weight 0 in the rows for ranks 0 to 3.
            weaponState = 1 + GameCanvas.pickWeighted(weaponTable[currentRank], 16);
        }
        idleTicks = 0;
    }

    public void cycleWeapon() {
        // Steps through weapons 0 to 4 and wraps, and also sets ready.
        weaponState++;
        if (weaponState >= 5) {
            weaponState = 0;
        }
        ready = true;
    }

    public void draw(Graphics g) {
        // The frame is centred 12 pixels left of and 14 above the kart's pixel position. Column
        // angle&3 and row angle>>2 select the heading frame, and the clip shows only that 24x24
        // cell.
        int px = (posX >> 4) - 12;
        int py = (posY >> 4) - 14;
        int sx = ((angle & 3) * 24);
        int sy = ((angle >> 2) * 24);
        g.setClip(px, py, 24, 24);
        g.drawImage(carImages[type], (px - sx), (py - sy), 20);
        // The overlay is clipped to a 12x12 box at the same sprite offset that fireWeapon uses.
        if (hitAnimTicks > 0) {
            int ex = px + spriteOffsetX[angle];
            int ey = py + spriteOffsetY[angle];
            g.setClip(ex, ey, 6 * 2, 6 * 2);
            g.drawImage(hitImage, ex - 8, ey - 32, 20);
        }
    }

    // ══════════════════════════════════════════════════════════
    // ── Kart script VM ───────────────────────────────────────
    // Simple interpreter for automated car movement control.
    // ══════════════════════════════════════════════════════════

    private static final int CMD_STOP = 0;
    private static final int CMD_PLACE = 1;
    private static final int CMD_TURN = 2;
    private static final int CMD_MOVE = 3;
    private static final int CMD_MOVE_TO = 4;
    private static final int CMD_MOVE_SPIN = 5;
    private static final int CMD_MOVE_SPIN_TO = 6;

    /**
     * Runs the first command at once. After that, each stepScript call runs one command and then
     * moves the kart.
     */
    public void runScript(short[] script, RaceScreen screen) {
        this.script = script;
        scriptPos = 0;
        scriptDone = false;
        stepScript(screen);
    }

    public void stepScript(RaceScreen screen) {
        if (scriptDone) {
            return;
        }
        int pc = scriptPos;
        short cmd = script[pc++];
        // Moves use the current heading unless a spin command supplies its own facing.
        int facing = angle;
        switch (cmd) {
            case CMD_STOP:
                // Rewinds to the start, so a script with this command repeats instead of ending.
                scriptPos = 0;
                break;

            case CMD_PLACE: {
                short startX = script[pc++];
                short startY = script[pc++];
                short startAngle = script[pc++];
                // The command takes four shorts, with the position in pixels. initialize resets
                // all race state as well as the position.
                initialize(startX << 4, startY << 4, startAngle);
                scriptPos += 4;
            }
                break;

            case CMD_TURN: {
                short startAngle = script[pc++];
                // Keeps the position but resets all other state through initialize, with the new
                // heading.
                initialize(posX, posY, startAngle);
                scriptPos += 2;
            }
                break;

            case CMD_MOVE_SPIN_TO:
            case CMD_MOVE_SPIN: {
                // Reads spin and facing, so these commands are two shorts longer than their plain
                // forms.
                spin = script[pc++];
                facing = script[pc++];
                stunTicks = bumpTicks = 1;
            }
                // Fall through
            case CMD_MOVE_TO:
            case CMD_MOVE: {
                short speed = script[pc++];
                // The velocity comes from the speed and the facing, not from the kart's heading.
                velX = ((speed * sinTable[facing]) >> 8);
                velY = -(speed * cosTable[facing]) >> 8;
                // Plain CMD_MOVE and CMD_MOVE_SPIN never advance scriptPos, so they repeat on
                // every step.
                if (cmd != CMD_MOVE && cmd != CMD_MOVE_SPIN) {
                    int targetX = script[pc++] << 4;
                    int targetY = script[pc++] << 4;
                    int nx = posX + velX;
                    int ny = posY + velY;
                    // The target counts as reached when the next step would reach or pass it on
                    // either axis. For example, posX 100 with velX 30 and target 120 gives 130,
                    // which is past the target.
                    boolean hitX = (posX < targetX && nx >= targetX) || (posX > targetX && nx <= targetX);
                    boolean hitY = (posY < targetY && ny >= targetY) || (posY > targetY && ny <= targetY);
                    if (hitX || hitY) {
                        posX = targetX;
                        posY = targetY;
                        velX = velY = 0;
                        // The step over the command is 4 shorts for CMD_MOVE_TO and 6 for
                        // CMD_MOVE_SPIN_TO.
                        if (cmd < CMD_MOVE_SPIN) {
                            scriptPos += 4;
                        } else {
                            scriptPos += 6;
                        }
                        screen.onCarState(this, 0);
                        break;
                    }
                }
            }
        }
        // Reaching the end of the array stops the script and reports state 2. A script that
        // rewinds with CMD_STOP never gets here.
        if (scriptPos >= script.length) {
            scriptDone = true;
            screen.onCarState(this, 2);
        }
        // Applies the velocity and spin set by the command. After a target is reached, only the
        // spin turns the kart.
        move();
    }
}

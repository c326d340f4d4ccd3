/*
 * Runs fixed pools of eight sprite types on top of Animation, with positions in fixed point
 * carrying four fractional bits. initPools must run after images is filled. After that, acquire
 * hands out a free instance or steals a live one, start places it, and updateAll, collideAll and
 * paintAll drive every live sprite until release frees it. Per-type behaviour comes from the
 * parallel tables indexed by type and from the switches in start, update and checkCollision.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Animation {
    // deterministic "random" offsets for homing-missile sparks
    private static final int[] randomTable = { 0, 1, -1, 2, -2, 1, 0, -1, 2, -2, 1, -1, 0, 2, -2, 0, 1, -1, 2, -2 };
    private static       int   randomIndex;

    // instance pool size per sprite type
    private static final int[] poolSizes = { 12, 6, 6, 6, 10, 20, 8, 8 };
    /**
     * Only types 0, 1 and 3 are collidable, and they are also the only types with a nonzero
     * threshold.
     */
    private static final boolean[] collidable = { true, true, false, true, false, false, false, false };

    private static final int[] frameWidths  = { 12, 12, 12, 12, 12, 12, 12, 12 };
    private static final int[] frameHeights = { 12, 12, 12, 12, 12, 12, 12, 12 };
    private static final int[] frameShifts  = { 2, 2, 2, 2, 2, 2, 2, 2 };
    /**
     * Anchors are in pixels: spawnAt shifts them into fixed point and paint subtracts them, so
     * posX/posY mark the centre of a 12-pixel cell.
     */
    private static final int[] anchorX      = { 6, 6, 6, 6, 6, 6, 6, 6 };
    private static final int[] anchorY      = { 6, 6, 6, 6, 6, 6, 6, 6 };

    /**
     * For type 3 the frame number is the heading (0 to 15), which indexes the jitter tables and
     * Kart's cos/sin tables.
     */
    private static final int[] startFrames = { 0, 4, 0, 0, 6, 12, 0, 8 };

    private static final int[] endFrames = { 3, 4, 3, 0, 6, 15, 3, 8 };

    private static final int[] frameDelays = { 100, 0, 100, 0, 0, 50, 50, 0 };
    private static final int[] threshold = { 240, 240, 0, 240, 0, 0, 0, 0 };
    /**
     * Per-tick vertical steps for type 2, indexed by age 0 to 7. They sum to zero, so the sprite
     * ends at its starting height.
     */
    public  static final int[] jumpSpeeds = { -48, -32, -16, 0, 0, 16, 32, 48 };

    private static final int[] jitterX = { 0, -2, -4, -6, -6, -6, -4, -2, 0, 2, 4, 6, 6, 6, 4, 2 };

    private static final int[] jitterY = { 6, 6, 4, 2, 0, -2, -4, -6, -6, -6, -4, -2, 0, 2, 4, 6 };

    public static Image[] images;
    // all live sprites of all pools, packed together for collision passes
    private static Sprite[]   activeSprites = new Sprite[79];
    private static Sprite[][] pools         = new Sprite[8][];
    private static int   activeCount;
    /**
     * Live sprites sit below this count in their type's pool, and free ones sit at or above it.
     */
    private static int[] poolCounts = new int[8];
    public int     type;
    public int     activeIndex;
    public int     poolIndex;
    public int     velX;
    public int     velY;
    public boolean triggered;
    public int     age;
    public Kart    target;
    public int     targetStamp;

    private Sprite(int type) {
        super(images[type], frameWidths[type], frameHeights[type], frameShifts[type]);
        this.type = type;
    }

    // one-off animation of a sprite type, loops forever.
    public static Animation create(int type) {
        Animation anim = new Animation(images[type], frameWidths[type], frameHeights[type], frameShifts[type]);
        anim.setSequence(startFrames[type], endFrames[type], frameDelays[type]);
        return anim;
    }

    // spawn anchored on the emitter's fixed point + anchor offset.
    public void spawnAt(int tileX, int tileY, Kart target) {
        // Example: 320 plus anchor 6 shifted by 4 (96) gives 416.
        start(tileX + (anchorX[type] << 4), tileY + (anchorY[type] << 4), target);
    }

    public void start(int posXFixed, int posYFixed, Kart targetKart) {
        posX   = posXFixed;
        posY   = posYFixed;
        target = targetKart;
        if (targetKart != null) {
            targetStamp = targetKart.segmentIndex;
        }
        age       = 0;
        triggered = false;

        setSequence(startFrames[type], endFrames[type], frameDelays[type]);
        switch (type) {
            // Orbs start armed, so they can be collected at once.
            case 0:
                triggered = true;
                break;

            case 3:
                targetStamp = -1;
                break;

            case 4:
                setFrame(6);
                break;

            case 5: case 6:
                // One pass only, so update can recycle these when finished is set.
                reset(1);
                break;
        }
    }

    public void begin() {
        switch (type) {
            case 0:
                // Type 1 leaves its static frame 4 for a 5-6 loop at 400 ms; update plays a sound
                // on its frame 6.
                setSequence(0, 3, 100);
                break;

            case 1:
                setSequence(5, 6, 400);
                break;
        }
        triggered = true;
        age       = 0;
    }

    /**
     * Hides an orb and zeroes age; begin's setSequence makes it visible again.
     */
    public void deactivate() {
        switch (type) {
            case 0:
                visible = false;
                break;
        }
        triggered = false;
        age       = 0;
    }

    public void update(int dtMillis, RaceScreen game) {
        boolean animAdvanced = super.advance(dtMillis);
        boolean recycle      = false;
        switch (type) {
            // powerup orb: idle 50 ticks, then wait for pickup.
            case 0:
                // start arms orbs, so this runs after deactivate and brings a collected orb back
                // 50 ticks later.
                if (!triggered && age >= 50) {
                    begin();
                }
                break;

            // missile: arms once the target is gone or far away.
            case 1:
                if (!triggered) {
                    if (target == null) {
                        begin();
                    } else {
                        int dx = target.posX - posX;
                        int dy = target.posY - posY;
                        if (dx < 0) dx = -dx;
                        if (dy < 0) dy = -dy;
                        if ((dx + dy) > 384) {
                            begin();
                        }
                    }
                } else if (animAdvanced && currentFrame == 6
                        && game.isOnScreen(posX, posY)) {
                    game.playAudio(1, 92, 1);
                }
                break;

            // rises by the jump table, then bursts after 7 ticks.
            case 2:
                // Indexing jumpSpeeds by age needs the release at age 7 below.
                posY += jumpSpeeds[age];
                if (age >= 7) {
                    target.weaponShot = null;
                    recycle = true;
                    game.broadcastEvent(posX, posY, target);
                }
                break;

            // homing missile: steers toward target each tick + emits sparks.
            case 3: {
                int tile = game.tileAt(posX >> 4, posY >> 4);
                // Bit 128 marks a wall; -1 has that bit set, so it also recycles the missile.
                if ((tile & 128) != 0) {
                    // hit a wall: area burst unless the tile lookup returned -1.
                    if (tile != -1) {
                        game.broadcastEvent(posX, posY, null);
                    }
                    recycle = true;
                    break;
                }
                int dx = target.posX - posX;
                int dy = target.posY - posY;
                if (!triggered) {
                    if (dx < 0) dx = -dx;
                    if (dy < 0) dy = -dy;
                    if ((dx + dy) > 384) {
                        // re-target the car ahead, then arm.
                        target = game.findCarAhead(target, 0, game.checkpointCount);
                        begin();
                    }
                } else {
                    int dist = RaceScreen.approxDistance(dx, dy);
                    if (dist >= 256) {
                        int dot = velX * dx + velY * dy;
                        int scaled = 256 * dist;
                        for (int k = 2; k > 0; k--) {
                            // k=2 is tested first: below the cosTable[2] bound the heading turns
                            // two steps, else below the cosTable[1] bound one step, else it holds.
                            // The cross product's sign picks the direction, and the heading wraps
                            // mod 16, e.g. 15 + 2 gives 1.
                            if (dot < scaled * Kart.cosTable[k] >> 8) {
                                int cross = velX * dy - velY * dx;
                                if (cross > 0) {
                                    currentFrame += k;
                                    if (currentFrame >= 16) currentFrame -= 16;
                                } else {
                                    currentFrame -= k;
                                    if (currentFrame < 0) currentFrame += 16;
                                }
                                setFrame(currentFrame);
                                break;
                            }
                        }
                    } else {
                        // When velX already matches the current heading, adding velX at the bottom
                        // lands the missile exactly on the target.
                        posX += dx - velX;
                        posY += dy - velY;
                    }
                }
                // velocity from the heading's cos/sin tables.
                velX = Kart.cosTimes256[currentFrame];
                velY = Kart.sinTimes256[currentFrame];

                // emit a spark just ahead of the missile.
                int randA = randomTable[randomIndex++];
                if (randomIndex >= 20) {
                    randomIndex = 0;
                }
                int randB = randomTable[randomIndex++];
                if (randomIndex >= 20) {
                    randomIndex = 0;
                }
                int spawnX = posX + velX + ((jitterX[currentFrame] + randA) << 4);
                int spawnY = posY + velY + ((jitterY[currentFrame] + randB) << 4);
                // With the type 5 pool full, acquire returns its oldest spark, which start
                // restarts.
                Sprite puff = Sprite.acquire(5, game);
                puff.start(spawnX, spawnY, null);
                break;
            }

            // area burst after 10 ticks, shaking the screen when visible.
            case 4:
                if (age >= 10) {
                    game.broadcastEvent(posX, posY, target);
                    if (game.isOnScreen(posX, posY)) {
                        game.setShake(10);
                    }
                    recycle = true;
                }
                break;

            // self-timed one-shots.
            case 5:
            case 6:
                // advance sets finished at the end of the single pass from reset(1) in start.
                recycle = finished;
                break;

            case 7:
                if (age >= 10) {
                    recycle = true;
                }
                break;
        }

        // release does not end this method. The position and age updates below still run on the
        // freed instance, and start overwrites them on reuse.
        if (recycle) {
            Sprite.release(this);
        }
        posX += velX;
        posY += velY;
        age++;
    }

    public void checkCollision(Kart target, RaceScreen game) {
        // The kart parameter shadows the target field, so this.target is needed to reach the
        // sprite's own field.
        if (!triggered || !collidable[type]) {
            return;
        }
        int limit = threshold[type];
        if (limit <= 0) {
            return;
        }
        int dx = target.posX - posX;
        int dy = target.posY - posY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // Square test: both axis distances must be under 240 fixed units, which is 15 pixels.
        if (dx >= limit || dy >= limit) {
            return;
        }

        switch (type) {
            case 0:  // powerup orb collected
                deactivate();
                this.target = null;
                target.armWeapon(this);
                if (target.mode == 0) {
                    game.playAudio(0, 7, 1);
                }
                break;

            case 1:
            case 3:  // missile detonates
                // broadcastEvent reads posX/posY after release, which leaves them unchanged.
                Sprite.release(this);
                game.broadcastEvent(posX, posY, null);
                break;
        }
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        drawFrame(g, (posX >> 4) - anchorX[type], (posY >> 4) - anchorY[type]);
    }

    /**
     * Each constructor reads images[type], so images must be filled first. Creates all 76
     * instances up front.
     */
    public static void initPools() {
        int i = 8;
        while (--i >= 0) {
            int size    = poolSizes[i];
            pools[i]    = new Sprite[size];
            int j = size;
            while (--j >= 0) {
                pools[i][j] = new Sprite(i);
            }
        }
    }

// claim a recycled sprite of a type; if the pool is full, steal the live sprite that has been active LONGEST;
    public static Sprite acquire(int type, RaceScreen game) {
        Sprite sprite = null;
        int    count  = poolCounts[type];
        if (count < poolSizes[type]) {
            sprite            = pools[type][count];
            sprite.activeIndex = activeCount;
            sprite.poolIndex   = count;
            activeSprites[activeCount++] = sprite;
            poolCounts[type]++;
            return sprite;
        }

        // exhausted: steal the oldest (highest age) instance of this type.
        Sprite[] list = pools[type];
        int      j    = count;
        while (--j >= 0) {
            Sprite candidate = list[j];
            // Ties keep the higher pool index, since only a strictly larger age replaces the pick.
            // The stolen sprite keeps its active and pool slots, so no release is needed.
            if (sprite == null) {
                sprite = candidate;
            } else if (sprite.age < candidate.age) {
                sprite = candidate;
            }
        }
        // missiles stolen mid-flight still detonate (area burst).
        if (type == 1 || type == 3) {
            game.broadcastEvent(sprite.posX, sprite.posY, null);
        }
        return sprite;
    }

    public static void release(Sprite sprite) {
        int type  = sprite.type;
        int index = sprite.activeIndex;
        int slot  = sprite.poolIndex;

        // swap-remove from the active packed array.
        if (--activeCount != index) {
            Sprite moved = activeSprites[activeCount];
            activeSprites[index] = moved;
            moved.activeIndex    = index;
        }
        // swap-remove from its type pool back into the free tail.
        int free  = --poolCounts[type];
        // Example: pool [A,B,C] with count 3; releasing A from slot 0 gives [C,B,A] and count 2.
        // The sprite must be live when released.
        Sprite[] list = pools[type];
        Sprite moved  = list[free];
        list[slot]    = moved;
        moved.poolIndex = slot;
        list[free]    = sprite;
    }

    public static void updateAll(int dtMillis, RaceScreen game) {
        // Sparks acquired during the pass are appended above i and first update on the next pass.
        int i = activeCount;
        while (--i >= 0) {
            activeSprites[i].update(dtMillis, game);
        }
    }

    // karts are visited from last to first.
    public static void collideAll(Kart[] karts, int count, RaceScreen game) {
        int k = count;
        while (--k >= 0) {
            Kart kart = karts[k];
            int  i    = activeCount;
            while (--i >= 0) {
                // activeCount is reread for each kart, so a sprite released while checking one
                // kart is skipped for the next.
                activeSprites[i].checkCollision(kart, game);
            }
        }
    }

    public static void paintAll(Graphics g, int type) {
        Sprite[] list = pools[type];
        // Only the live sprites of this type are drawn, so the caller sets layering by the order
        // of types.
        int      i    = poolCounts[type];
        while (--i >= 0) {
            list[i].paint(g);
        }
    }

    // find the nearest free sprite of a type ahead of the kart, within
    // maxCheckpoints segments.
    public static Sprite findNearest(Kart kart, RaceScreen game, int type, int maxCheckpoints) {
        Sprite sprite    = null;
        int    bestDist  = -1;
        int    stamp     = kart.segmentIndex;
        int    kartX     = kart.posX;
        int    kartY     = kart.posY;
        int    toX       = kart.toTargetX;
        int    toY       = kart.toTargetY;
        Sprite[] list    = pools[type];
        int      i       = poolCounts[type];

        while (--i >= 0) {
            Sprite candidate = list[i];
            if (!candidate.triggered || candidate.target != null) {
                continue;  // only free targets
            }
            int candStamp = candidate.targetStamp;
            if (candStamp < stamp) {
                // Example: with 20 checkpoints, a kart on segment 18 and a candidate on 2, the
                // candidate becomes 22, which is 4 segments ahead.
                candStamp += game.checkpointCount;  // wrap-around
            }
            if (candStamp - stamp > maxCheckpoints) {
                continue;
            }
            int dx  = candidate.posX - kartX;
            int dy  = candidate.posY - kartY;
            int dot = dx * toX + dy * toY;           // cosine of angle to kart
            int dist = RaceScreen.approxDistance(dx, dy);
            // Keeps candidates whose dot product with the kart's toTarget vector reaches
            // cosTable[2] times the distance. The smallest distance wins, and null is returned if
            // no candidate passes.
            if (dot >= Kart.cosTable[2] * dist && (sprite == null || dist < bestDist)) {
                sprite   = candidate;
                bestDist = dist;
            }
        }
        return sprite;
    }

    public static void resetPools() {
        // Marks every instance free without touching the arrays, so the next acquire of each type
        // reuses slot 0.
        activeCount = 0;
        int i = 8;
        while (--i >= 0) {
            poolCounts[i] = 0;
        }
    }
}

/**
 * Armored vehicle.
 */
final class Tank
        extends Actor
{
    private boolean started;        // set once controlled or damaged
    private int heading;        // heading in degrees
    private int speedLimit;
    private int speed;
    private int shotSide = 1;    // side of the next shot, alternates between 1 and -1
    private int health;
    /**
     * A lastShotTime of -1 means no shot is pending; markShot sets it and fireWeapon clears it
     * after stat 24. lastActionTime records when the last bullet left and drives both cooldown
     * checks.
     */
    private int lastShotTime = -1,
            lastActionTime,
            shotsLeft;
    private int lastHitTime;

    Tank(byte variant)
    {
        super((byte) 6, variant);
        // A zero in stat 23 means ammunition is counted: the tank starts with 7 shots, each shot
        // uses one, and handleSpecial refills them.
        if (lookupAt(23) == 0)
            shotsLeft = 7;
        this.health = getMaxHealth();
    }

    final int getLastHitTime()
    {
        return lastHitTime;
    }

    final int getEngineSound()
    {
        return group == 0 ? 13 : 10;
    }

    final int getShotsLeft()
    {
        return shotsLeft;
    }

    final int getCooldownLeft()
    {
        // Time left under stat 26, floored at 0: with stat 26 = 500 and 200 elapsed since the last
        // shot it returns 300.
        return Main.max(0, lookupAt(26) - (currentTime() - lastActionTime));
    }

    final ActionQueue getPlayer()
    {
        return BoardState.player;
    }

    final boolean isControlled()
    {
        return paced;
    }

    final void setControlled(boolean controlled)
    {
        // A change of control keeps the current forward speed as the target, while a stopped or
        // reversing tank gets a target of 0, so decelerate brings it to rest.
        if (speed > 0)
            speedLimit = speed;
        else
            speedLimit = 0;
        this.paced = controlled;
        started = true;
    }

    final int getTurnSteps(int n)
    {
        // This maps the heading to one of n rotation steps, rounded to the nearest step and
        // counting the opposite way from heading 0; it works in half-degrees. With n = 8 the step
        // is 90, so heading 90 gives (292 * 2) / 90 = 6, heading 45 gives 7 and heading 0 gives 0.
        n = 720 / n;
        return ((360 - heading + n / 4) % 360 * 2) / n;
    }

    final int getAbsSpeed()
    {
        return speed < 0 ? -speed : speed;
    }

    final boolean isIdle()
    {
        return !isControlled() && this.speedLimit == 0;
    }

    final int getHealth()
    {
        return health;
    }

    final void setHealth(int hp)
    {
        // Messages fire only when health crosses a threshold on this call, and only the first
        // matching branch runs, so a drop past several thresholds at once shows one message. The
        // lower threshold is -stat 20 and applies only when the kind's low five bits are 6.
        int old = health;
        health = hp;
        if (health <= 0)
            speedLimit = 0;

        int lose = -lookupAt(20),
                warn = lookupAt(19);

        if (old > lose && health <= lose && (resolveKind() & 0x1f) == 6)
            playDamage();
        else if (old > 0 && health <= 0)
            playWarning();
        else if (old > warn && health <= warn)
            playAlert();
    }

    final int getMaxHealth()
    {
        return lookupAt(18);
    }

    final long getPosition()
    {
        // This is a point 5 * 1024 units from pos along heading + 90, which is the movement angle
        // used throughout this class.
        return Main.addVectors(pos, Main.vectorFromAngle(heading + 90, 5 * 1024));
    }

    protected final int getRange()
    {
        return lookupAt(2) * 256;
    }

    protected final int getBonus()
    {
        return lookupAt(1) * 256;
    }

    protected final boolean canBlock()
    {
        return true;
    }

    protected final void expire()
    {
        if (!started)
            return;
        // checkLimits may remove the tank, so it runs before the isActive check. A moving tank
        // that is out of view skips the whole tick and keeps its speed.
        checkLimits();
        if (!isActive())
            return;
        if (!isInView() && speed != 0)
            return;
        // A tank with no controller, or with no health left, drifts toward speedLimit before it
        // moves.
        if (!paced || health <= 0)
            decelerate();
        steer();
        handleCell(getTileX(), getTileY(), resolveKind());
    }

    protected final void onStep()
    {
        getPlayer().interact(this);
        fireWeapon();
    }

    protected final int getBaseCost()
    {
        return 2;
    }

    final void accept(Listener listener)
    {
        listener.drawEnemy(this);
    }

    protected final void onLeave()
    {
    }

    protected final int getStepDelay()
    {
        return 60;
    }

    protected boolean acceptsTarget(Actor other)
    {
        if (other instanceof ActionQueue)
        {
            ActionQueue queue = (ActionQueue) other;
            // A queue owned by this tank never blocks it; any other one takes ram damage and blocks.
            if (queue.getTarget() != this)
                queue.takeRamDamage(this);
            else
                return false;
        }
        return true;
    }

    protected final boolean canPlaceAt(long argument)
    {
        // Each placement check costs 3 health and never refuses.
        damage(3, true);
        return true;
    }

    protected final void onHit(int hp)
    {
        damage(hp, true);
    }

    final void reset()
    {
        speed = 0;
        speedLimit = 0;
    }

    final void takeDamage(int hp)
    {
        damage(hp, true);
    }

    final void moveView()
    {
        BoardState.moveViewport(Main.addVectors(pos, Main.vectorFromAngle(heading + 90, speed * 5)));
    }

    final void turnRight()
    {
        if (health <= 0)
            return;
        adjustSpeed();
        heading = (heading + lookupAt(12)) % 360;
    }

    final void turnLeft()
    {
        if (health <= 0)
            return;
        adjustSpeed();
        heading = (360 + heading - lookupAt(12)) % 360;
    }

    final void accelerate()
    {
        if (health <= 0)
            return;
        final int sMax = lookupAt(3);
        if (speed == sMax)
            return;
        speed = Main.min(speed + lookupAt(5), sMax);
        speedLimit = Main.max(speedLimit, speed);
    }

    final void brake()
    {
        if (health <= 0)
            return;
        speed = Main.max(speed - lookupAt(6), -lookupAt(4));
        speedLimit = Main.max(0, speed);
    }

    final void settle()
    {
        decelerate();
    }

    private final void handleCell(int cellX, int cellY, byte value)
    {
        // The low five bits select the cell kind: 6 hurts and slows the tank, and 22 is handled by
        // handleSpecial. Any other kind goes to the controlling queue, if there is one, and then
        // gets a stat 16 tick.
        switch (value & 0x1f)
        {
            case 6:
                recoil();
                return;

            case 22:
                handleSpecial(cellX, cellY);
                return;

            default:
                if (paced)
                    getPlayer().actOn(cellX, cellY, value);
                BoardState.tickCell(cellX, cellY, lookupAt(16));
        }
    }

    final void steer()
    {
        long pos;

        // align heading
        alignHeading();

        // not moving
        if (speed == 0)
            return;

        // calculate new position based of speed and direction
        pos = Main.addVectors(this.pos, Main.vectorFromAngle(heading + 90, speed));

        // a vehicle moving backwards faces the opposite way; lose speed if the move fails
        if (!tryMove((heading + (speed < 0 ? 180 : 0)) % 360, pos))
            clampSpeed(-256);
    }

    // Attempts to step to point packedPos in the given direction. Tries the neighbouring angles if the front step fails.
    final boolean tryMove(int direction, long packedPos)
    {
        int angle;

        // Try the snapped angle, then the angles 45 degrees to either side
        angle = Main.snapToGrid(direction, 8);
        // A probe that finds a blocking cell turns the tank and reports failure, so the caller
        // slows it; the direct step is taken only when none of the three probes is blocked.
        if (tryStep(direction, angle, packedPos) ||
                tryStep(direction, angle - 45, packedPos) ||
                tryStep(direction, angle + 45, packedPos))
            return false;

        // Check whether the target position is occupied or blocked
        boolean occupied = hasOverlap(packedPos);
        // Because | does not short-circuit, isBlockedAt runs even when occupied is already true.
        if (isBlockedAt(packedPos) | occupied)
            return false;
        setPos(packedPos);
        return true;
    }

    // Checks the cell ahead at angle -heading-; if it blocks movement, turns toward -angle-
    private final boolean tryStep(int angle, int heading, long packedPos)
    {
        // The parameter heading shadows the field: the probe angle is compared with the travel
        // direction angle, and only this.heading is turned.
        final int distance = getBonus();
        int cellX, cellY;

        // The probe lies getBonus() units along the probe angle. Its y is subtracted, so a
        // positive sine moves the probe toward smaller y.
        cellX = BoardState.toCell(Main.getVectorX(packedPos) + Main.cosScaled(heading + 90, distance));
        cellY = BoardState.toCell(Main.getVectorY(packedPos) - Main.sinScaled(heading + 90, distance));

        // A probe that lands in the tank's own cell never counts as blocked.
        if (cellX == getTileX() && cellY == getTileY())
            return false;

        boolean blocked = BoardState.blocksMovement(cellX, cellY);
        if (blocked)
        {
            // Rotate tank to angle of travel (turn rate is always 10 degrees)
            int angleDiff = Main.angleDifference(heading, angle);
            this.heading -= 10 * Main.sign(angleDiff);
            this.heading %= 360;

            ramCell(cellX, cellY);
        }
        return blocked;
    }

    // Applies impact to the cell, scaled by the current speed
    private final void ramCell(int cellX, int cellY)
    {
        // Stat 16 is scaled by speed over 256: speed 512 doubles it and 128 halves it, and reverse
        // counts by its size.
        BoardState.tickCell(cellX, cellY, lookupAt(16) * getAbsSpeed() / 256);
    }

    private final void adjustSpeed()
    {
        // Turning pulls speed toward stat 9 from either side, by stat 11 from above or stat 10
        // from below, without overshooting.
        int sTurn = lookupAt(9);

        if (speed > sTurn)
            speed = Main.max(speed - lookupAt(11), sTurn);
        else if (speed < sTurn)
            speed = Main.min(speed + lookupAt(10), sTurn);
    }

    // Accelerates/decelerates until speed reaches speedLimit
    private final void decelerate()
    {
        int sBump;

        // Speed approaches speedLimit by stat 15 from above or stat 14 from below. Once it is
        // there and moving, each call lowers both by stat 7 for a live controlled tank or stat 8
        // otherwise, so the tank coasts to rest.
        if (speed > speedLimit)
            speed = Main.max(speed - lookupAt(15), speedLimit);
        else if (speed < speedLimit)
            speed = Main.min(speed + lookupAt(14), speedLimit);
        else if (speed == speedLimit && speed != 0)
        {
            sBump = paced && health > 0 ? lookupAt(7) : lookupAt(8);
            clampSpeed(speed > 0 ? -sBump : sBump);
        }
    }

    private final void alignHeading()
    {
        int sTurn = lookupAt(13),        // stat 13 is max degrees the tank turns per step
                angle;

        // adjust heading so it is alignment divisible
        int alignment = 16;
        // The gap to the snapped heading is closed by at most stat 13 degrees per call, wrapping
        // through 360.
        angle = Main.snapToGrid(heading, alignment) - heading;
        if (angle == 0)
            return;

        // turn toward the aligned heading, at most sTurn degrees per step
        if (angle > 0)
            heading = (heading + Main.min(sTurn, angle)) % 360;
        else if (angle < 0)
            heading = (360 + heading + Main.max(-sTurn, angle)) % 360;
    }

    // Ran into an obstacle: take damage and lose speed
    private final void recoil()
    {
        // This takes 7 health while health is zero or more and 1 once it is below zero, with no
        // feedback to the controller, and it also takes 220 off the speed.
        damage(health >= 0 ? 7 : 1, false);
        clampSpeed(-220);
    }

    private final void handleSpecial(int cellX, int cellY)
    {
        if (group == 1)
        {
            // Only group 1 collects: it gains 7 shots capped at 10 (3 shots plus the refill give
            // 10) and marks the cell. Other groups just get a message and leave the cell as it is.
            shotsLeft += 7;
            if (shotsLeft > 10)
                shotsLeft = 10;
            if (this.paced)
                BoardState.showMessage(58);
            BoardState.markCell(cellX, cellY);
        }
        else
            BoardState.showMessage(59);
    }

    private final void clampSpeed(int sumSpeed)
    {
        // The floor of 0 means any negative result, including reverse, ends at rest. speedLimit
        // follows so that decelerate does not bring the old speed back.
        speed = Main.clamp(speed + sumSpeed, 0, lookupAt(3));
        speedLimit = this.speed;
    }

    private final void checkLimits()
    {
        // Below -stat 21 the tank is removed; between that and stat 19 it may spawn kind 3 on each
        // tick.
        if (health < -lookupAt(21))
            die();
        else if (health < lookupAt(19))
            maybeDrop();
    }

    final void markShot()
    {
        lastShotTime = currentTime();

        // Weapon kind 3 costs the shooter 2 health each time it is triggered.
        if (lookupAt(22) == 3)
            takeDamage(2);
    }

    private final void fireWeapon()
    {
        long bulletPosition;
        int bulletDirection,
                time,
                weapon;

        // A mark older than stat 24 is cleared, but the local time still allows this one attempt
        // to fire.
        if (lastShotTime == -1)
            return;

        time = currentTime();
        weapon = lookupAt(22);

        // Reset last shot
        if (time - lastShotTime > lookupAt(24))
            lastShotTime = -1;

        // Stat 26 gates even the out-of-ammo message, then stat 25 gates firing; only a shot that
        // actually leaves updates lastActionTime.
        if (time - lastActionTime < lookupAt(26))
            return;

        if (lookupAt(23) == 0 && shotsLeft == 0)
        {
            BoardState.showMessage(57);
            return;
        }

        // Cooldown on weapon
        if (time - lastActionTime < lookupAt(25))
            return;
        lastActionTime = time;

        if (lookupAt(23) == 0)
            shotsLeft--;

        // Weapon type 1 also damages the shooter
        if (weapon == 1)
            takeDamage(9);

        // Shoot bullet
        bulletPosition = pos;
        // Group 0 fires 1000 to one side and 3000 ahead, switching sides after each shot through
        // shotSide; other groups fire from 4000 straight ahead.
        if (group == 0)
            bulletPosition = Main.addVectors(Main.addVectors(bulletPosition, Main.vectorFromAngle(heading + 90 + 90 * shotSide, 1000)), Main.vectorFromAngle(heading + 90, 3000));
        else
            bulletPosition = Main.addVectors(bulletPosition, Main.vectorFromAngle(heading + 90, 4000));
        bulletDirection = heading + 90;
        Unit.spawn(this, (byte) lookupAt(22), bulletPosition, bulletDirection);
        shotSide = -shotSide;
    }

    private final void damage(int hp, boolean playSound)
    {
        started = true;
        lastHitTime = currentTime();
        setHealth(health - hp);
        if (paced && playSound)
            getPlayer().takeDamage(Main.percentOf(hp, 100 - (lookupAt(17) + (100 - lookupAt(17)) * Main.max(health, 0) / this.getMaxHealth())));
    }

    private final void playAlert()
    {
        if (!paced)
            return;
        BoardState.showMessage(46);
    }

    private final void playWarning()
    {
        if (!paced)
            return;
        BoardState.showMessage(45);
    }

    private final void playDamage()
    {
        if (!paced)
            return;
        BoardState.showMessage(53);
    }

    private final void maybeDrop()
    {
        if (!isInView())
            return;

        // chance grows as health falls further below stat 19
        int lower = lookupAt(19),
                upper = lookupAt(21),
                chance = 15 * (lower - health) / (lower + upper);

        if (Main.randomMod(100) > chance)
            return;

        spawn((byte) 3, pos);

        damage(2, false);
    }

    private final void die()
    {
        // The controlling queue moves on before the tank is removed; the spread size is max health
        // / 5, so a max of 100 gives 20.
        if (paced)
            BoardState.startNextAction();
        int explosionPower = lookupAt(18);
        remove();
        BoardState.spreadAt(pos, explosionPower / 5);
    }
}

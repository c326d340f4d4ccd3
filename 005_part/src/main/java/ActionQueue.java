/**
 * Runs a piece that has health, a variable step length and a mode-driven behaviour; group 0 starts
 * in keyed mode 5 and other groups start in wander mode 0. Each Actor.tick first calls expire,
 * which drops a target that is out of range and reacts to the current cell; it then calls onStep
 * at getStepDelay intervals, and onStep dispatches on mode to one of the act methods, which change
 * mode through setMode. Movement runs tryStep, then tryMove, turnAndMove and findBestDirection,
 * testing wall segments and nearby pieces. While the piece is inactive and holds a Tank, that tank
 * supplies its position, view and engine sound, and every health change passes through setHealth.
 */
class ActionQueue extends Actor
{

    /**
     * Direction code, starting at 4; tryMove updates it after moves and facePlayer overwrites it.
     */
    private int facing;
    /**
     * Distance moved per step in position units; tryStep grows or shrinks it, and actByKeys resets
     * it to lookupAt(0) when no direction is held.
     */
    protected int stepLength;
    /**
     * Tank this piece controls; a non-null target also raises getBaseCost from 1 to 3.
     */
    private Tank target;
    /**
     * Starts at lookupAt(4), which is also the cap used by heal and pickUpHealth.
     */
    protected int health;
    /**
     * Steps since the last setMode; onStep adds one after each act call.
     */
    protected int stepCount;
    /**
     * Selects the act method in onStep: 0 actWander, 1 actPatrol, 2 actMoveToTarget, 3 actFollow,
     * 4 actRest, 5 actByKeys.
     */
    protected int mode;
    /**
     * Time of the last setMode, read by getModeTime for the patrol and rest timeouts.
     */
    protected int modeStart;
    /**
     * Destination tile column for mode 2, written only by setTargetTile.
     */
    protected int targetX;
    protected int targetY;
    /**
     * Time this piece last left the view; onStep stops pacing once more than 3000 has passed since
     * then.
     */
    private int lastSeen;
    /**
     * Static, so the value written by reset is shared by every instance.
     */
    private static int lastReset;

    ActionQueue(final byte group) {
        // Kind 9; the group chooses which lookupAt rows give health, step length, range and bonus.
        super((byte)9, group);
        this.facing = 4;
        this.modeStart = 0;
        this.health = this.lookupAt(4);
        this.stepLength = this.lookupAt(0);
        // Pushes lastTick forward by a random amount so pieces created together do not step in the
        // same tick.
        this.advanceTime();
        // Called last, so modeStart is the creation time and stepCount is zero.
        this.setMode((group == 0) ? 5 : 0);
    }

    final boolean isReady() {
        // Moving to a tile (2) or following (3) never counts as ready; keyed mode counts only
        // while no step has been counted since setMode.
        if (this.mode == 2 || this.mode == 3) {
            return false;
        }
        if (this.mode == 5) {
            return this.stepCount == 0;
        }
        return true;
    }

    final Main getMain() {
        return BoardState.getMain();
    }

    final ActionQueue getPlayer() {
        return BoardState.player;
    }

    /**
     * While targeting, the tank's position stands in for this piece's own, so every
     * player-distance test aims at the tank.
     */
    final long getTargetPos() {
        return this.isTargeting() ? this.getTarget().pos : this.pos;
    }

    final boolean isDead() {
        return this.health <= 0;
    }

    final Tank getTarget() {
        return this.target;
    }

    final void setTarget(final Tank target) {
        this.target = target;
    }

    /**
     * True only while the piece is out of the active list and holds a tank.
     */
    final boolean isTargeting() {
        return !this.isActive() && this.target != null;
    }

    final int getFacing() {
        return this.facing;
    }

    final void setFacing(final int facing) {
        this.facing = facing;
    }

    final int getHealth() {
        return this.health;
    }

    /**
     * At most one of the two reactions fires per call. Example: with lookupAt(4) = 1500 the
     * threshold is 100, so going from 120 to 90 plays the alert, while going from 50 to -10 calls
     * onDeath instead. The old > 0 test stops further hits on a dead piece from calling onDeath
     * again.
     */
    final void setHealth(final int health) {
        final int old = this.health;
        this.health = health;
        if (old > 0 && this.health <= 0) {
            this.onDeath();
        }
        else {
            final int threshold = this.lookupAt(4) / 15;
            if (old > threshold && this.health <= threshold) {
                this.playAlert();
            }
        }
    }

    final int getStepCount() {
        return this.stepCount;
    }

    final int getModeTime() {
        return BoardState.currentTime() - this.modeStart;
    }

    /**
     * Resets the timer and step count even when the mode does not change.
     */
    final void setMode(final int mode) {
        this.mode = mode;
        this.modeStart = BoardState.currentTime();
        this.stepCount = 0;
    }

    final int getLastReset() {
        return ActionQueue.lastReset;
    }

    @Override
    protected final int getRange() {
        return this.lookupAt(2);
    }

    @Override
    protected final int getBonus() {
        return this.lookupAt(3);
    }

    @Override
    protected final int getStepDelay() {
        // Tick waits between steps: 150 in mode 2, 75 in mode 3 and 80 in mode 5, against 190
        // otherwise; tick re-reads this after each step, so a mode change inside the loop applies
        // at once.
        switch (this.mode) {
            case 2: {
                return 150;
            }
            case 3: {
                return 75;
            }
            case 5: {
                return 80;
            }
            default: {
                return 190;
            }
        }
    }

    @Override
    protected final void onVisible() {
        // Restarts stepping that onStep turned off after a long time out of view.
        this.paced = true;
    }

    /**
     * Unlike Actor.onLeave this keeps the piece; only non-keyed pieces record when they left.
     */
    @Override
    protected final void onLeave() {
        if (this.mode == 5) {
            return;
        }
        this.lastSeen = this.currentTime();
    }

    @Override
    protected final boolean canBlock() {
        return true;
    }

    @Override
    protected final void expire() {
        this.dropTargetIfOut();
        this.think();
    }

    @Override
    protected final void onStep() {
        // Out of view for too long: stop stepping until visible again
        if (!this.isInView() && this.currentTime() - this.lastSeen > 3000) {
            this.paced = false;
            return;
        }
        if (this.isDead()) {
            return;
        }
        switch (this.mode) {
            case 0: {
                this.actWander();
                break;
            }
            case 1: {
                this.actPatrol();
                break;
            }
            case 2: {
                this.actMoveToTarget();
                break;
            }
            case 3: {
                this.actFollow();
                break;
            }
            case 4: {
                this.actRest();
                break;
            }
            case 5: {
                this.actByKeys();
                break;
            }
        }
        // Counted after the act method runs, including in mode 5, where actByKeys has already
        // changed the count.
        ++this.stepCount;
    }

    @Override
    protected final int getBaseCost() {
        // Actor.getCost adds 5 out of view, and refreshLinks orders the active list by that cost.
        return (this.target != null) ? 3 : 1;
    }

    @Override
    protected final void onHit(final int damage) {
        this.setHealth(this.health - damage);
        this.currentTime();
    }

    @Override
    final void accept(final Listener listener) {
        if (this.group == 0) {
            listener.drawHero(this);
        }
        else {
            listener.drawCreature(this);
        }
    }

    @Override
    protected final boolean acceptsTarget(final Actor target) {
        if (this.group != 0) {
            return true;
        }
        if (target instanceof Tank) {
            final Tank tank = (Tank)target;
            if (tank == this.getTarget()) {
                return false;
            }
            if (tank.isIdle()) {
                BoardState.setPending(tank);
            }
        }
        return true;
    }

    @Override
    protected boolean canPlaceAt(final long pos) {
        this.onHit(20);
        return true;
    }

    /**
     * Sets facing to dir only when rotate is true. If steering picks another direction, it retries
     * once with that direction and rotate false, so a second redirect or a steer result of 0 ends
     * in failure. A move is refused when the target point lies on a wall segment or overlaps
     * another piece.
     */
    protected final boolean turnAndMove(final int dir, final boolean rotate) {
        if (rotate) {
            this.setFacing(dir);
        }
        final int steered = this.findBestDirection(dir);
        if (steered != dir) {
            return rotate && steered != 0 && this.turnAndMove(steered, false);
        }
        final long next = Main.addVectors(this.pos, Main.vectorFromAngle(Main.dirToAngle(dir), this.stepLength));
        if (this.isBlockedAt(next) || this.hasOverlap(next)) {
            return false;
        }
        this.setPos(next);
        return true;
    }

    // Slides along walls: when the cell ahead changes, checks both sides and picks a free direction
    private final int findBestDirection(final int dir) {
        final int bonus = this.getBonus();
        // Looks stepLength plus the bonus margin ahead, so the front edge of the piece is tested
        // and not its centre.
        final long lookAhead = Main.addVectors(this.pos, Main.vectorFromAngle(Main.dirToAngle(dir), bonus + this.stepLength));
        final int ax = BoardState.toCell(Main.getVectorX(lookAhead));
        final int ay = BoardState.toCell(Main.getVectorY(lookAhead));
        // No steering happens while the look-ahead point, bonus plus the step length ahead, stays in
        // the current tile.
        if (ax == this.getTileX() && ay == this.getTileY()) {
            return dir;
        }
        final int counterClockwise = Main.rotateCounterClockwise(dir);
        // Each side probe sits one bonus margin from the look-ahead point.
        final long leftPos = Main.addVectors(lookAhead, Main.vectorFromAngle(Main.dirToAngle(counterClockwise), bonus));
        final int mask = (BoardState.blocksMovementAt(leftPos) ? 1 : 0);
        final int clockwise = Main.rotateDirection(dir);
        final long rightPos = Main.addVectors(lookAhead, Main.vectorFromAngle(Main.dirToAngle(clockwise), bonus));
        // Bit 1 means the probe on the counter-clockwise side blocks movement, and bit 2 means the
        // probe on the clockwise side does. Bit 1 alone yields clockwise, bit 2 alone yields
        // counterClockwise, both yield 0, and neither keeps dir.
        switch (mask | (BoardState.blocksMovementAt(rightPos) ? 2 : 0)) {
            case 1: {
                return clockwise;
            }
            case 2: {
                return counterClockwise;
            }
            case 3: {
                return 0;
            }
            default: {
                return dir;
            }
        }
    }

    private final void dropTargetIfOut() {
        // Keeps the target while it is active and within both bonuses plus 256; after a drop
        // refreshLinks re-sorts the piece because its base cost falls from 3 to 1.
        if (this.target == null) {
            return;
        }
        if (!this.inRangeOf(this.target, 256)) {
            this.setTarget(null);
            this.refreshLinks();
        }
    }

    protected void think() {
        // A piece holding a tank ignores the cell under it.
        if (this.getTarget() != null) {
            return;
        }
        final byte state = this.resolveKind();
        // Only the low five bits select the cell reaction; code 6 costs 7 health on every tick
        // spent on that cell.
        switch (state & 0x1F) {
            case 6: {
                this.takeCellDamage();
                break;
            }
            default: {
                this.actOn(this.getTileX(), this.getTileY(), state);
                break;
            }
        }
    }

    final void actOn(final int x, final int y, final byte action) {
        // Uses the same low five bits as think; codes other than 19 to 23 do nothing.
        switch (action & 0x1F) {
            case 19:
            case 21: {
                this.collectItem(x, y, action);
                break;
            }
            case 20: {
                this.pickUpHealth(x, y, action);
                break;
            }
            case 22: {
                BoardState.showMessage(59);
                break;
            }
            case 23: {
                this.readHint(x, y, action);
                break;
            }
        }
    }

    final void pickUpHealth(final int x, final int y, final byte layer) {
        // At full health nothing is used and the cell stays unmarked; otherwise the piece heals
        // 300 up to the cap, for example 1400 becomes 1500 when the cap is 1500.
        if (this.health == this.lookupAt(4)) {
            if (this == this.getPlayer()) {
                BoardState.showMessage(54);
            }
            return;
        }
        this.heal(300);
        if (this == this.getPlayer()) {
            BoardState.showMessage(55);
            this.playSound(6);
        }
        BoardState.markCell(x, y);
    }

    final void takeDamage(final int damage) {
        this.onHit(damage);
    }

    final void takeRamDamage(final Tank tank) {
        // Damage is the tank's lookupAt(16) times its speed over 200 in integer division; for
        // example 50 and 400 give 100.
        this.onHit(tank.lookupAt(16) * tank.getAbsSpeed() / 200);
        this.playSound(1);
    }

    protected final boolean tryStep(final int dir) {
        // Direction 0 means no direction, as returned by findBestDirection when both sides block.
        if (dir == 0) {
            return false;
        }
        final boolean moved = this.tryMove(dir);
        if (moved) {
            // The step length grows by 256 per successful step while below
            // lookupAt(1), so it can overshoot by up to 255. A failed step halves it, floored at
            // 256: 1024, then 512, then 256.
            if (this.stepLength < this.lookupAt(1)) {
                this.stepLength += 256;
            }
        }
        else if (this.stepLength > 256) {
            this.stepLength = Main.max(this.stepLength / 2, 256);
        }
        return moved;
    }

    private void heal(final int amount) {
        this.health = Main.min(this.health + amount, this.lookupAt(4));
    }

    final void spawnChild() {
        // Spreads the shot around the facing angle by Main.randomMod(30) - 15.
        final int angle = Main.dirToAngle(this.getFacing()) + Main.randomMod(30) - 15;
        Unit.spawn(this, (byte)0, this.pos, angle);
        this.playSound(0);
    }

    final void moveView() {
        // Follows the tank while targeting, so the viewport tracks the vehicle and not the piece
        // inside it.
        if (this.isTargeting()) {
            this.getTarget().moveView();
        }
        else {
            BoardState.moveViewport(this.pos);
        }
    }

    final int getEngineSound() {
        return (this.getTarget() == null) ? -1 : this.getTarget().getEngineSound();
    }

    final void reset() {
        // Restores full health, clears the board and stamps the shared static reset time.
        this.health = this.lookupAt(4);
        BoardState.clearAll();
        ActionQueue.lastReset = this.currentTime();
    }

    final int facingFrom(final Tank tank) {
        // Direction of the vector from the tank's position to this piece.
        return Main.getVectorFacing(this.pos - tank.getPosition());
    }

    void facePlayer() {
        this.setFacing(Main.getVectorFacing(this.getPlayer().getTargetPos() - this.pos));
    }

    final boolean canSeePlayer() {
        // Uses getTargetPos, so a player in a tank is seen at the tank's position.
        return BoardState.isInRange(this.getPlayer().getTargetPos(), this.pos, 20100);
    }

    // Samples 16 points on the line towards the player and fails on any blocked one
    final boolean isPathClear(final long target) {
        final long delta = Main.subtractVectors(this.getPlayer().getTargetPos(), target);
        for (int i = 0; i < 16; ++i) {
            // Fractions run from 0/16 to 15/16, so the sample at the start point is tested and the
            // player's own point never is.
            final int fraction = Main.fixedDivide(i, 16);
            final long point = Main.addVectors(target, Main.scaleVector(delta, fraction));
            if (BoardState.isBlockedAt(point)) {
                return false;
            }
        }
        return true;
    }

    final boolean isNearer(final long target) {
        final long myPos = this.getPos();
        final long playerPos = this.getPlayer().getTargetPos();
        final int myDx = Main.getVectorX(playerPos) - Main.getVectorX(myPos);
        final int myDy = Main.getVectorY(playerPos) - Main.getVectorY(myPos);
        final int tDx = Main.getVectorX(playerPos) - Main.getVectorX(target);
        final int tDy = Main.getVectorY(playerPos) - Main.getVectorY(target);
        // Compares squared distances, so no square root is needed; equal distances count as not
        // nearer.
        return tDx * tDx + tDy * tDy < myDx * myDx + myDy * myDy;
    }

    final void shootAtPlayer() {
        // Faces the player first so the facing matches the shot; the spawned kind-2 unit gets the
        // raw vector to the player.
        this.facePlayer();
        final long dir = Main.subtractVectors(this.getPlayer().getTargetPos(), this.pos);
        Unit.spawnAt(this, (byte)2, this.pos, dir);
        this.playSound(0);
    }

    /**
     * True only when the player sits in a tank and this piece is within 10240 of that tank.
     */
    final boolean hasReachableTarget() {
        final ActionQueue player = this.getPlayer();
        if (!player.isTargeting()) {
            return false;
        }
        if (!this.inReach(player.getTarget())) {
            return false;
        }
        return true;
    }

    final boolean inReach(final Tank target) {
        return BoardState.isInRange(this.pos, target.getPosition(), 10240);
    }

    private final void goIdle() {
        this.setMode(0);
    }

    private final void actWander() {
        // Hunting a reachable tank comes first, then shooting or a random reachable tile when the
        // player is visible, and otherwise a random tile closer to the player.
        if (this.hasReachableTarget()) {
            this.startHunt();
            return;
        }
        if (this.canSeePlayer()) {
            // The piece shoots only with a clear line while Unit.getCount() is below 10, and then
            // patrols.
            if (this.isPathClear(this.pos) && Unit.getCount() < 10) {
                this.shootAtPlayer();
                this.startPatrol();
            }
            else {
                this.tryRandomTarget();
            }
        }
        else {
            this.tryFarTarget();
        }
    }

    private final void startPatrol() {
        this.setMode(1);
    }

    private final void actPatrol() {
        if (this.hasReachableTarget()) {
            this.startHunt();
            return;
        }
        // After more than 1900 in patrol the piece goes back to wandering.
        if (this.getModeTime() > 1900) {
            this.goIdle();
            return;
        }
        if (Main.randomMod(10) == 1) {
            this.facePlayer();
        }
    }

    private final void setTargetTile(final int x, final int y) {
        // setMode runs first, so the mode timer and step count restart before the new tile is
        // stored.
        this.setMode(2);
        this.targetX = x;
        this.targetY = y;
    }

    private final void actMoveToTarget() {
        final int deltaX = this.targetX - this.getTileX();
        final int deltaY = this.targetY - this.getTileY();
        // Any failed step, including one with no direction, sends the piece back to wandering.
        if (!this.tryStep(Main.getDirectionBits(deltaX, deltaY))) {
            this.goIdle();
        }
    }

    private final void startHunt() {
        this.setMode(3);
    }

    private final void actFollow() {
        // Stops following as soon as the player's tank is out of reach or the player leaves it.
        if (!this.hasReachableTarget()) {
            this.goIdle();
            return;
        }
        if (!this.tryStep(this.facingFrom(this.getPlayer().getTarget()))) {
            this.pickRandomTarget();
        }
    }

    final void startRest() {
        this.setMode(4);
    }

    private final void actRest() {
        // Rests for 750, then moves to a random tile 1 + Main.randomMod(3) tiles away.
        if (this.getModeTime() > 750) {
            this.pickRandomTarget();
        }
    }

    protected final void actByKeys() {
        final Main main = this.getMain();
        if (this.isDead()) {
            return;
        }
        // Releases pending and selected items before reading keys, so they are cleared on every
        // keyed step, even when nothing is held.
        BoardState.releasePending();
        BoardState.dropSelection(this.pos);
        final int dir = main.getPressedDirection();
        if (dir != 0) {
            ++this.stepCount;
            this.tryStep(dir);
        }
        else {
            // With no direction held, the step length resets to the base step, so movement restarts
            // slowly.
            this.stepCount = 0;
            this.stepLength = this.lookupAt(0);
        }
        // The key is cleared after firing, so one press spawns one shot however many steps pass.
        if (main.isKeyHeld(8)) {
            this.spawnChild();
            main.clearKey(8);
        }
    }

    private final void pickRandomTarget() {
        // Unlike tryRandomTarget this takes the tile without a path check.
        final int dir = Main.randomDirection();
        final int dist = 1 + Main.randomMod(3);
        this.setTargetTile(this.getTileX() + Main.dirToDx(dir) * dist, this.getTileY() + Main.dirToDy(dir) * dist);
    }

    private final void tryRandomTarget() {
        final int dir = Main.randomDirection();
        final int dist = 1 + Main.randomMod(3);
        final int tx = this.getTileX() + Main.dirToDx(dir) * dist;
        final int ty = this.getTileY() + Main.dirToDy(dir) * dist;
        if (this.isPathClear(BoardState.toPosition(tx, ty))) {
            this.setTargetTile(tx, ty);
        }
    }

    private final void tryFarTarget() {
        final int dir = Main.randomDirection();
        // Looks up to 1 + Main.randomMod(5) tiles away, and keeps the tile only when it is closer
        // to the player and the sampled line from it is clear.
        final int dist = 1 + Main.randomMod(5);
        final int tx = this.getTileX() + Main.dirToDx(dir) * dist;
        final int ty = this.getTileY() + Main.dirToDy(dir) * dist;
        final long pos = BoardState.toPosition(tx, ty);
        if (this.isNearer(pos) && this.isPathClear(pos)) {
            this.setTargetTile(tx, ty);
        }
    }

    protected final boolean tryMove(final int dir) {
        boolean moved;
        // Group 0 turns to dir even when blocked and updates the exit marker and selection for the
        // tile ahead; other groups turn only after a successful move.
        if (this.group == 0) {
            moved = this.turnAndMove(dir, true);
            this.setFacing(dir);
            BoardState.updateNearExit(this.pos);
            BoardState.trySelect(this.pos, this.getTileX() + Main.dirToDx(dir), this.getTileY() + Main.dirToDy(dir));
        }
        else {
            moved = this.turnAndMove(dir, false);
            if (moved) {
                this.setFacing(dir);
            }
        }
        return moved;
    }

    protected final void onDeath() {
        // A piece inside a tank hands over to BoardState.startNextAction instead of leaving a
        // corpse; both paths remove the piece.
        if (this.isTargeting()) {
            BoardState.startNextAction();
        }
        else {
            BoardState.drawCorpse(this);
        }
        this.remove();
    }

    protected final void playAlert() {
        // Only group 0 shows the low-health message.
        if (this.group != 0) {
            return;
        }
        BoardState.showMessage(47);
    }

    protected final void takeCellDamage() {
        this.onHit(7);
        if (this.group != 0) {
            return;
        }
        BoardState.showMessage(48);
    }

    protected final void collectItem(final int x, final int y, final byte action) {
        // Group 0 records the item, while other groups only mark the cell.
        if (this.group == 0) {
            BoardState.recordItem(x, y, action);
        }
        else {
            BoardState.markCell(x, y);
        }
    }

    protected final void readHint(final int x, final int y, final byte action) {
        if (this.group != 0) {
            return;
        }
        BoardState.markCell(x, y);
        BoardState.showCellHint(x, y);
        this.playSound(6);
    }

    protected void interact(final Tank tank) {
        // Brake (bit 4) wins over accelerate (bit 1), both turn bits can apply together, and an
        // empty mask settles the tank; key 8 marks one shot and is then cleared.
        final Main main = this.getMain();
        final int dirs = main.getDirectionMask();
        if ((dirs & 0x4) != 0x0) {
            tank.brake();
        }
        else if ((dirs & 0x1) != 0x0) {
            tank.accelerate();
        }
        if ((dirs & 0x8) != 0x0) {
            tank.turnRight();
        }
        if ((dirs & 0x2) != 0x0) {
            tank.turnLeft();
        }
        if (dirs == 0) {
            tank.settle();
        }
        if (main.isKeyHeld(8)) {
            tank.markShot();
            main.clearKey(8);
        }
    }
}

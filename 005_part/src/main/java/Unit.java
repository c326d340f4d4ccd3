/**
 * A moving actor of kind 7 that advances by a fixed step vector each time expire runs and deals
 * rolled damage on contact. spawn and spawnAt build that step from the speed in db table 7, column
 * 3, by angle or by shrinking a target offset, then insert the actor into BoardState and activate
 * it. Before moving, each step checks the group 1 lifetime, then overlap, then blocked board
 * cells. The static count rises in the constructor and falls in deactivate.
 */
final class Unit extends Actor {

    private static int count = 0;
    private final long delta;
    private final Actor parent;

    /**
     * The delta field is the per-tick step vector. count tracks live units until release.
     */
    private Unit(Actor parent, byte index, long position, long delta) {
        super((byte) 7, index);
        setPos(position);
        this.parent = parent;
        this.delta = delta;
        count++;
    }

    final int getDeltaX() {
        return Main.getVectorX(delta);
    }

    final int getDeltaY() {
        return Main.getVectorY(delta);
    }

    protected final int getRange() {
        // The lookup value in slot 2 is multiplied by 256, which puts it in 8.8 fixed point.
        return lookupAt(2) * 256;
    }

    protected final int getBonus() {
        return lookupAt(2) * 256;
    }

    final void deactivate() {
        super.deactivate();
        count--;
    }

    protected final void expire() {
        long target = Main.addVectors(pos, delta);
        // A group 1 unit bursts through BoardState.spreadAt once 260 time units have passed since
        // creation.
        if (group == 1 && getCreatedAt() + 260 <= currentTime()) {
            BoardState.spreadAt(getPos(), rollDamage());
            remove();
            return;
        }
        if (hasOverlap(target)) {
            remove();
            return;
        }
        // On a blocked cell, group 1 bursts at its current position, while other groups damage the
        // cell the step would enter.
        if (BoardState.isBlockedAt(target)) {
            int cellX = BoardState.toCell(Main.getVectorX(target));
            int cellY = BoardState.toCell(Main.getVectorY(target));
            if (group == 1) {
                BoardState.spreadAt(getPos(), rollDamage());
                remove();
            } else {
                hitCell(cellX, cellY);
            }
            return;
        }
        setPos(target);
    }

    protected final boolean acceptsTarget(Actor other) {
        // The spawning actor is never hit by its own unit.
        if (other == parent) {
            return false;
        }
        if (group == 1) {
            BoardState.spreadAt(getPos(), rollDamage());
            return true;
        }
        if (other instanceof ActionQueue) {
            ((ActionQueue) other).takeDamage(rollDamage());
            spawnEffect();
            return true;
        } else if (other instanceof Tank) {
            ((Tank) other).takeDamage(rollDamage());
            spawnEffect();
            return true;
        } else {
            return false;
        }
    }

    final void accept(Listener listener) {
        switch (group) {
            case 1:
                listener.drawTrail(this);
                break;
            case 2:
                listener.drawShadow(this);
                break;
            default:
                listener.drawIcon(this);
                break;
        }
    }

    protected final int getBaseCost() {
        return 4;
    }

    static void spawn(Actor parent, byte index, long position, int angle) {
        long delta = Main.vectorFromAngle(angle, Main.getDbValue(7, index, 3));
        Actor unit = new Unit(parent, index, position, delta);
        BoardState.insertPiece(unit);
        unit.activate();
    }

    static void spawnAt(Actor parent, byte index, long position, long target) {
        // For example, a target (300, -100) with a limit of 64 has maxAxis 300; the divisor stops
        // at 5 because 300 / 5 = 60, giving the step (60, -20).
        int maxAxis = Main.max(Main.abs(Main.getVectorX(target)), Main.abs(Main.getVectorY(target)));
        int limit = Main.abs(Main.getDbValue(7, index, 3));
        // Smallest divisor that keeps the step within the speed limit.
        int divisor;
        for (divisor = 1; maxAxis / divisor > limit; divisor++) {
        }
        long scaled = Main.divideVector(target, divisor);
        Actor unit = new Unit(parent, index, position, scaled);
        BoardState.insertPiece(unit);
        unit.activate();
    }

    final static int getCount() {
        return count;
    }

    private final int rollDamage() {
        // Damage ranges from the slot 0 value up to one less than the slot 1 value.
        int base = lookupAt(0);
        return base + Main.randomMod(lookupAt(1) - base);
    }

    private final void hitCell(int x, int y) {
        spawnEffect();
        BoardState.tickCell(x, y, rollDamage());
        remove();
    }

    private final void spawnEffect() {
        Actor.spawn((byte) lookupAt(4), Main.addVectors(pos, delta));
    }
}

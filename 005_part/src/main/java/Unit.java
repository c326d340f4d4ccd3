final class Unit extends Actor {

    private static int count = 0;
    private final long packedPos;
    private final Actor parent;

    /**
     * The packed field is the per-tick step vector. count tracks live units until release.
     */
    private Unit(Actor parent, byte index, long position, long packed) {
        super((byte) 7, index);
        setPosition(position);
        this.parent = parent;
        packedPos = packed;
        count++;
    }

    final int getX() {
        return Main.getVectorX(packedPos);
    }

    final int getY() {
        return Main.getVectorY(packedPos);
    }

    protected final int getAnchorX() {
        return getAttribute(2) * 256;
    }

    protected final int getAnchorY() {
        return getAttribute(2) * 256;
    }

    final void release() {
        super.release();
        count--;
    }

    protected final void updateUnit() {
        long target = Main.addVectors(position, packedPos);
        // A state 1 unit finishes 260 time units after it spawns.
        if (state == 1 && getSpawnTime() + 260 <= getClock()) {
            BoardState.cellKind(getCellIndex(), randomOffset());
            finish();
            return;
        }
        if (blockedBy(target)) {
            finish();
            return;
        }
        if (BoardState.isBlockedAt(target)) {
            int cellX = BoardState.toCell(Main.getVectorX(target));
            int cellY = BoardState.toCell(Main.getVectorY(target));
            if (state == 1) {
                BoardState.cellKind(getCellIndex(), randomOffset());
                finish();
            } else {
                fireAt(cellX, cellY);
            }
            return;
        }
        setPosition(target);
    }

    protected final boolean collide(Actor other) {
        // A unit never hits the actor that spawned it.
        if (other == parent) {
            return false;
        }
        if (state == 1) {
            BoardState.cellKind(getCellIndex(), randomOffset());
            return true;
        }
        if (other instanceof ActionQueue) {
            ((ActionQueue) other).push(randomOffset());
            sendEvent();
            return true;
        } else if (other instanceof Tank) {
            ((Tank) other).knockBack(randomOffset());
            sendEvent();
            return true;
        } else {
            return false;
        }
    }

    final void dispatch(Listener listener) {
        switch (state) {
            case 1:
                listener.onActive(this);
                break;
            case 2:
                listener.onWaiting(this);
                break;
            default:
                listener.onIdle(this);
                break;
        }
    }

    protected final int getType() {
        return 4;
    }

    static void spawn(Actor parent, byte index, long position, int angle) {
        long packed = Main.vectorFromAngle(angle, Main.getDbValue(7, index, 3));
        Actor unit = new Unit(parent, index, position, packed);
        BoardState.insertPiece(unit);
        unit.activate();
    }

    static void spawnAt(Actor parent, byte index, long position, long target) {
        int maxAxis = Main.max(Main.abs(Main.getVectorX(target)), Main.abs(Main.getVectorY(target)));
        int limit = Main.abs(Main.getDbValue(7, index, 3));
        // Smallest divisor that keeps the step within the speed limit.
        int divisor;
        // For example, a maxAxis of 30 with a limit of 8 gives divisor 4, which makes a step of 7.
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

    private final int randomOffset() {
        int base = getAttribute(0);
        // Gives a value from attribute 0 up to attribute 1, not including attribute 1. randomMod
        // fails if the two are equal, because the bound becomes zero.
        return base + Main.randomMod(getAttribute(1) - base);
    }

    private final void fireAt(int x, int y) {
        sendEvent();
        BoardState.tickCell(x, y, randomOffset());
        finish();
    }

    private final void sendEvent() {
        Actor.postEvent((byte) getAttribute(4), position + packedPos);
    }
}

/**
 * Gives every board piece its basic life cycle: kind and group pick rows of Main.getDbValue
 * through lookupAt, and pos packs x and y into one long with 4096 units per tile. Pieces sit in a
 * doubly linked list through prev and next, and refreshLinks keeps the active ones ordered by
 * getCost. tick runs expire, then calls onStep repeatedly to catch up with the current time while
 * paced. setPos moves a piece between BoardState tile buckets and re-tests it against the
 * viewport, which calls onVisible or onLeave. Collision combines wall segments from isCoveredBy
 * with nearby pieces from canReach, and subclass hooks acceptsTarget and canPlaceAt give the final
 * answer.
 */
class Actor
{

    private final int creationTime;
    protected final byte kind;
    protected final byte group;
    private byte tag;
    /**
     * A non-negative value is a cell kind; a negative one is a slot number for
     * BoardState.pieceAtSlot, and resolveKind and getLinked both read that slot.
     */
    private byte link;

    protected long pos;

    private Actor prev;
    private Actor next;

    /**
     * Time up to which steps have been run; tick advances it one delay per step.
     */
    private int lastTick;
    private boolean active;

    private boolean inView;

    /**
     * When false, tick runs no steps and keeps lastTick at the current time, so no backlog builds
     * up.
     */
    protected boolean paced;

    Actor(final byte kind, final byte group) {
        this.kind = kind;
        this.group = group;
        this.creationTime = BoardState.currentTime();
    }

    static final void spawn(final byte group, final long pos) {
        // Out-of-bounds positions create nothing; the position is set before insertion, while the
        // piece is still inactive, so setPos only stores it.
        if (!BoardState.isInBounds(pos)) {
            return;
        }
        final Actor actor = new Actor((byte)5, group);
        actor.setPos(pos);
        BoardState.insertPiece(actor);
    }

    final int lookupAt(final int field) {
        return Main.getDbValue(this.kind, this.group, field);
    }

    final boolean isActive() {
        return this.active;
    }

    /**
     * Skips inactive neighbours recursively and returns null at the end of the list.
     */
    final Actor findActivePrev() {
        if (this.prev == null) {
            return null;
        }
        return this.prev.active ? this.prev : this.prev.findActivePrev();
    }

    final Actor getPrevious() {
        return this.prev;
    }

    final Actor getNext() {
        return this.next;
    }

    final Actor findActiveNext() {
        if (this.next == null) {
            return null;
        }
        return this.next.active ? this.next : this.next.findActiveNext();
    }

    final int currentTime() {
        return BoardState.currentTime();
    }

    final byte getTag() {
        return this.tag;
    }

    final void setTag(final byte tag) {
        this.tag = tag;
    }

    // A negative link refers to another piece whose kind is used instead
    final byte resolveKind() {
        return (this.link < 0) ? BoardState.pieceAtSlot(this.link).resolveKind() : this.link;
    }

    final byte getLink() {
        return this.link;
    }

    final void setLink(final byte link) {
        this.link = link;
    }

    final Actor getLinked() {
        if (this.link >= 0) {
            return null;
        }
        return BoardState.pieceAtSlot(this.link);
    }

    final boolean isInView() {
        return this.inView;
    }

    protected long getPos() {
        return this.pos;
    }

    protected int getX() {
        return Main.getVectorX(this.pos);
    }

    protected int getY() {
        return Main.getVectorY(this.pos);
    }

    final int getTileX() {
        // Truncating division, so x 10000 is tile 2, and values between -4095 and -1 also give
        // tile 0.
        return Main.getVectorX(this.pos) / 4096;
    }

    final int getTileY() {
        return Main.getVectorY(this.pos) / 4096;
    }

    final int getCost() {
        // An out-of-view piece costs 5 more, for example 9 instead of 4 in the base class.
        return this.getBaseCost() + (this.inView ? 0 : 5);
    }

    final int getCreatedAt() {
        return this.creationTime;
    }

    final int getProgress() {
        // Scales the range by the elapsed share of the lifetime lookupAt(1); for example range
        // 2048, lifetime 1000 and age 500 give 1024, and the capped phase stops growth at the full
        // range.
        return this.getRange() * this.getPhase() / this.lookupAt(1);
    }

    final int getPhase() {
        return Main.min(this.currentTime() - this.creationTime, this.lookupAt(1));
    }

    private final int getRemaining() {
        // Reaches zero at the end of the lifetime and never goes below it because getPhase is
        // capped.
        return this.lookupAt(1) - this.getPhase();
    }

    final void activate() {
        this.active = true;
        // Resetting lastTick on activation means tick does not replay steps for the time spent
        // inactive.
        this.lastTick = this.currentTime();
        this.updateViewport();
    }

    void deactivate() {
        this.active = false;
        this.prev = null;
    }

    final void tick() {
        // Expiry runs before stepping, so a piece that expires still runs this tick's catch-up
        // loop.
        this.expire();
        final int now = this.currentTime();
        if (!this.paced) {
            this.lastTick = now;
            return;
        }
        int delay = this.getStepDelay();
        // Strict comparison: with delay 60 and 200 elapsed, three steps run and lastTick advances
        // 180; exactly 60 elapsed runs none. The loop stops early if a step deactivates the piece.
        while (now - this.lastTick > delay) {
            this.onStep();
            this.lastTick += delay;
            delay = this.getStepDelay();
            if (!this.active) {
                break;
            }
        }
    }

    final void remove() {
        BoardState.removePiece(this);
    }

    protected int getBaseCost() {
        return 4;
    }

    protected int getRange() {
        // Shifting by 8 multiplies by 256.
        return this.lookupAt(0) << 8;
    }

    protected boolean canBlock() {
        return false;
    }

    protected int getBonus() {
        return 0;
    }

    protected void onVisible() {
    }

    protected void onLeave() {
        this.remove();
    }

    protected void expire() {
        if (this.getRemaining() <= 0) {
            this.remove();
        }
    }

    protected void onStep() {
    }

    protected int getStepDelay() {
        return 60;
    }

    void accept(final Listener listener) {
        listener.drawEffect(this);
    }

    // Re-sorts this piece in the active list when its cost no longer fits between its neighbours
    protected final void refreshLinks() {
        final Actor before = this.findActivePrev();
        final Actor after = this.findActiveNext();
        final int cost = this.getCost();
        if ((after != null && after.getCost() < cost) || (before != null && before.getCost() > cost)) {
            BoardState.unlinkPiece(this);
            BoardState.insertSorted(this, before, after);
        }
    }

    final void advanceTime() {
        // Moves the first step later by a random amount.
        this.lastTick += Main.randomMod(1000);
    }

    final void moveTo(final int x, final int y) {
        this.setPos(BoardState.toPosition(x, y));
    }

    final void setPos(final long pos) {
        // Same position is a no-op; while inactive the position is only stored, with no bucket or
        // viewport update.
        if (this.pos == pos) {
            return;
        }
        final int oldTx = this.getTileX();
        final int oldTy = this.getTileY();
        this.pos = pos;
        if (!this.active) {
            return;
        }
        final int newTx = this.getTileX();
        final int newTy = this.getTileY();
        // Tile buckets change only when the tile changes; the viewport is re-checked after every
        // move.
        if (newTx != oldTx || newTy != oldTy) {
            BoardState.detachPiece(this, oldTx, oldTy);
            BoardState.restorePiece(this);
        }
        this.updateViewport();
    }

    static final void linkNeighbors(final Actor prev, final Actor next) {
        if (prev != null) {
            prev.next = next;
        }
        if (next != null) {
            next.prev = prev;
        }
    }

    final void updateVisibility(final int minX, final int minY, final int maxX, final int maxY) {
        final int range = this.getRange();
        final boolean wasInView = this.inView;
        // Tests the piece as a box of half-size range against the view box; left and top edges are
        // inclusive and right and bottom exclusive.
        this.inView = (Main.getVectorX(this.pos) + range - 1 >= minX && Main.getVectorY(this.pos) + range - 1 >= minY && Main.getVectorX(this.pos) - range < maxX && Main.getVectorY(this.pos) - range < maxY);
        if (wasInView != this.inView) {
            if (!this.inView) {
                this.onLeave();
            }
            else {
                this.onVisible();
            }
            // Cost depends on inView, so active pieces are re-sorted whenever visibility changes.
            if (this.active) {
                this.refreshLinks();
            }
        }
    }

    private final void updateViewport() {
        final long viewport = BoardState.getViewport();
        // Builds a box of 10 by 9 tiles (40960 by 36864 units) around the viewport point.
        final int left = Main.getVectorX(viewport) - 20480;
        final int top = Main.getVectorY(viewport) - 18432;
        this.updateVisibility(left, top, left + 40960, top + 36864);
    }

    final boolean hasOverlap(final long pos) {
        final int cx = BoardState.toCell(Main.getVectorX(pos));
        final int cy = BoardState.toCell(Main.getVectorY(pos));
        // Checks the 3 by 3 cells around the target point, walking each cell's chain of linked
        // pieces.
        for (int y = cy - 1; y <= cy + 1; ++y) {
            for (int x = cx - 1; x <= cx + 1; ++x) {
                for (Actor other = BoardState.pieceAtCell(x, y); other != null; other = other.getLinked()) {
                    if (other != this && this.canReach(other, pos)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    final boolean isBlockedAt(final long pos) {
        // Scans entries from last to first and stops at the first covering segment.
        for (int i = BoardState.getEntryCount() - 1; i >= 0; --i) {
            if (this.isCoveredBy(i, pos)) {
                return true;
            }
        }
        return false;
    }

    // Tests the position against a straight segment given by start cell, direction and length
    final boolean isCoveredBy(final int index, final long pos) {
        final int px = Main.getVectorX(pos);
        final int py = Main.getVectorY(pos);
        final int sx = BoardState.getEntryField(index, 0);
        final int sy = BoardState.getEntryField(index, 1);
        final int dir = BoardState.getEntryField(index, 2);
        final int len = BoardState.getEntryField(index, 3);
        final int ddx = Main.dirToDx(dir);
        final int ddy = Main.dirToDy(dir);
        // The perpendicular coordinate is offset by half a tile toward the segment's centre line;
        // for example sx 3, sy 2, ddx 1, ddy 0 and len 2 give the band x from 12288 to 20480
        // around y 10240.
        final int ox = sx * 4096 + 2048 * ddy;
        final int oy = sy * 4096 + 2048 * ddx;
        boolean hit;
        // Direction code 4 is tested as a band along y, and every other code as a band along x;
        // the band is widened to either side by this piece's bonus.
        if (dir == 4) {
            final int top = oy;
            final int bottom = oy + ddy * len * 4096;
            hit = (py >= top && py < bottom && Main.abs(px - ox) <= this.getBonus());
        }
        else {
            final int left = ox;
            final int right = ox + ddx * len * 4096;
            hit = (px >= left && px < right && Main.abs(py - oy) <= this.getBonus());
        }
        if (hit) {
            hit = this.canPlaceAt(pos);
        }
        return hit;
    }

    final boolean canReach(final Actor target, final long pos) {
        // Checks run in order: blockability, then distance, then acceptsTarget, so acceptsTarget
        // side effects happen only for pieces within reach.
        if (!target.canBlock()) {
            return false;
        }
        boolean result = this.isWithinReach(target, pos, 0);
        if (result) {
            result = this.acceptsTarget(target);
        }
        return result;
    }

    protected boolean acceptsTarget(final Actor target) {
        return true;
    }

    protected boolean canPlaceAt(final long pos) {
        return true;
    }

    final boolean inRangeOf(final Actor target, final int bonus) {
        return this.isWithinReach(target, this.pos, bonus);
    }

    private final boolean isWithinReach(final Actor target, final long pos, final int bonus) {
        // Inactive targets never count; the limit is both bonus margins plus the extra amount.
        return target.isActive() && BoardState.isInRange(target.pos, pos, this.getBonus() + target.getBonus() + bonus);
    }

    protected void onHit(final int damage) {
    }

    final void playSound(final int index) {
        BoardState.playSound(index);
    }
}

/**
 * Static board state and rules for the current level.
 *
 * <p>Pieces are wired into an intrusive doubly-linked list ordered by
 * depth and indexed by a pool of slot bytes, the cell grid stores one
 * byte per tile, and the player's piece may board a tank.</p>
 *
 * <p>All coordinates in this class are in tile space unless suffixed
 * with {@code Pixel}; positions are packed into longs by {@link
 * Main#packVector(int,int)}.</p>
 *
 * @see Main
 * @see Actor
 * @see Tank
 * @see ActionQueue
 */
final class BoardState
{
    /** Maximum simultaneous pieces before an evictable piece is removed. */
    private static final int PIECE_CAPACITY = 128;

    /** Marker code for the start cell. */
    private static final int MARK_START = -99;

    /** Marker code for the exit cell. */
    private static final int MARK_EXIT = -103;

    /** Db table of the tank kinds. */
    private static final int TANK_TABLE = 0x06;

    /** Size of one cell in pixel units. */
    private static final int TILE_SIZE = 4096;

    /** Width of the view in pixel units. */
    private static final int VIEW_WIDTH = 40960;

    /** Height of the view in pixel units. */
    private static final int VIEW_HEIGHT = 36864;

    /** Bytes per level entry. */
    private static final int ENTRY_SIZE = 5;

    // Unit factions.
    private static final int FRIENDLY = 1;

    // ========= Piece list (doubly-linked, ordered by depth) ==========

    /** Head of the doubly-linked piece list, ordered by depth. */
    private static Actor head;

    /** Slot lookup table; a piece cell holds the negated index minus one. */
    private static Actor[] pieceSlots = new Actor[PIECE_CAPACITY];

    /** Next slot to probe when assigning piece indices. */
    private static byte nextSlot;

    /** Number of pieces currently chained into the list. */
    private static int pieceCount;

    /** The player's piece. */
    static ActionQueue player;

    // ========= Board state =========

    /** Index of the current world; -1 before the first level. */
    static int worldIndex = -1;

    /** Current stage number; -1 before the first level. */
    static int stage = -1;

    /** Column of the start cell read from the level markers. */
    private static int startX;

    /** Column of the exit cell read from the level markers. */
    private static int exitX;

    /** Row of the start cell read from the level markers. */
    private static int startY;

    /** Row of the exit cell read from the level markers. */
    private static int exitY;

    private static int mapHeight;

    private static int mapWidth;

    /** Row-major map cells; negative values are piece slots. */
    private static byte[] cells = new byte[0xfa0];

    /** Cell coordinate pairs that have a hint text attached. */
    private static byte[] hintCells = new byte[30];

    private static int entryCount;

    /** Level entries, ENTRY_SIZE bytes each. */
    private static byte[] entries = new byte[13 * 5];

    /** Transient message text. */
    private static String message;

    /** Time the transient message was set. */
    private static int messageTime;

    /** Hint text. */
    private static String hint;

    /** Banner text. */
    private static String banner;

    /** Packed centre position of the view. */
    private static long viewport;

    /** Set once the current level is cleared. */
    private static boolean cleared;

    /** Taken from the world's unlock bit on start; set by promptSpecial. */
    private static boolean alerted;

    /** Count collected in the current level, added to the budget. */
    private static int items;

    /** Column of the selected cell, or 0. */
    private static int selCol;

    /** Row of the selected cell, or 0. */
    private static int selRow;

    /** True while the player is in range of the exit position. */
    private static boolean nearExit;

    /** Tank the player may board, or null. */
    private static Tank pending;

    // ========== Progress ==========

    /** Last state code seen by updatePhase. */
    private static int lastPhase;

    /** Time the state code last changed. */
    private static int phaseStart;

    /** Option bits, saved with the progress. */
    private static byte flagBits;

    /** Budget, saved with the progress. */
    private static int budget;

    /** Unlock bits, one per world. Bit set means unlocked. */
    private static byte unlockMask;

    /** Bonus value; 0 until set by endTurn. */
    private static int bonus;

    private static final Stopwatch clock = new Stopwatch();
    private static Listener screen;
    private static Main mainApp;

    static final void initialize(Main app, Listener listener, Options options) {
        mainApp = app;
        screen = listener;
        // Options start with bits 0 and 1 set.
        flagBits = 3;
        player = new ActionQueue((byte) 0);
    }

    static final int getSelCol() {
        return selCol;
    }

    static final int getSelRow() {
        return selRow;
    }

    static final Main getMain() {
        return mainApp;
    }

    static final void setPending(Tank tank) {
        pending = tank;
    }

    static final int getItems() {
        return items;
    }

    static final int getEntryCount() {
        return entryCount;
    }

    static final int getEntryField(int row, int col) {
        return entries[row * ENTRY_SIZE + col];
    }

    static final void clearEntries() {
        entryCount = 0;
    }

    static final boolean isCleared() {
        return cleared;
    }

    static final int currentTime() {
        return clock.getElapsed();
    }

    static final long getViewport() {
        return viewport;
    }

    static final int exitPixelX() {
        return exitX * TILE_SIZE;
    }

    static final int exitPixelY() {
        return exitY * TILE_SIZE;
    }

    static final long getExitPosition() {
        return Main.packVector(exitPixelX(), exitPixelY());
    }

    static final String textFor(int index) {
        return screen.text(0 + index);
    }

    static final int getBudget() {
        return budget;
    }

    static final void setBudget(int value) {
        budget = value;
    }

    /** Substitutes 1 for 0. */
    static final int nonZero(int value) {
        if (value == 0) {
            value = 1;
        }
        return value;
    }

    // ========== World queries ==========

    static final String labelFor(int index) {
        return mainApp.getString(0 + index);
    }

    static final boolean hasFlag(int bit) {
        return (flagBits & (1 << bit)) != 0;
    }

    static final void toggleFlag(int bit) {
        flagBits ^= 1 << bit;
    }

    static final int getPhaseStart() {
        return phaseStart;
    }

    static final boolean hasSpecial(int world, int action) {
        return (Main.getDbValue(4, world, 5) & (1 << action)) != 0;
    }

    static final int countOpenSlots(int world) {
        int bits = Main.getDbValue(4, world, 5);
        int open = 0;
        for (int action = 0; action < 7; action++) {
            // Counts special actions set in the world's field 5 whose own world bit is not yet
            // unlocked.
            if ((bits & (1 << action)) != 0 && !isUnlocked(action)) {
                open++;
            }
        }
        return open;
    }

    static final int unitCost(int world) {
        return Main.getDbValue(4, world, 6);
    }

    static final boolean isUnlocked(int world) {
        return (unlockMask & (1 << world)) != 0;
    }

    static final boolean isNeeded(int world) {
        if (world == 0) {
            return true;
        }
        if (world == 6) {
            return true;
        }
        if (world == 4) {
            return isUnlocked(2) || isUnlocked(3);
        }
        return isUnlocked(0);
    }

    static final int stateCode() {
        // Checks run in priority order: unlocked, world 6 on its current stage, an unalerted
        // current stage, not cleared, and cleared last.
        if (isUnlocked(worldIndex)) {
            return 42;
        }
        if (worldIndex == 6 && isCurrentStage()) {
            return 44;
        }
        if (worldIndex != 0 && isCurrentStage() && !alerted) {
            return 40;
        }
        if (!cleared) {
            return 41;
        }
        return 43;
    }

    /**
     * Pieces still locked in world 6 report 44, the same code stateCode uses there.
     */
    static final int pieceState(int world) {
        int state;
        if (isUnlocked(world)) {
            state = 9;
        } else {
            if (worldIndex == 6) {
                return 44;
            }
            if (world == 0) {
                state = 0;
            } else if (countOpenSlots(world) > 0) {
                state = 8;
            } else {
                state = 10;
            }
        }
        return state;
    }

    static final boolean canAdvance() {
        if (worldIndex == 0 || worldIndex == 6) {
            return false;
        }
        if (alerted) {
            return false;
        }
        if (isUnlocked(worldIndex)) {
            return false;
        }
        return isCurrentStage();
    }

    static final boolean isCurrentStage() {
        return stage == Main.getDbValue(4, worldIndex, 1);
    }

    static final int xOf(int world) {
        return Main.getDbValue(4, world, 2);
    }

    static final int yOf(int world) {
        return Main.getDbValue(4, world, 3);
    }

    static final boolean isAlerted() {
        return alerted;
    }

    // ========== Text fields ==========

    static final String getHint() {
        return hint;
    }

    static final String getRecentMessage() {
        // A message expires 3000 time units after it was set and then reads as null.
        if (currentTime() - messageTime > 3000) {
            return null;
        }
        return message;
    }

    /** Sets the transient message from a text id. */
    static final void showMessage(int id) {
        message = textFor(id);
        messageTime = currentTime();
    }

    static final String getBanner() {
        return banner;
    }

    // ========== Piece registry ==========

    static final Actor getHead() {
        return head;
    }

    static final Actor pieceAtSlot(byte slot) {
        // Slot bytes are stored as -(index + 1), so slot -1 maps to pieceSlots[0] and slot -128 to
        // pieceSlots[127]; zero and positive bytes are plain cells, not slots.
        return pieceSlots[-(slot + 1)];
    }

    static final boolean hasSelection() {
        // Both coordinates must be non-zero, so a selection in row 0 or column 0 counts as no
        // selection.
        return selCol != 0 && selRow != 0;
    }

    /** Raw selection write. */
    private static final void setSelection(int col, int row) {
        selCol = col;
        selRow = row;
    }

    static final int getBonus() {
        return bonus;
    }

    // ========== Cell accessors ==========

    /** Writes a cell, or the bottom of the piece stack standing on it. */
    static final void placeCell(int x, int y, byte value) {
        Actor piece = pieceAtCell(x, y);
        if (piece == null) {
            cells[y * mapWidth + x] = value;
        } else {
            // When pieces stand on the cell, the plain cell value sits at the bottom of their
            // stack, so the walk follows slots until it meets a non-negative byte and rewrites
            // that one.
            byte slot = piece.getLink();
            while (slot < 0) {
                piece = pieceAtSlot(slot);
                slot = piece.getLink();
            }
            piece.setLink(value);
        }
        screen.clearTile(x, y);
    }

    static final int cellKind(int x, int y) {
        // The low five bits hold the cell kind and bits 5 and 6 the team, so 0x25 is kind 5 of
        // team 1.
        return readCell(x, y) & 0x1f;
    }

    static final int cellTeam(int x, int y) {
        return (readCell(x, y) & 0x60) >> 5;
    }

    private static final byte readCell(int x, int y) {
        // Reads outside the map give 0, so neighbor checks at the edge need no bounds test of
        // their own.
        if (!inBounds(x, y)) {
            return 0;
        }
        byte value = cells[y * mapWidth + x];
        // A negative byte is the top piece's slot, so the cell value comes from that piece rather
        // than from the grid.
        if (value < 0) {
            return pieceAtSlot(value).resolveKind();
        }
        return value;
    }

    /** Raw cell read; a negative value is the top piece's slot. */
    private static final byte rawCell(int x, int y) {
        if (!inBounds(x, y)) {
            return 0;
        }
        return cells[y * mapWidth + x];
    }

    /** Raw cell write. */
    private static final void writeRaw(int x, int y, byte value) {
        // Unlike rawCell this write does no bounds check; callers pass cells already on the map.
        cells[y * mapWidth + x] = value;
    }

    static final Actor pieceAtCell(int x, int y) {
        if (!inBounds(x, y)) {
            return null;
        }
        byte value = cells[y * mapWidth + x];
        if (value >= 0) {
            return null;
        }
        return pieceAtSlot(value);
    }

    // ========== Piece linking ==========

    /** Pushes a piece onto the stack of its cell. */
    static final void restorePiece(Actor piece) {
        int x = piece.getTileX();
        int y = piece.getTileY();
        // The cell's old raw byte, either a plain cell or the slot of the piece below, is kept in
        // the new piece so the stack can be unwound later.
        piece.setLink(rawCell(x, y));
        writeRaw(x, y, piece.getTag());
    }

    /** Removes a piece from the stack of the given cell. */
    static final void detachPiece(Actor piece, int x, int y) {
        Actor current = pieceAtCell(x, y);
        Actor prev = null;
        // Walks the cell's stack from the top; the piece must be on this cell, or the walk reaches
        // a null and fails.
        while (current != piece) {
            prev = current;
            current = current.getLinked();
        }
        // If the piece was on top, the cell byte itself takes the piece's below value; otherwise
        // the piece above skips over it.
        if (prev == null) {
            writeRaw(x, y, piece.getLink());
        } else {
            prev.setLink(piece.getLink());
        }
        // Clearing the below byte leaves the detached piece pointing at no cell value.
        piece.setLink((byte) 0);
    }

    /** True when a blocking piece stands within one tile. */
    static boolean hasNearbyPiece(int x, int y) {
        for (int nx = x - 1; nx <= x + 1; nx++) {
            for (int ny = y - 1; ny <= y + 1; ny++) {
                Actor piece = pieceAtCell(nx, ny);
                if (piece != null && piece.canBlock()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Adds a piece to the board, evicting a piece of type 5 or 7 when full. */
    static final void insertPiece(Actor piece) {
        if (pieceCount == PIECE_CAPACITY) {
            // Only pieces of type 5 or 7 may be evicted; if none is chained, the list grows past
            // capacity and assignSlot relies on a free slot.
            for (Actor candidate = head; candidate != null; candidate = candidate.getNext()) {
                byte type = candidate.kind;
                if (type == 5 || type == 7) {
                    candidate.remove();
                    break;
                }
            }
        }
        assignSlot(piece);
        // Starting from the head with no previous piece, the first loop walks forward to the first
        // piece whose depth is not lower, so equal depths go before existing ones.
        insertSorted(piece, null, head);
        // The slot is assigned before the piece goes onto its cell, because the cell stores the
        // piece's slot byte.
        restorePiece(piece);
        pieceCount++;
        piece.activate();
    }

    /** Assigns the next free slot index and records the piece in it. */
    private static final void assignSlot(Actor piece) {
        // Probing assumes a free slot exists; insertPiece evicts first when the count reaches
        // capacity, and if nothing can be evicted this loop would not end.
        while (pieceSlots[nextSlot] != null) {
            nextSlot++;
            // The wrap happens after the last index, where the byte overflows past 127 or passes
            // the table end, so the probe moves back to 0 only after checking index 127.
            if (nextSlot < 0 || nextSlot >= pieceSlots.length) {
                nextSlot = 0;
            }
        }
        pieceSlots[nextSlot] = piece;
        // The stored slot is negated and offset by one so it can never be zero or positive, which
        // keeps piece slots apart from cell kinds in the same byte array.
        piece.setTag((byte) -(nextSlot + 1));
    }

    /**
     * Splices a piece between {@code prev} and {@code next}, first moving
     * forward past lower depths, then backward past higher depths.
     */
    static final void insertSorted(Actor piece, Actor prev, Actor next) {
        int key = piece.getCost();
        // Moving forward stops at the first piece whose depth is not lower than the key; the
        // backward pass then only matters when the caller passes a prev that is too deep.
        while (next != null && next.getCost() < key) {
            prev = next;
            next = next.getNext();
        }
        while (prev != null && prev.getCost() > key) {
            next = prev;
            prev = prev.getPrevious();
        }

        Actor.linkNeighbors(prev, piece);
        Actor.linkNeighbors(piece, next);
        // A null prev means the piece now comes first, so the head moves to it.
        if (prev == null) {
            head = piece;
        }
    }

    static final void removePiece(Actor piece) {
        pieceCount--;
        detachPiece(piece, piece.getTileX(), piece.getTileY());
        unlinkPiece(piece);
        releaseSlot(piece);
        piece.deactivate();
    }

    private static final void releaseSlot(Actor piece) {
        pieceSlots[-(piece.getTag() + 1)] = null;
    }

    static final void unlinkPiece(Actor piece) {
        if (piece == head) {
            head = piece.getNext();
        }
        Actor.linkNeighbors(piece.getPrevious(), piece.getNext());
    }

    static final void tickBudget() {
        budget += getItems();
        mainApp.saveData();
    }

    static final void endTurn() {
        // A world is unlocked whenever advancing is not possible at this point.
        if (!canAdvance()) {
            unlockLevel(worldIndex);
        }
        if (worldIndex == 6) {
            int roll = Main.randomMod(9);
            // With roll r from 0 to 8, the bonus is 4791 - 9r, so between 4719 and 4791.
            bonus = 4791 - (roll * 10) + roll;
        }
        setBudget(getBudget() + getItems());
        mainApp.saveData();
    }

    // ========== Selection and actions ==========

    /** The action button; dispatches by mode. */
    static final void processTurn() {
        // The action button does nothing while the player is in a tank; otherwise it takes a
        // pending tank, then a selection, then the exit prompt, in that order.
        if (hasQueuedWork()) {
            return;
        }
        if (hasPendingAction()) {
            executePending();
        } else if (hasSelection()) {
            handleSelection();
        } else if (isNearExit()) {
            handlePrompt();
        } else {
            showMessage(49);
        }
    }

    static final void startNextAction() {
        if (isIdle()) {
            return;
        }
        Tank next = player.getTarget();
        // Leaving the tank places the player's piece where the tank stands and keeps the tank
        // pending so it can be boarded again while nearby.
        player.setPos(next.getPosition());
        insertPiece(player);
        next.setControlled(false);
        pending = next;
        refreshScreen();
        stopEngineSound();
    }

    static final boolean hasQueuedWork() {
        return player.isTargeting();
    }

    static final boolean isIdle() {
        return !hasQueuedWork();
    }

    static final boolean isStageMatch() {
        return stage == Main.getDbValue(4, worldIndex, 1);
    }

    static final boolean isSixUnlocked() {
        return isUnlocked(6);
    }

    static final boolean isZeroUnlocked() {
        return isUnlocked(0);
    }

    static final boolean hasBonus() {
        return bonus != 0;
    }

    private static final void loadLevel() {
        int stageIndex = stage;
        byte[] data = mainApp.readResourceEntry("/levels", stageIndex);
        int pos = 0;
        mapWidth = data[pos++];
        mapHeight = data[pos++];
        int hintLength = hintCells.length;
        // The level resource is laid out as width, height, 30 bytes of hint cell pairs, an entry
        // count, count times five entry bytes, then width times height cells.
        System.arraycopy(data, pos, hintCells, 0, hintLength);
        pos += hintLength;
        entryCount = data[pos++];
        int entryBytes = entryCount * ENTRY_SIZE;
        System.arraycopy(data, pos, entries, 0, entryBytes);
        pos += entryBytes;
        // The grid holds 0xfa0 (4000) bytes, so a level's width times height must not exceed that.
        System.arraycopy(data, pos, cells, 0, mapHeight * mapWidth);
        resolveCells();
    }

    /**
     * Resolves map bytes: marker bytes become plain cells and create
     * their pieces, then plain cells get their random variants.
     */
    private static final void resolveCells() {
        int index = 0;
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                byte value = cells[index];
                // The original byte goes to applyMarker after the cell is rewritten, so created
                // pieces stack on a plain cell and not on a marker.
                cells[index] = resolveFlag(value, x, y);
                applyMarker(value, x, y);
                index++;
            }
        }
        // Variants are rolled in a second pass so that every marker has already become a plain
        // cell before neighbors are checked for blocking cells.
        index = 0;
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                cells[index] = resolveByte(cells[index], x, y);
                index++;
            }
        }
    }

    /** Adds a random variant to cells of kind 2, 1 and 6. */
    private static final byte resolveByte(byte value, int x, int y) {
        if (value == 2) {
            return (byte) (value | rollChance(x, y, 3, 12));
        }
        if (value == 1) {
            return (byte) (value | rollChance(x, y, 2, 12));
        }
        if (value == 6) {
            return (byte) (value | rollChance(x, y, 1, 50));
        }
        return value;
    }

    /** Records the start and exit markers and turns marker bytes into plain cells. */
    private static final byte resolveFlag(byte value, int x, int y) {
        // Marker bytes are those with the sign bit set; non-negative bytes are plain cells and
        // pass through unchanged.
        if ((value & 0xffffff80) == 0) {
            return value;
        }
        // Masking off bits 5 and 6 drops the team bits, leaving the marker code, for example -99
        // for the start cell.
        int code = value & 0xffffff9f;
        if (code == MARK_START) {
            startX = x;
            startY = y;
        } else if (code == MARK_EXIT) {
            exitX = x;
            exitY = y;
        }
        // Team bit 5 picks which plain cell replaces the marker: 1 when set, 2 otherwise.
        return (value & 0x20) != 0 ? (byte) 1 : (byte) 2;
    }

    /** Creates the unit or tank a marker byte stands for. */
    private static final void applyMarker(byte value, int x, int y) {
        if ((value & 0xffffff80) == 0) {
            return;
        }
        int code = value & 0xffffff9f;
        if (code == -102) {
            createUnit(x, y);
        } else if (code == -101) {
            createTank((byte) 0, x, y);
        } else if (code == -100) {
            createTank((byte) 1, x, y);
        }
    }

    private static int rollChance(int x, int y, int range, int chance) {
        // The chance is a percentage against a roll of 0 to 99, so a chance of 12 passes on 13 of
        // the 100 values.
        if (Main.randomMod(100) > chance) {
            return 0;
        }
        // Cells next to a cell that blocks movement keep their plain look, so variants appear only
        // away from blocking cells.
        if (hasBlockingNeighbor(x, y)) {
            return 0;
        }
        // The variant, from 1 to range, goes into bits 5 and 6, the same bits that hold the team;
        // a range of 3 yields 0x20, 0x40 or 0x60.
        return (Main.randomMod(range) + 1) << 5;
    }

    private static boolean hasBlockingNeighbor(int x, int y) {
        return blocksMovement(x + 1, y)
                || blocksMovement(x - 1, y)
                || blocksMovement(x, y + 1)
                || blocksMovement(x, y - 1);
    }

    static final void rewindLevel() {
        stopEngineSound();
        clock.reset();
    }

    static final void replayLevel() {
        playEngineSound();
        clock.start();
    }

    static final void pauseLevel() {
        stopEngineSound();
        clock.stop();
    }

    static final void startLevel(int world, int stageNo, byte loadout) {
        worldIndex = world;
        stage = stageNo;
        // A world already unlocked starts alerted.
        alerted = isUnlocked(worldIndex);
        cleared = false;

        items = 0;
        lastPhase = 0;
        phaseStart = 0;
        message = null;
        loadLevel();
        player.reset();
        placePlayer(loadout);
        refreshViewport();
        screen.markDirty();
    }

    static final void endLevel() {
        // Removing the head each time unlinks it, so the loop ends when the list is empty.
        while (head != null) {
            head.remove();
        }

        clearTexts();

        message = null;
        clearAll();
    }

    static final boolean blocksMovementAt(long pos) {
        return blocksMovement(toCell(Main.getVectorX(pos)), toCell(Main.getVectorY(pos)));
    }

    static final boolean isBlockedAt(long pos) {
        return isBlocked(toCell(Main.getVectorX(pos)), toCell(Main.getVectorY(pos)));
    }

    static final boolean blocksMovement(int x, int y) {
        return Main.getDbValue(8, cellKind(x, y), 0) != 0;
    }

    static final boolean isBlocked(int x, int y) {
        return Main.getDbValue(8, cellKind(x, y), 1) != 0;
    }

    /** Bit mask of the directions 1, 2, 4 and 8 whose neighbor has tile field 4 set. */
    static final int cellFlags(int x, int y) {
        return directionBit(x, y, 1) | directionBit(x, y, 2) | directionBit(x, y, 4) | directionBit(x, y, 8);
    }

    private static final int directionBit(int x, int y, int dir) {
        return Main.getDbValue(8, cellKind(x + Main.dirToDx(dir), y + Main.dirToDy(dir)), 4) == 0 ? 0 : dir;
    }

    static final void updateFrame() {
        clock.update();
        updatePieces();
        player.moveView();
        updateCursor();
        updatePhase();
    }

    private static final void updatePhase() {
        int phase = stateCode();
        if (lastPhase == phase) {
            return;
        }
        lastPhase = phase;
        phaseStart = currentTime();
    }

    private static final void updatePieces() {
        for (Actor piece = head; piece != null; piece = piece.getNext()) {
            piece.tick();
            // Stops the pass as soon as the player's piece is dead or the screen state leaves 33,
            // so the rest of the pieces skip this frame.
            if (player.isDead()) {
                return;
            }
            if (getScreenResult() != 33) {
                return;
            }
        }
    }

    private static final void updateCursor() {
        long cursor = player.getTargetPos();
        // Picks a random cell from 4 to the left or above up to 3 to the right or below, since
        // randomMod(8) - 4 gives -4 to 3.
        int x = toCell(Main.getVectorX(cursor)) + Main.randomMod(8) - 4;
        int y = toCell(Main.getVectorY(cursor)) + Main.randomMod(8) - 4;
        if (cellKind(x, y) != 12) {
            return;
        }
        if (cellTeam(x, y) == FRIENDLY) {
            return;
        }
        if (hasNearbyPiece(x, y)) {
            return;
        }
        // A new unit is created only on a non-friendly kind 12 cell with no blocking piece within
        // one tile.
        createUnit(x, y).startRest();
    }

    static final void recordItem(int x, int y, byte value) {
        markCell(x, y);
        // Cells of kind 21 count three items, all others one.
        items += (value & 0x1f) == 21 ? 3 : 1;
        message = textFor(51) + ' ' + items;
        messageTime = currentTime();
        playSound(8);
    }

    static final void dropSelection(long pos) {
        if (!hasSelection()) {
            return;
        }
        // A selection is kept while the position stays within 4608 pixel units of the cell centre,
        // a little more than one tile.
        if (!isInRange(pos, toPosition(selCol, selRow), 4608)) {
            setSelection(0, 0);
        }
    }

    /** Tracks whether the position is in range of the exit; prompts on entering. */
    static final void updateNearExit(long pos) {
        // Acts only when the in-range state changes, so the retry prompt shows once on entering
        // and not every frame.
        if (isInRange(pos, getExitPosition(), TILE_SIZE) == nearExit) {
            return;
        }
        nearExit = !nearExit;
        if (nearExit) {
            promptRetry();
        }
    }

    /** Drops the pending tank once the player is out of range. */
    static final void releasePending() {
        if (pending == null) {
            return;
        }
        // Only a tank within 768 pixel units, under a fifth of a tile, stays pending.
        if (!player.inRangeOf(pending, 768)) {
            pending = null;
        }
    }

    /**
     * Selects the cell when it is selectable and in range, otherwise
     * re-checks the current selection.
     */
    static final void trySelect(long pos, int x, int y) {
        if (Main.getDbValue(8, cellKind(x, y), 3) != 0 && isInRange(pos, toPosition(x, y), 4608)) {
            setSelection(x, y);
            return;
        }
        dropSelection(pos);
    }

    /** Clears the boarded tank, the selection, the near-exit state and the pending tank. */
    static final void clearAll() {
        player.setTarget(null);
        setSelection(0, 0);
        nearExit = false;
        setPending((Tank) null);
    }

    static final void executePending() {
        releasePending();
        if (pending == null) {
            return;
        }
        // Boarding takes the player's piece off the board; the tank then carries it.
        player.remove();
        pending.setControlled(true);
        player.setTarget(pending);

        // Message ids start after 29 by tank group: group 0 shows message 30.
        showMessage(29 + pending.group + 1);
        pending = null;
        setSelection(0, 0);
        nearExit = false;

        refreshScreen();

        playEngineSound();
    }

    static final boolean hasActivity() {
        return hasPendingAction() || hasSelection() || isNearExit();
    }

    private static final boolean hasPendingAction() {
        return pending != null;
    }

    private static final boolean isNearExit() {
        return nearExit;
    }

    static final long getActiveTarget() {
        if (hasPendingAction()) {
            return pending.getPosition();
        }
        if (hasSelection()) {
            return toPosition(selCol, selRow);
        }
        if (isNearExit()) {
            return getExitPosition();
        }
        return 0L;
    }

    private static final void handlePrompt() {
        if (isCleared()) {
            showScreen(36);
            playSound(11);
        } else {
            playSound(7);
            setHint(textFor(34));
        }
    }

    private static final void handleSelection() {
        int col = selCol;
        int row = selRow;

        switch (cellKind(col, row)) {
            case 13:
            case 14:
                handleCellTap(col, row);
                break;
            case 16:
                spawnUnit(col, row);
                clearAll();
                break;
            default:
                break;
        }
    }

    /** Handles a selected cell of kind 13 or 14 according to its team. */
    private static final void handleCellTap(int x, int y) {
        int team = cellTeam(x, y);
        int currentStage = stage == Main.getDbValue(4, worldIndex, 1) ? 1 : 0;
        if (cellKind(x, y) == 13) {
            if (team == 0) {
                promptCleared();
            } else if (team == 3 && currentStage != 0) {
                promptSpecial(team);
            } else if (team == 2 && worldIndex == 6 && currentStage != 0) {
                promptAlternate(team);
            } else {
                promptUpgrade(team);
            }
        } else {
            promptRebuild(team);
        }
    }

    /** Marks the level cleared and shows the matching hint. */
    private static final void promptCleared() {
        cleared = true;
        String text;
        if (canAdvance() && !isAlerted()) {
            text = textFor(36);
        } else {
            text = textFor(37);
        }
        setHint(text);
        playSound(6);
    }

    /** Unlocks the current world and shows screen 35. */
    private static final void promptAlternate(int team) {
        unlockLevel(worldIndex);
        showScreen(35);
    }

    /** Sets the alerted state and shows screen 37. */
    private static final void promptSpecial(int team) {
        alerted = true;
        showScreen(37);
        playSound(5);
    }

    /** Shows the banner text for the current world, stage and team. */
    private static final void promptUpgrade(int team) {
        int base = Main.getDbValue(4, worldIndex, 0);
        // Banner texts are laid out 8 per world and 3 per stage after the world's base stage, with
        // teams starting at 1; world 1, stage base+1, team 2 gives 104 + 8 + 3 + 1 = 116.
        setBanner(textFor(104 + (worldIndex * 8) + ((stage - base) * 3) + (team - 1)));
        playSound(7);
    }

    /** Removes the team's entries and shows a hint naming the team's letter. */
    private static final void promptRebuild(int team) {
        removeEntries(team);

        showMessage(52);

        String text = textFor(35);
        int dollar = text.indexOf(36);
        // The hint text's '$' (code 36) is replaced with the team letter, 'A' for team 0, 'C' for
        // team 2; the text must contain a '$'.
        setHint(String.valueOf(text.substring(0, dollar)) + (char) (65 + team) + text.substring(dollar + 1));
        playSound(6);
    }

    /** Removes the entries whose field 4 equals the team. */
    private static final void removeEntries(int team) {
        // Walks backward so that shifting later entries down does not skip one after a removal.
        for (int row = entryCount - 1; row >= 0; row--) {
            if (team == getEntryField(row, 4)) {
                int offset = (row + 1) * ENTRY_SIZE;
                // Shifts everything after the removed entry down by one entry; the tail copy
                // reaches to the end of the array, not only up to entryCount.
                System.arraycopy(entries, offset, entries, offset - ENTRY_SIZE, entries.length - offset);
                entryCount--;
            }
        }
    }

    /** Applies a cell's rule once the power reaches the cell's threshold. */
    static final void tickCell(int x, int y, int elapsed) {
        int kind = cellKind(x, y);
        int threshold = Main.getDbValue(8, kind, 2);
        if (threshold == 0) {
            return;
        }
        // Nothing happens until the elapsed power reaches the tile's threshold, and tiles with
        // threshold 0 never react.
        if (elapsed < threshold) {
            return;
        }

        if (kind == 12) {
            upgradeCell(x, y);
        } else if (kind == 16) {
            spawnUnit(x, y);
        } else if (kind == 3) {
            expandCross(x, y);
        }
    }

    /** Replaces the cell with a random item of the same team. */
    static final void spawnUnit(int x, int y) {
        int team = cellTeam(x, y);
        byte value;
        // 30 in 100 spawns give kind 19 or up to 22 from a roll under the world's limit; rolls of
        // 4 or more fall back to 19, the rest give kind 17.
        if (Main.randomMod(100) < 30) {
            int roll = Main.randomMod(Main.getDbValue(4, worldIndex, 4));
            if (roll < 4) {
                value = (byte) (19 + roll);
            } else {
                value = 19;
            }
        } else {
            value = 17;
        }
        placeCell(x, y, (byte) (value | (team << 5)));
        Actor.spawn((byte) 1, toPosition(x, y));
        if (x == getSelCol() && y == getSelRow()) {
            setSelection(0, 0);
        }
        playSound(12);
    }

    /** Marks all four neighbors as dirty. */
    private static final void markNeighbors(int x, int y) {
        screen.clearTile(x, y + 1);
        screen.clearTile(x, y - 1);
        screen.clearTile(x + 1, y);
        screen.clearTile(x - 1, y);
    }

    /** Converts the cell and its orthogonal neighbors of kind 3. */
    private static final void expandCross(int x, int y) {
        expandCell(x, y);
        expandCell(x - 1, y);
        expandCell(x + 1, y);
        expandCell(x, y - 1);
        expandCell(x, y + 1);
        playSound(14);
    }

    private static final void expandCell(int x, int y) {
        if (cellKind(x, y) != 3) {
            return;
        }

        int value = 24;

        // Neighbors are invalidated before the cell changes, since their drawing may depend on
        // this cell.
        markNeighbors(x, y);

        placeCell(x, y, (byte) (value | (cellTeam(x, y) << 5)));
        Actor.spawn((byte) 1, toPosition(x, y));
    }

    /** Shows the hint attached to the given cell, if any. */
    static final void showCellHint(int x, int y) {
        for (int index = 0; index < hintCells.length; index += 2) {
            if (hintCells[index] == x && hintCells[index + 1] == y) {
                setHint(textFor(60 + (index / 2)));
                return;
            }
        }
    }

    static final void promptRetry() {
        if (!cleared) {
            showMessage(50);
        }
    }

    static final void upgradeCell(int x, int y) {
        if (cellTeam(x, y) == FRIENDLY) {
            return;
        }
        placeCell(x, y, (byte) (cellKind(x, y) | 0x20));
        playSound(12);
    }

    /** Replaces the cell with plain cell 1 for the friendly team, else 2. */
    static final void markCell(int x, int y) {
        placeCell(x, y, cellTeam(x, y) == FRIENDLY ? (byte) 1 : (byte) 2);
    }

    static final void clearTexts() {
        hint = null;
        banner = null;
    }

    /** Sets the hint and alerts the boarded tank. */
    private static final void setHint(String text) {
        hint = text;
        if (text != null && player.isTargeting()) {
            player.getTarget().reset();
        }
    }

    private static final void setBanner(String text) {
        banner = text;
        if (text != null && player.isTargeting()) {
            player.getTarget().reset();
        }
    }

    static final void loadState(byte[] data) {
        int pos = 0;
        flagBits = data[pos++];
        // Reassembles the big-endian budget; each shifted byte is masked because a byte is
        // sign-extended when promoted to int.
        budget = ((data[pos++] << 24) & 0xff000000) | ((data[pos++] << 16) & 0xff0000) | ((data[pos++] << 8) & 0xff00) | (data[pos++] & 0xff);
        unlockMask = data[pos++];
        // The bonus is read the same way and must stay after unlockMask so the layout matches
        // saveState: flags, budget, unlock bits, bonus, ten bytes in all.
        bonus = ((data[pos++] << 24) & 0xff000000) | ((data[pos++] << 16) & 0xff0000) | ((data[pos++] << 8) & 0xff00) | (data[pos++] & 0xff);
    }

    static final void saveState(byte[] data) {
        int pos = 0;
        data[pos++] = flagBits;
        pos = writeInt(data, pos, budget);
        data[pos++] = unlockMask;
        writeInt(data, pos, bonus);
    }

    static final void resetState() {
        budget = 0;
        unlockMask = 0;
    }

    /**
     * Writes the value big-endian, high byte first, and returns the index just past the four
     * bytes; loadState reads them back in the same order.
     */
    private static final int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) ((value & 0xff000000) >> 24);
        data[pos++] = (byte) ((value & 0xff0000) >> 16);
        data[pos++] = (byte) ((value & 0xff00) >> 8);
        data[pos++] = (byte) (value & 0xff);
        return pos;
    }

    static final boolean isInRange(long from, long to, int range) {
        return Main.isWithinRadius(Main.subtractVectors(from, to), range);
    }

    static final int toPixel(int cell) {
        // Returns the centre of the cell: cell 2 maps to 8192 + 2048 = 10240.
        return (cell * TILE_SIZE) + (TILE_SIZE / 2);
    }

    static final long toPosition(int x, int y) {
        return Main.packVector(toPixel(x), toPixel(y));
    }

    static final int toCell(int pixel) {
        if (pixel < 0) {
            // Negative pixels round toward minus infinity so -1 maps to cell -1; for an exact
            // multiple like -4096 this gives -2.
            return (pixel - TILE_SIZE) / TILE_SIZE;
        }
        return pixel / TILE_SIZE;
    }

    static final boolean isInBounds(long pos) {
        return inBounds(toCell(Main.getVectorX(pos)), toCell(Main.getVectorY(pos)));
    }

    static final boolean inBounds(int x, int y) {
        return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight;
    }

    static final void unlockAll() {
        // Sets bits 0 to 5 only, leaving world 6 locked.
        for (int i = 0; i < 6; i++) {
            unlockMask |= 1 << i;
        }
    }

    private static final void unlockLevel(int slot) {
        unlockMask |= 1 << slot;
    }

    /**
     * Picks the needed world closest to the given one in the given
     * direction. Directions 1 and 4 require a smaller x delta than y
     * delta, directions 2 and 8 the reverse.
     */
    static final int findNearestPiece(int pieceIndex, int direction) {
        int result = -1;
        int minCost = Integer.MAX_VALUE;

        for (int other = 0; other < 7; other++) {
            if (other == pieceIndex || !isNeeded(other)) {
                continue;
            }

            int dx = xOf(other) - xOf(pieceIndex);
            int dy = yOf(other) - yOf(pieceIndex);
            int dirs = Main.getDirectionBits(dx,
                    dy);

            if (dx < 0) {
                dx = -dx;
            }
            if (dy < 0) {
                dy = -dy;
            }

            // Only candidates lying in the requested direction are kept, with the axis check below
            // narrowing them further.
            if ((dirs & direction) == 0) {
                continue;
            }

            boolean matchesAxis = false;
            switch (direction) {
                case 0x1:
                case 0x4:
                    matchesAxis = dx < dy;
                    break;
                case 0x2:
                case 0x8:
                    matchesAxis = dy < dx;
                    break;
            }
            if (!matchesAxis) {
                continue;
            }

            // Cost is the product of the axis distances, so a candidate straight along the axis
            // costs 0 and wins over any other.
            int cost = dx * dy;
            if (cost >= minCost) {
                continue;
            }

            result = other;
            minCost = cost;
        }

        return result;
    }

    private static final void refreshViewport() {
        // The view spans 10 tiles across and 9 down around its centre, so left is the centre minus
        // 20480.
        int left = Main.getVectorX(viewport) - (VIEW_WIDTH / 2);
        int top = Main.getVectorY(viewport) - (VIEW_HEIGHT / 2);
        int right = left + VIEW_WIDTH;
        int bottom = top + VIEW_HEIGHT;

        for (Actor piece = head; piece != null; piece = piece.getNext()) {
            piece.updateVisibility(left, top, right, bottom);
        }
    }

    static final void moveViewport(long pos) {
        // The centre is clamped so the view never shows past the map edge; a map narrower than the
        // view gives a lower bound above the upper one.
        long clamped = Main.packVector(
                Main.clamp(Main.getVectorX(pos), VIEW_WIDTH / 2, (mapWidth * TILE_SIZE) - (VIEW_WIDTH / 2)),
                Main.clamp(Main.getVectorY(pos), VIEW_HEIGHT / 2, (mapHeight * TILE_SIZE) - (VIEW_HEIGHT / 2)));
        // The screen is redrawn and visibility refreshed only when the clamped centre actually
        // moves.
        if (clamped != viewport) {
            viewport = clamped;
            screen.markDirty();
            refreshViewport();
        }
    }

    static final void playEngineSound() {
        int track = player.getEngineSound();
        if (track != -1) {
            playSound(track);
        }
    }

    static final void stopEngineSound() {
        int track = player.getEngineSound();
        if (track != -1) {
            screen.stopSound(track);
        }
    }

    private static final ActionQueue createUnit(int x, int y) {
        ActionQueue unit = new ActionQueue((byte) 1);
        unit.moveTo(x, y);
        insertPiece(unit);
        return unit;
    }

    private static final Tank createTank(byte type, int x, int y) {
        Tank tank = new Tank(type);
        tank.moveTo(x, y);
        insertPiece(tank);
        return tank;
    }

    /**
     * Places the player on the start cell, or for a type other than -1
     * in a new tank of that type, paid from the budget.
     */
    private static final void placePlayer(byte type) {
        if (type == -1) {
            player.moveTo(startX, startY);
            insertPiece(player);
        } else {
            // Boarding a tank costs the tank table's value for its type, which may take the budget
            // below zero.
            budget -= Main.getDbValue(TANK_TABLE, type, 0);
            Tank tank = createTank(type, startX, startY);
            // The tank is marked occupied and held by the player, so the player's piece is not
            // chained on the board.
            tank.setControlled(true);
            player.setTarget(tank);
        }
        moveViewport(toPosition(startX, startY));
    }

    /** Applies power to the pieces and cells of a 3x3 neighborhood. */
    static final void spreadAt(long pos, int elapsed) {
        int cx = toCell(Main.getVectorX(pos));
        int cy = toCell(Main.getVectorY(pos));
        for (int x = cx - 1; x <= cx + 1; x++) {
            for (int y = cy - 1; y <= cy + 1; y++) {
                // Every piece stacked on each cell takes damage, then the cell itself gets its
                // rule.
                for (Actor piece = pieceAtCell(x, y); piece != null; piece = piece.getLinked()) {
                    piece.onHit(elapsed);
                }
                tickCell(x, y, elapsed);
            }
        }
        Actor.spawn((byte) 1, pos);
        Actor.spawn((byte) 4, pos);
        playSound(4);
    }

    // ========== Screen and main bridges ==========

    static final void refreshScreen() {
        screen.refreshItems();
    }

    static final void playSound(int track) {
        mainApp.playSound(track);
    }

    static final void showScreen(int id) {
        screen.startAction(id);
    }

    static final void drawCorpse(ActionQueue piece) {
        screen.drawCorpse(piece);
    }

    static final int getScreenResult() {
        return screen.screenId();
    }
}

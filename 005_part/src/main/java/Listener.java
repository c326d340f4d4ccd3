/*
 * Turns the game's state into pixels for each screen, and holds the small UI state those screens
 * share: the selected piece, the list cursor, the slot row, the scroll position and a pending
 * stage choice. Each paint entry point combines a few helpers (backgrounds, framed text panels,
 * row lists, bars and black borders), and several helpers choose their content from
 * GameController's current screen id. All drawing happens between attachGraphics and
 * detachGraphics through a stack of translate-and-clip regions, and every push, including the one
 * drawPanel leaves open, needs a matching pop. The play view comes from a wrap-around tile buffer:
 * recenter draws only the tiles it has not cached yet, and drawMapView blits up to four slices of
 * that buffer and then draws exits, actors and paths over it. Sounds, music and actions are passed
 * to Main and GameController, and the last track is remembered so it can be resumed.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws every screen of the game into a fixed 176x182 layout centred on the canvas, and routes
 * sound and action requests to the app.
 */
final class Listener {
    /**
     * Four colors, indexed by an object entry's color field in drawPath and by a tile's team value
     * for kind 14 in drawHighlight, so both values must stay in 0..3.
     */
    private static final int[] colorTable = new int[] { 0xff0000, 0xff00ff, 0xff, 0xffdd00 };
    private final Main app;
    private final Options canvas;
    /**
     * Track most recently requested through playMusic, or -1 before the first request. onHide
     * stops this track and onShow starts it again, and neither clears it.
     */
    private int musicTrack = -1;
    private Font font;
    /**
     * Text panels shared by the screens. currentPanel picks one by screen id, and getPopupPanel
     * fills it with currentLabel.
     */
    private final WrappedText menuPanel = new WrappedText();
    private final WrappedText inventoryPanel = new WrappedText();
    private final WrappedText optionsPanel = new WrappedText();
    private final WrappedText helpPanel = new WrappedText();
    private final WrappedText statsPanel = new WrappedText();
    /**
     * Index of the first backpack row shown. clampScroll keeps selectedRow within the four visible
     * rows that start here.
     */
    private int scrollTop;
    /**
     * Selected row on screen 13. setSelected stores it, and it is passed through
     * BoardState.nonZero before any use.
     */
    private int slotIndex;
    /**
     * Chosen piece on the map. It picks the header text, the highlighted unit, and the piece whose
     * level buildMap starts.
     */
    private int selectedIndex;
    /**
     * Row chosen on screen 19, from 0 to 2. canAdvance lets row 0 pass without a cost check, and
     * buildMap passes this value minus one to startLevel.
     */
    private int listCursor;
    /**
     * Sprite slots filled by app.loadObjects, after which the built sheets replace the images of
     * slots 0 and 13. Slots 8, 16 and the two bar icons are null-checked before use; the other
     * slots are not.
     */
    private final AnimatedSprite[] sprites = new AnimatedSprite[21];
    /**
     * Has two roles. Before buildMap it holds an explicit stage choice, or -1 for none. After
     * recenter it records the stage the tile cache was built for, and isOutOfView treats every
     * tile as uncached while this differs from BoardState.stage.
     */
    private int pendingChoice = -1;
    /**
     * Stage remembered by enterLevel. previousLevel stores one less than this, and buildMap adds
     * one back, so the same stage starts again.
     */
    private int snapshotId;
    /**
     * Caches of what the HUD last drew. Each bar and strip is repainted only when its value
     * differs from these or a forced redraw is pending. A value of -1 marks something that must be
     * redrawn on the next frame.
     */
    private String lastMessage;
    private int lastEnergy;
    private int lastHealthBar;
    private int lastStatusCount;
    private boolean lastHasEffect;
    /**
     * Target of all drawing. attachGraphics sets it and detachGraphics clears it, so paint methods
     * may run only between those two calls.
     */
    private Graphics graphics;
    /**
     * At most one of titleImage, mapImage and the tile buffer is kept. Each loader sets the others
     * to null and calls System.gc before it allocates.
     */
    private Image titleImage;
    private Image mapImage;
    /**
     * 16-bit pattern shown as a 4x4 grid in drawPanelE. animateColor flips its bits toward the
     * current world's unitCost.
     */
    private int colorPhase = Main.randomMod(65536);
    /**
     * Time at which colorPhase last became equal to its target. animateColor waits more than 4000
     * from this time before it starts action 38.
     */
    private int lastCheckTime;
    /**
     * Time of the last map entry or selection change. On screens 15 and 16, drawHeader widens the
     * header from this time.
     */
    private int lastMapTime;
    /**
     * 176x160 tile cache holding 11 by 10 tiles of 16 pixels. It is addressed with world
     * coordinates modulo its size, so it wraps like a ring.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Top-left world pixel of the 160x144 view, and the tile that contains it. Only recenter sets
     * these.
     */
    private int viewX;
    private int viewY;
    private int tileOriginX;
    private int tileOriginY;
    /**
     * Set by markDirty. drawMapView calls recenter only while this is true.
     */
    private boolean viewDirty;
    /**
     * One flag per tile of the 11x10 window that starts at tileOriginX/Y, indexed row by row as
     * row * 11 + column. True means the tile is already drawn in buffer.
     */
    private boolean[] visitedTiles;
    /**
     * Flat stack of transforms. Two ints for the screen size sit at the bottom, then four ints (x,
     * y, w, h) for each pushTransform. Forty ints hold the base pair plus nine nested pushes.
     */
    private int[] clipStack;
    private int clipDepth;
    private int gameTick;
    private int elapsedBase;
    private int reserved = 0;

    /**
     * Font.getFont(64, 1, 0) is the MIDP proportional face in bold style at medium size. All five
     * panels share this font, and attachGraphics sets it on every Graphics it receives.
     */
    Listener(final Main app, final Options canvas) {
        this.visitedTiles = new boolean[110];
        this.clipStack = new int[40];
        this.clipDepth = 0;
        this.gameTick = 0;
        this.elapsedBase = 0;
        this.app = app;
        this.canvas = canvas;
        this.font = Font.getFont(64, 1, 0);
        final Font font = this.font;
        menuPanel.configure(8, 8, 150, 112, font, 17, 13090, 0);
        optionsPanel.configure(8, 6, 142, 90, font, 17, 13434845, 0);
        inventoryPanel.configure(8, 6, 130, 118, font, 17, 14548957, 16742953);
        statsPanel.configure(4, 7, 168, 178, font, 17, 65399, 16777215);
        helpPanel.configure(8, 33, 125, 85, font, 17, 13434845, 16742953);
    }

    final int screenId() {
        return GameController.getState();
    }

    final int currentTime() {
        return GameController.getTime();
    }

    final int stateTime() {
        return GameController.getElapsedTime();
    }

    final ActionQueue getHero() {
        return BoardState.player;
    }

    final void enterPlay() {
        BoardState.replayLevel();
    }

    /**
     * Runs one board frame, then starts actions based on what the frame left behind: 30 when the
     * player is dead, then 31 for a pending hint, or else 32 for a banner. A death and a text can
     * both start actions in the same tick.
     */
    final void tickPlay() {
        BoardState.updateFrame();
        if (BoardState.player.isDead()) {
            startAction(30);
        }
        if (BoardState.getHint() != null) {
            startAction(31);
        }
        else if (BoardState.getBanner() != null) {
            startAction(32);
        }
    }

    final void leavePlay() {
        BoardState.pauseLevel();
    }

    final void onPlayAction(final int action) {
    }

    final void enterExit() {
        BoardState.replayLevel();
    }

    final void tickExit() {
        BoardState.updateFrame();
    }

    final void leaveExit() {
        BoardState.pauseLevel();
    }

    final void onExitAction(final int action) {
    }

    /**
     * Row 0 always passes. Row n passes only when the cost in table 6, entry n - 1, is within the
     * budget; for example, listCursor 2 checks entry 1.
     */
    final boolean canAdvance() {
        return listCursor == 0 || Main.getDbValue(6, listCursor - 1, 0) <= BoardState.getBudget();
    }

    final boolean hasStock() {
        return BoardState.countOpenSlots(selectedIndex) > 0;
    }

    /**
     * Pages count from zero, so a panel with 3 pages has more pages while it shows page 0 or page
     * 1. This is valid only on screens that currentPanel maps to a panel.
     */
    final boolean hasMorePages() {
        final WrappedText panel = currentPanel();
        return panel.getPage() < panel.pageCount() - 1;
    }

    final boolean isLastPage() {
        return !hasMorePages();
    }

    /**
     * Replaces any map image and tile buffer with the title image. Those are released first, so
     * the two are never held at once. The track chosen depends on isSixUnlocked.
     */
    final void showTitle() {
        playMusic(BoardState.isSixUnlocked() ? 22 : 18);
        this.mapImage = null;
        this.bufferGraphics = null;
        this.buffer = null;
        System.gc();
        this.titleImage = app.loadImage("/title.png");
    }

    final void showIntro() {
        playMusic(20);
    }

    /**
     * Swaps the title image and the tile buffer for the map image, and restarts the timer used by
     * the header reveal.
     */
    final void showMap() {
        playMusic(19);
        this.titleImage = null;
        this.bufferGraphics = null;
        this.buffer = null;
        System.gc();
        this.mapImage = app.loadImage("/map.png");
        this.lastMapTime = currentTime();
    }

    /**
     * Moves the selection to the nearest piece in the pressed direction. With no direction, or
     * when no piece is found, it returns without touching the keys. Otherwise it restarts the
     * header timer and clears the keys so the press is handled once.
     */
    final void selectNext() {
        final int direction = app.getPressedDirection();
        if (direction == 0) {
            return;
        }
        final int selectedIndex = BoardState.findNearestPiece(this.selectedIndex, direction);
        if (selectedIndex == -1) {
            return;
        }
        this.selectedIndex = selectedIndex;
        this.lastMapTime = currentTime();
        app.clearKeys();
    }

    /**
     * Ends and rewinds the level before showMap, so the board is reset before the map appears.
     */
    final void resetMapView() {
        BoardState.endLevel();
        BoardState.rewindLevel();
        showMap();
    }

    final void enterLevel() {
        // snapshotId takes BoardState.stage before resetMapView ends and rewinds the level.
        this.snapshotId = BoardState.stage;
        resetMapView();
        clearPending();
    }

    final void clearSelection() {
        BoardState.endLevel();
        BoardState.rewindLevel();
        this.pendingChoice = -1;
    }

    final void previousLevel() {
        // With snapshotId 4 this stores 3, and buildMap then starts stage 4.
        this.pendingChoice = snapshotId - 1;
    }

    final void clearPending() {
        this.pendingChoice = -1;
    }

    final void restartLevel() {
        clearSelection();
        playMusic(22);
    }

    /**
     * Releases the title and map images and allocates the 176x160 tile buffer with its Graphics;
     * renderTiles and drawCorpse draw into it.
     */
    final void buildMap() {
        this.titleImage = null;
        this.mapImage = null;
        System.gc();
        this.buffer = Image.createImage(176, 160);
        this.bufferGraphics = this.buffer.getGraphics();
        // With no pending choice the stage comes from table 4 for the selected piece; otherwise it
        // is the choice plus one.
        final int pendingChoice = (this.pendingChoice == -1) ? Main.getDbValue(4, this.selectedIndex, 0) : (this.pendingChoice + 1);
        // Setting this to -1 also means that, unless BoardState.stage is -1, isOutOfView reports
        // every tile as uncached until recenter tags the cache again. A listCursor of 0 reaches
        // startLevel as -1.
        this.pendingChoice = -1;
        BoardState.startLevel(this.selectedIndex, pendingChoice, (byte)(this.listCursor - 1));
        // Track 21 plays only outside world 0 while isStageMatch holds; otherwise track 20 plays.
        playMusic((BoardState.worldIndex != 0 && BoardState.isStageMatch()) ? 21 : 20);
    }

    /**
     * Advances the current screen's panel, then refreshes the items and forces a full redraw so
     * the new page is painted.
     */
    final void turnPage() {
        currentPanel().nextPage();
        GameController.refreshItems();
        GameController.requestRedraw(true);
    }

    /**
     * Zeroes both cursors and the pending choice before resetting the board, and saves afterwards.
     */
    final void resetGame() {
        this.listCursor = (this.selectedIndex = 0);
        this.pendingChoice = -1;
        BoardState.resetState();
        app.saveData();
    }

    final void loadHint() {
        optionsPanel.setText(BoardState.getHint());
        BoardState.clearTexts();
    }

    final void loadBanner() {
        helpPanel.setText(BoardState.getBanner());
        BoardState.clearTexts();
    }

    /**
     * Starts colorPhase at a random 16-bit value for animateColor to converge from. Shows text 38
     * when the board is cleared and text 39 otherwise.
     */
    final void refreshStatus() {
        this.colorPhase = Main.randomMod(65536);
        final int textId;
        if (BoardState.isCleared()) {
            textId = 38;
        }
        else {
            textId = 39;
        }
        optionsPanel.setText(this.text(textId));
    }

    /**
     * Moves colorPhase toward the current world's unitCost one random bit at a time. The chosen
     * bit flips when it differs from the target, and also when randomMod(100) is below 16, so bits
     * that already match can flip away again. For example, target 0b0101, phase 0b0001 and mask
     * 0b0100 flip to 0b0101, which records lastCheckTime. Once the two are equal, action 38 starts
     * after more than 4000 has passed.
     */
    final void animateColor() {
        final int unitCost = BoardState.unitCost(BoardState.worldIndex);
        if (this.colorPhase == unitCost) {
            if (this.currentTime() - this.lastCheckTime > 4000) {
                this.startAction(38);
            }
            return;
        }
        final int mask = 1 << Main.randomMod(16);
        if ((unitCost & mask) != (this.colorPhase & mask) || Main.randomMod(100) < 16) {
            this.colorPhase ^= mask;
        }
        if (this.colorPhase == unitCost) {
            this.lastCheckTime = this.currentTime();
        }
    }

    /**
     * The sheets are built from the frame images of slots 0 and 13, so loadObjects must fill the
     * sprites before buildTileSheet and buildOutfitSheet run.
     */
    final void loadAssets() {
        this.titleImage = app.loadImage("/title.png");
        app.loadObjects(this.sprites, 0, "/outfits");
        buildTileSheet();
        buildOutfitSheet();
        playMusic(BoardState.isSixUnlocked() ? 22 : 18);
    }

    /**
     * Builds a 4x2 grid of 16-pixel tiles from frame tile 0, over one background color under
     * columns 0 and 1 and another under columns 2 and 3. Tiles 0 and 2 are unchanged, 4 and 6 are
     * flipped vertically, and 1 and 3 are flipped horizontally. Tiles 5 and 7 are vertical flips
     * of 1 and 3, so they are flipped both ways; 1 and 3 must therefore be written first. The
     * finished sheet replaces sprite 13's image.
     */
    private final void buildOutfitSheet() {
        final AnimatedSprite sprite = this.sprites[13];
        final Image frame = (Image)sprite.getFrameImage(0);
        final Image sheet = Image.createImage(64, 32);
        final Graphics sheetGraphics = sheet.getGraphics();
        sheetGraphics.setColor(1122867);
        sheetGraphics.fillRect(0, 0, 32, 32);
        sheetGraphics.setColor(4521796);
        sheetGraphics.fillRect(32, 0, 32, 32);
        this.copyTile(sheetGraphics, frame, 0, sheet, 0, 0);
        this.copyTile(sheetGraphics, frame, 0, sheet, 2, 0);
        this.copyTile(sheetGraphics, frame, 0, sheet, 4, 1);
        this.copyTile(sheetGraphics, frame, 0, sheet, 6, 1);
        this.copyTile(sheetGraphics, frame, 0, sheet, 1, 2);
        this.copyTile(sheetGraphics, frame, 0, sheet, 3, 2);
        this.copyTile(sheetGraphics, sheet, 1, sheet, 5, 1);
        this.copyTile(sheetGraphics, sheet, 3, sheet, 7, 1);
        sprite.setImage(sheet);
    }

    /**
     * Builds a 13x4 grid (208x64, tiles 0 to 51) for sprite 0 from frame tiles. Mode 0 copies a
     * tile, mode 1 flips it vertically and mode 2 flips it horizontally. Slot 51 serves as
     * scratch: a tile is flipped into it and then copied out with another flip, which gives a tile
     * flipped both ways. For example, frame 13 goes to slot 51 flipped vertically, then to tile 14
     * flipped horizontally. Each scratch write must come before the copies that read it.
     */
    private final void buildTileSheet() {
        final AnimatedSprite sprite = this.sprites[0];
        final Image frame = (Image)sprite.getFrameImage(0);
        final Image sheet = Image.createImage(208, 64);
        final Graphics sheetGraphics = sheet.getGraphics();
        this.copyTile(sheetGraphics, frame, 10, sheet, 1, 0);
        this.copyTile(sheetGraphics, frame, 11, sheet, 2, 0);
        this.copyTile(sheetGraphics, frame, 12, sheet, 3, 0);
        this.copyTile(sheetGraphics, frame, 3, sheet, 4, 0);
        this.copyTile(sheetGraphics, frame, 4, sheet, 5, 0);
        this.copyTile(sheetGraphics, frame, 5, sheet, 6, 0);
        this.copyTile(sheetGraphics, frame, 6, sheet, 7, 0);
        this.copyTile(sheetGraphics, frame, 7, sheet, 8, 0);
        this.copyTile(sheetGraphics, frame, 6, sheet, 9, 1);
        this.copyTile(sheetGraphics, frame, 7, sheet, 10, 2);
        this.copyTile(sheetGraphics, frame, 8, sheet, 11, 0);
        this.copyTile(sheetGraphics, frame, 9, sheet, 12, 0);
        this.copyTile(sheetGraphics, frame, 13, sheet, 13, 0);
        this.copyTile(sheetGraphics, frame, 13, sheet, 51, 1);
        this.copyTile(sheetGraphics, sheet, 51, sheet, 14, 2);
        this.copyTile(sheetGraphics, frame, 14, sheet, 15, 0);
        this.copyTile(sheetGraphics, frame, 15, sheet, 16, 0);
        this.copyTile(sheetGraphics, frame, 14, sheet, 17, 1);
        this.copyTile(sheetGraphics, frame, 15, sheet, 18, 2);
        this.copyTile(sheetGraphics, frame, 16, sheet, 19, 0);
        this.copyTile(sheetGraphics, frame, 16, sheet, 20, 1);
        this.copyTile(sheetGraphics, frame, 16, sheet, 51, 2);
        this.copyTile(sheetGraphics, sheet, 51, sheet, 21, 1);
        this.copyTile(sheetGraphics, sheet, 51, sheet, 22, 0);
        this.copyTile(sheetGraphics, frame, 17, sheet, 23, 0);
        this.copyTile(sheetGraphics, frame, 17, sheet, 24, 1);
        this.copyTile(sheetGraphics, frame, 17, sheet, 51, 2);
        this.copyTile(sheetGraphics, sheet, 51, sheet, 25, 1);
        this.copyTile(sheetGraphics, sheet, 51, sheet, 26, 0);
        this.copyTile(sheetGraphics, frame, 1, sheet, 51, 1);
        this.copyTile(sheetGraphics, frame, 1, sheet, 27, 0);
        this.copyTile(sheetGraphics, frame, 2, sheet, 28, 0);
        this.copyTile(sheetGraphics, sheet, 51, sheet, 29, 0);
        this.copyTile(sheetGraphics, frame, 1, sheet, 30, 2);
        this.copyTile(sheetGraphics, frame, 2, sheet, 31, 2);
        this.copyTile(sheetGraphics, sheet, 51, sheet, 32, 2);
        this.copyTile(sheetGraphics, frame, 18, sheet, 33, 0);
        this.copyTile(sheetGraphics, frame, 18, sheet, 51, 2);
        this.copyTile(sheetGraphics, sheet, 51, sheet, 34, 1);
        this.copyTile(sheetGraphics, sheet, 51, sheet, 35, 0);
        this.copyTile(sheetGraphics, frame, 19, sheet, 36, 0);
        this.copyTile(sheetGraphics, frame, 20, sheet, 37, 0);
        this.copyTile(sheetGraphics, frame, 19, sheet, 38, 1);
        this.copyTile(sheetGraphics, frame, 20, sheet, 39, 2);
        this.copyTile(sheetGraphics, frame, 21, sheet, 40, 0);
        this.copyTile(sheetGraphics, frame, 23, sheet, 41, 0);
        this.copyTile(sheetGraphics, frame, 21, sheet, 51, 2);
        this.copyTile(sheetGraphics, sheet, 51, sheet, 42, 1);
        this.copyTile(sheetGraphics, sheet, 51, sheet, 43, 0);
        this.copyTile(sheetGraphics, frame, 22, sheet, 44, 0);
        this.copyTile(sheetGraphics, frame, 22, sheet, 45, 1);
        this.copyTile(sheetGraphics, frame, 22, sheet, 51, 2);
        this.copyTile(sheetGraphics, sheet, 51, sheet, 46, 1);
        this.copyTile(sheetGraphics, sheet, 51, sheet, 47, 0);
        this.copyTile(sheetGraphics, frame, 0, sheet, 48, 0);
        this.copyTile(sheetGraphics, frame, 24, sheet, 49, 0);
        this.copyTile(sheetGraphics, frame, 0, sheet, 50, 1);
        this.copyTile(sheetGraphics, frame, 24, sheet, 51, 2);
        sprite.setImage(sheet);
    }

    final void onShow() {
        BoardState.playEngineSound();
        // Replays the remembered music track after the canvas is shown again. -1 means none has
        // been set yet.
        if (this.musicTrack != -1) {
            this.playSound(this.musicTrack);
        }
    }

    /**
     * Stops the engine sound and the current track but keeps musicTrack, so onShow can start that
     * track again. On screen 33 it also starts action 17.
     */
    final void onHide() {
        BoardState.stopEngineSound();
        if (this.musicTrack != -1) {
            this.stopSound(this.musicTrack);
        }
        if (this.screenId() == 33) {
            this.startAction(17);
        }
    }

    final void exitApp() {
        app.quit();
    }

    final void paintTitle() {
        this.drawTitleBackground();
    }

    /**
     * The inventory, shop and equipment screens draw the same backpack list. rowText, maxRows and
     * selectedRow switch on the screen id to fill it.
     */
    final void paintInventory() {
        this.drawTitleBackground();
        this.drawBackpack();
    }

    final void paintShop() {
        this.drawTitleBackground();
        this.drawBackpack();
    }

    final void paintEquipment() {
        this.drawTitleBackground();
        this.drawBackpack();
    }

    /**
     * Card screens paint menuPanel inside a framed panel drawn over the title image.
     */
    final void paintDetail() {
        this.drawTitleBackground();
        this.drawCard();
    }

    final void paintRoster() {
        this.drawTitleBackground();
        this.drawCard();
    }

    final void paintLog() {
        this.drawTitleBackground();
        this.drawCard();
    }

    final void paintCredits() {
        this.drawTitleBackground();
        this.drawCard();
    }

    final void paintHelp() {
        this.clearFrame();
    }

    final void paintHelpTwo() {
        this.clearFrame();
    }

    final void paintAbout() {
        this.clearFrame();
        this.drawText("www.studio.example", 88, 91, 65, 10027008);
    }

    /**
     * The settings, options and two frame screens paint statsPanel on a cleared frame.
     */
    final void paintSettings() {
        this.clearFrame();
        this.drawStats();
    }

    final void paintSummary() {
        this.drawTitleBackground();
        this.drawCard();
    }

    final void paintOptions() {
        this.clearFrame();
        this.drawStats();
    }

    /**
     * These screens draw the map background and then inventoryPanel through drawPanelB.
     */
    final void paintMenu() {
        this.clearMapView();
        this.drawPanelB();
    }

    final void paintMenuTwo() {
        this.clearMapView();
        this.drawPanelB();
    }

    final void paintMenuThree() {
        this.clearMapView();
        this.drawPanelB();
    }

    final void paintBlank() {
        this.clearMapView();
    }

    final void paintMapInfo() {
        this.clearMapView();
        this.drawSelectionRect();
    }

    final void paintStatsPanel() {
        this.clearMapView();
        this.drawMenuOptions();
    }

    final void paintBattle() {
        this.clearMapView();
        this.drawPanelB();
    }

    final void paintVictory() {
        this.clearMapView();
        this.drawPanelB();
    }

    final void paintDefeat() {
        this.clearMapView();
        this.drawPanelB();
    }

    /**
     * The gauge, timer and frame screens only darken the frame from its edges as time elapses,
     * over whatever was painted before.
     */
    final void paintGauge() {
        this.drawClosingVignette();
    }

    /**
     * Shows the map background while the black border around it shrinks.
     */
    final void paintRanking() {
        this.clearMapView();
        this.drawOpeningVignette();
    }

    final void paintRankingTwo() {
        this.clearMapView();
        this.drawOpeningVignette();
    }

    final void paintRankingThree() {
        this.clearMapView();
        this.drawOpeningVignette();
    }

    final void paintGaugeTwo() {
        this.drawClosingVignette();
    }

    final void paintGaugeThree() {
        this.drawClosingVignette();
    }

    final void paintGaugeFour() {
        this.drawClosingVignette();
    }

    final void clearPanelBorder() {
        this.drawClosingVignette();
    }

    final void paintTimer() {
        this.drawClosingVignette();
    }

    /**
     * Draws the HUD first, then shrinks the black border over it.
     */
    final void paintHud() {
        this.drawHud();
        this.drawOpeningVignette();
    }

    /**
     * A forced redraw clears the frame first. Otherwise each HUD part checks its own cache and
     * redraws only what changed. On screen 33 the notice is overlaid during the first 4000 of the
     * board phase.
     */
    final void drawHud() {
        if (GameController.isForcedRedraw()) {
            this.clearFrame();
        }
        drawMapView();
        drawCurrentMessage();
        drawOverlay();
        if (screenId() != 33) {
            return;
        }
        if (BoardState.currentTime() - BoardState.getPhaseStart() < 4000) {
            drawNotice();
        }
    }

    /**
     * The HUD under the popup is repainted only on forced redraws. The outlined title and the
     * notice are then drawn on top.
     */
    final void paintDialog() {
        redrawIfCombat();
        drawTitleText();
        drawNotice();
    }

    final void paintHudTwo() {
        drawHud();
    }

    final void paintHudThree() {
        drawHud();
    }

    final void paintNotice() {
        redrawIfCombat();
        drawPanelC();
    }

    final void paintOverlayInfo() {
        redrawIfCombat();
        drawPanelD();
    }

    final void paintOverlaySummary() {
        redrawIfCombat();
        drawPanelE();
    }

    final void paintFrame() {
        drawClosingVignette();
    }

    final void paintFrameTwo() {
        clearFrame();
        drawStats();
    }

    final void paintFrameThree() {
        clearFrame();
        drawStats();
    }

    /**
     * Repaints the whole HUD only when GameController asks for a forced redraw, so a popup drawn
     * afterwards lands on a fresh HUD.
     */
    private final void redrawIfCombat() {
        if (GameController.isForcedRedraw()) {
            drawHud();
        }
    }

    /**
     * Anchor 20 is TOP|LEFT, which places the title image at the frame origin; a black line then
     * covers the top row.
     */
    private final void drawTitleBackground() {
        this.clearFrame();
        graphics.drawImage(titleImage, 0, 0, 20);
        graphics.setColor(0);
        graphics.drawLine(0, 0, 176, 0);
    }

    /**
     * Draws text 12 nine times in the outline color, at every offset within one pixel of (88,
     * 104), then once in the fill color at the centre, which gives a one-pixel outline. Anchor 65
     * is HCENTER|BASELINE.
     */
    private final void drawTitleText() {
        final String label = text(12);
        graphics.setColor(3342387);
        for (int x = 87; x <= 89; ++x) {
            for (int y = 103; y <= 105; ++y) {
                graphics.drawString(label, x, y, 65);
            }
        }
        graphics.setColor(16772608);
        graphics.drawString(label, 88, 104, 65);
    }

    /**
     * drawPanel leaves its transform pushed, so the text coordinates are relative to the panel and
     * the final popTransform closes it. The second line, the text for BoardState.stateCode,
     * appears only while isEvenPeriod(600) holds, so it blinks.
     */
    private final void drawNotice() {
        this.drawPanel(10, 28, 156, 50, 10027008, 16711680, 4460817);
        this.drawText(text(4), 6, 5, 20, 15658734);
        if (isEvenPeriod(600)) {
            this.drawText(text(BoardState.stateCode()), 6, 25, 20, 15658734);
        }
        this.popTransform();
    }

    /**
     * Pushes a transform at (x, y) with a w x h clip and leaves it pushed; the caller must pop it
     * after drawing the contents. It fills the inside and draws a border with cut corners plus a
     * single pixel inside each corner. Row 1 gets the highlight color, and row 2 gets the average
     * of the accent and highlight colors.
     */
    private final void drawPanel(final int x, final int y, final int w, final int h, final int accentColor, final int highlightColor, final int borderColor) {
        this.pushTransform(x, y, w, h);
        graphics.setColor(accentColor);
        graphics.fillRect(1, 1, w - 2, h - 2);
        graphics.setColor(borderColor);
        graphics.drawLine(1, 0, w - 2, 0);
        graphics.drawLine(0, 1, 0, h - 2);
        graphics.drawLine(1, h - 1, w - 2, h - 1);
        graphics.drawLine(w - 1, 1, w - 1, h - 2);
        graphics.drawLine(1, 1, 1, 1);
        graphics.drawLine(w - 2, h - 2, w - 2, h - 2);
        graphics.drawLine(w - 2, 1, w - 2, 1);
        graphics.drawLine(1, h - 2, 1, h - 2);
        graphics.setColor(highlightColor);
        graphics.drawLine(2, 1, w - 3, 1);
        graphics.setColor(blendColors(accentColor, highlightColor));
        graphics.drawLine(1, 2, w - 2, 2);
    }

    private final void drawText(final String s, final int x, final int y, final int anchor, final int color) {
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Shows up to four rows of 20 pixels, starting at scrollTop, in a 152x80 area inside the
     * panel, and stops early at maxRows. The two pops close the inner transform and the one
     * drawPanel left open.
     */
    private final void drawBackpack() {
        this.clampScroll();
        this.drawPanel(8, 88, 160, 88, 2267477, 6737049, 13090);
        this.pushTransform(4, 4, 152, 80);
        int end = this.scrollTop + 4;
        final int maxRow = maxRows();
        if (maxRow < end) {
            end = maxRow;
        }
        for (int row = this.scrollTop; row < end; ++row) {
            this.drawRow(row);
        }
        this.popTransform();
        this.popTransform();
    }

    private final void clearMapView() {
        drawMapBackground();
    }

    /**
     * Clears to black, draws a scanline on every third row, then paints mapImage in the area that
     * starts 23 pixels down. Units are overlaid only on screens 15 and 16. The header is drawn
     * last so it stays on top.
     */
    private final void drawMapBackground() {
        fillScreen(0);
        graphics.setColor(10027008);
        for (int y = 0; y < 182; y += 3) {
            graphics.drawLine(0, y, 175, y);
        }
        pushTransform(0, 23, 176, 161);
        graphics.drawImage(mapImage, 0, 0, 20);
        if (this.isCombatScreen()) {
            drawUnits();
        }
        this.popTransform();
        this.drawHeader();
    }

    private final boolean isCombatScreen() {
        final int id = screenId();
        return id == 15 || id == 16;
    }

    private final void drawHeader() {
        int fullWidth = 176;
        // On screens 15 and 16 the clip width grows by one pixel per 10 time units since
        // lastMapTime, capped at 177, so the label is revealed from left to right; 500 after a
        // change the header is 50 wide. Other screens always use 177.
        int headerWidth = this.isCombatScreen() ? Main.min((this.currentTime() - this.lastMapTime) / 10, 177) : 177;
        this.pushTransform(0, 0, headerWidth, 44);
        graphics.setColor(14548957);
        // Joins two random heights on the clip's right edge.
        graphics.drawLine(headerWidth - 1, Main.randomMod(44), headerWidth - 1, Main.randomMod(44));
        // Texts are read with a stride of 8 per piece, and the piece state selects an optional
        // second line.
        final String label = text(102 + selectedIndex * 8);
        graphics.setColor(0);
        // Black copies at offsets 3 to 5 outline the label drawn at (4, 4).
        for (int x = 3; x <= 5; ++x) {
            for (int y = 3; y <= 5; ++y) {
                graphics.drawString(label, x, y, 20);
            }
        }
        this.drawText(label, 4, 4, 20, 14548957);
        final int state = BoardState.pieceState(selectedIndex);
        if (state != 0) {
            this.drawText(text(state), 4, 24, 20, 13421772);
        }
        this.popTransform();
    }

    /**
     * Draws the low 16 bits of bits as a 4x4 grid of cell-sized squares. It starts bottom-right
     * and walks left along each row, then moves up a row. Only set bits are filled, all in one
     * color chosen by visited. For example, bits 0b10011 fills the two right-hand cells of the
     * bottom row and the rightmost cell of the row above.
     */
    private final void drawToggleGrid(final int x, final int y, final int cell, int bits, final boolean visited) {
        this.pushTransform(x, y, cell * 4, cell * 4);
        int cx = cell * 3;
        int cy = cell * 3;
        graphics.setColor(visited ? 13434845 : 0);
        for (int bit = 0; bit < 16; ++bit) {
            if ((bits & 0x1) != 0x0) {
                graphics.fillRect(cx, cy, cell, cell);
            }
            cx -= cell;
            if (cx < 0) {
                cx = cell * 3;
                cy -= cell;
            }
            bits >>= 1;
        }
        this.popTransform();
    }

    /**
     * Returns Main.sinScaled, with max as the scale, of a value that Main.getDigit derives from
     * currentTime, so the size changes from frame to frame.
     */
    private final int scaledSize(final int max) {
        return Main.sinScaled(Main.getDigit(currentTime(), 2, 180), max);
    }

    /**
     * True when Main.getDigit of stateTime with this period and 2 is zero. Callers use it to show
     * a line only on alternating beats.
     */
    private final boolean isEvenPeriod(final int period) {
        return Main.getDigit(stateTime(), period, 2) == 0;
    }

    /**
     * Walks units 6 down to 0, skipping any BoardState does not need and, on screen 16, the
     * selected one. Each unit is placed with Main.percentOf over the 176x161 map area. The
     * selected unit's half-size comes from scaledSize(6); the others use 2. Locked units are
     * outlined, and drawRect gets the size minus one because it covers one pixel more than
     * fillRect. Below each unit, one small grid is drawn per related unit with a nonzero cost, 10
     * pixels apart.
     */
    private final void drawUnits() {
        for (int unit = 6; unit >= 0; --unit) {
            if (BoardState.isNeeded(unit)) {
                if (selectedIndex != unit || screenId() != 16) {
                    int cx = Main.percentOf(176, BoardState.xOf(unit));
                    int cy = Main.percentOf(161, BoardState.yOf(unit));
                    final int radius = (selectedIndex == unit) ? scaledSize(6) : 2;
                    graphics.setColor(14548957);
                    if (BoardState.isUnlocked(unit)) {
                        graphics.fillRect(cx - radius, cy - radius, radius * 2, radius * 2);
                    }
                    else {
                        graphics.drawRect(cx - radius, cy - radius, radius * 2 - 1, radius * 2 - 1);
                    }
                    for (int other = 6; other >= 0; --other) {
                        if (BoardState.hasSpecial(unit, other)) {
                            final int value = BoardState.unitCost(other);
                            if (value != 0) {
                                drawToggleGrid(cx - 4, cy + 6, 2, value, BoardState.isUnlocked(other));
                                cx += 10;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each row gets its own 152x20 transform, so the early return for a null label must pop it
     * too. The selected row is filled and its text switches color. Flagged rows get a 7-pixel
     * square at the left, drawn in the current text color.
     */
    private final void drawRow(final int row) {
        this.pushTransform(0, (row - this.scrollTop) * 20, 152, 20);
        String label = rowText(row);
        if (label == null) {
            this.popTransform();
            return;
        }
        final int selected = (selectedRow() == row) ? 1 : 0;
        if (selected != 0) {
            fillWithColor(13090);
        }
        this.drawText(label, 20, 0, 20, (selected != 0) ? 13434845 : 13090);
        if (this.rowFlagged(row)) {
            graphics.fillRect(7, 6, 7, 7);
        }
        this.popTransform();
    }

    /**
     * The border grows with the elapsed share of the transition. Elapsed 250 and remaining 750
     * give 182 * 250 / 1000 = 45, that is, 45-pixel bands at the top and bottom.
     */
    private final void drawClosingVignette() {
        final int elapsed = GameController.getElapsedTime();
        drawVignette(182 * elapsed / (elapsed + GameController.getRemainingTime()));
    }

    private final void drawOpeningVignette() {
        final int elapsed = GameController.getElapsedTime();
        // The mirror of drawClosingVignette: the border shrinks as time elapses.
        drawVignette(182 - 182 * elapsed / (elapsed + GameController.getRemainingTime()));
    }

    /**
     * Fills black bands of height amount at the top and bottom, and of width amount / 4 at each
     * side. An amount of 182 covers the whole frame.
     */
    private final void drawVignette(final int amount) {
        graphics.setColor(0);
        final int side = amount / 4;
        graphics.fillRect(0, 0, 176, amount);
        graphics.fillRect(0, 182 - amount, 176, amount);
        graphics.fillRect(0, 0, side, 182);
        graphics.fillRect(176 - side, 0, side, 182);
    }

    private final void drawStats() {
        statsPanel.paint(graphics);
    }

    /**
     * The panel is 146x126 at (26, 47). Its page column sits at x 139, and the more-pages dots sit
     * at the bottom-right corner.
     */
    private final void drawPanelB() {
        this.pushTransform(26, 47, 146, 126);
        this.fillWithColor(26180);
        graphics.setColor(14548957);
        graphics.drawRect(0, 0, 145, 125);
        inventoryPanel.paint(graphics);
        this.drawGridCells(139, 6, 5, 118, inventoryPanel.getPage(), inventoryPanel.pageCount(), 2271863);
        this.drawDots(inventoryPanel, 14548957, 146, 126);
        this.popTransform();
    }

    /**
     * Lists texts 29 to 31 at y 28, 45 and 62, with a random toggle grid beside the row that
     * equals listCursor, and shows the budget beneath them.
     */
    private final void drawMenuOptions() {
        this.pushTransform(26, 47, 146, 126);
        this.fillWithColor(26180);
        graphics.setColor(14548957);
        graphics.drawRect(0, 0, 145, 125);
        this.drawText(this.text(14), 8, 8, 20, 14548957);
        this.drawText(this.text(3) + ' ' + BoardState.getBudget(), 8, 94, 20, 14548957);
        int y = 28;
        for (int option = -1; option < 2; ++option) {
            this.drawText(this.text(29 + option + 1), 22, y, 20, 14548957);
            if (listCursor == option + 1) {
                this.drawToggleGrid(8, y + 5, 2, Main.randomMod(65536), true);
            }
            y += 17;
        }
        this.popTransform();
    }

    /**
     * Interpolates a rectangle from the selected unit's map point to the 144x124 box at (27, 48)
     * that drawPanelB fills. extra drops to 0 once 100 or less remains, so the box reaches its
     * full size at that point. For example, originX 88, originY 100, elapsed 100 and extra 100
     * give x 57, y 74, w 72 and h 62.
     */
    private final void drawSelectionRect() {
        final int originX = 0 + Main.percentOf(176, BoardState.xOf(this.selectedIndex));
        final int originY = 23 + Main.percentOf(161, BoardState.yOf(this.selectedIndex));
        final int elapsed = GameController.getElapsedTime();
        final int extra = Main.max(0, GameController.getRemainingTime() - 100);
        final int total = elapsed + extra;
        final int x = originX * extra / total + 27 * elapsed / total;
        final int y = originY * extra / total + 48 * elapsed / total;
        final int w = 144 * elapsed / total;
        final int h = 124 * elapsed / total;
        graphics.setColor(14548957);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * menuPanel paints inside the transform drawPanel leaves pushed, and the single pop closes it.
     */
    private final void drawCard() {
        this.drawPanel(4, 54, 168, 125, 2267477, 6737049, 13090);
        menuPanel.paint(graphics);
        this.drawGridCells(161, 8, 5, 112, menuPanel.getPage(), menuPanel.pageCount(), 1135923);
        this.popTransform();
    }

    /**
     * Draws one square per page in a column centred in areaHeight, spacing + 1 apart; the current
     * page is filled and the rest are outlined. With y 6, areaHeight 118, spacing 5 and 3 pages,
     * the first cell starts at 6 + 59 - 9 = 56, followed by 62 and 68.
     */
    private final void drawGridCells(final int x, final int y, final int spacing, final int areaHeight, final int page, final int total, final int color) {
        int cy = y + (areaHeight / 2 - total * (spacing + 1) / 2);
        graphics.setColor(color);
        for (int i = 0; i < total; ++i) {
            if (page == i) {
                graphics.fillRect(x, cy, spacing, spacing);
            }
            else {
                graphics.drawRect(x, cy, spacing - 1, spacing - 1);
            }
            cy += spacing + 1;
        }
    }

    /**
     * While pages remain, sets three single pixels at x - 5, x - 7 and x - 9 on row y - 5.
     */
    private final void drawDots(final WrappedText panel, final int color, final int x, final int y) {
        if (panel.getPage() < panel.pageCount() - 1) {
            graphics.setColor(color);
            for (int dot = x - 5; dot >= x - 9; dot -= 2) {
                graphics.drawLine(dot, y - 5, dot, y - 5);
            }
        }
    }

    private final void drawPanelC() {
        this.drawPanel(10, 48, 156, 105, 3381555, 6737049, 17442);
        optionsPanel.paint(graphics);
        this.drawDots(optionsPanel, 13434845, 156, 105);
        this.popTransform();
    }

    /**
     * A darker body starts 25 pixels down, under heading text 5. helpPanel paints inside the
     * pushed panel transform.
     */
    private final void drawPanelD() {
        this.drawPanel(20, 37, 136, 116, 26180, 14548957, 8721);
        graphics.setColor(8721);
        graphics.fillRect(1, 25, 134, 90);
        this.drawText(this.text(5), 8, 4, 20, 16742953);
        helpPanel.paint(graphics);
        this.drawDots(helpPanel, 13434845, 136, 116);
        this.popTransform();
    }

    /**
     * Shows colorPhase as a grid of 10-pixel cells under heading text 6.
     */
    private final void drawPanelE() {
        this.drawPanel(20, 37, 136, 116, 26180, 14548957, 8721);
        graphics.setColor(8721);
        graphics.fillRect(1, 25, 134, 90);
        this.drawText(this.text(6), 8, 4, 20, 16742953);
        final boolean same = colorPhase == BoardState.unitCost(BoardState.worldIndex);
        final boolean evenPeriod = this.isEvenPeriod(600);
        // The grid stays lit unless the phase matches and isEvenPeriod is false. On those beats
        // text 7 replaces it, so a matched phase blinks.
        this.drawToggleGrid(48, 50, 10, colorPhase, !same || evenPeriod);
        if (same && !evenPeriod) {
            this.drawText(this.text(7), 68, 58, 65, 13434845);
        }
        this.popTransform();
    }

    /**
     * Sprite 16 is painted at (0, 170) only on forced redraws. The two bars check their own
     * caches.
     */
    private final void drawOverlay() {
        if (GameController.isForcedRedraw()) {
            final AnimatedSprite sprite = this.sprites[16];
            if (sprite != null) {
                sprite.paint(this.graphics, 0, 170);
            }
        }
        drawEnergyBar();
        drawHealthBar();
        if (this.screenId() != 33) {
            return;
        }
        this.drawTargetLine();
    }

    /**
     * Runs in frame coordinates after drawMapView has undone its translate, so the map area's 8
     * and 26 offsets are added by hand. Without activity it blacks out the leader column at x 153.
     * A target outside the 160x144 map area draws nothing. Otherwise a line runs from the target
     * to x 153 and down to the bottom, with a disc whose radius follows scaledSize.
     */
    private final void drawTargetLine() {
        if (!BoardState.hasActivity()) {
            graphics.setColor(0);
            graphics.drawLine(153, 170, 153, 182);
            return;
        }
        final long target = BoardState.getActiveTarget();
        final int x = toTile(Main.getVectorX(target)) - this.viewX + 8;
        final int y = toTile(Main.getVectorY(target)) - this.viewY + 26;
        if (x < 8 || x >= 168 || y < 26 || y >= 170) {
            return;
        }
        graphics.setColor(16711680);
        graphics.drawLine(x, y, 153, y);
        graphics.drawLine(153, y, 153, 182);
        final int radius = this.scaledSize(5) + 2;
        graphics.fillArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
    }

    /**
     * Repaints only when the health value has changed or a redraw is forced. Within 100 of the
     * hero's last reset the fill uses the flash color and lastEnergy becomes -1, so the next frame
     * repaints the bar in the normal color.
     */
    private final void drawEnergyBar() {
        int color = 16711680;
        final ActionQueue hero = getHero();
        final int energy = hero.getHealth();
        if (!GameController.isForcedRedraw() && energy == this.lastEnergy) {
            return;
        }
        if (hero.getLastReset() + 100 > BoardState.currentTime()) {
            color = 16777215;
            this.lastEnergy = -1;
        }
        else {
            this.lastEnergy = energy;
        }
        drawBarFill(2, 26, 4, 144, 14, 8912896, color, energy, Main.getDbValue(9, 0, 4));
    }

    /**
     * Shows the target's health, or an empty bar when nothing is targeted. A hit within 100 of now
     * flashes the fill and sets lastHealthBar to -1, which forces a repaint once the flash is
     * over.
     */
    private final void drawHealthBar() {
        int color = 4491417;
        int health = 0;
        int maxHealth = 0;
        final ActionQueue hero = getHero();
        Tank target = null;
        if (hero.isTargeting()) {
            target = hero.getTarget();
            health = target.getHealth();
            maxHealth = target.getMaxHealth();
        }
        if (!GameController.isForcedRedraw() && health == this.lastHealthBar) {
            return;
        }
        if (hero.isTargeting()) {
            if (target.getLastHitTime() + 100 > BoardState.currentTime()) {
                color = 16777215;
                this.lastHealthBar = -1;
            }
            else {
                this.lastHealthBar = health;
            }
        }
        else {
            this.lastHealthBar = health;
        }
        drawBarFill(170, 26, 4, 144, 15, 1131605, color, health, maxHealth);
    }

    /**
     * Fills the bar from the bottom. With barHeight 144, value 30 and max 120, fillTop is 144 - 36
     * = 108, so the bottom 36 pixels are filled. Zero or negative values return before the
     * division and leave only the background. The pushed clip keeps a value above max inside the
     * bar.
     */
    private final void drawBarFill(final int x, final int y, final int barWidth, final int barHeight, final int iconId, final int bgColor, final int fillColor, final int value, final int max) {
        graphics.setColor(bgColor);
        graphics.fillRect(x, y, barWidth, barHeight);
        final AnimatedSprite sprite = this.sprites[iconId];
        if (sprite != null) {
            sprite.paint(this.graphics, x, 0);
        }
        if (value <= 0) {
            return;
        }
        this.pushTransform(x, y, barWidth, barHeight);
        final int fillTop = barHeight - barHeight * value / max;
        graphics.setColor(fillColor);
        graphics.fillRect(0, fillTop, barWidth, barHeight - fillTop);
        this.popTransform();
    }

    /**
     * Redraws the 146x26 strip at (15, 0) only when the shot count or the cooldown flag has
     * changed, or a redraw is forced. With shots left it draws a small square, skips 10 more
     * pixels while a cooldown runs, then draws one icon per shot every 10 pixels.
     */
    private void drawStatusIcons() {
        int count = 0;
        boolean flagged = false;
        final ActionQueue hero = getHero();
        if (!hero.isTargeting()) {
            count = 0;
            flagged = false;
        }
        else {
            final Tank target = hero.getTarget();
            count = target.getShotsLeft();
            flagged = (target.getCooldownLeft() > 0);
        }
        if (this.lastStatusCount == count && this.lastHasEffect == flagged && !GameController.isForcedRedraw()) {
            return;
        }
        this.lastStatusCount = count;
        this.lastHasEffect = flagged;
        this.pushTransform(15, 0, 146, 26);
        this.fillWithColor(0);
        if (count != 0) {
            final AnimatedSprite icon = this.sprites[12];
            int x = 0;
            graphics.setColor(1153297);
            graphics.fillRect(x, 8, 10, 10);
            if (flagged) {
                x += 10;
            }
            x += 5;
            for (int slot = 0; slot < count; ++slot) {
                icon.paint(this.graphics, x, 13);
                x += 10;
            }
        }
        this.popTransform();
    }

    /**
     * While a message shows, lastStatusCount is -1, so the status icons repaint once the message
     * is gone. Clearing lastMessage likewise makes the next message draw even when it is the same
     * object.
     */
    private void drawCurrentMessage() {
        final String message = BoardState.getRecentMessage();
        if (message != null) {
            this.lastStatusCount = -1;
            this.drawMessage(message);
        }
        else {
            this.lastMessage = null;
            this.drawStatusIcons();
        }
    }

    /**
     * The comparison is by reference, so only a different String object or a forced redraw
     * repaints the strip.
     */
    private final void drawMessage(final String message) {
        if (this.lastMessage == message && !GameController.isForcedRedraw()) {
            return;
        }
        this.lastMessage = message;
        this.pushTransform(15, 0, 146, 26);
        this.fillWithColor(0);
        if (message != null) {
            this.drawText(message, 0, 4, 20, 16742953);
        }
        this.popTransform();
    }

    /**
     * Resets the clip stack to the canvas size and pushes the centred 176x182 frame; on a 240x320
     * canvas the frame starts at (32, 69). Every paint call afterwards works in frame coordinates.
     */
    final void attachGraphics(final Graphics g) {
        graphics = g;
        graphics.setFont(font);
        cacheScreenSize();
        pushTransform((canvas.getWidth() - 176) / 2, (canvas.getHeight() - 182) / 2, 176, 182);
    }

    final void detachGraphics() {
        // Pops the frame that attachGraphics pushed. A paint path that leaves a push open would
        // make this pop undo the wrong entry.
        popTransform();
        graphics = null;
    }

    final void clearFrame() {
        fillScreen(0);
    }

    private final void fillScreen(final int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 182);
    }

    /**
     * Forgets a cached tile and marks the view dirty, so the next drawMapView redraws that tile
     * into the buffer. Tiles outside the cached window are ignored.
     */
    final void clearTile(final int x, final int y) {
        if (isOutOfView(x, y)) {
            return;
        }
        visitedTiles[(y - tileOriginY) * 11 + (x - tileOriginX)] = false;
        markDirty();
    }

    private final void markTile(final int x, final int y) {
        if (isOutOfView(x, y)) {
            return;
        }
        visitedTiles[(y - tileOriginY) * 11 + (x - tileOriginX)] = true;
    }

    private final boolean isTileSeen(final int x, final int y) {
        if (isOutOfView(x, y)) {
            return false;
        }
        return visitedTiles[(y - tileOriginY) * 11 + (x - tileOriginX)];
    }

    /**
     * While the cache belongs to another stage, every tile counts as out of view: isTileSeen
     * reports none as cached and markTile records nothing. Otherwise the window is 11 tiles wide
     * and 10 high, starting at tileOriginX/Y.
     */
    private final boolean isOutOfView(final int x, final int y) {
        if (pendingChoice != BoardState.stage) {
            return true;
        }
        return y < tileOriginY || x < tileOriginX || y >= tileOriginY + 10 || x >= tileOriginX + 11;
    }

    /**
     * Centres a 160x144 view on the viewport point after converting it with toTile. The buffer is
     * a 176x160 ring, so the view can straddle its edges and is drawn in up to four pieces: main,
     * below, right and corner. For example, x 200 gives offsetX 24 and tailX 152, so view columns
     * 152 to 159 come from the buffer's left edge. Overlays are drawn in the translated map area,
     * and the translate and clip are restored afterwards.
     */
    final void drawMapView() {
        final Graphics graphics = this.graphics;
        final long viewport = BoardState.getViewport();
        final int px = toTile(Main.getVectorX(viewport));
        final int py = toTile(Main.getVectorY(viewport));
        final int x = px - 80;
        final int y = py - 72;
        // recenter must run before the blit so that newly exposed tiles are already in the buffer.
        if (this.viewDirty) {
            this.recenter(x, y);
        }
        final int offsetX = x % 176;
        final int offsetY = y % 160;
        final int tailX = 176 - offsetX;
        final int tailY = 160 - offsetY;
        graphics.translate(8, 26);
        graphics.setClip(0, 0, 160, 144);
        this.clipTo(graphics, 0, 0, Main.min(160, tailX), Main.min(144, tailY));
        graphics.drawImage(this.buffer, -offsetX, -offsetY, 20);
        if (tailY < 144) {
            graphics.setClip(0, tailY, Main.min(tailX, 160), 144 - tailY);
            graphics.drawImage(this.buffer, -offsetX, 160 - offsetY, 20);
        }
        if (tailX < 160) {
            graphics.setClip(tailX, 0, 160 - tailX, Main.min(144, tailY));
            graphics.drawImage(this.buffer, 176 - offsetX, -offsetY, 20);
        }
        if (tailX < 160 && tailY < 144) {
            graphics.setClip(tailX, tailY, 160 - tailX, 144 - tailY);
            graphics.drawImage(this.buffer, 176 - offsetX, 160 - offsetY, 20);
        }
        graphics.setClip(0, 0, 160, 144);
        this.drawExitMarker();
        this.drawCharacters();
        this.drawObjects();
        this.drawCorners();
        graphics.translate(-8, -26);
        graphics.setClip(0, 0, 176, 182);
    }

    /**
     * Blacks out the four corner pixels of the 160x144 map area.
     */
    private final void drawCorners() {
        graphics.setColor(0);
        graphics.drawLine(0, 0, 0, 0);
        graphics.drawLine(159, 0, 159, 0);
        graphics.drawLine(0, 143, 0, 143);
        graphics.drawLine(159, 143, 159, 143);
    }

    /**
     * Intersects a rectangle with the current clip and sets the result. x and y are raised to the
     * clip origin, and any width or height reaching past the clip's right or bottom edge is cut.
     * With clip (0, 0, 160, 144), a request for (0, 0, 176, 50) becomes (0, 0, 160, 50).
     */
    private final void clipTo(final Graphics gr, int x, int y, int w, int h) {
        final int clipX = gr.getClipX();
        if (clipX > x) {
            w -= clipX - (x = clipX);
        }
        final int clipY = gr.getClipY();
        if (clipY > y) {
            h -= clipY - (y = clipY);
        }
        final int overflowX = x + w - (clipX + gr.getClipWidth());
        if (overflowX > 0) {
            w -= overflowX;
        }
        final int overflowY = y + h - (clipY + gr.getClipHeight());
        if (overflowY > 0) {
            h -= overflowY;
        }
        gr.setClip(x, y, w, h);
    }

    /**
     * Translates to world pixels and paints only when the exit, with a 16-pixel margin, overlaps
     * the view. A cleared board cycles frames 1 to 4 every 100 time units (time 250 shows frame
     * 3); otherwise frame 0 is shown.
     */
    private final void drawExitMarker() {
        final Graphics graphics = this.graphics;
        graphics.translate(-this.viewX, -this.viewY);
        final int px = toTile(BoardState.exitPixelX());
        final int py = toTile(BoardState.exitPixelY());
        if (px - 16 < this.viewX + 160 && py - 16 < this.viewY + 144 && px + 16 >= this.viewX && py + 16 >= this.viewY) {
            final int frame = BoardState.isCleared() ? (this.currentTime() / 100 % 4 + 1) : 0;
            this.sprites[13].paintFrame(graphics, px, py, frame, 0);
        }
        graphics.translate(this.viewX, this.viewY);
    }

    /**
     * Walks the actor list from its head and stops at the first actor that is not in view.
     */
    private final void drawCharacters() {
        final Graphics graphics = this.graphics;
        graphics.translate(-this.viewX, -this.viewY);
        for (Actor actor = BoardState.getHead(); actor != null && actor.isInView(); actor = actor.findActiveNext()) {
            this.drawActor(actor);
        }
        graphics.translate(this.viewX, this.viewY);
    }

    /**
     * Each entry has five fields: start tile x and y, direction, length in tiles, and an index
     * into colorTable. Entries are drawn from last to first, and only when isInsideView accepts
     * them.
     */
    private final void drawObjects() {
        final Graphics graphics = this.graphics;
        graphics.translate(-this.viewX, -this.viewY);
        for (int index = BoardState.getEntryCount() - 1; index >= 0; --index) {
            final int startX = BoardState.getEntryField(index, 0);
            final int startY = BoardState.getEntryField(index, 1);
            final int dirValue = BoardState.getEntryField(index, 2);
            final int length = BoardState.getEntryField(index, 3);
            if (this.isInsideView(startX, startY, dirValue, length)) {
                this.drawPath(startX, startY, dirValue, length, BoardState.getEntryField(index, 4));
            }
        }
        graphics.translate(this.viewX, this.viewY);
    }

    /**
     * Starts half a tile across from the tile corner and advances 16 pixels per tile, moving each
     * joint up to 8 pixels sideways. With dx 1 and dy 0, step 2 lands at (startX + 32, startY + r
     * - 8) for a random r below 16. The final segment ends exactly length * 16 - 1 pixels along
     * the direction. The color switches at random between the table entry and 0 on each frame.
     */
    private final void drawPath(final int x, final int y, final int dir, final int length, final int color) {
        final Graphics graphics = this.graphics;
        final int dx = Main.dirToDx(dir);
        final int dy = Main.dirToDy(dir);
        final int startX = x * 16 + 8 * dy;
        final int startY = y * 16 + 8 * dx;
        graphics.setColor(pickRandom(Listener.colorTable[color], 0));
        int lineX = startX;
        int lineY = startY;
        int prevX = lineX;
        int prevY = lineY;
        // jagged line: each segment jitters sideways by a random offset
        for (int step = 1; step < length; ++step, prevX = lineX, prevY = lineY, lineX = prevX, lineY = prevY) {
            lineX = dx * (startX + step * 16) + dy * (startX + Main.randomMod(16) - 8);
            lineY = dy * (startY + step * 16) + dx * (startY + Main.randomMod(16) - 8);
            graphics.drawLine(prevX, prevY, lineX - dx, lineY - dy);
        }
        graphics.drawLine(prevX, prevY, startX + dx * (length * 16 - 1), startY + dy * (length * 16 - 1));
    }

    /**
     * Accepts an entry whose start lies at or before the window's right and bottom edges, and
     * whose end (the start plus direction times length) lies at or after the window's left and top
     * edges.
     */
    private final boolean isInsideView(final int x, final int y, final int dir, final int length) {
        return x <= this.tileOriginX + 10 && y <= this.tileOriginY + 9 && x + Main.dirToDx(dir) * length >= this.tileOriginX && y + Main.dirToDy(dir) * length >= this.tileOriginY;
    }

    /**
     * Drawing is left to actor.accept, which receives this Listener.
     */
    private final void drawActor(final Actor actor) {
        actor.accept(this);
    }

    /**
     * There are three frames per facing: the middle one while ready, otherwise a walk frame from
     * wrapIndex. The step count is halved, so the hero animates at half the creature's rate.
     */
    final void drawHero(final ActionQueue hero) {
        int frame = Main.directionToIndex(hero.getFacing()) * 3;
        if (hero.isReady()) {
            ++frame;
        }
        else {
            frame += wrapIndex(hero.getStepCount() / 2 + 1, 3);
        }
        this.drawSprite(hero, 1, frame);
    }

    private final void drawSprite(final Actor actor, final int spriteIndex, final int frame) {
        this.sprites[spriteIndex].paintFrame(this.graphics, toTile(actor.getX()), toTile(actor.getY()), frame, 0);
    }

    /**
     * Group 0 uses one sprite turned by getTurnSteps(16). Group 1 stacks a fixed base, sprite 9,
     * under sprite 10, which is turned. Other groups draw nothing.
     */
    final void drawEnemy(final Tank tank) {
        final int px = toTile(tank.getX());
        final int py = toTile(tank.getY());
        final int frame = tank.getTurnSteps(16);
        switch (tank.group) {
            case 0: {
                this.sprites[2].paintFrame(this.graphics, px, py, frame, 0);
                break;
            }
            case 1: {
                this.sprites[9].paint(this.graphics, px, py);
                this.sprites[10].paintFrame(this.graphics, px, py, frame, 0);
                break;
            }
        }
    }

    /**
     * Uses the same frame layout as drawHero, but with the full step count and sprite 3.
     */
    final void drawCreature(final ActionQueue creature) {
        int frame = Main.directionToIndex(creature.getFacing()) * 3;
        if (creature.isReady()) {
            ++frame;
        }
        else {
            frame += wrapIndex(creature.getStepCount() + 1, 3);
        }
        this.drawSprite(creature, 3, frame);
    }

    /**
     * Draws a line from the current position back by one movement delta, in one of two colors
     * picked at random each frame.
     */
    final void drawTrail(final Unit unit) {
        final int x = unit.getX();
        final int y = unit.getY();
        graphics.setColor(pickRandom(10066431, 102));
        graphics.drawLine(toTile(x), toTile(y), toTile(x - unit.getDeltaX()), toTile(y - unit.getDeltaY()));
    }

    /**
     * Draws a shorter line, back by half the delta, alternating at random between a color and 0.
     */
    final void drawShadow(final Unit unit) {
        final int x = unit.getX();
        final int y = unit.getY();
        graphics.setColor(pickRandom(13421772, 0));
        graphics.drawLine(toTile(x), toTile(y), toTile(x - unit.getDeltaX() / 2), toTile(y - unit.getDeltaY() / 2));
    }

    final void drawIcon(final Unit unit) {
        final int x = unit.getX();
        final int y = unit.getY();
        this.sprites[12].paint(this.graphics, toTile(x), toTile(y));
    }

    /**
     * The radius comes from the actor's progress. Groups 1 and 3 grow a disc, shifted by a cosine
     * offset, until it reaches half the range, then split it into three dots 120 degrees apart,
     * rotated by creation time. Group 4 draws a disc with a second disc 5 pixels smaller inside
     * once the radius exceeds 5. Group 2 draws nothing. Any other group draws a ring whose color
     * alternates with the parity of the time.
     */
    final void drawEffect(final Actor actor) {
        final int px = toTile(actor.getX());
        final int py = toTile(actor.getY());
        int radius = toTile(actor.getProgress());
        switch (actor.group) {
            default: {
                graphics.setColor(actor.lookupAt((this.currentTime() % 2 == 0) ? 2 : 3));
                graphics.drawArc(px - radius, py - radius, radius * 2, radius * 2, 0, 360);
                break;
            }
            case 2: {
                break;
            }
            case 1:
            case 3: {
                final int size = toTile(actor.getRange());
                final int offset = Main.cosScaled(radius * 90 / size, 25) - 25;
                graphics.setColor(actor.lookupAt(2));
                if (radius < size / 2) {
                    graphics.fillArc(px + offset - radius, py + offset - radius, radius * 2, radius * 2, 0, 360);
                    break;
                }
                final long createdAt = actor.getCreatedAt();
                for (int angle = 0; angle < 360; angle += 120) {
                    this.drawSlice((int)(angle + createdAt), px + offset, py + offset, radius, size);
                }
                break;
            }
            case 4: {
                graphics.setColor(actor.lookupAt(2));
                graphics.fillArc(px - radius, py - radius, radius * 2, radius * 2, 0, 360);
                if (radius > 5) {
                    radius -= 5;
                    graphics.setColor(actor.lookupAt(3));
                    graphics.fillArc(px - radius, py - radius, radius * 2, radius * 2, 0, 360);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Places one dot on a circle around the centre; its distance grows and its radius shrinks as
     * max rises past half of size. With size 20 and max 14, the dot sits 8 pixels out with radius
     * 6.
     */
    private final void drawSlice(final int angle, final int centerX, final int centerY, final int max, final int size) {
        final int span = (max - size / 2) * 2;
        final int dotRadius = size - max;
        final int wrapped = angle % 360;
        final int dotX = centerX + Main.cosScaled(wrapped, span);
        final int dotY = centerY + Main.sinScaled(wrapped, span);
        graphics.fillArc(dotX - dotRadius, dotY - dotRadius, dotRadius * 2, dotRadius * 2, 0, 360);
    }

    /**
     * Bounces value back and forth over 0..period - 1. With period 3 the span is 4, so values 0 to
     * 7 map to 0, 1, 2, 1, 0, 1, 2, 1.
     */
    private final int wrapIndex(final int value, final int period) {
        final int span = period * 2 - 2;
        final int pos = value % span;
        return (pos < period) ? pos : (span - pos);
    }

    private static final int pickRandom(final int option0, final int option1) {
        return (Main.randomMod(2) == 0) ? option0 : option1;
    }

    final void markDirty() {
        this.viewDirty = true;
    }

    final void drawCorpse(final ActionQueue body) {
        if (!body.isInView()) {
            return;
        }
        // Draws into the tile buffer at wrapped coordinates, so the corpse persists there until
        // that tile is repainted.
        final int x = toTile(BoardState.toPixel(body.getTileX())) % 176;
        final int y = toTile(BoardState.toPixel(body.getTileY())) % 160;
        // Uses sprite 6 for the player's body and sprite 5 for any other.
        final int index = (body == BoardState.player) ? 6 : 5;
        this.sprites[index].paintFrame(this.bufferGraphics, x, y, 0L, 0);
    }

    /**
     * Clears the dirty flag and fills the buffer before moving the view, so renderTiles checks and
     * marks tiles against the previous window origin. It then adopts the new view and tags the
     * cache with the current stage, after which isOutOfView accepts tiles again.
     */
    private final void recenter(final int x, final int y) {
        this.viewDirty = false;
        this.renderTiles(x, y);
        this.viewX = x;
        this.viewY = y;
        this.tileOriginX = this.viewX / 16;
        this.tileOriginY = this.viewY / 16;
        this.pendingChoice = BoardState.stage;
    }

    /**
     * Draws every tile of the new 11x10 window that isTileSeen does not report as cached. Each
     * tile goes at its world position modulo the buffer size, so a given tile always lands in the
     * same buffer slot. Afterwards the buffer's clip is reset to its full size.
     */
    private final void renderTiles(final int x, final int y) {
        final int tileX = x / 16;
        final int tileY = y / 16;
        final int maxTileX = tileX + 11 - 1;
        final int maxTileY = tileY + 10 - 1;
        for (int ty = tileY; ty <= maxTileY; ++ty) {
            final int py = ty * 16 % 160;
            for (int tx = tileX; tx <= maxTileX; ++tx) {
                if (!this.isTileSeen(tx, ty)) {
                    final int px = tx * 16 % 176;
                    this.drawTile(this.bufferGraphics, tx, ty, px, py);
                    this.markTile(tx, ty);
                }
            }
        }
        this.bufferGraphics.setClip(0, 0, 176, 160);
    }

    /**
     * Returns the first sprite-0 frame for a tile kind, read from column 5 of table 8.
     */
    private final int tileFrame(final int index) {
        return Main.getDbValue(8, index, 5);
    }

    /**
     * Picks a painter by the tile kind from BoardState. extra is the cell's team value, which most
     * painters use as a frame offset or variant. Kinds not listed fall to drawDefaultTile.
     */
    private final void drawTile(final Graphics graphics, final int tileX, final int tileY, final int px, final int py) {
        final int kind = BoardState.cellKind(tileX, tileY);
        final int extra = BoardState.cellTeam(tileX, tileY);
        switch (kind) {
            case 17: {
                this.drawSpecial(graphics, tileX, tileY, px, py, kind, extra);
                break;
            }
            case 24: {
                this.drawCrate(graphics, tileX, tileY, px, py, kind, extra);
                break;
            }
            case 0: {
                this.drawBlank(graphics, tileX, tileY, px, py, kind, extra);
                break;
            }
            case 13:
            case 14: {
                this.drawHighlight(graphics, tileX, tileY, px, py, kind, extra);
                break;
            }
            case 12: {
                this.drawMarker(graphics, tileX, tileY, px, py, kind, extra);
                break;
            }
            case 2: {
                this.drawGrass(graphics, tileX, tileY, px, py, kind, extra);
                break;
            }
            case 15: {
                this.drawGround(graphics, tileX, tileY, px, py, kind, extra);
                break;
            }
            case 1: {
                this.drawWater(graphics, tileX, tileY, px, py, kind, extra);
                break;
            }
            case 16: {
                this.drawTileOverlay(graphics, tileX, tileY, px, py, kind, extra);
                break;
            }
            case 19:
            case 20:
            case 21:
            case 22:
            case 23: {
                this.drawDecor(graphics, tileX, tileY, px, py, kind, extra);
                break;
            }
            case 18: {
                this.drawWall(graphics, tileX, tileY, px, py, kind, extra);
                break;
            }
            default: {
                this.drawDefaultTile(graphics, tileX, tileY, px, py, kind, extra);
                break;
            }
        }
    }

    /**
     * Team 0 is a plain fill. Team n adds sprite 0 frame tileFrame(kind) + n - 1.
     */
    private final void drawGround(final Graphics graphics, final int tileX, final int tileY, final int px, final int py, final int kind, final int extra) {
        graphics.setColor(13058853);
        graphics.fillRect(px, py, 16, 16);
        if (extra == 0) {
            return;
        }
        final int frame = this.tileFrame(kind) + extra - 1;
        this.sprites[0].paintFrame(graphics, px, py, frame, 0);
    }

    /**
     * Shifts sprite 11 by -1 or 0 pixels based on tile parity: even rows shift x by -1, and even
     * columns shift y by -1.
     */
    private final void drawTileOverlay(final Graphics graphics, final int tileX, final int tileY, final int px, final int py, final int kind, final int extra) {
        final int offsetX = tileY % 2 - 1;
        final int offsetY = tileX % 2 - 1;
        this.drawWallOrGround(graphics, tileX, tileY, px, py, kind, extra);
        this.sprites[11].paint(graphics, px + offsetX, py + offsetY);
    }

    private final void drawSpecial(final Graphics graphics, final int tileX, final int tileY, final int px, final int py, final int kind, final int extra) {
        this.drawWallOrGround(graphics, tileX, tileY, px, py, kind, extra);
        this.sprites[11].paintFrame(graphics, px, py, this.tileFrame(kind), 0);
    }

    /**
     * Draws frame 1 of sprite 11, with the kind-17 frame added on top when the team is 1.
     */
    private final void drawMarker(final Graphics graphics, final int tileX, final int tileY, final int px, final int py, final int kind, final int extra) {
        this.sprites[11].paintFrame(graphics, px, py, 1L, 0);
        if (extra == 1) {
            this.sprites[11].paintFrame(graphics, px, py, this.tileFrame(17), 0);
        }
    }

    /**
     * Kind 13 uses a fixed color. Kind 14 takes colorTable[extra], so extra must be 0 to 3.
     */
    private final void drawHighlight(final Graphics graphics, final int tileX, final int tileY, final int px, final int py, final int kind, final int extra) {
        if (kind == 13) {
            graphics.setColor(4521796);
        }
        else {
            graphics.setColor(Listener.colorTable[extra]);
        }
        graphics.fillRect(px, py, 16, 16);
        this.sprites[11].paintFrame(graphics, px, py, 2L, 0);
    }

    /**
     * Draws the water base with the same team value, then sprite 11 frame 3 + team.
     */
    private final void drawCrate(final Graphics graphics, final int tileX, final int tileY, final int px, final int py, final int kind, final int extra) {
        this.drawWater(graphics, tileX, tileY, px, py, kind, extra);
        this.sprites[11].paintFrame(graphics, px, py, 3 + extra, 0);
    }

    private final void drawWall(final Graphics graphics, final int tileX, final int tileY, final int px, final int py, final int kind, final int extra) {
        this.sprites[0].paintFrame(graphics, px, py, this.tileFrame(kind) + extra, 0);
    }

    private final void drawDefaultTile(final Graphics graphics, final int tileX, final int tileY, final int px, final int py, final int kind, final int extra) {
        this.sprites[0].paintFrame(graphics, px, py, this.tileFrame(kind) + extra, 0);
    }

    /**
     * Teams 1 and 2 use a sprite-0 frame. Team 3 draws sprite 8 centred on the filled tile when
     * that sprite exists, and otherwise falls through to a plain fill, as does every other team.
     * Nonzero cell flags then add sprite 8, offset half a tile toward the flag's direction and
     * clipped to this tile. The clip is saved first and restored afterwards, because clipTo
     * narrows it.
     */
    private final void drawWater(final Graphics graphics, final int tileX, final int tileY, final int px, final int py, final int kind, final int extra) {
        final AnimatedSprite sprite = this.sprites[8];
        final int flags = BoardState.cellFlags(tileX, tileY);
        graphics.setColor(11184810);
        switch (extra) {
            case 1:
            case 2: {
                this.sprites[0].paintFrame(graphics, px, py, this.tileFrame(1) + extra, 0);
                break;
            }
            case 3: {
                if (sprite != null) {
                    graphics.fillRect(px, py, 16, 16);
                    this.sprites[8].paintFrame(graphics, px + 8, py + 8, 0L, 0);
                    break;
                }
            }
            default: {
                graphics.fillRect(px, py, 16, 16);
                break;
            }
        }
        if (flags == 0) {
            return;
        }
        if (sprite != null) {
            graphics.translate(px, py);
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            this.clipTo(graphics, 0, 0, 16, 16);
            sprite.paint(graphics, 8 + Main.dirToDx(flags) * 16 / 2, 8 + Main.dirToDy(flags) * 16 / 2);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.translate(-px, -py);
        }
    }

    /**
     * Team 0 gives a plain fill. Team n uses frame tileFrame(2) + n - 1.
     */
    private final void drawGrass(final Graphics graphics, final int tileX, final int tileY, final int px, final int py, final int kind, final int extra) {
        final int frame = extra - 1;
        if (frame == -1) {
            graphics.setColor(15487020);
            graphics.fillRect(px, py, 16, 16);
        }
        else {
            this.sprites[0].paintFrame(graphics, px, py, this.tileFrame(2) + frame, 0);
        }
    }

    private final void drawBlank(final Graphics graphics, final int tileX, final int tileY, final int px, final int py, final int kind, final int extra) {
        graphics.setColor(16742953);
        graphics.fillRect(px, py, 16, 16);
    }

    /**
     * Both branches pass team 0, so the base is a plain fill: the water color for team 1 and the
     * grass color otherwise. The water branch also adds its flag sprite.
     */
    private final void drawWallOrGround(final Graphics graphics, final int tileX, final int tileY, final int px, final int py, final int kind, final int extra) {
        if (extra == 1) {
            this.drawWater(graphics, tileX, tileY, px, py, kind, 0);
        }
        else {
            this.drawGrass(graphics, tileX, tileY, px, py, kind, 0);
        }
    }

    /**
     * Kinds 19 to 23 select frames 0 to 4 of sprite 4.
     */
    private final void drawDecor(final Graphics graphics, final int tileX, final int tileY, final int px, final int py, final int kind, final int extra) {
        this.drawWallOrGround(graphics, tileX, tileY, px, py, kind, extra);
        this.sprites[4].paintFrame(graphics, px, py, kind - 19, 0);
    }

    // The clip stack starts with the full screen size as the outermost bounds.
    private void cacheScreenSize() {
        this.clipDepth = 0;
        this.clipStack[this.clipDepth++] = canvas.getWidth();
        this.clipStack[this.clipDepth++] = canvas.getHeight();
    }

    /**
     * Translations add up across nested pushes, while the clip is reset to (0, 0, w, h) at the new
     * origin, so a nested region can extend past its parent.
     */
    private void pushTransform(final int x, final int y, final int w, final int h) {
        this.clipStack[this.clipDepth++] = x;
        this.clipStack[this.clipDepth++] = y;
        this.clipStack[this.clipDepth++] = w;
        this.clipStack[this.clipDepth++] = h;
        graphics.translate(x, y);
        graphics.setClip(0, 0, w, h);
    }

    /**
     * Drops the entry's w and h and reads back its x and y to undo the translate. It then restores
     * the clip to the parent entry's size, which after the frame push is the canvas size.
     */
    private void popTransform() {
        this.clipDepth -= 2;
        final int dy = this.clipStack[--this.clipDepth];
        final int dx = this.clipStack[--this.clipDepth];
        final int h = this.clipStack[this.clipDepth - 1];
        final int w = this.clipStack[this.clipDepth - 2];
        graphics.translate(-dx, -dy);
        graphics.setClip(0, 0, w, h);
    }

    /**
     * Fills the whole region of the innermost pushed transform.
     */
    private void fillWithColor(final int color) {
        graphics.setColor(color);
        final int h = this.clipStack[this.clipDepth - 1];
        final int w = this.clipStack[this.clipDepth - 2];
        graphics.fillRect(0, 0, w, h);
    }

    /**
     * Averages each 8-bit channel of two RGB colors; 0x224466 and 0x4466AA give 0x335588.
     */
    private int blendColors(final int c1, final int c2) {
        return (c1 & 0xFF0000) + (c2 & 0xFF0000) >> 1 | (c1 & 0xFF00) + (c2 & 0xFF00) >> 1 | (c1 & 0xFF) + (c2 & 0xFF) >> 1;
    }

    /**
     * Copies one 16x16 cell between sheets laid out in 16-pixel columns; index 5 in a
     * 64-pixel-wide sheet is column 1, row 1. graphics must draw into dst. The translate is undone
     * at the end, but the last clip stays set.
     */
    private void copyTile(final Graphics graphics, final Image src, final int srcIndex, final Image dst, final int dstIndex, final int mode) {
        final int srcCols = src.getWidth() / 16;
        final int dstCols = dst.getWidth() / 16;
        final int srcX = srcIndex % srcCols * 16;
        final int srcY = srcIndex / srcCols * 16;
        final int dstX = dstIndex % dstCols * 16;
        final int dstY = dstIndex / dstCols * 16;
        graphics.translate(dstX, dstY);
        if (mode == 0) {
            graphics.setClip(0, 0, 16, 16);
            graphics.drawImage(src, -srcX, -srcY, 20);
        }
        else {
            // mode 1 mirrors vertically, any other mode horizontally, one pixel row/column at a time
            for (int i = 15; i >= 0; --i) {
                if (mode == 1) {
                    graphics.setClip(0, i, 16, 1);
                    // Row i of the target shows source row 15 - i, because the image is drawn 2i -
                    // 15 pixels lower; row 0 therefore takes row 15.
                    graphics.drawImage(src, -srcX, -srcY + (2 * i - 16 + 1), 20);
                }
                else {
                    graphics.setClip(i, 0, 1, 16);
                    graphics.drawImage(src, -srcX + (2 * i - 16 + 1), -srcY, 20);
                }
            }
        }
        graphics.translate(-dstX, -dstY);
    }

    /**
     * Shifts out 8 low bits, so 4096 becomes 16; negative values round toward minus infinity.
     */
    private static final int toTile(final int pixel) {
        return pixel >> 8;
    }

    /**
     * Maps the row chosen on screen 13 through nonZero and toggles its flag; slot 0 also plays
     * sound 6. The canvas then refreshes its music.
     */
    final void confirmAction() {
        final int slot = BoardState.nonZero(slotIndex);
        BoardState.toggleFlag(slot);
        if (slot == 0) {
            this.playSound(6);
        }
        GameController.requestRedraw(false);
        this.canvas.refreshMusic();
    }

    /**
     * Unknown command codes are ignored. 9811 starts action 33 when the stage does not match, and
     * otherwise falls through to 9844, which starts 35 in world 6 and 34 elsewhere. 17189 refills
     * the hero to the table 9 maximum, and the target, if there is one, to its own maximum.
     */
    final void onCommand(final int command) {
        switch (command) {
            case 9811: {
                if (!BoardState.isStageMatch()) {
                    GameController.doAction(33);
                    break;
                }
            }
            case 9844: {
                if (BoardState.worldIndex == 6) {
                    GameController.doAction(35);
                    break;
                }
                GameController.doAction(34);
                break;
            }
            case 17189: {
                getHero().setHealth(Main.getDbValue(9, 0, 4));
                final Tank target = getHero().getTarget();
                if (target != null) {
                    target.setHealth(target.getMaxHealth());
                    break;
                }
                break;
            }
            case 26146: {
                BoardState.clearEntries();
                break;
            }
            case 26217: {
                BoardState.setBudget(100);
                GameController.requestRedraw(true);
                break;
            }
            case 34338: {
                BoardState.unlockAll();
                break;
            }
        }
    }

    /**
     * Refills the panel with the current screen's label on every call.
     */
    final WrappedText getPopupPanel() {
        final WrappedText panel = this.currentPanel();
        panel.setText(this.currentLabel());
        return panel;
    }

    /**
     * Returns null for screens not listed here. Callers that dereference the result (paging,
     * getPopupPanel, turnPage) must run only on the listed screens.
     */
    private final WrappedText currentPanel() {
        switch (screenId()) {
            default: {
                return null;
            }
            case 5:
            case 42:
            case 43:
            case 3: {
                return statsPanel;
            }
            case 39: {
                return helpPanel;
            }
            case 38: {
                return optionsPanel;
            }
            case 12:
            case 14:
            case 10:
            case 11:
            case 8: {
                return menuPanel;
            }
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 37: {
                return inventoryPanel;
            }
        }
    }

    private final String currentLabel() {
        switch (this.screenId()) {
            case 12: {
                return this.text(19);
            }
            case 20: {
                return this.text(32 + listCursor - 1);
            }
            case 21:
            case 8: {
                return this.text(20);
            }
            case 10:
            case 5: {
                return this.text(28);
            }
            case 14: {
                return this.text(27);
            }
            case 11: {
                return this.text(18);
            }
            case 17: {
                // Builds the piece name plus a suffix: text 24 when unlocked; otherwise, when no
                // slots are open, text 22 for piece 6 and text 23 for the others.
                String label = this.text(103 + this.selectedIndex * 8);
                if (BoardState.isUnlocked(selectedIndex)) {
                    label = String.valueOf(label) + this.text(24);
                }
                else if (BoardState.countOpenSlots(this.selectedIndex) == 0) {
                    if (this.selectedIndex == 6) {
                        label = String.valueOf(label) + this.text(22);
                    }
                    else {
                        label = String.valueOf(label) + this.text(23);
                    }
                }
                return label;
            }
            case 43:
            case 3: {
                return this.text(11) + ' ' + BoardState.getBonus();
            }
            case 23: {
                // Without a bonus, and while the world is locked, shows the world's text and, when
                // piece 6 relates to that world, adds one of the texts from 15 upward, chosen by
                // piece 6's open slot count. Otherwise it shows text 26 with BoardState.getItems
                // in place of '$'.
                if (!BoardState.hasBonus() && !BoardState.isUnlocked(BoardState.worldIndex)) {
                    String label = this.text(109 + BoardState.worldIndex * 8);
                    if (BoardState.hasSpecial(6, BoardState.worldIndex)) {
                        label = String.valueOf(label) + this.text(15 + BoardState.countOpenSlots(6));
                    }
                    return label;
                }
                return this.fillPlaceholder(this.text(26));
            }
            case 42: {
                return this.text(157);
            }
            case 22: {
                return this.fillPlaceholder(this.text(25));
            }
            case 18: {
                return this.text(21);
            }
            default: {
                return null;
            }
        }
    }

    // Replaces the first '$' in the template with the current move count.
    private final String fillPlaceholder(String template) {
        // indexOf(36) looks for '$'. A template without one gives -1 and substring throws, so
        // every template passed here must contain it.
        final int index = template.indexOf(36);
        return String.valueOf(template.substring(0, index)) + BoardState.getItems() + template.substring(index + 1);
    }

    /**
     * Screen 19 always lists three options and screen 13 one slot; other screens take their count
     * from GameController.
     */
    final int maxRows() {
        switch (screenId()) {
            default: {
                return GameController.getItemCount();
            }
            case 19: {
                return 3;
            }
            case 13: {
                return 1;
            }
        }
    }

    final int selectedRow() {
        switch (screenId()) {
            default: {
                return GameController.getSelectedIndex();
            }
            case 19: {
                return listCursor;
            }
            case 13: {
                return slotIndex;
            }
        }
    }

    /**
     * Only screens 13 and 19 keep their selection here. For other screens the call does nothing,
     * and GameController holds the selection.
     */
    final void setSelected(final int index) {
        switch (screenId()) {
            case 13: {
                this.slotIndex = index;
                break;
            }
            case 19: {
                this.listCursor = index;
                break;
            }
        }
    }

    /**
     * Screen 13 labels its row through nonZero, and screen 19 uses texts 29 to 31. Screen 4 and
     * all other screens ask GameController.
     */
    final String rowText(final int index) {
        switch (screenId()) {
            default: {
                return GameController.getItemText(index);
            }
            case 4: {
                return GameController.getItemText(index);
            }
            case 13: {
                return BoardState.labelFor(BoardState.nonZero(index));
            }
            case 19: {
                return this.text(29 + index);
            }
        }
    }

    final boolean rowFlagged(final int index) {
        return screenId() == 13 && BoardState.hasFlag(BoardState.nonZero(index));
    }

    final String text(final int id) {
        return this.app.getString(id);
    }

    final void playSound(final int track) {
        this.app.playSound(track);
    }

    final void playMusic(final int track) {
        // A repeated track is ignored, so playSound runs only on a real change.
        if (this.musicTrack == track) {
            return;
        }
        this.musicTrack = track;
        this.playSound(track);
    }

    final void stopSound(final int track) {
        this.app.stopSound(track);
    }

    final void startAction(final int id) {
        GameController.doAction(id);
    }

    final void refreshItems() {
        GameController.refreshItems();
    }

    /**
     * Scrolls the least amount needed to keep the selected row among the four shown. With
     * scrollTop 0 and row 5, scrollTop becomes 5 - 4 + 1 = 2, showing rows 2 to 5.
     */
    private final void clampScroll() {
        final int row = this.selectedRow();
        if (row < this.scrollTop) {
            this.scrollTop = row;
        }
        else if (row >= this.scrollTop + 4) {
            this.scrollTop = row - 4 + 1;
        }
    }
}

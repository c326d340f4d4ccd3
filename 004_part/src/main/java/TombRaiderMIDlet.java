/*
 * Runs a 128x128 game as a numbered screen state machine. The constructor schedules a GameTickTask
 * every 100 ms, tick() advances the logic of the current state, paint() draws it, and setState()
 * clears the sprites and builds the next screen. Menus are described by byte triples read from
 * packed resources and laid out into SpeechBubble sprites, and readInput() turns keys into
 * scrolling, selection and slide-out transitions. Binary data is read through one global offset
 * space spanning the chunks /r0, /r1 and /r2, and text through a byte table filled from /text.
 * Progress is kept as a single record in the record store TombRaider1.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TombRaiderMIDlet extends MIDlet {
    public GameCanvas gameView;
    public GameTickTask ticker;
    public Timer timer;
    public Display display;
    public boolean paused = true;
    /**
     * One flag per key index, 19 in all. Nothing in this class sets an entry to true, and pollKey
     * clears them all. Indices 0 to 11 line up with keyChars, and several higher indices are read
     * as movement and select keys.
     */
    public boolean[] keyStates;
    /**
     * Stays -1 until the constructor's setState(0). setState stores the new value only after
     * building the screen, so code run inside it still sees the previous state.
     */
    public byte state = -1;
    public Font font;
    /**
     * Counts every unpaused tick, and every 128th count refreshes the display lights.
     */
    public int frameCounter;
    /**
     * Ticks since the last setState. Splash screens use it as a timeout and the map uses its low
     * bits for the pulsing highlight.
     */
    public int tick;
    /**
     * Screen sprites. In menus, slots 0 and 1 hold the scroll track and thumb, and menu entry n
     * lives in slot n+2, so a menu fits at most 14 entries. The map screen uses slot 0 for its
     * frame, slot 1 for the pre-rendered map and slot 2 for the level label.
     */
    public SpeechBubble[] sprites = new SpeechBubble[16];
    /**
     * Menu description as triples: text id, target state, and a type byte. A target of -1 makes
     * readInput return the entry index instead of switching state. The low nibble of the type is
     * 4, 5 or 6, and 5 marks a selectable entry. A high nibble of 0x10 or 0x20 places the entry in
     * a two-column row.
     */
    public byte[] menuData;
    /**
     * Height in pixels of the laid-out menu: 4, plus each row-advancing entry's height and a
     * 4-pixel gap.
     */
    public int menuLength;
    public int selectMode;
    /**
     * slideIn counts down from 16 by 2 per readInput call while entries slide in. slideOut counts
     * up from 2, and at 16 it switches to the selected entry's target state.
     */
    public int slideIn;
    public int slideOut;
    /**
     * 0 or 1, choosing which column of a two-column row the cursor may select.
     */
    public int cursorMode;
    /**
     * In menus this is a pixel position within the entry list. On the map screen it is a level
     * position in 8.8 fixed point, 256 per level.
     */
    public int scrollPos;
    public int selectedItem;
    public int scrollTarget;
    /**
     * Y of the selected entry within the list. paint records it and readInput uses it to find
     * neighbouring entries.
     */
    public int selectedY;
    public int animFrame;
    /**
     * hintId is -1, or 0..3 while a hint figure crosses the menu, and idleTicks counts that
     * figure's steps.
     */
    public int idleTicks;
    public int hintId;
    public Image headerImage;
    public Image arrowsImage;
    /**
     * Chunks of 37491, 9110 and 16139 bytes. readBytes maps global offsets 0..37490, 37491..46600
     * and 46601 onward onto them.
     */
    public byte[][] resourceChunks = new byte[3][];
    /**
     * Packed text: entry i is the bytes from textData[textOffsets[i]] up to textOffsets[i+1].
     */
    public byte[] textData;
    public short[] textOffsets;
    /**
     * Map data, 6 bytes per level for 12 levels. Bytes 0 and 1 scale to the box position. Bytes 2
     * and 3 offset the end of the path arriving at the level, and bytes 4 and 5 the start of the
     * path leaving it.
     */
    public byte[] levelData;
    /**
     * paint spins while either flag is set, and drawing stays raised for the length of one paint.
     */
    public volatile boolean loadLock;
    public volatile boolean drawing;
    /**
     * Set when key bindings change. setState saves once the key screen, state 13, is left.
     */
    public boolean recordDirty;
    /**
     * Saved option bits. Bit 0 silences playMusic and is toggled on the sound screen. Bit 3 is set
     * when level 0 ends with the timer hidden, and it makes entry 1 of state 6 selectable.
     */
    public byte saveFlags;
    /**
     * Seven binding slots, each an index into keyChars and keyStates. The key in slot 6 opens the
     * pause screen during play and leaves the map.
     */
    public byte[] keyBindings = new byte[7];
    public byte lastLevel;
    /**
     * Results saved when a level ends, at index levelIndex - 1. The next level reads them back at
     * index levelIndex - 2. The inventory uses 32 bytes per level.
     */
    public short[] levelEnergy = new short[11];
    public byte[] levelBonusActive = new byte[11];
    public byte[] levelBonusCount = new byte[11];
    public byte[] levelInventory = new byte[352];
    /**
     * Best level-0 time in ticks, with 0 meaning none is recorded.
     */
    public int bestTime;
    /**
     * Thirteen sound buffers, loaded once. A buffer stays null where the table gives a zero
     * length.
     */
    public byte[][] levelSounds;
    public Sound music;
    /**
     * charAt(n) is the character shown for key index n, for n from 0 to 11.
     */
    public String keyChars = "0123456789#*";
    
    /**
     * The order matters. The ticker must exist before setState because setState resets
     * ticker.tickTime. Text entry 0 is loaded before setState(0) shows it, and setState(0) also
     * loads chunk 1, which holds the header image. The timer starts last, with no delay and a 100
     * ms period.
     */
    public TombRaiderMIDlet() {
        System.gc();
        this.keyStates = new boolean[19];
        this.font = Font.getFont(64, 0, 8);
        this.loadChunk(0);
        this.gameView = new GameCanvas(this);
        this.display = Display.getDisplay(this);
        this.ticker = new GameTickTask(this);
        this.loadTextTables(false);
        this.setState(0);
        this.timer = new Timer();
        this.timer.schedule(this.ticker, 0L, 100L);
    }
    
    /**
     * Refills the text table from /text, reading one entry when fully is false and 137 otherwise.
     * Each UTF char is stored as its low byte, and textOffsets[i+1] is the running end. For
     * example, "Hi" after a 5-byte entry 0 ends at offset 7. A full reload rereads from the start
     * and writes entry 0 again with the same bytes. A read error ends the loop quietly, keeping
     * the entries read so far.
     */
    public final void loadTextTables(final boolean fully) {
        System.gc();
        if (this.textData == null) {
            this.textData = new byte[7680];
            this.textOffsets = new short[138];
        }
        int count;
        if (!fully) {
            count = 1;
        }
        else {
            count = 137;
        }
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/text");
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            for (int i = 0; i < count; ++i) {
                final char[] charArray = dataInputStream.readUTF().toCharArray();
                for (int j = 0; j < charArray.length; ++j) {
                    this.textData[this.textOffsets[i] + j] = (byte)charArray[j];
                }
                this.textOffsets[i + 1] = (short)(this.textOffsets[i] + charArray.length);
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
        }
        System.gc();
    }
    
    /**
     * Allocates one chunk and fills it from /r0, /r1 or /r2. The sizes are chosen so that chunk 1
     * ends at global offset 46601 (37491 + 9110), where readBytes starts chunk 2. Any value other
     * than 0 or 1 fills chunk 2.
     */
    public final void loadChunk(final int chunk) {
        if (chunk == 0) {
            this.resourceChunks[0] = new byte[37491];
        }
        else if (chunk == 1) {
            this.resourceChunks[1] = new byte[9110];
        }
        else {
            this.resourceChunks[2] = new byte[16139];
        }
        try {
            System.gc();
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/r").append(chunk).toString());
            // Reading continues until the buffer is full, since a single read() may return fewer
            // bytes than the buffer holds.
            new DataInputStream(resourceAsStream).readFully(this.resourceChunks[chunk]);
            resourceAsStream.close();
            System.gc();
        }
        catch (Exception ex) {
        }
    }
    
    /**
     * Builds levelSounds at most once. The table at 46497 is 104 bytes long and ends exactly at
     * 46601, the end of chunk 1. tick calls this during startup, while chunk 1 is loaded.
     */
    public final void loadSounds() {
        if (this.levelSounds != null) {
            return;
        }
        this.levelSounds = new byte[13][];
        try {
            // offset/length pairs of the sound resources
            final int[] ints = this.readInts(46497, 104);
            // Pair i is the offset at ints[2i] and the length at ints[2i+1].
            for (int i = 0; i < 13; ++i) {
                if (ints[1 + (i << 1)] != 0) {
                    this.levelSounds[i] = this.readBytes(ints[i << 1], ints[1 + (i << 1)]);
                }
            }
        }
        catch (Exception ex) {
        }
    }
    
    /**
     * Stops the current sound and plays the given track once, while -1 only stops. With bit 0 of
     * saveFlags set, or with no data for the track, it returns before touching the current sound.
     */
    public final void playMusic(final int track) {
        if ((this.saveFlags & 0x1) != 0x0 || (track != -1 && this.levelSounds[track] == null)) {
            return;
        }
        if (this.music != null) {
            this.music.stop();
            this.music = null;
        }
        if (track == -1) {
            return;
        }
        this.music = new Sound(this.levelSounds[track], 1);
        this.music.init(this.levelSounds[track], 1);
        this.music.play(1);
    }
    
    /**
     * Record 1 holds the layout that record_write produces: a version byte of 1, then the flags, 7
     * key slots, the last level, 11 big-endian energies, 11 bonusActive and 11 bonusCount bytes, 352
     * inventory bytes (11 levels of 32 bytes), a big-endian best time, and the collected flags. Any
     * other version byte leaves all fields unchanged and returns false.
     */
    public final boolean record_read() {
        boolean loaded = false;
        try {
            final RecordStore open = RecordStore.openRecordStore("TombRaider1", false);
            // Record id 1 is read because record_write deletes the store before adding its single
            // record.
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(open.getRecord(1));
            open.closeRecordStore();
            if (byteArrayInputStream.read() == 1) {
                this.saveFlags = (byte)byteArrayInputStream.read();
                byteArrayInputStream.read(this.keyBindings);
                this.lastLevel = (byte)byteArrayInputStream.read();
                for (int i = 0; i < 11; ++i) {
                    this.levelEnergy[i] = (short)(((byteArrayInputStream.read() & 0xFF) << 8) | (byteArrayInputStream.read() & 0xFF));
                }
                byteArrayInputStream.read(this.levelBonusActive);
                byteArrayInputStream.read(this.levelBonusCount);
                byteArrayInputStream.read(this.levelInventory);
                // The best time is read back as an unsigned 16-bit value, so anything above 65535
                // written by record_write comes back truncated.
                this.bestTime = (((byteArrayInputStream.read() & 0xFF) << 8) | (byteArrayInputStream.read() & 0xFF));
                byteArrayInputStream.read(this.gameView.collectedFlags);
                loaded = true;
            }
            byteArrayInputStream.close();
        }
        catch (Exception ex) {}
        // The null check lets this run even before the ticker exists. Otherwise it resets
        // tickTime, as record_write does.
        if (this.ticker != null) {
            this.ticker.tickTime = 0;
        }
        return loaded;
    }
    
    /**
     * Saves by deleting the whole store and adding one new record, so the data always lands in
     * record 1 for record_read. The exception for a missing store is ignored. write(int) keeps
     * only the low 8 bits, so writing v >> 8 and then v stores v big-endian; for example, energy
     * 300 becomes the bytes 1 and 44. Errors while writing are ignored.
     */
    public final void record_write() {
        try {
            RecordStore.deleteRecordStore("TombRaider1");
        }
        catch (Exception ex) {}
        System.gc();
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(1);
            byteArrayOutputStream.write(this.saveFlags);
            byteArrayOutputStream.write(this.keyBindings, 0, 7);
            byteArrayOutputStream.write(this.lastLevel);
            for (int i = 0; i < 11; ++i) {
                byteArrayOutputStream.write(this.levelEnergy[i] >> 8);
                byteArrayOutputStream.write(this.levelEnergy[i]);
            }
            byteArrayOutputStream.write(this.levelBonusActive, 0, 11);
            byteArrayOutputStream.write(this.levelBonusCount, 0, 11);
            byteArrayOutputStream.write(this.levelInventory, 0, 352);
            byteArrayOutputStream.write(this.bestTime >> 8);
            byteArrayOutputStream.write(this.bestTime);
            // collectedFlags is written at its full length, and record_read fills the same array
            // back from the remaining bytes.
            byteArrayOutputStream.write(this.gameView.collectedFlags);
            byteArrayOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            final RecordStore open = RecordStore.openRecordStore("TombRaider1", true);
            open.addRecord(byteArray, 0, byteArray.length);
            open.closeRecordStore();
        }
        catch (Exception ex2) {}
        this.ticker.tickTime = 0;
    }
    
    /**
     * Returns the highest pressed key index, or -1, and clears every flag, so callers also use it
     * to drop pending input. For example, with indices 5 and 16 set it returns 16.
     */
    public final int pollKey() {
        int key = -1;
        for (int i = 0; i < 19; ++i) {
            if (this.keyStates[i]) {
                key = i;
            }
            this.keyStates[i] = false;
        }
        return key;
    }
    
    public final void startApp() {
        this.display.setCurrent(this.gameView);
        this.paused = false;
    }
    
    /**
     * During play (state 18) pausing switches to state 19, and setState keeps the level data for
     * that state.
     */
    public final void pauseApp() {
        this.paused = true;
        if (this.state == 18) {
            this.setState(19);
        }
    }
    
    /**
     * Saves before cancelling the timer, then reports the MIDlet as destroyed.
     */
    public final void destroyApp(final boolean b) {
        this.record_write();
        this.pauseApp();
        this.timer.cancel();
        this.notifyDestroyed();
    }
    
    /**
     * Switches screens in a fixed order. It clears all 16 sprites and reloads chunk 1 if the map
     * screen released it. Unless the target is 18, 19 or 26, it frees the per-level data, so a
     * level survives pausing and the exit prompt. It then reloads the header, drops pending keys
     * and builds the screen for the new state.
     */
    public final void setState(final int state) {
        for (int i = 0; i < 16; ++i) {
            this.sprites[i] = null;
        }
        if (this.resourceChunks[1] == null) {
            // The back buffer is released before the 9110-byte chunk is allocated.
            this.gameView.backBuffer = null;
            this.loadChunk(1);
        }
        if (state != 18 && state != 19 && state != 26) {
            this.gameView.enterScripts = null;
            this.gameView.triggerScripts = null;
            this.gameView.codeBytes = null;
            this.gameView.scriptOffsets = null;
            this.gameView.pickups = null;
            this.gameView.monsters = null;
            this.gameView.creatures = null;
            this.gameView.pathData = null;
            this.gameView.switchStates = null;
            this.gameView.timers = null;
            this.gameView.scriptCode = null;
            this.gameView.actors = null;
        }
        if (state != 18) {
            // Offset 40624 lies in chunk 1, which is why chunk 1 is reloaded first.
            this.headerImage = this.loadImage(40624, 871);
        }
        System.gc();
        this.pollKey();
        // this.state still holds the old state here, so this saves exactly when leaving the key
        // screen 13 with unsaved changes.
        if (this.recordDirty && state != 13 && this.state == 13) {
            this.record_write();
            this.recordDirty = false;
        }
        // tick restarts at 0 on every new screen, and the splash timeouts rely on this.
        this.tick = 0;
        this.ticker.tickTime = 0;
        switch (state) {
            case 0: {
                (this.sprites[0] = new SpeechBubble(this)).setTextFromTable(0, 0, 128);
                this.sprites[0].color = 16777215;
                break;
            }
            case 2: {
                (this.sprites[0] = new SpeechBubble(this)).setImage(this.loadImage(37491, 369));
                break;
            }
            case 3: {
                (this.sprites[0] = new SpeechBubble(this)).setImage(this.loadImage(37860, 480));
                break;
            }
            case 4: {
                (this.sprites[0] = new SpeechBubble(this)).setImage(this.loadImage(38340, 344));
                break;
            }
            case 5: {
                (this.sprites[0] = new SpeechBubble(this)).setImage(this.loadImage(38684, 1940));
                break;
            }
            case 6: {
                this.menuData = this.readBytes(46043, 18);
                // menuData[5] is the type byte of entry 1. A value of 5 makes the entry
                // selectable, and 6 shows it as plain text.
                if ((this.saveFlags & 0x8) != 0x0) {
                    this.menuData[5] = 5;
                }
                else {
                    this.menuData[5] = 6;
                }
                this.layoutMenu();
                break;
            }
            case 7: {
                this.gameView.levelIndex = 0;
                this.menuData = this.readBytes(46061, 9);
                this.layoutMenu();
                break;
            }
            case 8: {
                this.menuData = this.readBytes(46145, 12);
                this.layoutMenu();
                break;
            }
            case 9:
            case 10: {
                (this.sprites[0] = new SpeechBubble(this)).style = 10;
                this.sprites[0].width = 112;
                this.sprites[0].height = 96;
                this.sprites[0].progress = 16;
                this.scrollPos = 0;
                // lastLevel is 12 once every level is done. The cursor then starts on the last
                // box, index 11, at 11 << 8 = 2816.
                this.scrollTarget = ((this.lastLevel == 12) ? (byte)11 : this.lastLevel) << 8;
                this.slideIn = 1;
                // Chunk 1 is dropped before the 96x192 map image is drawn. Choosing a level
                // reloads it, and so does the next setState.
                this.resourceChunks[1] = null;
                System.gc();
                // pre-render the level map with its paths and level boxes
                final Image blankImage = this.createBlankImage(96, 192);
                final Graphics graphics = blankImage.getGraphics();
                graphics.setColor(15649928);
                graphics.fillRect(0, 0, 96, 192);
                final int boxW = 4 + this.font.stringWidth("18");
                final int boxH = 4 + this.font.getHeight();
                graphics.setFont(this.font);
                for (int i = 0; i < 11; ++i) {
                    // Box centres scale a byte into the map as x = 4 + 88*b/256 and y = 12 +
                    // 168*b/256, so b = 128 gives (48, 96). Path i leaves level i offset by that
                    // level's bytes 4 and 5. It enters level i+1 offset by that level's bytes 2
                    // and 3, which are i*6+8 and i*6+9.
                    final int fromX = 4 + (88 * (this.levelData[i * 6] & 0xFF) >> 8) + (boxW >> 1) * this.levelData[i * 6 + 4];
                    final int fromY = 12 + (168 * (this.levelData[i * 6 + 1] & 0xFF) >> 8) + (boxW >> 1) * this.levelData[i * 6 + 5];
                    final int toX = 4 + (88 * (this.levelData[6 + i * 6] & 0xFF) >> 8) + (boxH >> 1) * this.levelData[i * 6 + 8];
                    final int toY = 12 + (168 * (this.levelData[6 + i * 6 + 1] & 0xFF) >> 8) + (boxH >> 1) * this.levelData[i * 6 + 9];
                    final int spanX = (fromX > toX) ? (fromX - toX) : (toX - fromX);
                    final int spanY = (fromY > toY) ? (fromY - toY) : (toY - fromY);
                    int steps;
                    // steps is about half the path length: (long side + short side/2)/2. Spans of
                    // 40 and 20 give (40+10)/2 = 25.
                    if (spanX > spanY) {
                        steps = (spanX + (spanY >> 1) >> 1);
                    }
                    else {
                        steps = (spanY + (spanX >> 1) >> 1);
                    }
                    // Path i is drawn in the first colour when i < lastLevel.
                    graphics.setColor((i < this.lastLevel) ? 16711680 : 15636821);
                    int lastX = -1;
                    int lastY = -1;
                    for (int j = 0; j < steps; ++j) {
                        int progress;
                        // In the first and last quarter of the steps, progress is held at 0 or at
                        // steps, so the line runs straight out along the direction bytes at each
                        // end and crosses over in the middle half. With 25 steps, j 0..5 stay at
                        // the start, j 19..24 at the end, and j 6..18 give progress 0..24.
                        if (j < steps >> 2) {
                            progress = 0;
                        }
                        else if (j > 3 * steps >> 2) {
                            progress = steps;
                        }
                        else {
                            progress = j - (steps >> 2) << 1;
                        }
                        final int pointX = fromX + (j * this.levelData[i * 6 + 4] << 1) + (toX - fromX + ((steps - 1 - j) * this.levelData[i * 6 + 8] - j * this.levelData[i * 6 + 4] << 1)) * progress / steps;
                        final int pointY = fromY + (j * this.levelData[i * 6 + 5] << 1) + (toY - fromY + ((steps - 1 - j) * this.levelData[i * 6 + 9] - j * this.levelData[i * 6 + 5] << 1)) * progress / steps;
                        // Even steps store a point and odd steps draw a line to it, which makes
                        // the path dashed. The drawLine after the loop plots the last stored point
                        // as a single pixel.
                        if ((j & 0x1) == 0x1) {
                            graphics.drawLine(lastX, lastY, pointX, pointY);
                        }
                        else {
                            lastX = pointX;
                            lastY = pointY;
                        }
                    }
                    graphics.drawLine(lastX, lastY, lastX, lastY);
                }
                // The twelve boxes are drawn after the paths so their fill covers the path ends.
                // Levels up to lastLevel get a two-pixel bevel with light over dark. Later levels
                // get a one-pixel bevel in the reverse order. The number uses anchor 17, which is
                // HCENTER | TOP.
                for (int k = 0; k < 12; ++k) {
                    final int boxX = 4 + (88 * (this.levelData[k * 6] & 0xFF) >> 8);
                    final int boxY = 12 + (168 * (this.levelData[k * 6 + 1] & 0xFF) >> 8);
                    graphics.setColor(15649928);
                    graphics.fillRect(boxX - (boxW >> 1) - 1, boxY - (boxH >> 1) - 1, boxW + 2, boxH + 2);
                    if (k <= this.lastLevel) {
                        for (int l = 0; l < 2; ++l) {
                            graphics.setColor(16772778);
                            graphics.drawLine(boxX - (boxW >> 1) - l, boxY - (boxH >> 1) - l, boxX + (boxW >> 1) + l, boxY - (boxH >> 1) - l);
                            graphics.drawLine(boxX - (boxW >> 1) - l, boxY - (boxH >> 1) - l, boxX - (boxW >> 1) - l, boxY + (boxH >> 1) + l);
                            graphics.setColor(12298854);
                            graphics.drawLine(boxX - (boxW >> 1) - l, boxY + (boxH >> 1) + l, boxX + (boxW >> 1) + l, boxY + (boxH >> 1) + l);
                            graphics.drawLine(boxX + (boxW >> 1) + l, boxY - (boxH >> 1) - l, boxX + (boxW >> 1) + l, boxY + (boxH >> 1) + l);
                        }
                    }
                    else {
                        graphics.setColor(16772778);
                        graphics.drawLine(boxX - (boxW >> 1) + 1, boxY + (boxH >> 1), boxX + (boxW >> 1) - 1, boxY + (boxH >> 1));
                        graphics.drawLine(boxX + (boxW >> 1), boxY - (boxH >> 1) + 1, boxX + (boxW >> 1), boxY + (boxH >> 1) - 1);
                        graphics.setColor(12298854);
                        graphics.drawLine(boxX - (boxW >> 1) + 1, boxY - (boxH >> 1), boxX + (boxW >> 1) - 1, boxY - (boxH >> 1));
                        graphics.drawLine(boxX - (boxW >> 1), boxY - (boxH >> 1) + 1, boxX - (boxW >> 1), boxY + (boxH >> 1) - 1);
                    }
                    graphics.setColor((k < this.lastLevel) ? 0 : 12298854);
                    graphics.drawString(String.valueOf(k + 1), boxX, boxY - (boxH >> 1) + 3, 17);
                }
                (this.sprites[1] = new SpeechBubble(this)).setImage(blankImage);
                break;
            }
            // Shows the best time, or text entry 39 when bestTime is 0.
            case 11: {
                this.menuData = this.readBytes(46163, 12);
                this.sprites[3] = new SpeechBubble(this);
                if (this.bestTime == 0) {
                    this.sprites[3].setTextFromTable(39, 4, 112);
                }
                else {
                    this.gameView.formatTime(this.bestTime);
                    this.sprites[3].setText(new String(this.gameView.timeText), 4, 112);
                }
                this.layoutMenu();
                break;
            }
            case 12: {
                this.menuData = this.readBytes(46070, 12);
                // Entry 1's label is built here as text 9, with text 22 or 23 (chosen by sound bit
                // 0) put in place of its %N. layoutMenu keeps an existing sprite and only replaces
                // its text when the entry's text id is not -1.
                int entry = 0 + 1;
                int soundText;
                if ((this.saveFlags & 0x1) != 0x0) {
                    soundText = 23;
                }
                else {
                    soundText = 22;
                }
                final byte[] bytes = new byte[this.textOffsets[soundText + 1] - this.textOffsets[soundText]];
                System.arraycopy(this.textData, this.textOffsets[soundText], bytes, 0, bytes.length);
                final byte[] expandTemplate = this.expandTemplate(this.textData, this.textOffsets[9], this.textOffsets[10], bytes);
                (this.sprites[entry + 2] = new SpeechBubble(this)).setText(new String(expandTemplate, 0, expandTemplate.length), 5, 108);
                this.layoutMenu();
                break;
            }
            case 13: {
                // Ten entries. The first seven are the binding slots, whose labels are built here
                // in sprites 2..8, and layoutMenu fills the rest.
                this.menuData = this.readBytes(46115, 30);
                for (int slot = 0; slot < 7; ++slot) {
                    this.sprites[slot + 2] = new SpeechBubble(this);
                    this.updateLabel(slot, false);
                }
                this.layoutMenu();
                break;
            }
            case 14: {
                this.menuData = this.readBytes(46082, 6);
                this.layoutMenu();
                break;
            }
            case 15: {
                this.menuData = this.readBytes(46088, 9);
                this.layoutMenu();
                break;
            }
            case 16: {
                this.menuData = this.readBytes(46097, 9);
                this.layoutMenu();
                break;
            }
            case 17: {
                this.menuData = this.readBytes(46106, 9);
                this.layoutMenu();
                break;
            }
            case 18: {
                // Clears any menu hint figure before play starts.
                this.hintId = -1;
                this.gameView.loadLevel();
                this.gameView.updateCamera();
                break;
            }
            case 19: {
                this.menuData = this.readBytes(46157, 6);
                this.layoutMenu();
                // The pause menu appears at once, without sliding in.
                this.slideIn = 0;
                break;
            }
            case 20:
            case 21: {
                (this.sprites[0] = new SpeechBubble(this)).setTextFromTable(33 + (state - 20) * 4, 0, 128);
                this.sprites[0].color = 16777215;
                break;
            }
            case 22: {
                this.gameView.selectedSlot = 0;
                this.gameView.itemView = null;
                (this.gameView.messageBox = new SpeechBubble(this)).style = 10;
                this.gameView.messageBox.width = 96;
                this.gameView.messageBox.height = 38 + this.font.getHeight() * 3;
                this.gameView.messageBox.progress = 16;
                int count = 0;
                // Item n is collected when bit n&7 of collectedFlags[n>>3] is set. The fresh-save
                // default collectedFlags[0] = 3 gives items 0 and 1. Collected items fill the
                // front of the inventory, and the slots up to 32 become -1.
                for (int item = 0; item < 16; ++item) {
                    if ((this.gameView.collectedFlags[item >> 3] & 1 << (item & 0x7)) != 0x0) {
                        this.gameView.inventory[count++] = (byte)item;
                    }
                }
                while (count < 32) {
                    this.gameView.inventory[count++] = -1;
                }
                break;
            }
            case 23:
            case 24: {
                if (state == 23) {
                    this.menuData = this.readBytes(46187, 12);
                }
                else {
                    this.menuData = this.readBytes(46175, 12);
                }
                this.sprites[3] = new SpeechBubble(this);
                // Both outcomes of a timed level-0 run show the run's elapsed time: 23 for a new
                // best and 24 otherwise.
                this.gameView.formatTime(this.gameView.elapsedTicks);
                this.sprites[3].setText(new String(this.gameView.timeText), 4, 112);
                this.layoutMenu();
                break;
            }
            case 25: {
                this.menuData = this.readBytes(46199, 9);
                this.layoutMenu();
                break;
            }
            case 26: {
                this.menuData = this.readBytes(46208, 9);
                this.layoutMenu();
                break;
            }
            case 27: {
                this.menuData = this.readBytes(46223, 6);
                (this.sprites[2] = new SpeechBubble(this)).setTextFromTable(67, 4, 108);
                this.layoutMenu();
                break;
            }
            case 28: {
                this.menuData = this.readBytes(46217, 6);
                this.layoutMenu();
                break;
            }
            default: {
                break;
            }
        }
        this.state = (byte)state;
    }
    
    /**
     * Labels sit in sprites[slot + 2], matching menu entries 0 to 6 of the key screen.
     */
    public final void updateLabel(final int slot, final boolean waiting) {
        final byte[] array = new byte[1];
        if (waiting) {
            // '_' while waiting for a new key
            array[0] = 95;
        }
        else {
            // The bound key's character is inserted into text entry 13+slot.
            array[0] = (byte)this.keyChars.charAt(this.keyBindings[slot]);
        }
        final byte[] expandTemplate = this.expandTemplate(this.textData, this.textOffsets[13 + slot], this.textOffsets[13 + slot + 1], array);
        this.sprites[slot + 2].setText(new String(expandTemplate, 0, expandTemplate.length), 5, 112);
    }
    
    /**
     * Lays menuData out into sprites from slot 2 onward, then resets scrolling, selection and the
     * slide counters.
     */
    public final void layoutMenu() {
        final int viewHeight = 87;
        int entry = 0;
        // menu entries are triples: text id, target state, type/column flags
        for (int i = 0; i < this.menuData.length; i += 3, ++entry) {
            if (this.sprites[entry + 2] == null) {
                this.sprites[entry + 2] = new SpeechBubble(this);
            }
            // The low nibble sets the wrap width and is passed on as the bubble style. Type 4
            // wraps at 112 and type 6 at 108. Type 5 wraps at 108, or at 50 when the entry sits in
            // a two-column row. Other types only get a bubble with no text set here.
            switch (this.menuData[i + 2] & 0xF) {
                case 4: {
                    if (this.menuData[i] != -1) {
                        this.sprites[entry + 2].setTextFromTable(this.menuData[i], this.menuData[i + 2] & 0xF, 112);
                        break;
                    }
                    break;
                }
                case 5: {
                    if (this.menuData[i] != -1) {
                        this.sprites[entry + 2].setTextFromTable(this.menuData[i], this.menuData[i + 2] & 0xF, (((this.menuData[i + 2] & 0xF0) == 0x0) ? 112 : 54) - 4);
                        break;
                    }
                    break;
                }
                case 6: {
                    if (this.menuData[i] != -1) {
                        this.sprites[entry + 2].setTextFromTable(this.menuData[i], this.menuData[i + 2] & 0xF, 108);
                        break;
                    }
                    break;
                }
            }
        }
        this.menuLength = 4;
        entry = 0;
        for (int j = 0; j < this.menuData.length; j += 3, ++entry) {
            // Entries whose high nibble is 0x10 share a row with the next entry and add no height.
            if ((this.menuData[j + 2] & 0xF0) != 0x10) {
                this.menuLength += this.sprites[entry + 2].getBubbleHeight() + 4;
            }
        }
        // A list taller than the 87-pixel view gets a scroll track and a thumb whose height
        // follows the visible fraction. menuLength 174 gives a thumb of 5 + ((74*87/174)*3 >> 2) =
        // 5 + 27 = 32.
        if (this.menuLength > viewHeight) {
            (this.sprites[0] = new SpeechBubble(this)).style = 7;
            this.sprites[0].height = viewHeight;
            (this.sprites[1] = new SpeechBubble(this)).style = 8;
            this.sprites[1].height = 5 + ((viewHeight - 4 - 4 - 5) * viewHeight / this.menuLength * 3 >> 2);
        }
        this.scrollPos = 0;
        this.scrollTarget = 0;
        this.selectedItem = -1;
        this.cursorMode = 0;
        this.selectMode = 0;
        // The entries then slide in over 8 readInput calls.
        this.slideIn = 16;
        this.slideOut = 0;
    }
    
    /**
     * Draws the current state into a 128x128 clip.
     */
    public final void paint(final Graphics g) {
        if (this.paused) {
            return;
        }
        // Busy-waits while a load or another paint is running, then raises drawing for this paint.
        while (this.loadLock || this.drawing) {}
        this.drawing = true;
        g.setClip(0, 0, 128, 128);
        GameCanvas.randomInt(2);
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 20:
            case 21: {
                // States 0 to 4, 20 and 21 fill the screen with a plain colour and centre sprite
                // 0.
                g.setColor((this.state == 1) ? 16777215 : ((this.state == 2) ? 6697864 : 0));
                g.fillRect(0, 0, 128, 128);
                this.sprites[0].paint(g, 128 - this.sprites[0].width >> 1, 128 - this.sprites[0].getBubbleHeight() >> 1);
                break;
            }
            case 5: {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                // The header image and sprite 0 are centred as one block, with the image on top.
                g.drawImage(this.headerImage, 128 - this.headerImage.getWidth() >> 1, 128 - this.headerImage.getHeight() - this.sprites[0].getBubbleHeight() >> 1, 20);
                this.sprites[0].paint(g, 128 - this.sprites[0].width >> 1, 128 + this.headerImage.getHeight() - this.sprites[0].getBubbleHeight() >> 1);
                break;
            }
            case 9:
            case 10: {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                this.sprites[0].paint(g, 0, 0);
                // Rounds the 8.8 position to the nearest level: (384 + 128) >> 8 = 2.
                final int level = this.scrollPos + 128 >> 8;
                final int boxX = 4 + (88 * (this.levelData[level * 6] & 0xFF) >> 8);
                final int boxY = 12 + (168 * (this.levelData[level * 6 + 1] & 0xFF) >> 8);
                int viewY;
                // At rest, the view puts the level's box 46 pixels below its top. While moving, it
                // blends the y of levels from and from+1 by the low byte of scrollPos; byte
                // from*6+7 is byte 1 of level from+1.
                if (this.scrollPos == this.scrollTarget) {
                    viewY = boxY - 46;
                }
                else {
                    // interpolate the view between two level positions
                    final int from = this.scrollPos >> 8;
                    final int fromY = 12 + (168 * (this.levelData[from * 6 + 1] & 0xFF) >> 8);
                    viewY = fromY + ((12 + (168 * (this.levelData[from * 6 + 7] & 0xFF) >> 8) - fromY) * (this.scrollPos & 0xFF) >> 8) - 46;
                }
                final int viewHeight = 88 - (this.font.getHeight() << 1);
                // Clamped so the view stays inside the 192-pixel map image.
                if (viewY < 0) {
                    viewY = 0;
                }
                else if (viewY > 192 - viewHeight) {
                    viewY = 192 - viewHeight;
                }
                g.setClip(16, 18, 96, viewHeight);
                this.sprites[1].paint(g, 16, 18 - viewY);
                final int boxW = 4 + this.font.stringWidth("18");
                final int boxH = 4 + this.font.getHeight();
                // pulse runs 0,1,2,3,4,3,2,1 as tick advances, and it scales the highlight colour.
                int pulse = this.tick & 0x7;
                if (pulse > 4) {
                    pulse = 8 - pulse;
                }
                g.setColor(4144959 * pulse);
                g.drawRect(16 + boxX - (boxW >> 1) - 1, 17 - viewY + boxY - (boxH >> 1), boxW + 2, boxH + 2);
                // The label is rebuilt only when slot 2 is null. tick nulls it every 20 animation
                // steps and whenever the rounded level changes.
                if (this.sprites[2] == null) {
                    this.sprites[2] = new SpeechBubble(this);
                    // labelIndex skips some text entries. Levels 0..2 map to 0..2, level 3 to 4,
                    // levels 4..8 to 6..10, and levels 9..11 to 12..14.
                    final int labelIndex = level + ((level >= 3) ? 1 : 0) + ((level >= 4) ? 1 : 0) + ((level >= 9) ? 1 : 0);
                    // For completed levels, every other 20-step period shows a string built from
                    // the digits of (labelIndex+1)*(labelIndex+29)*4944/100. For labelIndex 0 that
                    // value is 1433, printed in the digit order 4, 3, 3, 1.
                    if (this.animFrame % 40 >= 20 && level < this.lastLevel) {
                        final int n12 = (labelIndex + 1) * (labelIndex + 29) * 4944 / 100;
                        this.sprites[2].setText(new StringBuffer().append("(MP").append(n12 / 100 % 10).append("").append(n12 % 10)
                                .append("").append(n12 / 10 % 10).append("").append(n12 / 1000 % 10).append(")")
                                .toString(), 0, 96);
                    }
                    else {
                        this.sprites[2].setTextFromTable(68 + labelIndex, 0, 96);
                    }
                    // Levels past lastLevel get a different label colour.
                    this.sprites[2].color = ((level > this.lastLevel) ? 12298854 : 0);
                }
                g.setClip(0, 0, 128, 128);
                g.setColor(14531447);
                g.drawLine(12, 22 + viewHeight, 116, 22 + viewHeight);
                this.sprites[2].paint(g, 16, 20 + viewHeight + (96 - viewHeight - this.sprites[2].getBubbleHeight() >> 1));
                break;
            }
            case 18: {
                this.gameView.drawScene(g);
                break;
            }
            case 22: {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                this.gameView.drawDialog(DirectUtils.getDirectGraphics(g), g, false);
                break;
            }
            default: {
                // Menu screens: the list is drawn in an 87-pixel view starting at y 29.
                final int viewHeight = 87;
                // Without a scroll bar, the entries sit 4 pixels further right.
                final int left = 4 + ((this.sprites[0] == null) ? 4 : 0);
                int top = 29;
                if (this.scrollPos < 0) {
                    this.scrollPos = 0;
                }
                else if (this.scrollPos >= this.menuLength) {
                    this.scrollPos = this.menuLength - 1;
                }
                if (this.menuLength > viewHeight) {
                    final int excess = this.menuLength - viewHeight;
                    // sprites[1 + count] is the last entry's bubble. The offset therefore reaches
                    // excess as scrollPos nears the top of the last entry.
                    int offset = this.scrollPos * excess / (this.menuLength - this.sprites[1 + this.menuData.length / 3].getBubbleHeight() - 8 - 3);
                    if (offset > excess) {
                        offset = excess;
                    }
                    top -= offset;
                }
                else {
                    // A list that fits is centred vertically in the view.
                    top += viewHeight - this.menuLength >> 1;
                }
                final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                g.setColor(13408614);
                g.fillRect(0, 0, 128, 128);
                // The bottom strip of 24-pixel tiles shifts left by animFrame mod 24.
                for (int stripX = -(this.animFrame % 24); stripX < 128; stripX += 24) {
                    g.setClip(stripX, 116, 24, 12);
                    this.gameView.tileSprites[1].draw(directGraphics, g, stripX, 116, 24, 0, 24, 12, 0);
                }
                g.setClip(0, 29, 128, viewHeight);
                int side = -1;
                this.selectedItem = -1;
                int entry = 0;
                int entryY = 4;
                for (int k = 0; k < this.menuData.length; k += 3, ++entry) {
                    // entries slide in from alternating sides
                    int slide = 0;
                    if (this.slideIn != 0) {
                        // The slide distance depends on the entry's screen y and on how far the
                        // counter has run, and negative values clamp to 0. While sliding in, lower
                        // entries arrive later. While sliding out, the (116 - y) term makes lower
                        // entries leave first.
                        slide = (entryY + top - 29) * 128 / 87 - ((8 - this.slideIn) * 128 >> 3);
                    }
                    else if (this.slideOut != 0) {
                        slide = (116 - entryY - top) * 128 / 87 - ((8 - this.slideOut) * 128 >> 3);
                    }
                    if (slide < 0) {
                        slide = 0;
                    }
                    // side flips only after row-advancing entries, so both entries of a two-column
                    // row slide from the same side. Entries with high nibble 0x20 sit 62 pixels to
                    // the right.
                    int shift = slide * side;
                    if ((this.menuData[k + 2] & 0xF0) != 0x10) {
                        side = -side;
                    }
                    if ((this.menuData[k + 2] & 0xF0) == 0x20) {
                        shift += 62;
                    }
                    this.sprites[entry + 2].paint(g, left + shift, entryY + top);
                    // The selected entry is the last selectable one at or above scrollPos, or the
                    // first selectable one if none is. cursorMode 1 skips entries with high nibble
                    // 0x20, and cursorMode 0 skips those with 0x10.
                    if ((this.scrollPos >= entryY || this.selectedItem == -1) && (this.menuData[k + 2] & 0xF) == 0x5) {
                        final int column = this.menuData[k + 2] & 0xF0;
                        if ((this.cursorMode == 1 && column != 32) || (this.cursorMode == 0 && column != 16)) {
                            this.selectedItem = entry;
                            this.selectedY = entryY;
                        }
                    }
                    if ((this.menuData[k + 2] & 0xF0) != 0x10) {
                        entryY += this.sprites[entry + 2].getBubbleHeight() + 4;
                    }
                }
                entry = 0;
                for (int l = 0; l < this.menuData.length; l += 3, ++entry) {
                    this.sprites[entry + 2].blinking = (this.selectedItem == entry);
                }
                if (this.sprites[0] != null) {
                    // The scroll bar slides off to the right along with the entries, by up to 8
                    // pixels at counter value 16.
                    final int barShift = (this.slideIn + this.slideOut) * 8 >> 4;
                    this.sprites[0].paint(g, 120 + barShift, 29);
                    final int track = viewHeight - 4 - 4 - this.sprites[1].getBubbleHeight();
                    // The thumb position uses the same denominator as the list offset, so the
                    // thumb and the content move together.
                    int thumb = this.scrollPos * track / (this.menuLength - this.sprites[1 + this.menuData.length / 3].getBubbleHeight() - 8 - 3);
                    if (thumb > track) {
                        thumb = track;
                    }
                    this.sprites[1].paint(g, 120 + barShift, 33 + thumb);
                }
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                // The header band is redrawn over any entries scrolled above the view.
                g.fillRect(0, 0, 128, this.headerImage.getHeight());
                g.drawImage(this.headerImage, 128 - this.headerImage.getWidth() >> 1, 3, 20);
                if (this.hintId != -1) {
                    final DirectGraphics directGraphics2 = DirectUtils.getDirectGraphics(g);
                    int pose;
                    int speed;
                    // Even hint ids use pose 11 or 13 at speed 128, and odd ids use pose 15 or 17
                    // at speed 256. Ids 2 and 3 take the higher pose.
                    if ((this.hintId & 0x1) == 0x0) {
                        pose = ((this.hintId > 1) ? 12 : 10) + 1;
                        speed = 128;
                    }
                    else {
                        pose = ((this.hintId > 1) ? 16 : 14) + 1;
                        speed = 256;
                    }
                    // The hint figure walks in from the right edge at the chosen speed. It is
                    // cleared once it has fully left the screen on the left.
                    final int hintX = 128 - (this.idleTicks << 1) - (this.idleTicks * speed * 24 >> 8) / 5;
                    // poseTable holds 6 bytes per entry, indexed by pose >> 1. Bytes 4 and 5 give
                    // the drawn width and height.
                    final byte hintW = this.gameView.poseTable[(pose >> 1) * 6 + 4];
                    final byte hintH = this.gameView.poseTable[(pose >> 1) * 6 + 5];
                    g.setClip(hintX, 116 - hintH, hintW, hintH);
                    this.gameView.drawPlayer(directGraphics2, g, pose, this.idleTicks, hintX, 116 - hintH, hintW, hintH);
                    if (hintX < -hintW) {
                        this.hintId = -1;
                    }
                }
                break;
            }
        }
        this.drawing = false;
    }
    
    /**
     * Runs one timer step. It first matches paused to whether the canvas is shown, then runs the
     * logic of the current state.
     */
    public final void tick() {
        if (!this.paused) {
            if (!this.gameView.isShown()) {
                this.pauseApp();
            }
        }
        else if (this.gameView.isShown()) {
            this.startApp();
        }
        if (this.paused) {
            return;
        }
        if ((this.frameCounter++ & 0x7F) == 0x0) {
            DeviceControl.setLights(0, 100);
        }
        ++this.tick;
        switch (this.state) {
            case 0: {
                // Startup waits two ticks. It then initialises the canvas and loads the save, or
                // the defaults: bindings from offset 45892 with items 0 and 1 collected. It also
                // loads the full text, the arrows image, the map data and the sounds while chunk 1
                // is present, then moves to state 2.
                if (this.tick >= 2) {
                    this.gameView.initialize();
                    if (!this.record_read()) {
                        this.keyBindings = this.readBytes(45892, 7);
                        this.gameView.collectedFlags[0] = 3;
                    }
                    this.loadTextTables(true);
                    this.arrowsImage = this.loadImage(42652, 205);
                    this.levelData = this.readBytes(45899, 72);
                    this.loadSounds();
                    this.setState(2);
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                // Splash screens advance after 30 ticks, about 3 seconds at 100 ms, or on any key.
                // State 5 leads to 6.
                if (this.tick <= 30 && this.pollKey() == -1) {
                    break;
                }
                this.setState(this.state + 1);
                break;
            }
            case 7: {
                final int choice = this.readInput();
                // Choice 1 rewrites its own target to 18 and starts the slide-out. The switch into
                // the level then happens when readInput brings slideOut to 16, seven calls later.
                if (choice == 1) {
                    this.gameView.levelIndex = 0;
                    this.gameView.timerHidden = true;
                    this.menuData[choice * 3 + 1] = 18;
                    this.slideOut = 2;
                }
                break;
            }
            case 9:
            case 10: {
                // Input is taken only at rest. One level is 256, and 2816 = 11 << 8 is the last of
                // the 12 levels.
                if (this.slideIn == 0 && this.scrollTarget == this.scrollPos) {
                    if (this.scrollPos != 0 && (this.keyStates[14] || this.keyStates[12] || this.keyStates[4] || this.keyStates[2])) {
                        this.scrollTarget -= 256;
                    }
                    else if (this.scrollPos != 2816 && (this.keyStates[15] || this.keyStates[13] || this.keyStates[6] || this.keyStates[8])) {
                        this.scrollTarget += 256;
                    }
                    else if (this.scrollPos <= this.lastLevel << 8 && (this.keyStates[16] || this.keyStates[5])) {
                        this.gameView.levelIndex = (this.scrollPos >> 8) + 1;
                        this.sprites[0] = null;
                        this.sprites[1] = null;
                        System.gc();
                        this.loadChunk(1);
                        // Levels after the first start from the results saved when the previous
                        // level ended, at index levelIndex - 2.
                        if (this.gameView.levelIndex != 1) {
                            System.arraycopy(this.levelInventory, (this.gameView.levelIndex - 2) * 32, this.gameView.inventory, 0, 32);
                            this.gameView.energy = this.levelEnergy[this.gameView.levelIndex - 2];
                            this.gameView.bonusCount = this.levelBonusCount[this.gameView.levelIndex - 2];
                            this.gameView.bonusActive = this.levelBonusActive[this.gameView.levelIndex - 2];
                        }
                        this.gameView.timerHidden = false;
                        this.gameView.replaying = (this.state == 10);
                        // A replay goes straight into the level, and so does the next unplayed
                        // level. An earlier level goes through the confirmation screen 25 first.
                        this.setState(this.gameView.replaying ? 18 : ((this.gameView.levelIndex == this.lastLevel + 1) ? 18 : 25));
                    }
                }
                else if (this.slideIn != 0 && this.pollKey() != -1) {
                    this.scrollPos = this.scrollTarget;
                    this.sprites[2] = null;
                }
                if (this.scrollTarget != this.scrollPos) {
                    final int scrollPos = this.scrollPos;
                    // The map moves 64 per tick, so one level takes 4 ticks. Crossing a rounding
                    // boundary resets the label and its timer.
                    this.scrollPos += ((this.scrollTarget > this.scrollPos) ? 64 : -64);
                    if (this.scrollPos + 128 >> 8 != scrollPos + 128 >> 8) {
                        this.sprites[2] = null;
                        this.animFrame = 0;
                    }
                }
                else {
                    this.slideIn = 0;
                    if (++this.animFrame % 20 == 0) {
                        this.sprites[2] = null;
                    }
                }
                if (this.keyStates[this.keyBindings[6]]) {
                    this.setState(8);
                }
                break;
            }
            case 11: {
                if (this.readInput() != -1) {
                    this.gameView.levelIndex = 0;
                    this.gameView.timerHidden = false;
                    this.setState(18);
                }
                break;
            }
            case 12: {
                final int input = this.readInput();
                if (input != -1) {
                    final int entry = 0 + 1;
                    // Entry 1 toggles sound bit 0 and retargets itself to 12, so the slide-out
                    // rebuilds this screen with the new label. The option is saved at once.
                    if (input == entry) {
                        if ((this.saveFlags & 0x1) != 0x0) {
                            this.saveFlags = (byte)(this.saveFlags & 0xFFFFFFFE);
                        }
                        else {
                            this.saveFlags = (byte)(this.saveFlags | 0x1);
                        }
                        this.menuData[input * 3 + 1] = 12;
                        this.slideOut = 2;
                        this.record_write();
                    }
                }
                break;
            }
            case 13: {
                // While waiting for a new key, only indices 0..11 (those in keyChars) count, and
                // the highest pressed one wins.
                if (this.selectMode == 1) {
                    int keyId = -1;
                    for (int key = 0; key < 12; ++key) {
                        if (this.keyStates[key]) {
                            keyId = key;
                        }
                    }
                    if (keyId != -1) {
                        // a key already bound elsewhere swaps with the edited binding
                        for (int slot = 0; slot < 7; ++slot) {
                            if (slot != this.selectedItem && this.keyBindings[slot] == keyId) {
                                this.keyBindings[slot] = this.keyBindings[this.selectedItem];
                                this.updateLabel(slot, false);
                            }
                        }
                        this.keyBindings[this.selectedItem] = (byte)keyId;
                        this.updateLabel(this.selectedItem, false);
                        this.selectMode = 0;
                        this.pollKey();
                        this.recordDirty = true;
                    }
                    break;
                }
                final int input2 = this.readInput();
                if (input2 != -1) {
                    // Entry 8 restores the default bindings and rebuilds the screen in place. It
                    // restores the scroll position afterwards, because setState resets it.
                    if (input2 == 8) {
                        final int scrollPos2 = this.scrollPos;
                        final int scrollTarget = this.scrollTarget;
                        this.keyBindings = this.readBytes(45892, 7);
                        this.recordDirty = true;
                        this.setState(this.state);
                        this.scrollPos = scrollPos2;
                        this.scrollTarget = scrollTarget;
                        break;
                    }
                    // Any other returned entry is a binding slot, which now shows '_' and waits
                    // for a key.
                    this.updateLabel(this.selectedItem, true);
                    this.selectMode = 1;
                    this.pollKey();
                }
                break;
            }
            case 18: {
                this.gameView.updateGame();
                // exitTimer reaching 20 ends the level. The outcome picks the next state, and the
                // save is written afterwards in every case.
                if (this.gameView.exitTimer >= 20) {
                    if (this.gameView.energy > 0) {
                        // Level 0 with the timer hidden sets bit 3 and goes to state 8. With the
                        // timer shown, it is a timed run, and the best time is updated only when
                        // there was none or the run is faster. For example, a best of 500 and a
                        // run of 480 saves 480 and shows state 23.
                        if (this.gameView.levelIndex == 0) {
                            if (this.gameView.timerHidden) {
                                this.saveFlags = (byte)(this.saveFlags | 0x8);
                                this.setState(8);
                            }
                            else if (this.bestTime != 0 && this.gameView.elapsedTicks >= this.bestTime) {
                                this.setState(24);
                            }
                            else {
                                this.bestTime = this.gameView.elapsedTicks;
                                this.record_write();
                                this.setState(23);
                            }
                        }
                        else {
                            boolean hasItem = true;
                            // When requiredItem is set, the exit counts only if that item is in the
                            // inventory.
                            if (this.gameView.requiredItem != -1) {
                                hasItem = false;
                                for (int slot = 0; slot < 32; ++slot) {
                                    if (this.gameView.inventory[slot] == this.gameView.requiredItem) {
                                        hasItem = true;
                                    }
                                }
                            }
                            if (hasItem) {
                                // A replay returns to the map at the replayed level without
                                // changing lastLevel or the saved results.
                                if (this.gameView.replaying) {
                                    this.setState(10);
                                    this.scrollPos = this.gameView.levelIndex - 1 << 8;
                                    this.scrollTarget = this.scrollPos;
                                }
                                else if (++this.lastLevel == 12) {
                                    this.setState(27);
                                }
                                else {
                                    // Results are stored at index levelIndex - 1, where the next
                                    // level reads them as levelIndex - 2.
                                    System.arraycopy(this.gameView.inventory, 0, this.levelInventory, (this.gameView.levelIndex - 1) * 32, 32);
                                    this.levelEnergy[this.gameView.levelIndex - 1] = (short)this.gameView.energy;
                                    this.levelBonusCount[this.gameView.levelIndex - 1] = (byte)this.gameView.bonusCount;
                                    this.levelBonusActive[this.gameView.levelIndex - 1] = (byte)this.gameView.bonusActive;
                                    this.setState(9);
                                    // This is set after setState, which put scrollPos at 0 and
                                    // scrollTarget at the new lastLevel, so the map scrolls from
                                    // the finished level to the next one.
                                    this.scrollPos = this.lastLevel - 1 << 8;
                                }
                            }
                            else {
                                this.setState(26);
                            }
                        }
                    }
                    else {
                        // When energy runs out, level 0 with the timer hidden returns to state 6,
                        // and every other case goes to the retry screen 28.
                        this.setState((this.gameView.timerHidden && this.gameView.levelIndex == 0) ? 6 : 28);
                    }
                    this.record_write();
                    break;
                }
                // The key in slot 6 pauses the game.
                if (this.keyStates[this.keyBindings[6]]) {
                    this.setState(19);
                }
                break;
            }
            case 19: {
                if (this.readInput() == 0) {
                    // Entry 0 resumes by setting state directly. Skipping setState means the level
                    // is not reloaded.
                    this.state = 18;
                    this.pollKey();
                }
                break;
            }
            case 20:
            case 21: {
                ++this.sprites[0].scrollTicks;
                // progress is scrollTicks*256 divided by height*width/64. A bubble 64 high and 128
                // wide gives a divisor of 128, so progress reaches 256 after 128 ticks.
                this.sprites[0].progress = (this.sprites[0].scrollTicks << 8) / (this.sprites[0].getBubbleHeight() * this.sprites[0].width >> 6);
                if (this.sprites[0].progress >= 256 || this.pollKey() != -1) {
                    // State 20 ends the application, and state 21 goes on to 22.
                    if (this.state == 20) {
                        this.destroyApp(true);
                        break;
                    }
                    this.setState(this.state + 1);
                }
                break;
            }
            case 22: {
                if (this.gameView.updateMenuSelection()) {
                    this.setState(6);
                }
                break;
            }
            case 25: {
                final int input4 = this.readInput();
                // Choice 2 replays the chosen earlier level and lowers lastLevel to levelIndex -
                // 1, so the later levels become locked again. Choice 1 returns to the map at that
                // level.
                if (input4 == 2) {
                    this.lastLevel = (byte)(this.gameView.levelIndex - 1);
                    this.record_write();
                    this.setState(18);
                    break;
                }
                if (input4 == 1) {
                    this.setState(9);
                    this.scrollPos = this.gameView.levelIndex - 1 << 8;
                    this.scrollTarget = this.scrollPos;
                }
                break;
            }
            case 26:
            case 28: {
                final int input3 = this.readInput();
                // In state 26, choice 1 clears the exit counters and returns to the level in
                // progress without a reload. Any other choice restores the results saved at the
                // previous level's end, then restarts the level through the slide-out into state
                // 18. Levels 0 and 1 skip that restore.
                if (this.state == 26 && input3 == 1) {
                    this.gameView.exitTimer = 0;
                    this.gameView.fadeTicks = 0;
                    this.state = 18;
                    break;
                }
                if (input3 != -1) {
                    if (this.gameView.levelIndex > 1) {
                        System.arraycopy(this.levelInventory, (this.gameView.levelIndex - 2) * 32, this.gameView.inventory, 0, 32);
                        this.gameView.energy = this.levelEnergy[this.gameView.levelIndex - 2];
                        this.gameView.bonusCount = this.levelBonusCount[this.gameView.levelIndex - 2];
                        this.gameView.bonusActive = this.levelBonusActive[this.gameView.levelIndex - 2];
                    }
                    this.menuData[input3 * 3 + 1] = 18;
                    this.slideOut = 2;
                }
                break;
            }
            default: {
                // Other menu states only need scrolling and slide handling.
                this.readInput();
                break;
            }
        }
    }
    
    /**
     * Per-tick menu input. It advances the hint figure and the slide counters, then handles
     * selection and up/down scrolling. It returns an entry index only when the selected entry's
     * target is -1, and -1 otherwise.
     */
    public final int readInput() {
        int keyId = -1;
        if (this.hintId != -1) {
            ++this.idleTicks;
        }
        else if (GameCanvas.randomInt(64) == 32) {
            this.idleTicks = 0;
            this.hintId = GameCanvas.randomInt(4);
        }
        this.animFrame += 2;
        // Selection and scrolling are ignored while entries slide.
        if (this.slideIn != 0) {
            this.slideIn -= 2;
        }
        else if (this.slideOut != 0) {
            this.slideOut += 2;
            if (this.slideOut == 16) {
                this.setState(this.menuData[this.selectedItem * 3 + 1]);
            }
        }
        else {
            // Indices 5, 16 and 18 select the current entry.
            if ((this.keyStates[5] || this.keyStates[16] || this.keyStates[18]) && this.selectedItem != -1) {
                if (this.menuData[this.selectedItem * 3 + 1] != -1) {
                    this.slideOut = 2;
                }
                else {
                    keyId = this.selectedItem;
                }
                return keyId;
            }
            // Indices 2 and 12 move up, and 8 and 13 move down. Pressing both directions cancels
            // out.
            final int up = (this.keyStates[2] || this.keyStates[12]) ? -1 : 0;
            final int step = up + ((this.keyStates[8] || this.keyStates[13]) ? 1 : 0);
            if (step != 0) {
                boolean found = false;
                // If the view is near the selected entry, this looks for the next selectable entry
                // within 64 pixels in that direction. An entry on the same row, with an equal y,
                // does not count. When nothing is found, the target moves 12 pixels instead.
                if (this.selectedItem != -1 && this.scrollPos >= this.selectedY - 16 && this.scrollPos <= this.selectedY + 20 + this.sprites[2 + this.selectedItem].getBubbleHeight()) {
                    // look for the next selectable entry close to the current one
                    int targetY = this.selectedY;
                    int selectedItem = this.selectedItem;
                    while (selectedItem >= 0 && selectedItem < this.menuData.length / 3 && !found && targetY > this.selectedY - 64 && targetY < this.selectedY + 64) {
                        if (step == -1) {
                            if ((this.menuData[selectedItem * 3 + 2] & 0xF0) != 0x20) {
                                targetY -= this.sprites[selectedItem + 2].getBubbleHeight() + 4;
                            }
                        }
                        else if ((this.menuData[selectedItem * 3 + 2] & 0xF0) != 0x10) {
                            targetY += this.sprites[selectedItem + 2].getBubbleHeight() + 4;
                        }
                        selectedItem += step;
                        if (selectedItem >= 0 && selectedItem < this.menuData.length / 3 && !found && targetY > this.selectedY - 64 && targetY < this.selectedY + 64) {
                            found = ((this.menuData[selectedItem * 3 + 2] & 0xF) == 0x5 && targetY != this.selectedY);
                        }
                    }
                    if (found) {
                        this.scrollTarget = targetY;
                    }
                }
                if (!found) {
                    this.scrollTarget = this.scrollPos + step * 12;
                }
            }
            // scrollPos moves toward the target by at most 12 pixels per call.
            if (this.scrollTarget > this.scrollPos) {
                if (this.scrollTarget > this.scrollPos + 12) {
                    this.scrollPos += 12;
                }
                else {
                    this.scrollPos = this.scrollTarget;
                }
            }
            else if (this.scrollTarget < this.scrollPos) {
                if (this.scrollTarget < this.scrollPos - 12) {
                    this.scrollPos -= 12;
                }
                else {
                    this.scrollPos = this.scrollTarget;
                }
            }
            // Indices 4 and 14 set cursorMode to 1, and 6 and 15 set it to 0.
            if (this.keyStates[4] || this.keyStates[14]) {
                this.cursorMode = 1;
            }
            if (this.keyStates[6] || this.keyStates[15]) {
                this.cursorMode = 0;
            }
        }
        return keyId;
    }
    
    /**
     * The image is decoded from the whole copied array, starting at index 0.
     */
    public final Image loadImage(final int offset, final int length) {
        return Image.createImage(this.readBytes(offset, length), 0, length);
    }
    
    // global offsets map onto the resource chunks /r0, /r1 and /r2
    public final byte[] readBytes(final int offset, final int length) {
        final byte[] array = new byte[length];
        // A range must lie inside one chunk, because no copy crosses a chunk boundary. Offset
        // 40624, for example, reads chunk 1 at position 3133.
        if (offset >= 46601) {
            System.arraycopy(this.resourceChunks[2], offset - 46601, array, 0, length);
        }
        else if (offset >= 37491) {
            System.arraycopy(this.resourceChunks[1], offset - 37491, array, 0, length);
        }
        else {
            System.arraycopy(this.resourceChunks[0], offset, array, 0, length);
        }
        return array;
    }
    
    /**
     * Reads length bytes as big-endian 16-bit values, giving length/2 shorts. For example, bytes
     * 0x01 0x02 give 258. An odd length makes the loop read one byte past the copied range.
     */
    public final short[] readShorts(final int offset, final int length) {
        final byte[] bytes = this.readBytes(offset, length);
        final short[] array = new short[length >> 1];
        for (int i = 0; i < length; i += 2) {
            array[i >> 1] = (short)(((bytes[i] & 0xFF) << 8) + (bytes[1 + i] & 0xFF));
        }
        return array;
    }
    
    /**
     * Reads length bytes as big-endian 32-bit values, giving length/4 ints. loadSounds reads 104
     * bytes, which is 26 ints, or 13 offset/length pairs.
     */
    public final int[] readInts(final int offset, final int length) {
        final byte[] bytes = this.readBytes(offset, length);
        final int[] array = new int[length >> 2];
        for (int i = 0; i < length; i += 4) {
            array[i >> 2] = ((bytes[i] & 0xFF) << 24) + ((bytes[1 + i] & 0xFF) << 16) + ((bytes[2 + i] & 0xFF) << 8) + (bytes[3 + i] & 0xFF);
        }
        return array;
    }
    
    public final Image createBlankImage(final int width, final int height) {
        final Image image = Image.createImage(width, height);
        System.gc();
        return image;
    }
    
    // replaces the "%N" placeholder in a text entry with the given bytes
    public final byte[] expandTemplate(byte[] text, final int start, final int end, final byte[] insert) {
        // The result is sized for exactly one two-byte %N. An entry "Key %N" with insert "5" gives
        // 6 - 2 + 1 = 5 bytes, "Key 5".
        final int length = end - start;
        final byte[] result = new byte[length - 2 + insert.length];
        int pos = 0;
        for (int i = 0; i < length; ++i) {
            // The i != length - 1 check keeps the lookahead at i + 1 inside the entry. Bytes 37 and
            // 78 are the ASCII codes for '%' and 'N'.
            if (i != length - 1 && text[start + i] == 37 && text[start + i + 1] == 78) {
                System.arraycopy(insert, 0, result, pos, insert.length);
                pos += insert.length;
                ++i;
            }
            else {
                result[pos++] = text[start + i];
            }
        }
        return result;
    }
    
    // replaces "%K<digit>" with the character of the bound key
    public final char[] expandKeys(final char[] text, final int start, final int end) {
        // Each %K followed by a digit shrinks the array by two and puts the bound key's character
        // where the % was. With keyBindings[3] = 5, "Fire %K3" becomes "Fire 5". The scan then
        // continues after the new character.
        char[] chars = new char[end - start];
        System.arraycopy(text, start, chars, 0, chars.length);
        for (int i = 0; i < chars.length; ++i) {
            if (i < chars.length - 2 && chars[i] == '%' && chars[i + 1] == 'K') {
                final char[] shorter = new char[chars.length - 2];
                if (i != 0) {
                    System.arraycopy(chars, 0, shorter, 0, i);
                }
                // The digit minus 48 (the code for '0') is the binding slot. keyBindings holds an
                // index into keyChars.
                shorter[i] = this.keyChars.charAt(this.keyBindings[chars[i + 2] - 48]);
                if (i != chars.length - 3) {
                    System.arraycopy(chars, i + 3, shorter, i + 1, chars.length - i - 3);
                }
                chars = shorter;
            }
        }
        return chars;
    }
}

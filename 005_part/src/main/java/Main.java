/*
 * Runs a MIDlet game. The constructor loads the binary db tables, builds the canvas and listener,
 * and restores saved board state. startApp then starts a loader thread that reads strings, tracks
 * and assets, initializes GameController and sets loaded. Until loaded, paintGame draws the logo
 * and a progress bar, and key events are ignored; after that, key events set bits in keyState, and
 * paint and update calls advance GameController in 40 ms ticks, with released keys cleared only
 * after a tick. One 17000-byte buffer is shared by every resource, image and save-data read, and
 * static helpers cover direction bit masks (1 up, 2 right, 4 down, 8 left), 8-bit fixed point,
 * vectors packed into a long, and table-based sine.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Main extends MIDlet implements Runnable {

    // Sine of 0..90 degrees in 2-degree steps, scaled so that 1.0 == 65536.
    private static final int[] sineTable = new int[]{
        0, 2287, 4571, 6850, 9120, 11380, 13625, 15854, 18064, 20251, 22414, 24550, 26655,
        28729, 30767, 32767, 34728, 36647, 38521, 40347, 42125, 43852, 45525, 47142, 48702, 50203, 51643, 53019,
        54331, 55577, 56755, 57864, 58903, 59870, 60763, 61583, 62328, 62997, 63589, 64103, 64540, 64898, 65176,
        65376, 65496, 65536
    };
    /**
     * This flag is written by the loader thread and read by the paint, key and update callbacks.
     * loadGame sets it only after GameController is initialized, so those callbacks never reach
     * GameController before then.
     */
    private volatile boolean loaded;
    private Display display;
    private Listener gameView;
    private Options canvas;
    private final String[] strings = new String[158];
    private final int[] stringIndex = new int[158];
    /**
     * This shared scratch area is overwritten by every resource read, image decode and save-data
     * access. A caller that needs the bytes later must copy them out before the next load, as
     * readResource does.
     */
    private final byte[] buffer = new byte[17000];
    /**
     * This field collects typed digits as 4-bit nibbles until '#' is pressed.
     */
    private int digitBuffer;
    private static Random random = new Random();
    /**
     * Each table is flattened row-major into one int array; dbRecordWidths holds its column count.
     */
    private static int[][] dbRecords;
    private static int[] dbRecordWidths;
    private volatile Object updateThread;
    private Image logo;
    private boolean paused;
    /**
     * One bit per game action, set on press; a bit is cleared by clearKey, clearKeys or
     * clearReleased.
     */
    private long keyState;
    /**
     * Releases wait here until the next tick has run, so a key pressed and released between two
     * ticks is still seen as held by one tick.
     */
    private long releasedKeys;
    private int lastKey;
    private long lastKeyTime;
    /**
     * Game time in ms up to which 40 ms frames have already been advanced by paintGame.
     */
    private int tickAccumulator;
    private volatile Thread loadThread;
    /**
     * This counter runs from 0 to 4 as loadGame progresses, and each step widens the loading bar
     * by 16 of its 64 pixels.
     */
    private int loadProgress;

    public Main() {
        // The db tables are read first, before any other object is built.
        loadDatabase();
        display = Display.getDisplay(this);
        canvas = new Options(this);
        gameView = new Listener(this, canvas);
        BoardState.initialize(this, gameView, canvas);
        // Saved state is passed to BoardState.loadState, so BoardState.initialize must run before
        // this call.
        loadSaveData();
        logo = loadImage("/logo.png");
    }

    protected final void destroyApp(boolean unconditional) {
        // State is saved before the clock is paused.
        saveData();
        shutdownGame();
    }

    protected final void startApp() throws MIDletStateChangeException {
        display.setCurrent(canvas);
        resumeGame();
        // The loader starts only once: a later startApp sees loaded or a non-null loadThread and
        // skips it.
        if (!loaded && loadThread == null) {
            loadThread = new Thread(this);
            loadThread.start();
        }
    }

    protected final void pauseApp() {
        pauseGame();
    }

    public final void run() {
        // The same Runnable serves two threads, so the work is chosen by comparing the current
        // thread with the stored references.
        Thread thread = Thread.currentThread();
        if (thread == loadThread) {
            loadGame();
        } else if (thread == updateThread) {
            updateLoop();
        }
    }

    private final void updateLoop() {
        try {
            Thread thread = Thread.currentThread();
            while (thread == updateThread) {
                long startMillis = System.currentTimeMillis();
                // With loaded set, the game updates even while paused; before loading it updates
                // only when not paused.
                if (loaded || !paused) {
                    canvas.updateGame();
                }
                int elapsed = (int) (System.currentTimeMillis() - startMillis);
                try {
                    // The loop aims at a 40 ms period but always sleeps at least 10 ms; an update
                    // that took 35 ms gets a 10 ms sleep, not 5 ms.
                    Thread.sleep((long) max(10, 40 - elapsed));
                } catch (InterruptedException e1) {
                }
            }
        } catch (Exception e1) {
        }
    }

    private final void loadGame() {
        try {
            loadProgress++;
            loadStrings();
            loadProgress++;
            canvas.loadTracks();
            loadProgress++;
            gameView.loadAssets();
            loadProgress++;
            GameController.init(this, gameView, canvas);
            GameController.startClock();
            // loaded is set only after GameController is initialized and its clock started;
            // loadThread is then released.
            loaded = true;
            loadThread = null;
        } catch (Exception e1) {
        }
    }

    /**
     * When several directions are held, the first match in the order up, down, left, right wins.
     */
    final int getPressedDirection() {
        if (isKeyHeld(Canvas.UP)) {
            return 1;
        } else if (isKeyHeld(Canvas.DOWN)) {
            return 4;
        } else if (isKeyHeld(Canvas.LEFT)) {
            return 8;
        } else if (isKeyHeld(Canvas.RIGHT)) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Because of the else-if chain, at most one bit is ever set, in the same priority order as
     * getPressedDirection.
     */
    final int getDirectionMask() {
        int mask = 0;
        if (isKeyHeld(Canvas.UP)) {
            mask |= 1;
        } else if (isKeyHeld(Canvas.DOWN)) {
            mask |= 4;
        } else if (isKeyHeld(Canvas.LEFT)) {
            mask |= 8;
        } else if (isKeyHeld(Canvas.RIGHT)) {
            mask |= 2;
        }
        return mask;
    }

    final boolean isKeyHeld(int key) {
        return (keyState & 1L << key) > 0L;
    }

    final void clearKey(int key) {
        keyState &= ~(1L << key);
    }

    final void clearKeys() {
        keyState = 0L;
    }

    final void idle() {
    }

    final void clearReleased() {
        // Pending releases are removed from the held set and then forgotten; advanceFrame calls
        // this after each tick.
        keyState &= ~releasedKeys;
        releasedKeys = 0L;
    }

    /**
     * Up moves index back and down moves it forward, either wrapping or clamping at the ends. For
     * example, index 0 with count 5 and wrap gives 4, and without wrap it gives 0.
     */
    final int moveCursor(int index, int count, boolean wrap) {
        switch (getPressedDirection()) {
            case 1:
                if (--index < 0) {
                    index = wrap ? count - 1 : 0;
                }
                // Clearing all keys here makes a held key move the cursor only once per press.
                clearKeys();
                break;
            case 4:
                index++;
                if (index > count - 1) {
                    index = wrap ? 0 : count - 1;
                }
                clearKeys();
                break;
        }
        return index;
    }

    final synchronized void onKeyPressed(int keyCode) {
        if (!loaded) {
            return;
        }
        lastKey = keyCode;
        lastKeyTime = GameController.getTime();
        // If the canvas consumes the key, no game action or digit is recorded.
        if (canvasHandlesKey(keyCode)) {
            return;
        }
        int gameAction = canvas.getGameAction(keyCode);
        if (gameAction != 0) {
            // The bit stays set until a release is applied by clearReleased or the keys are
            // cleared.
            keyState |= 1 << gameAction;
        }
        onDigitKey(keyCode);
        // Menu navigation takes priority over game actions when GameController has menu items.
        if (handleMenuKey(keyCode)) {
            return;
        }
        // Keys without a game action, and actions GameController rejects, both fall back to
        // doAction(29).
        if (gameAction == 0) {
            GameController.doAction(29);
            return;
        }

        if (!GameController.handleKey(gameAction)) {
            GameController.doAction(29);
        }
    }

    final synchronized void onKeyReleased(int keyCode) {
        if (!loaded) {
            return;
        }
        lastKey = 0;
        int gameAction = canvas.getGameAction(keyCode);
        if (gameAction != 0) {
            releasedKeys |= 1L << gameAction;
        }
    }

    private final boolean canvasHandlesKey(int keyCode) {
        return canvas.handleKey(keyCode);
    }

    private final boolean handleMenuKey(int keyCode) {
        if (GameController.getItemCount() == 0) {
            return false;
        }
        // The cursor moves on up or down; if the index is unchanged, FIRE selects the current item
        // instead.
        int previous = GameController.getSelectedIndex();
        int next = moveCursor(GameController.getSelectedIndex(), GameController.getItemCount(), true);
        if (next != previous) {
            GameController.setSelectedIndex(next);
            return true;
        }
        if (isKeyHeld(Canvas.FIRE)) {
            GameController.selectItem();
            return true;
        }
        return false;
    }

    final synchronized void paintGame(Graphics graphics, int width, int height) {
        if (loaded) {
            GameController.updateClock();
            int now = GameController.getTime();
            // At most two 40 ms frames are advanced per paint to catch up with the clock.
            if (now - tickAccumulator >= 40) {
                advanceFrame();
                tickAccumulator += 40;
            }
            if (now - tickAccumulator >= 40) {
                advanceFrame();
                tickAccumulator += 40;
            }
            // If the clock is still 40 ms or more ahead, the backlog is dropped. For example, a
            // 130 ms lag runs two frames, leaves 50 ms, and resets tickAccumulator to now.
            if (now - tickAccumulator >= 40) {
                tickAccumulator = now;
            }
            canvas.repaint();
            graphics.setClip(0, 0, width, height);
            GameController.paint(graphics);
        } else {
            paintLogo(graphics, width, height);
            graphics.setColor(13421772);
            // The loading bar track is 64 pixels wide and centred near the bottom edge; the
            // 3-pixel-high fill grows by 16 pixels per loadProgress step.
            graphics.fillRect((width - 64) / 2, height - 9, 64, 1);
            graphics.fillRect((width - 64) / 2, height - 10, 16 * loadProgress, 3);
            // Repainting keeps requesting frames, so the bar advances while loading runs.
            canvas.repaint();
        }
    }

    private final synchronized void paintLogo(Graphics graphics, int width, int height) {
        if (logo != null) {
            graphics.setClip(0, 0, width, height);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, width, height);
            // Anchor 3 is Graphics.HCENTER | VCENTER, which centres the logo on the screen.
            graphics.drawImage(logo, width / 2, height / 2, 3);
            graphics.setColor(0);
            graphics.drawLine(0, 0, width, 0);
            // The logo is drawn only once; dropping it means later loading frames draw only the
            // bar.
            logo = null;
        }
    }

    final void updateGame() {
        synchronized (this) {
            if (loaded) {
                GameController.updateClock();
                // The clock and frame advance run under the lock shared with the key and paint
                // handlers; the repaint request is made outside it.
                advanceFrame();
            }
        }
        canvas.repaint();
    }

    final void advanceFrame() {
        GameController.tick();
        clearReleased();
    }

    private final void resumeGame() {
        if (loaded) {
            GameController.resumeClock();
        }
    }

    private final void pauseGame() {
        if (loaded) {
            GameController.pauseClock();
        }
    }

    private final void shutdownGame() {
        if (loaded) {
            GameController.pauseClock();
        }
    }

    final boolean isLoaded() {
        return loaded;
    }

    // Digit keys shift into a 16-bit code, '#' submits it.
    final void onDigitKey(int key) {
        // Digits shift in as hex nibbles, and the mask keeps the last four. For example, keys 1 2
        // 3 4 5 leave 0x2345, and '#' sends that value and resets the buffer.
        if (key == 35) {
            gameView.onCommand(digitBuffer);
            digitBuffer = 0;
        } else if (key >= 48 && key <= 57) {
            digitBuffer <<= 4;
            digitBuffer |= key - 48;
            digitBuffer &= 65535;
        }
    }

    final String getString(int index) {
        return strings[index];
    }

    final String getMenuString(int index) {
        // Menu strings start at index 74 of the strings table.
        return strings[74 + index];
    }

    final synchronized void onShow() {
        GameController.requestRedraw(true);
        if (loaded) {
            gameView.onShow();
        }
    }

    final synchronized void onHide() {
        clearKeys();
        if (loaded) {
            gameView.onHide();
        }
    }

    final void quit() {
        // State is saved and the clock paused before the platform is told the MIDlet is finished.
        destroyApp(true);
        notifyDestroyed();
    }

    final void playSound(int track) {
        canvas.playTrack(track);
    }

    final void stopSound(int track) {
        canvas.stopIfPlaying(track);
    }

    final static int getDbRecordCount(int index) {
        // The row count is the flattened value count divided by the column count.
        return dbRecords[index].length / dbRecordWidths[index];
    }

    final static int getDbValue(int record, int row, int col) {
        // Values are stored row-major, so a cell is found at width * row + col.
        return dbRecords[record][dbRecordWidths[record] * row + col];
    }

    // Each table: column count, byte width per column, row count, then big-endian values
    // whose first byte is sign-extended.
    private final void loadDatabase() {
        byte[] data = readResource("/db");
        int pos = 0;
        byte count = data[pos++];
        dbRecords = new int[count][];
        dbRecordWidths = new int[count];
        for (int r = 0; r < count; r++) {
            // Counts are read as signed bytes, so a table can have at most 127 columns or rows.
            byte width = data[pos++];
            byte[] bytesPerCol = new byte[width];
            for (int c = 0; c < width; c++) {
                bytesPerCol[c] = data[pos++];
            }
            byte rows = data[pos++];
            int[] values = new int[rows * width];
            int idx = 0;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < width; col++) {
                    int v = 0;
                    // Only the first byte keeps its sign. For example, the two bytes FF 10 give -1
                    // and then (-1 << 8) | 0x10 = -240.
                    for (int byteIndex = 0; byteIndex < bytesPerCol[col]; byteIndex++) {
                        int shifted = v << 8;
                        int cur = data[pos++];
                        if (byteIndex > 0) {
                            cur &= 0xff;
                        }
                        v = shifted | cur;
                    }
                    values[idx++] = v;
                }
            }
            dbRecords[r] = values;
            dbRecordWidths[r] = width;
        }
    }

    final void loadObjects(AnimatedSprite[] sprites, int start, String path) {
        try {
            // The stream is closed only after a successful read.
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            readObjects(sprites, start, stream);
            stream.close();
        } catch (IOException e1) {
        }
    }

    /**
     * The image bytes come from the shared buffer, so an image larger than 17000 bytes is read
     * only up to that limit.
     */
    final Image loadImage(String path) {
        int length = readResourceLength(path);
        return Options.createImage(buffer, length);
    }

    final void loadSaveData() {
        try {
            RecordStore store = RecordStore.openRecordStore("gamedata", true);
            if (store.getNumRecords() == 0) {
                return;
            }
            // Record 1 is read into the shared buffer; an empty store leaves BoardState as
            // initialized.
            store.getRecord(1, buffer, 0);
            BoardState.loadState(buffer);
            store.closeRecordStore();
        } catch (RecordStoreException e1) {
        }
    }

    final void saveData() {
        try {
            // BoardState writes its state into the shared buffer, and the first 10 bytes are
            // stored as record 1.
            BoardState.saveState(buffer);
            RecordStore store = RecordStore.openRecordStore("gamedata", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer, 0, 10);
            } else {
                store.setRecord(1, buffer, 0, 10);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e1) {
        }
    }

    final byte[] readResource(String path) {
        // The bytes are copied out of the shared buffer so that later loads cannot overwrite them.
        int length = readResourceLength(path);
        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
        return data;
    }

    /**
     * The resource is a sequence of entries, each prefixed by an unsigned 16-bit length, ending at
     * a zero length. The method returns a copy of entry number index, or null if the list ends
     * first or reading fails.
     */
    final byte[] readResourceEntry(String path, int index) {
        byte[] result = null;
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            int length = stream.readUnsignedShort();
            int entry = 0;
            while (length > 0) {
                stream.readFully(buffer, 0, length);
                if (entry == index) {
                    result = new byte[length];
                    System.arraycopy(buffer, 0, result, 0, length);
                    break;
                }
                length = stream.readUnsignedShort();
                entry++;
            }
            stream.close();
            return result;
        } catch (IOException e1) {
        }
        return result;
    }

    private final int readResourceLength(String path) {
        int length = 0;
        try {
            // Reads until the stream ends or the buffer is full. Callers take the result as the
            // full length, which is 0 for an empty stream.
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            int n;
            while (length < buffer.length && (n = stream.read(buffer, length, buffer.length - length)) > 0) {
                length += n;
            }
        } catch (IOException e1) {
        }
        return length;
    }

    private final void loadStrings() {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/strings"));
            // The format is a 16-bit count, then per string a 16-bit slot index, two skipped
            // 16-bit values and a UTF string.
            int count = stream.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                int index = stream.readUnsignedShort();
                stream.readUnsignedShort();
                stream.readUnsignedShort();
                strings[index] = stream.readUTF();
            }
            stream.close();
        } catch (IOException e1) {
        }
    }

    private final void readObjects(AnimatedSprite[] sprites, int start,
            DataInputStream stream) throws IOException {
        // The image table comes first, then an unsigned byte giving the number of sprites stored
        // from sprites[start] on.
        Object[] objects = readObjectTable(stream);
        int count = stream.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            sprites[start + i] = readObject(stream, objects);
        }
    }

    private Object[] readObjectTable(DataInputStream stream)
            throws IOException {
        // Each image is preceded by one skipped byte and decoded through the shared buffer.
        Object[] objects = new Object[stream.readUnsignedByte()];
        for (int i = 0; i < objects.length; i++) {
            stream.readUnsignedByte();
            objects[i] = readImage(stream, buffer);
        }
        return objects;
    }

    private final Image readImage(DataInputStream stream, byte[] data)
            throws IOException {
        int length = stream.readUnsignedShort();
        stream.readFully(data, 0, length);
        return Options.createImage(data, length);
    }

    private final AnimatedSprite readObject(DataInputStream stream,
            Object[] objects) throws IOException {
        // A false flag marks an empty slot and yields null.
        if (!stream.readBoolean()) {
            return null;
        } else {
            int anchor = stream.readUnsignedByte();
            int frameDuration = stream.readUnsignedByte();
            byte offsetX = stream.readByte();
            byte offsetY = stream.readByte();
            int frameWidth = stream.readUnsignedByte();
            int frameHeight = stream.readUnsignedByte();
            stream.readUnsignedByte();
            // The image is chosen by an index into the table read by readObjectTable.
            Object image = objects[stream.readUnsignedByte()];
            // A zero length leaves extra null instead of an empty array.
            int dataLength = stream.readUnsignedByte();
            byte[] extra;
            if (dataLength == 0) {
                extra = null;
            } else {
                extra = new byte[dataLength];
                stream.readFully(extra);
            }
            return new AnimatedSprite(image, offsetX, offsetY, frameWidth, frameHeight, anchor, frameDuration, extra);
        }
    }

    final static int randomMod(int bound) {
        // bound must be non-zero, since a zero bound throws ArithmeticException.
        return abs(random.nextInt()) % bound;
    }

    final static int layoutText(char[] chars, int end, int width, short[] starts, Font font, int linesPerPage) {
        return layoutLines(chars, end, width, starts, font, linesPerPage);
    }

    /**
     * Each line start is stored in starts, and the next line begins one character after the break.
     * The return value is the number of lines.
     */
    private final static int layoutLines(char[] chars, int end, int width,
            short[] starts, Object font, int linesPerPage) {
        int count = 0;
        int lineEnd;
        for (int start = 0; start < end; start = lineEnd + 1) {
            starts[count++] = (short) start;
            lineEnd = findLineBreak(chars, end, start, width, font);
            // Skip leading line breaks at the top of a page.
            if (count % linesPerPage == 1) {
                for (; lineEnd == start && chars[start] == '|'; lineEnd = findLineBreak(chars, end, start, width, font)) {
                    start++;
                }
            }
        }
        return count;
    }

    private final static int findLineBreak(char[] chars, int end, int start,
            int maxWidth, Object font) {
        int lastSpace = -1;
        int lineWidth = 0;
        for (int i = start; i < end; i++) {
            char c = chars[i];
            // A '*' in the first position is neither measured nor treated as a break.
            if (i > start || c != '*') {
                if (c == '|') {
                    return i;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
                lineWidth += charWidth(c, font);
                // Once the width is reached, the line ends at the last space in this line; with no
                // space, it ends one character before the overflow but never before start.
                if (lineWidth >= maxWidth) {
                    if (lastSpace < start) {
                        return max(i - 1, start);
                    } else {
                        return lastSpace;
                    }
                }
            }
        }
        return chars.length;
    }

    private final static int charWidth(char c, Object font) {
        return ((Font) font).charWidth(c);
    }

    /**
     * Screen y grows downward, so a negative dy sets the up bit 1; the result may combine one
     * horizontal and one vertical bit.
     */
    final static int getDirectionBits(int dx, int dy) {
        int bits = 0;
        if (dx < 0) {
            bits |= 8;
        } else if (dx > 0) {
            bits |= 2;
        }
        if (dy < 0) {
            bits |= 1;
        } else if (dy > 0) {
            bits |= 4;
        }
        return bits;
    }

    final static int getFacingBits(int dx, int dy) {
        int facing = getDirectionBits(dx, dy);
        // Only the dominant axis is kept: mask 10 keeps the horizontal bits 2 and 8, and mask 5
        // keeps the vertical bits 1 and 4. For example, dx = 3, dy = -1 gives bits 3, and the mask
        // leaves 2 (right).
        if (abs(dx) >= abs(dy)) {
            return facing & 10;
        } else {
            return facing & 5;
        }
    }

    final static int directionToIndex(int dir) {
        // A combined or zero mask gives -1.
        switch (dir) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
        }
        return -1;
    }

    final static int dirToDx(int dir) {
        return ((dir & 2) == 0 ? 0 : 1) + ((dir & 8) == 0 ? 0 : -1);
    }

    final static int dirToDy(int dir) {
        return ((dir & 4) == 0 ? 0 : 1) + ((dir & 1) == 0 ? 0 : -1);
    }

    final static int randomDirection() {
        // The result is one of 1, 2, 4 or 8.
        return 1 << abs(random.nextInt()) % 4;
    }

    /**
     * 1 maps to 8, 2 to 1, 4 to 2, and 8 to 4, which turns counter-clockwise by one step.
     */
    final static int rotateCounterClockwise(int dir) {
        switch (dir) {
            case 1:
                return 8;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 4;
        }
        return 0;
    }

    /**
     * The order 1, 2, 4, 8 is up, right, down, left, so this turns clockwise by one step; any
     * other value gives 0.
     */
    final static int rotateDirection(int dir) {
        switch (dir) {
            case 1:
                return 2;
            case 2:
                return 4;
            case 4:
                return 8;
            case 8:
                return 1;
        }
        return 0;
    }

    static int toFixed(int value) {
        // Values carry 8 fractional bits, so toFixed(3) = 768.
        return value << 8;
    }

    // x is kept in the high 32 bits, y in the low 32 bits.
    static long packVector(int x, int y) {
        // y is masked so that a negative y does not fill the high half; packVector(1, -1) is
        // 0x00000001FFFFFFFF.
        return ((long) x << 32) | ((long) y & 0xFFFFFFFFL);
    }

    static long vectorFromAngle(int angle, int magnitude) {
        // y is negated because screen y grows downward, so angle 90 gives a vector pointing up.
        return packVector(cosScaled(angle, magnitude), -sinScaled(angle, magnitude));
    }

    static int getVectorX(long v) {
        return (int) (v >> 32);
    }

    static int getVectorY(long v) {
        // The cast keeps the low 32 bits and restores y's sign.
        return (int) (v & 0xFFFFFFFFL);
    }

    static int fixedMultiply(int a, int b) {
        // The product is taken in long and shifted back by 8 bits; 768 (3.0) times 128 (0.5) gives
        // 384 (1.5).
        return (int) (((long) a * b) >> 8);
    }

    static int fixedDivide(int a, int b) {
        // The result is in fixed point; fixedDivide(3, 2) = 768 / 2 = 384, which is 1.5.
        return toFixed(a) / b;
    }

    static long addVectors(long a, long b) {
        return packVector(getVectorX(a) + getVectorX(b), getVectorY(a) + getVectorY(b));
    }

    static long subtractVectors(long a, long b) {
        return packVector(getVectorX(a) - getVectorX(b), getVectorY(a) - getVectorY(b));
    }

    static long scaleVector(long v, int scale) {
        // scale is an 8.8 fixed-point factor, so 256 leaves the vector unchanged.
        return packVector(fixedMultiply(getVectorX(v), scale), fixedMultiply(getVectorY(v), scale));
    }

    static long divideVector(long v, int divisor) {
        // Integer division truncates each component toward zero.
        return packVector(getVectorX(v) / divisor, getVectorY(v) / divisor);
    }

    static boolean isWithinRadius(long v, int radius) {
        long x = (long) getVectorX(v);
        long y = (long) getVectorY(v);
        // The test is strict, so a point exactly at radius is outside.
        return x * x + y * y < (long) (radius * radius);
    }

    final static int abs(int value) {
        return value < 0 ? -value : value;
    }

    final static int max(int a, int b) {
        return a > b ? a : b;
    }

    final static int min(int a, int b) {
        return a < b ? a : b;
    }

    final static int sign(int value) {
        if (value == 0) {
            return 0;
        } else {
            return value < 0 ? -1 : 1;
        }
    }

    final static int cosScaled(int angle, int scale) {
        return sinScaled(angle + 90, scale);
    }

    final static int sinScaled(int angle, int scale) {
        // Angles are first reduced to 0..359, negative ones by adding 360, and then folded into
        // 0..90 for the table lookup with the quadrant's sign.
        int normalized = angle % 360;
        long value = 0L;
        if (normalized < 0) {
            normalized = 360 + normalized;
        }
        switch (normalized / 90) {
            case 0:
                value = (long) sineLookup(normalized);
                break;
            case 1:
                value = (long) sineLookup(180 - normalized);
                break;
            case 2:
                value = (long) (-1 * sineLookup(normalized - 180));
                break;
            case 3:
                value = (long) (-1 * sineLookup(360 - normalized));
        }
        // The table is scaled by 65536, so the product is shifted back by 16. For example,
        // sinScaled(30, 100) = 32767 * 100 >> 16 = 49.
        return (int) (value * (long) scale >> 16);
    }

    private final static int sineLookup(int index) {
        return sineTable[index / 2];
    }

    final static int getDigit(int value, int divisor, int modulus) {
        // For example, getDigit(1234, 10, 10) = 3.
        return value / divisor % modulus;
    }

    final static int percentOf(int value, int percent) {
        // The multiplication happens first, so percentOf(250, 40) = 10000 / 100 = 100.
        return value * percent / 100;
    }

    final static int clamp(int value, int low, int high) {
        if (value < low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
    }

    final static int dirToAngle(int dir) {
        // Up maps to 90 and down to 270, matching vectorFromAngle's negated y; other values give
        // 0.
        switch (dir) {
            case 1:
                return 90;
            case 2:
                return 0;
            case 4:
                return 270;
            case 8:
                return 180;
        }
        return 0;
    }

    final static int getVectorFacing(long v) {
        return getFacingBits(getVectorX(v), getVectorY(v));
    }

    final static int angleDifference(int a, int b) {
        // The difference is wrapped into -180..180; a = 10, b = 350 gives -340, which becomes 20.
        int diff = a - b;
        if (diff > 180) {
            diff = diff - 360;
        } else if (diff < -180) {
            diff = 360 + diff;
        }
        return diff;
    }

    final static int snapToGrid(int value, int step) {
        // The value is rounded to the nearest multiple of 360 / step using quarter units. With
        // step 8, grid is 180, and value 100 gives (400 + 90) / 180 = 2, then 2 * 180 / 4 = 90.
        int grid = 1440 / step;
        return (value * 4 + grid / 2) / grid * grid / 4;
    }
}

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The engine hub: events and the widget tree, the data pack and its texts, drawing, the hero's
 * physics and the save. One instance is the session; MainScreen.world is the world, its hero is
 * world.hero (hero.avatar is the world again), and each level load makes a camera.
 *
 * Units: the hero's x and y in 1/256 pixel, his y upward (widgets draw y downward in pixels, the
 * ground line at 0), speeds in 1/256 pixel per 1024 ms, times in ms.
 */
public class Engine {
    public static THAW midlet;
    public static PaintCanvas canvas;
    public static GameScreen2 gameScreen;
    public static MainScreen mainScreen;
    /** Pending chunk loads (list) and the root widget (handler). */
    public static ChunkRef root;
    public static Engine session = new Engine(0);
    public static Object lock = new Object();
    public static Object paintLock = new Object();
    public static boolean yielding;
    public static boolean ready;
    public static boolean repaintPending;
    public static byte[] typeTable;
    public static int[] work = new int[8];
    /** The level choice: row 0 holds the level index of each choice. */
    public static int[][] levelTable;
    public static int selectedLevel = -1;
    /** The chunk being read, for references to its entries. */
    static ChunkRef loading;

    /**
     * All in 1/256 pixel: UNIT is 32 px, ROW 96 px per row. GRAVITY is per 1024 ms squared, and
     * TRICK is in ms.
     */
    static final int UNIT = 32 << 8, ROW = 96 << 8, PIT = 200 << 8, RUN = 140 << 8, DASH = 280 << 8, JUMP = 420 << 8,
        GRAVITY = 1100 << 8, TRICK = 400;
    /** The world flag that each character's power sets. */
    static final int[] POWERS = {6, 0, 3};
    /**
     * languageIndex searches from index 3 only, so entries 0-2 never match; an unknown code gives
     * 0.
     */
    static final String[] LANGUAGES = {"", "", "", "en", "de", "fr", "pt", "it", "es"};
    /**
     * Screens, five bytes each: id for changeState, id for switchScreen, mode, type, layout chunk.
     * The main menu is a list of mode 1: mode 0 would preselect the language's row in it.
     */
    static final byte[] SCREENS = {
        2, -1, 2, 2, 6,   3, -1, 1, 3, 3,   17, -1, 0, 17, 10,   15, -1, 3, 15, 16,   16, -1, 7, 0, 8,
        -1, 3, 3, 9, 9,   -1, 4, 4, 4, 12,   -1, 5, 5, 5, 7,   -1, 7, 1, 7, 13,   -1, 8, 8, 8, 11};
    /** The screens (switchScreen ids) that the main menu's entries 23-27 open. */
    static final byte[] MENU = {5, 3, 4, 8, 7};

    // session
    public Widget screen;
    public int seed;
    // world
    public Engine hero;
    public Cell[][] cells;
    public int[] rowLengths;
    public int rowCount, mark, count, levelNumber, bonusId;
    public Level[] levels, bonusLevels;
    public Level currentBonus;
    public ChunkRef[] labels;
    public byte[] levelValues;
    public byte character, variant;
    public boolean anyFlag, synced, engaged, latched, transition, splashing;
    /** The saved record: language, the level each character reached, the world flags. */
    public byte[] saved;
    // hero
    public Engine avatar;
    public byte state, action, direction, award, defaultLayer;
    public boolean[] awarded;
    public boolean hanging, inAir, resetting;
    public Cell currentCell;
    public Cell[] rowCells;
    public int cellIndex, cellCount, posX, posY, velX, velY, time, poseAt, boost, drift, delay, margin, reach, edgeOffset;
    public int health, maxHealth, airState, airTime, airLimit, recovery, recoverTime, recoverUntil, cooldown;
    public int waitTime, waitUntil, stateUntil, respawnAt, target, score, combo, multiplier, streak, pickups, pickupValue;
    /** The score and combo when the level began: its goals count from there. */
    public int scoreAt, comboAt;
    // camera
    public Widget actor, view, area;
    public short scrollX, scrollBase, scrollShift;

    /** Role 2 is the world with its hero (role 1); role 0 is the session. */
    public Engine(int role) {
        // The hero's avatar links back to this world. The 43 labels match the 43 entries that
        // chooseLevel copies from chunk 0.
        if (role == 2) {
            hero = new Engine(1);
            hero.avatar = this;
            labels = new ChunkRef[43];
            levelValues = new byte[43];
            bonusLevels = createLevels(3);
            // Byte 0 is the language, bytes 1-3 the level reached by characters 0-2, and byte 4
            // the power flags.
            saved = new byte[5];
        } else if (role == 1) {
            awarded = new boolean[14];
            maxHealth = health = 5000;
            direction = 1;
            // Eight, four and eight pixels, in 1/256 pixel.
            edgeOffset = 8 << 8;
            margin = 4 << 8;
            reach = 8 << 8;
            target = -1;
        }
    }

    /** A camera that keeps the actor in the view, inside the level's area. */
    public Engine(Widget actor, Widget view, Widget area, int shift) {
        this.actor = actor;
        this.view = view;
        this.area = area;
        scrollShift = (short) shift;
        // Places the view at once, so the first frame does not start unscrolled.
        follow(0, this);
    }

    static int clamp(int v, int lo, int hi) {
        // When the range is empty (hi < lo) the result is always lo, so a view larger than its
        // area sticks to the area's start: clamp(50, 0, -20) = 0.
        return v > hi ? (hi < lo ? lo : hi) : v < lo ? lo : v;
    }

    static GameScreen top() {
        return (GameScreen) root.handler.listener;
    }

    // ---- texts -------------------------------------------------------------------------

    public static int measure(byte[] b) {
        int n = 0;
        // Texts end at their first zero byte, or at the array's end when they have none.
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return n;
    }

    public static void fill(byte[] src, int off, int len, ChunkRef to) {
        // The extra byte stays zero and terminates the copy.
        to.data = new byte[len + 1];
        System.arraycopy(src, off, to.data, 0, len);
    }

    /** Writes v in decimal at the end of buf; returns where it begins. */
    public static int writeInt(byte[] buf, int v) {
        int i = buf.length;
        // Negated as a long so that Integer.MIN_VALUE does not overflow. buf needs room for up to
        // 11 bytes; -305 fills the last four and returns buf.length - 4.
        long n = v < 0 ? -(long) v : v;
        do {
            buf[--i] = (byte) ('0' + n % 10);
            n /= 10;
        } while (n != 0);
        if (v < 0) {
            buf[--i] = '-';
        }
        return i;
    }

    public static ChunkRef toText(String s) {
        // No terminator is added; measure stops at the array's end instead.
        return new ChunkRef(s == null ? new byte[0] : s.getBytes(), 2);
    }

    static String str(ChunkRef t) {
        return new String(t.data, 0, measure(t.data));
    }

    public static void append(ChunkRef src, ChunkRef to) {
        // Only the bytes before each terminator are joined. The new array is one byte longer, so
        // it ends with a zero.
        int a = measure(to.data), b = measure(src.data);
        byte[] d = new byte[a + b + 1];
        System.arraycopy(to.data, 0, d, 0, a);
        System.arraycopy(src.data, 0, d, a, b);
        to.data = d;
    }

    public static ChunkRef concat(ChunkRef a, ChunkRef b) {
        ChunkRef r = new ChunkRef(a, 2);
        append(b, r);
        return r;
    }

    /** The pack's path is "/" + name + ".bin". */
    public static ChunkRef lookupChunk(byte id) {
        // Id 46 gives the prefix; any other id gives the suffix.
        return toText(id == 46 ? "/" : ".bin");
    }

    public static ChunkRef openReader(ChunkRef name, ChunkRef into) {
        append(name, into);
        return into;
    }

    /** A copy of at most max bytes, marked with tag. */
    public static void encode(ChunkRef src, byte tag, int max, boolean cut, ChunkRef to) {
        int n = measure(src.data);
        // max applies only when cut is set; otherwise the whole text is copied.
        fill(src.data, 0, cut && n > max ? max : n, to);
        to.tag = tag;
    }

    /** Maps a text to the glyphs of its font; the device fonts take it as it is. */
    public static void applyText(ChunkRef text, GameScreen gs) {
    }

    public static byte languageIndex(String code, MainScreen ms) {
        for (byte i = 3; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(code)) {
                return i;
            }
        }
        return 0;
    }

    public static ChunkRef levelName(int i, Engine w) {
        // Levels 0-25 are named label 1 followed by their 1-based number. Index 26 and above use
        // label 5.
        return i < 26 ? concat(w.labels[1], new ChunkRef(i + 1, 2)) : w.labels[5];
    }

    // ---- the pack ----------------------------------------------------------------------

    public static void openStream(int at, ChunkRef m) {
        // The name is looked up on the class path; at is not used.
        m.stream = THAW.class.getResourceAsStream(str(m.nameRef));
    }

    public static int measureHeader(ChunkRef m) {
        // Four bytes, high byte first. A missing stream leaves 0, and a stream that ends early
        // makes the result -1.
        int v = 0;
        try {
            for (int i = 0; i < 4; i++) {
                v = v << 8 | m.stream.read();
            }
        } catch (Exception e) {
        }
        return v;
    }

    /** Moves the read position of the pack; the body is read whole on the first call. */
    public static void fixup(int at, ChunkRef m) {
        // The body is read once, limit bytes long. Later calls only move mark.
        if (m.rawBytes == null) {
            m.rawBytes = new byte[m.limit];
            try {
                InputStream in = m.stream;
                for (int n = 0; n < m.limit; ) {
                    n += in.read(m.rawBytes, n, m.limit - n);
                }
                in.close();
            } catch (Exception e) {
            }
        }
        m.mark = at;
    }

    static int next(ChunkRef r) {
        // A reader without bytes of its own reads through its mirror, so every reader sharing that
        // mirror also shares its position.
        ChunkRef m = r.rawBytes != null ? r : r.mirror;
        return m.rawBytes[m.mark++] & 255;
    }

    /** An unsigned number in 7-bit groups, low group first, high bit set on all but the last. */
    public static int readVar(int v, ChunkRef r) {
        int b, shift = 0;
        v = 0;
        do {
            b = next(r);
            v |= (b & 127) << shift;
            shift += 7;
        } while (b > 127);
        return v;
    }

    public static short readCount(short v, ChunkRef r) {
        return (short) readVar(v, r);
    }

    public static byte readByte(byte v, ChunkRef r) {
        return (byte) next(r);
    }

    public static short readShort(short v, ChunkRef r) {
        // Java evaluates operands left to right, so the first byte read is the high byte. The
        // result is signed.
        return (short) (next(r) << 8 | next(r));
    }

    public static boolean readBoolean(boolean v, ChunkRef r) {
        return next(r) != 0;
    }

    public static void readElement(ChunkRef r, Element e) {
        e.posX = readShort(e.posX, r);
        e.posY = readShort(e.posY, r);
        e.width = readShort(e.width, r);
        e.height = readShort(e.height, r);
        e.visible = readBoolean(e.visible, r);
        if (e instanceof Widget) {
            ((Widget) e).id = readByte((byte) 0, r);
            ((Widget) e).index = readByte((byte) 0, r);
        }
    }

    /**
     * One object of the pack, by its tag: 0 none, 1 text, 2 bytes, 3 shorts, 4 font (size,
     * colour), 5 image (width, height, colour, alpha), 6 frames (image, shorts), 7 widget (kind, then its
     * fields), 8 colour box, 9 timer, 10 track (shorts, shift), 11 number, 12 an entry read before.
     */
    public static Object readObject(short type, boolean any, boolean shared, ChunkRef r) {
        // Any tag not listed reads nothing further and gives null.
        int tag = next(r);
        switch (tag) {
            case 1:
            case 2: {
                ChunkRef c = new ChunkRef(tag == 1 ? 2 : 3);
                // One byte more than the stored length, so the text keeps a zero terminator.
                c.data = new byte[readVar(0, r) + 1];
                for (int i = 0; i < c.data.length - 1; i++) {
                    c.data[i] = (byte) next(r);
                }
                return c;
            }
            case 3: {
                short[] s = new short[readVar(0, r)];
                for (int i = 0; i < s.length; i++) {
                    s[i] = readShort((short) 0, r);
                }
                return s;
            }
            case 4: {
                ChunkRef f = new ChunkRef(1);
                f.size = next(r);
                f.width = readVar(0, r);
                return f;
            }
            case 5: {
                ImageTile t = new ImageTile(0);
                t.width = readShort((short) 0, r);
                t.height = readShort((short) 0, r);
                int[] rgb = new int[t.width * t.height];
                // The low 24 bits are the colour and the next byte is alpha, in bits 24-31: colour
                // 0xFF0000 with alpha 128 gives 0x80FF0000. Every pixel of the image gets it.
                int argb = readVar(0, r) | next(r) << 24;
                for (int i = 0; i < rgb.length; i++) {
                    rgb[i] = argb;
                }
                t.image = Image.createRGBImage(rgb, t.width, t.height, true);
                return t;
            }
            case 6: {
                AnimatedSprite s = new AnimatedSprite();
                // The nested objects are read in order from the same position: first the image,
                // then the shorts.
                s.sprite = (Sprite) readObject(type, any, shared, r);
                s.frameData = (short[]) readObject(type, any, shared, r);
                return s;
            }
            case 7: {
                Widget w = new Widget(next(r));
                if (w.kind == 8) {
                    w.readState(r);
                } else if (w.kind == 2) {
                    w.readFlags(r);
                } else {
                    w.readGeometry(r);
                }
                return w;
            }
            case 8: {
                Actor a = new Actor();
                readElement(r, a);
                a.red = (short) next(r);
                a.green = (short) next(r);
                a.blue = (short) next(r);
                return a;
            }
            case 9:
                return new Timer();
            case 10: {
                EnvelopeVoice v = new EnvelopeVoice();
                v.params = (short[]) readObject(type, any, shared, r);
                v.shiftBits = (byte) next(r);
                return v;
            }
            case 11:
                return new Integer(readVar(0, r));
            case 12:
                // Refers back to an entry of the chunk now being read. It must come earlier in
                // that chunk, or it is still null.
                return loading.values[readVar(0, r)];
        }
        return null;
    }

    /** Reads a chunk: its entry count, then the entries given, each as its index and object. */
    public static void copyInto(ChunkRef m, ChunkRef to) {
        // Set before the entries are read so that tag 12 can find them.
        loading = to;
        // The first number sizes the table and the second counts the entries given. Indices left
        // out stay null.
        to.values = new Object[readVar(0, m)];
        for (int n = readVar(0, m); n > 0; n--) {
            int i = readVar(0, m);
            to.values[i] = readObject((short) 0, true, false, m);
        }
        to.loaded = true;
    }

    /**
     * Chunk id of the pack, shared while held: an async load waits in root.list for the run
     * loop, unless an entry is asked for first.
     */
    public static ChunkRef loadChunk(byte id, boolean async, MainScreen ms) {
        // One ChunkRef per id is kept while held. Each loadChunk must be paired with one
        // freeChunk, and a later load of a held id does not reload it.
        ChunkRef c = ms.cellCache[id];
        if (c == null) {
            c = ms.cellCache[id] = new ChunkRef(3);
            c.target = ms.cache;
            // The length field carries the chunk id, which load uses to find the chunk's offset in
            // the pack.
            c.length = id;
            if (async) {
                c.dirty = true;
                root.list.addElement(c);
            } else {
                load(c);
            }
        }
        c.refCount++;
        return c;
    }

    static void load(ChunkRef c) {
        // Taken off the pending list so the run loop does not read it a second time.
        root.list.removeElement(c);
        fixup(c.target.offsets[c.length], c.target.mirror);
        copyInto(c.target.mirror, c);
        c.dirty = false;
    }

    public static void freeChunk(byte id, MainScreen ms) {
        ChunkRef c = ms.cellCache[id];
        // Only the last holder frees it. A chunk still pending is also taken off the list; freeing
        // an id that is not held does nothing.
        if (c != null && --c.refCount <= 0) {
            ms.cellCache[id] = null;
            root.list.removeElement(c);
        }
    }

    public static Object getEntry(int i, ChunkRef c) {
        if (c == null) {
            return null;
        }
        // Asking for an entry forces a pending async load to finish now.
        if (!c.loaded) {
            load(c);
        }
        return c.values[i];
    }

    public static int readValue(int i, int[] into, ChunkRef c) {
        // The entry must be a number (tag 11); any other object throws.
        return ((Integer) getEntry(i, c)).intValue();
    }

    public static Element elementAt(int i, Widget w) {
        Element e = w.firstChild;
        // i must be below the number of children.
        while (i-- > 0) {
            e = e.next;
        }
        return e;
    }

    // ---- the save ----------------------------------------------------------------------

    /** Sets the type chain for kinds below its first argument, and reads the saved record. */
    public static void configure(byte kinds, byte unused, MainScreen ms) {
        // Every kind starts with -1. The store is created if it is missing, and only record 1 is
        // used.
        typeTable = new byte[kinds];
        for (int i = 0; i < kinds; i++) {
            typeTable[i] = -1;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("progress", true);
            if (rs.getNumRecords() > 0) {
                // The stored record replaces the defaults, together with its own length. Any error
                // keeps the defaults.
                ms.world.saved = rs.getRecord(1);
                ms.languageSetting = ms.world.saved[0];
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void saveState() {
        Engine w = mainScreen.world;
        // The language is the chosen variant. Errors are swallowed, leaving the progress unsaved.
        w.saved[0] = w.variant;
        try {
            RecordStore rs = RecordStore.openRecordStore("progress", true);
            if (rs.getNumRecords() == 0) {
                // The first record added to a store gets id 1, the id that configure and later
                // saves use.
                rs.addRecord(w.saved, 0, w.saved.length);
            } else {
                rs.setRecord(1, w.saved, 0, w.saved.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static boolean checkFlag(byte i, Engine w) {
        return (w.saved[4] >> i & 1) != 0;
    }

    public static void dispose(Engine w) {
        stopMusic(0);
    }

    // ---- sound -------------------------------------------------------------------------

    public static void register(MainScreen ms) {
        root.handler = ms;
    }

    /** The music comes from chunk 32 (slots 0-2), the effect from chunk 33 (slot 3). */
    public static void register(SpriteSlots s) {
        MainScreen ms = (MainScreen) session.screen;
        s.primaryCell = loadChunk((byte) 32, false, ms);
        s.secondaryCell = loadChunk((byte) 33, true, ms);
    }

    /** Sounds 1-3 are the music slots, 4 the effect; param A is the loop count. A device without sound is let be. */
    public static void playSound(byte id, SpriteSlots s) {
        // Ids 1-3 map to slots 0-2 and anything above 3 to slot 3. id must be at least 1.
        int i = id > 3 ? 3 : id - 1;
        ChunkRef c = s.slots[i];
        if (c != null && !c.failed) {
            try {
                if (c.player == null) {
                    // The chunk's trailing zero byte is left out of the MIDI data. A player is
                    // created once per slot and reused.
                    c.player = Manager.createPlayer(new ByteArrayInputStream(c.data, 0, c.data.length - 1), "audio/midi");
                }
                c.player.setLoopCount(s.slotParamsA[i]);
                c.player.start();
            } catch (Exception e) {
                // A slot that failed once is skipped from then on.
                c.failed = true;
            }
        }
    }

    public static void playEffect(byte id, Engine h) {
        playSound((byte) 4, mainScreen.root);
    }

    public static void stopMusic(int from) {
        ChunkRef[] slots = mainScreen.root.slots;
        for (int i = from; i < slots.length; i++) {
            try {
                // An empty slot or one with no player throws here, which is swallowed so the rest
                // still stop.
                slots[i].player.stop();
            } catch (Exception e) {
            }
        }
    }

    // ---- events and the widget tree ----------------------------------------------------

    public static void sendEvent(int data, int type, Object src) {
        if (src instanceof THAW) {
            THAW m = (THAW) src;
            synchronized (m.eventQueue) {
                // The queue holds eight events; more are dropped until it drains.
                if (m.queueCount < 8) {
                    // The type goes in the high word and the data in the low word. The mask stops
                    // negative data from filling the type's bits: type 1 with data -1 gives
                    // 0x00000001FFFFFFFF.
                    m.eventQueue[m.queueCount++] = (long) type << 32 | data & 0xFFFFFFFFL;
                }
            }
        } else {
            // a track's values changed: they become the previous ones, and the screen is redrawn
            System.arraycopy(((MotionState) src).values, 0, ((MotionState) src).values, 8, 4);
            refresh(null);
        }
    }

    public static void keyEvent(int action, int up, THAW m) {
        // dispatchKey splits this with >> 1 and & 1. The arithmetic shift keeps negative key
        // codes: (-9996 << 1 | 1) >> 1 is -9996.
        sendEvent(action << 1 | up, 0, m);
    }

    public static void sendCommand(int cmd, GameScreen gs) {
        sendEvent(cmd, 1, midlet);
    }

    public static void dispatchTick(int cmd, GameScreen2 c) {
        GameScreen s = top();
        s.handleAction(s, -124, cmd);
    }

    public static void postEvent(Element src, int what, int v, Widget w) {
        refresh(w);
    }

    public static void refresh(Element e) {
        root.handler.focusable = true;
    }

    public static void send(Element sender, int key, int action, Element to) {
        to.handleKey(sender, key, action);
    }

    public static void setMode(int m) {
        root.handler.mode = (byte) m;
    }

    /**
     * Keys reach the game, or the focused widget's target and up its parents till one takes it;
     * FIRE and the right soft key become actions of the focused widget.
     */
    public static void dispatchKey(int data, GameScreen2 c) {
        int a = data >> 1;
        boolean up = (data & 1) != 0;
        GameScreen s = top();
        // A screen missing or no longer attached gets no keys.
        if (s == null || !s.hasParent()) {
            return;
        }
        if (s.screenMode == 7) {
            gameKey(s, a, up);
        } else if (!up && s.screenMode == 2) {
            s.retryFlag = true;
        } else if (!up) {
            // Directions become 13-16, and -9996 and -9997 become 17 and 18, which are passed on
            // as action 0 and 1. Other codes pass unchanged.
            int ev = a == Canvas.UP ? 13 : a == Canvas.DOWN ? 14 : a == Canvas.LEFT ? 15 : a == Canvas.RIGHT ? 16 : a == -9996 ? 17 : a == -9997 ? 18 : a;
            Element f = session.screen.focusTarget;
            if (ev > 16 && ev < 19) {
                s.handleAction(f, -125, ev - 17);
            } else {
                // Bubbles up the parents until a handleKey returns true.
                for (Element t = f.getTarget(); t != null && !t.handleKey(t, -120, ev); t = t.parentWidget) {
                }
            }
        }
    }

    static void gameKey(GameScreen s, int a, boolean up) {
        Engine h = s.player;
        // States 0 and 1 are on the ground, and 8 is frozen on it.
        boolean ground = h.state == 0 || h.state == 1 || h.state == 8;
        if (s.goalSprite == null || h.resetting) {
            return;
        }
        if (a == -9997) {
            // A release never clears the flag.
            s.retryFlag |= !up;
        } else if (s.goalSprite.visible) {
            if (!up && a == -9996) {
                dismiss(s);
            }
        } else if (a == Canvas.LEFT || a == Canvas.RIGHT) {
            byte dir = (byte) (a == Canvas.LEFT ? -1 : 1);
            if (!up && ground) {
                // A direction key unfreezes him.
                if (h.state == 8) {
                    h.state = 0;
                }
                h.direction = dir;
                h.velX = dir * (h.boost > 0 ? DASH : RUN);
            } else if (up && ground && h.direction == dir && h.boost == 0) {
                h.velX = 0;
            }
        } else if (!up && (a == Canvas.UP || a == -9996)) {
            if (ground && h.state != 8) {
                fall(h);
                h.velY = JUMP;
                h.action = 0;
                h.boost = 0;
            } else if (h.state == 2 && h.action == 0) {
                // A trick in the air lasts TRICK ms from the air time it began at.
                h.action = 11;
                h.airLimit = h.airTime + TRICK;
            }
        } else if (!up && a == Canvas.DOWN && ground && h.state != 8 && h.health > 0) {
            // The dash needs energy left and lasts 1500 ms of boost.
            h.action = 7;
            h.boost = 1500;
        }
    }

    /** FIRE on a popup: a finished level gives way to the next, the last one to the menu. */
    static void dismiss(GameScreen s) {
        Engine w = s.game;
        setPopup(false, s);
        if (w.engaged && isFinished(w)) {
            // A count past 26 means the bonus level is done, so the game goes back to the menu.
            if (isGoalReached(w)) {
                changeState((byte) 3, s.mainScreen);
                return;
            }
            Level l = currentLevel(w);
            finishLevel(l);
            if (l == w.currentBonus) {
                // Finishing the bonus level gives the character's power bit for good.
                w.saved[4] |= 1 << POWERS[w.character];
            }
            w.count++;
            // levelNumber is 1-based, except that count 26 keeps it at 26 so checkBonus can
            // announce the bonus once.
            w.levelNumber = w.count == 26 ? 26 : w.count + 1;
            // The saved level is only ever raised: character 1 finishing level index 4 stores 5 in
            // saved[2] if it was lower.
            if (w.saved[1 + w.character] < w.count) {
                w.saved[1 + w.character] = (byte) w.count;
            }
            saveState();
            if (currentLevel(w) != null) {
                beginLevel(currentLevel(w));
            }
        } else {
            // The level is not done yet, so the popup just closes.
            w.engaged = false;
        }
    }

    public static void attach(Widget p, Element e) {
        Widget old = e.parentWidget;
        if (old != null) {
            if (old.firstChild == e) {
                old.firstChild = e.next;
            } else {
                Element k = old.firstChild;
                // e must be in its old parent's list and children array, or these scans run past
                // them.
                while (k.next != e) {
                    k = k.next;
                }
                k.next = e.next;
            }
            if (old.children != null) {
                int i = 0;
                while (old.children[i] != e) {
                    i++;
                }
                // Closes the gap and shrinks count by one.
                System.arraycopy(old.children, i + 1, old.children, i, --old.count - i);
            }
        }
        e.parentWidget = p;
        // Cleared so the element ends its new sibling list.
        e.next = null;
        if (p != null) {
            if (p.firstChild == null) {
                p.firstChild = e;
            } else {
                Element k = p.firstChild;
                while (k.next != null) {
                    k = k.next;
                }
                k.next = e;
            }
            if (p.children != null) {
                // p.children must have room for one more.
                p.children[p.count++] = e;
            }
        }
    }

    /** A task attached under a widget becomes active there. */
    public static void attach(LinkedTask t) {
        ((GameScreen) t).parent = t.parentWidget;
    }

    public static void insertAt(int i, Element e, Widget w) {
        attach(w, e);
    }

    /** A screen leaves the tree and lets its layout go. */
    public static void detach(GameScreen gs) {
        attach(null, gs);
        gs.parent = null;
        freeChunk(gs.layoutChunk, gs.mainScreen);
    }

    public static void drop(LinkedTask t) {
        t.unload();
    }

    /** Action 2 makes the screen the current one and starts loading it. */
    public static void dispatch(byte action, GameScreen gs, int key) {
        if (action == 2) {
            root.handler.listener = gs;
            gs.loadResources();
        }
    }

    /** A list keeps the focus for its items: its target is the selected one. */
    public static void focus(boolean on, Widget w) {
        Widget p = w.parentWidget;
        // A list's item hands the focus to the list. on is not used.
        session.screen.focusTarget = p != null && p.kind == 0 ? p : w;
    }

    public static void refocus(Widget s) {
        s.focusTarget = s;
    }

    public static void dropFocus(Widget w) {
        if (session.screen.focusTarget == w) {
            refocus(session.screen);
        }
    }

    public static void selectIndex(int i, boolean notify, Widget w) {
        w.selectedIndex = i;
        // i must index an existing child.
        w.selectedChild = w.children[i];
        refresh(w);
    }

    public static Widget itemAt(int i, Widget w) {
        return (Widget) w.children[i];
    }

    public static void setIndex(int i, Widget w) {
        w.selectedIndex = i;
    }

    public static boolean isKindOf(byte kind, byte base) {
        return kind == base;
    }

    /** out[1]: how far the element lies past the owner's view, below (fwd) or above it. */
    public static void measureChild(short[] out, Element e, boolean fwd, Widget owner) {
        out[0] = (short) (e.posY - owner.origY);
        // Example: posY 120, origY 40, height 20 and owner height 80 give out[0] = 80 and,
        // forward, out[1] = 20 pixels past the bottom.
        out[1] = (short) (fwd ? out[0] + e.height - owner.height : out[0]);
    }

    public static void scrollBy(short dx, short dy, Widget w) {
        w.origX += dx;
        w.origY += dy;
    }

    public static void scrollTo(Element e, boolean fwd, Widget w) {
        // Forward puts the element's bottom at the view's bottom; otherwise its top goes to the
        // view's top.
        w.origY = (short) (fwd ? e.posY + e.height - w.height : e.posY);
    }

    public static void setVisible(boolean v, Element e) {
        e.visible = v;
        if (e instanceof Widget) {
            ((Widget) e).setVisible(v);
        } else {
            e.releaseFocus(v);
        }
    }

    public static void resetElement(Element e) {
        e.visible = false;
    }

    public static void setBounds(short x, short y, short w, short h, Element e) {
        e.posX = x;
        e.posY = y;
        e.width = w;
        e.height = h;
    }

    public static void setSize(short w, short h, Element e) {
        e.width = w;
        e.height = h;
        if (e instanceof Widget && ((Widget) e).kind == 8) {
            // A text widget is wrapped again to its new width.
            relayout((Widget) e);
        }
    }

    public static void setPosition(short x, short y, Element e) {
        e.posX = x;
        e.posY = y;
    }

    public static short[] makeRect(short x, short y, short w, short h) {
        return new short[] {x, y, w, h};
    }

    public static short[] scaleSize(short w, short h) {
        return new short[] {w, h};
    }

    public static short[] getOrigin(Element e) {
        return new short[] {e.posX, e.posY};
    }

    /** Pausing hides the screens, resuming starts them again. */
    public static void relayout(boolean paused, Widget w) {
        if (paused) {
            w.onHide();
        } else {
            w.onStart();
        }
    }

    /** A game that comes back from a pause waits for FIRE. */
    public static void removeTask(GameScreen gs) {
        if (gs.screenMode == 7 && gs.goalSprite != null && !gs.goalSprite.visible) {
            showMessage(gs.pauseIcon, gs);
            setPopup(true, gs);
        }
    }

    public static void initState(int s, int t, Widget w) {
        w.state = (byte) s;
        w.timeLeft = t;
    }

    public static void setProperty(short layer, int v, Widget w) {
        w.layer = (byte) layer;
    }

    /** A frame widget draws its frames from the sprite, at its parent's place. */
    public static void initFrame(Widget parent, Sprite s, Widget w) {
        w.pixelRows = newValues(1);
        w.backdrop = s;
        w.visible = true;
    }

    public static boolean isActive(Widget w) {
        return w.state != 0;
    }

    // ---- text layout -------------------------------------------------------------------

    static Font font(ChunkRef f) {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, f.size);
    }

    public static int lineHeight(ChunkRef f) {
        return font(f).getHeight();
    }

    static short width(byte[] d, int from, int to, Font f) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += f.charWidth((char) (d[i] & 255));
        }
        return (short) w;
    }

    /** Breaks a text widget into lines: one line, or words wrapped to its width when selected. */
    public static void relayout(Widget w) {
        byte[] d = w.tileMap.data;
        int n = measure(d), lines = 0;
        Font f = font(w.cells);
        // n + 2 offsets cover the worst case of one character per line plus the end.
        short[] offs = new short[n + 2], widths = new short[n + 1];
        // Runs at least once, so an empty text still has one line.
        for (int s = 0; s < n || lines == 0; lines++) {
            int e = n;
            if (w.selected) {
                int brk = -1;
                // Extends the line while it fits, noting the place after the last space. With room
                // for six characters, "go on up" breaks into "go on " and "up".
                for (e = s; e < n && width(d, s, e + 1, f) <= w.width; e++) {
                    if (d[e] == ' ') {
                        brk = e + 1;
                    }
                }
                // A too-long line breaks after its last space. A word longer than the line is cut
                // at the width instead.
                if (e < n && brk > s) {
                    e = brk;
                }
                // At least one character per line, even one wider than the widget, so the loop
                // always moves on.
                if (e == s) {
                    e++;
                }
            }
            offs[lines] = (short) s;
            widths[lines] = width(d, s, e, f);
            s = e;
            offs[lines + 1] = (short) e;
        }
        w.rowOffsets = offs;
        w.cellWidths = widths;
        w.columns = (short) lines;
        w.frameStart = 0;
        w.layoutWidth = w.width;
    }

    public static void collapse(Widget w) {
        if (w.height == 0) {
            w.height = (short) lineHeight(w.cells);
        }
    }

    /** Alignment in the layer's low bits: 1 centre, 2 right; bits 2-3 likewise for y. */
    public static int alignX(byte layer, short w, short textW) {
        // Example: width 100, text 40 and low bits 1 give 30.
        return (layer & 3) == 1 ? (w - textW) / 2 : (layer & 3) == 2 ? w - textW : 0;
    }

    public static int alignY(byte layer, short h, short textH) {
        return (layer >> 2 & 3) == 1 ? (h - textH) / 2 : (layer >> 2 & 3) == 2 ? h - textH : 0;
    }

    /** A container's text is its first text widget. */
    public static void setText(ChunkRef t, Widget w) {
        // Stops at the first text widget. When there is none, the text is set on w itself.
        for (Element e = w.firstChild; w.kind != 8 && e != null; e = e.next) {
            if (e instanceof Widget && ((Widget) e).kind == 8) {
                w = (Widget) e;
            }
        }
        w.tileMap = t;
        relayout(w);
        refresh(w);
    }

    // ---- drawing -----------------------------------------------------------------------

    public static void translate(short dx, short dy, Sprite c) {
        c.originX += dx;
        c.originY += dy;
    }

    /** The clip of a canvas: x in anchorX, y in width, w in height, h in anchorY. */
    public static void setClip(short x, short y, short w, short h, Sprite c) {
        c.anchorX = (short) (x + c.originX);
        c.width = (short) (y + c.originY);
        c.height = w;
        c.anchorY = h;
        c.reset();
    }

    public static void setViewport(short x, short y, short w, short h, Sprite c) {
        c.originX = c.originY = 0;
        c.anchorX = x;
        c.width = y;
        c.height = w;
        c.anchorY = h;
    }

    public static void blit(Sprite src, short x, short y, short sx, short sy, short w, short h, Sprite to) {
        // Reset before and after so the blit neither uses nor leaves a stale clip.
        to.reset();
        to.drawRegion(src, x + to.originX, y + to.originY, sx, sy, w, h, (byte) 0);
        to.reset();
    }

    /** The font's width field holds its colour. */
    public static void drawText(Sprite c, ChunkRef text, short x, short y, int off, int len, ChunkRef f) {
        Graphics g = ((PaintCanvas) c).graphics;
        char[] ch = new char[len];
        for (int i = 0; i < len; i++) {
            // Each byte becomes the char of the same value, 0-255.
            ch[i] = (char) (text.data[off + i] & 255);
        }
        c.reset();
        g.setFont(font(f));
        g.setColor(f.width);
        g.drawChars(ch, 0, len, x + c.originX, y + c.originY, Graphics.TOP | Graphics.LEFT);
    }

    /** The children in order; a list marks its selected one. */
    public static void paintChildren(Sprite c, Widget w) {
        int i = 0;
        for (Element e = w.firstChild; e != null; e = e.next, i++) {
            if (e.visible) {
                if (w.kind == 0 && i == w.selectedIndex) {
                    // Drawn before the item so the item lies over its highlight.
                    c.drawScaled(e.posX, e.posY, e.width, e.height, true, 255, 200, 40);
                }
                e.paint(c);
            }
        }
    }

    public static void drawWidget(Sprite g, Widget w, short x, short y) {
        // Must stay balanced with the translate below, or later drawing is shifted.
        translate((short) -x, (short) -y, g);
        w.paint(g);
        translate(x, y, g);
    }

    // ---- tracks ------------------------------------------------------------------------

    /**
     * Keyframes: [2] channels, [3] keyframe count n, [4] fraction bits, [5] 1 to blend,
     * [6] cycle, then n times, then n rows of channel values.
     */
    public static int lookup(int t, short[] k) {
        int i = 0;
        // Times start at k[7], so k[8 + i] is the time of keyframe i + 1. The result is the last
        // keyframe whose time is reached, at most n - 1.
        while (i < k[3] - 1 && k[8 + i] <= t) {
            i++;
        }
        return i;
    }

    public static int index(int i, short[] k) {
        // Indices past the last keyframe wrap around.
        return i % k[3];
    }

    public static void fillSamples(int i, int[] out, int at, short shift, short[] k) {
        int ch = k[2], row = 7 + k[3] + index(i, k) * ch;
        for (int c = 0; c < ch; c++) {
            out[at + c] = k[row + c] << shift;
        }
    }

    public static void readValues(int[] out, int n, MotionState s) {
        for (int i = 0; i < n; i++) {
            // In offset mode, values 4-7 are added as the base.
            out[i] = s.values[i] + (s.offsetMode != 0 ? s.values[4 + i] : 0);
        }
    }

    public static int[] newValues(int n) {
        return new int[n];
    }

    /** Part 8 of a widget is its place. */
    public static void applyPart(int part, boolean has, MotionState s, Widget w) {
        if (part == 8) {
            if (has) {
                readValues(work, 2, s);
                // The track holds 16.16 positions; their integer part is the pixel place.
                w.posX = (short) (work[0] >> 16);
                w.posY = (short) (work[1] >> 16);
            } else {
                // Without the part, the widget's place becomes the base that an offset track adds
                // to.
                s.values[4] = w.posX << 16;
                s.values[5] = w.posY << 16;
            }
        }
    }

    /** A colour box has no parts beside its colour. */
    public static void renderPart(int part, boolean has, MotionState s, Actor a) {
    }

    public static void onMoved(Actor a) {
        refresh(a);
    }

    // ---- screens -----------------------------------------------------------------------

    public static void initScreen(MainScreen ms, byte type, byte chunk, GameScreen gs) {
        gs.mainScreen = ms;
        gs.screenType = type;
        gs.layoutChunk = chunk;
    }

    public static void changeState(byte id, MainScreen ms) {
        open(id, 0, ms);
    }

    public static void switchScreen(byte id, GameScreen gs) {
        open(id, 1, gs.mainScreen);
    }

    static void open(byte id, int col, MainScreen ms) {
        int i = col;
        while (SCREENS[i] != id) {
            i += 5;
        }
        // Back to the start of the row found in column col.
        i -= col;
        ms.screenId = SCREENS[i + 3];
        GameScreen gs = SCREENS[i + 2] == 7 ? new GameScreen(ms, 7) : new GameScreen(ms, SCREENS[i + 3], SCREENS[i + 4], SCREENS[i + 2]);
        GameScreen old = (GameScreen) ms.listener;
        if (old != null) {
            // The old screen is let go before the new one is attached and loaded.
            old.unload();
        }
        attach(ms, gs);
        dispatch((byte) 2, gs, -2);
    }

    /**
     * Entry 0 of the layout is the screen's content, entry 1 the widget that takes the keys; a
     * list starts on its first entry.
     */
    public static void layoutScreen(GameScreen gs) {
        Widget t = (Widget) getEntry(1, gs.layout);
        attach(gs, (Widget) getEntry(0, gs.layout));
        gs.targetEntity = t;
        focus(true, t != null ? t : gs);
        // A list with nothing selected starts on its first item.
        if (t != null && t.kind == 0 && t.selectedIndex < 0) {
            selectIndex(0, true, t);
        }
    }

    public static void centerScreen(GameScreen gs) {
        Element e = gs.firstChild;
        // Centred on a 176 by 208 screen: width 120 gives x 28.
        e.posX = (short) ((176 - e.width) / 2);
        e.posY = (short) ((208 - e.height) / 2);
    }

    public static void layoutDialog(GameScreen gs) {
        layoutScreen(gs);
        centerScreen(gs);
    }

    public static void bindTarget(Element e, GameScreen gs) {
        focus(true, e != null ? (Widget) e : gs);
    }

    /** The loading screen's content is idle while a level loads. */
    public static void setLoading(boolean on, MainScreen ms) {
        GameScreen s = (GameScreen) ms.listener;
        if (s != null) {
            s.state = (byte) (on ? 0 : 1);
        }
    }

    /**
     * FIRE or the right soft key (param2 0 or 1) on a menu: the main menu opens its entry's screen,
     * the language list and the character list choose, the retry dialog restarts the game, other
     * screens go back to the menu.
     */
    public static boolean dispatchAction(Element who, int param, int param2, GameScreen gs) {
        MainScreen ms = gs.mainScreen;
        Engine w = ms.world;
        // Only actions from dispatchKey (-125) count, and never on the game screen. The main menu
        // ignores action 1.
        if (param != -125 || gs.screenMode == 7 || gs.screenType == 3 && param2 != 0) {
            return false;
        }
        if (param2 == 0 && gs.screenType == 3) {
            // The selected item's id, minus 23, picks the screen.
            switchScreen(MENU[itemAt(((Widget) who).selectedIndex, (Widget) who).id - 23], gs);
        } else if (param2 == 0 && gs.screenType == 17) {
            // The language item's id is saved in byte 0 by the next saveState.
            w.variant = itemAt(((Widget) who).selectedIndex, (Widget) who).id;
            ms.languageSetting = w.variant;
            changeState((byte) 3, ms);
        } else if (param2 == 0 && gs.screenType == 7) {
            w.character = (byte) ((Widget) who).selectedIndex;
            chooseLevel(ms);
        } else if (param2 == 0 && gs.screenType == 15) {
            w.hero.resetting = true;
            changeState((byte) 16, ms);
        } else if (gs.screenType != 17) {
            changeState((byte) 3, ms);
        }
        return true;
    }

    /** The level choice is a native form; THAW.commandAction takes the answer. */
    static void chooseLevel(MainScreen ms) {
        Engine w = ms.world;
        ChunkRef t = loadChunk((byte) 0, false, ms);
        for (int i = 0; i < 43; i++) {
            w.labels[i] = (ChunkRef) getEntry(i, t);
        }
        freeChunk((byte) 0, ms);
        ChoiceGroup c = new ChoiceGroup(str(w.labels[3]), Choice.EXCLUSIVE);
        levelTable = new int[1][26];
        for (int i = 0; i < 26; i++) {
            c.append(str(levelName(i, w)), null);
            levelTable[0][i] = i;
        }
        // The level reached is preselected. Counts 26 and 27 show the last level.
        c.setSelectedIndex(clamp(w.saved[1 + w.character], 0, 25), true);
        Form f = new Form(str(w.labels[3]));
        f.append(c);
        f.addCommand(new Command(str(w.labels[4]), Command.OK, 1));
        f.setCommandListener(midlet);
        // the canvas comes back when a level is chosen: its startApp then resumes the game
        midlet.suspended = true;
        Display.getDisplay(midlet).setCurrent(f);
    }

    /** Starts the chosen level of the chosen character from the start of its row. */
    static void startLevel() {
        Engine w = mainScreen.world;
        // The markers of a level left unfinished are hidden.
        if (w.levels != null && currentLevel(w) != null) {
            finishLevel(currentLevel(w));
        }
        w.count = selectedLevel;
        w.levelNumber = w.count + 1;
        // Reset so the start runs only once per choice.
        selectedLevel = -1;
        if (w.levels != null) {
            beginLevel(w.levels[w.count]);
            for (int i = 0; i < 3; i++) {
                // Where several bonus levels match, the last one wins.
                if (w.bonusLevels[i].character == w.character) {
                    w.currentBonus = w.bonusLevels[i];
                }
            }
        }
        w.engaged = false;
        w.hero.resetting = true;
        w.hero.direction = 1;
        changeState((byte) 16, mainScreen);
    }

    /** The clock: the current screen, the sound slots, then a redraw. */
    public static void tick(long elapsed, GameScreen2 c) {
        Widget r = root.handler;
        // A cast to int wraps, but the difference stays right as long as ticks are under 2^31 ms
        // apart.
        int now = (int) elapsed, dt = now - r.timer.time;
        // Nothing else runs once the MIDlet is exiting.
        if (midlet.exiting) {
            midlet.destroyed = true;
            return;
        }
        r.timer.time = now;
        // Done before the screen's tick so the new level runs in this frame.
        if (selectedLevel >= 0) {
            startLevel();
        }
        top().tick(now, dt);
        mainScreen.root.tick(now, dt);
        r.focusable = true;
    }

    // ---- the game's screen -------------------------------------------------------------

    public static void showMessage(ChunkRef text, GameScreen gs) {
        setText(text, gs.goalSprite);
        setVisible(true, gs.goalSprite);
    }

    /** A popup stops the hero until FIRE takes it away. */
    public static void setPopup(boolean on, GameScreen gs) {
        setVisible(on, gs.goalSprite);
        if (on) {
            setFrozen(true, gs.player);
        }
    }

    /** The intro names the level and its goal (a label id). */
    public static void showLevelIntro(ChunkRef name, int goal, GameScreen gs) {
        Engine w = gs.game;
        showMessage(concat(concat(name, w.labels[2]), w.labels[goal]), gs);
        w.synced = true;
    }

    public static void showStage(int stage, GameScreen gs) {
        setText(concat(gs.game.labels[1], new ChunkRef(stage, 2)), gs.badgeSprite);
    }

    public static void setStatusIcon(ChunkRef text, GameScreen gs) {
        if (text != null) {
            setText(text, gs.reserves[0]);
        }
        setVisible(text != null, gs.reserves[0]);
    }

    /** The game's menu side: the hero faces right or left. */
    public static void setSide(boolean right, GameScreen gs) {
        gs.player.direction = (byte) (right ? 1 : -1);
    }

    // ---- levels ------------------------------------------------------------------------

    public static Level[] createLevels(int n) {
        Level[] l = new Level[n];
        for (int i = 0; i < n; i++) {
            l[i] = new Level();
        }
        return l;
    }

    static int u16(byte[] d, int o) {
        return (d[o] & 255) << 8 | d[o + 1] & 255;
    }

    /**
     * A level record: id, character, rule count, then each rule: type, value (2 bytes), and for
     * the marker rules 5 and 6 its column, x (2 bytes) and width, in pixels.
     */
    public static int readLevel(int o, ChunkRef info, boolean bonus, Level l) {
        byte[] d = info.data;
        // Returns the offset after the record, where the next one starts. A record of 2 rules, one
        // of them a marker, is 3 + 3 + 7 = 13 bytes.
        l.id = d[o++];
        // A signed byte: a negative value makes the level open to every character.
        l.character = d[o++];
        l.ruleCount = d[o++];
        l.rules = new Rule[l.ruleCount];
        for (int i = 0; i < l.ruleCount; i++) {
            Rule r = l.rules[i] = new Rule();
            r.type = d[o];
            // Unsigned, high byte first.
            r.value = u16(d, o + 1);
            o += 3;
            if (r.type == 5 || r.type == 6) {
                Cell c = new Cell();
                r.cells = new Cell[] {c};
                // Column and width are signed bytes, so widths above 127 read as negative.
                c.column = d[o];
                c.start = u16(d, o + 1);
                c.length = d[o + 3];
                o += 4;
            }
        }
        return o;
    }

    static void showMarkers(Level l, boolean on) {
        for (int i = 0; i < l.ruleCount; i++) {
            if (l.rules[i].cells != null) {
                l.rules[i].cells[0].visible = on;
            }
        }
    }

    public static void beginLevel(Level l) {
        Engine h = mainScreen.world.hero;
        h.scoreAt = h.score;
        h.comboAt = h.combo;
        showMarkers(l, true);
    }

    public static void finishLevel(Level l) {
        showMarkers(l, false);
    }

    public static boolean isInitialized(Engine w) {
        return w.levels != null;
    }

    /** The 26 levels in turn, then the character's bonus level, then none. */
    public static Level currentLevel(Engine w) {
        // Count 26 gives the bonus level, which stays null if no bonus level matched the
        // character.
        return w.count < 26 ? w.levels[w.count] : w.count == 26 ? w.currentBonus : null;
    }

    public static boolean hasCurrentLevel(Engine w) {
        return currentLevel(w) != null;
    }

    public static int stageOf(Level l) {
        return l.id;
    }

    public static boolean isAvailable(byte character, Level l) {
        return l.character < 0 || l.character == character;
    }

    static boolean done(Rule r, Engine h) {
        switch (r.type) {
            case 1:
                // Score and combo goals count from when beginLevel ran.
                return h.score - h.scoreAt >= r.value;
            case 12:
                return h.combo - h.comboAt >= r.value;
        }
        // Any other rule type must carry a marker, and readLevel gives one only to types 5 and 6.
        return !r.cells[0].visible;
    }

    public static boolean isFinished(Engine w) {
        Level l = currentLevel(w);
        // With no current level, this counts as finished.
        for (int i = 0; l != null && i < l.ruleCount; i++) {
            if (!done(l.rules[i], w.hero)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isGoalReached(Engine w) {
        return w.count > 26;
    }

    /** The intro of the first level is shown once a game screen starts. */
    public static boolean isBlocked(Engine w) {
        return w.synced;
    }

    public static void advance(GameScreen gs) {
        Engine w = gs.game;
        showLevelIntro(levelName(w.count, w), w.levelValues[w.count], gs);
        setPopup(true, gs);
    }

    /** After the 26th level the bonus level is announced once (consume marks it shown). */
    public static boolean checkBonus(boolean consume, Engine w) {
        if (w.count == 26 && w.levelNumber == 26) {
            if (consume) {
                w.levelNumber = 27;
            }
            return true;
        }
        return false;
    }

    public static boolean canAdvance(Level l) {
        return l.ruleCount > 0;
    }

    // ---- the hero ----------------------------------------------------------------------

    /** The bonus level of a character gives its power for good. */
    public static boolean hasPower(Engine h) {
        return checkFlag((byte) POWERS[h.avatar.character], h.avatar);
    }

    /** The power refills the energy and shields the hero for a second, every ten seconds. */
    public static void triggerPower(Engine h) {
        h.health = h.maxHealth;
        // The shield lasts 1000 ms. mark is the earliest time the power may come again.
        h.cooldown = 1000;
        h.mark = h.time + 10000;
    }

    public static boolean isShielded(Engine h) {
        return h.cooldown > 0;
    }

    public static boolean showsBase(Widget actor) {
        return !isShielded(actor.engine);
    }

    public static boolean isBusy(Engine h) {
        return h.action != 0;
    }

    public static void setFrozen(boolean on, Engine h) {
        if (on) {
            resetMotion(h);
            h.state = 8;
        }
    }

    /** Action 7 is the dash, the one that takes energy. */
    public static boolean usesEnergy(byte a) {
        return a == 7;
    }

    public static boolean isDrainAction(byte a) {
        return a == 7;
    }

    public static boolean isHeatAction(byte a) {
        return a == 7;
    }

    public static int powerLevel(byte power, int base, Engine h) {
        return base + h.combo * h.multiplier;
    }

    /** Awards 2-13: score, air time, combo, levels reached, streak, the power. */
    public static boolean testCondition(byte i, Engine h) {
        switch (i) {
            case 2:
                return h.score >= 100;
            case 3:
                return h.airTime >= 1000;
            case 4:
                return h.score >= 1000;
            case 5:
                return h.combo >= 6;
            case 6:
                return h.score >= 5000;
            case 7:
                return h.combo >= 10;
            case 8:
                return h.avatar.count >= 5;
            case 9:
                return h.avatar.count >= 13;
            case 10:
                return h.avatar.count >= 26;
            case 11:
                return h.streak >= 5;
            case 12:
                return h.airTime >= 600;
        }
        // Award 13, and any index not listed, is the power.
        return hasPower(h);
    }

    public static boolean isSlope(byte t) {
        return t == 1 || t == 2;
    }

    public static boolean isRamp(byte t) {
        return t == 3 || t == 4;
    }

    public static boolean isWall(byte t) {
        return t == 6;
    }

    /** Only a ramp lets the hero fly off right at its edge. */
    public static boolean hasMargin(Cell c) {
        return !isRamp(c.type);
    }

    /**
     * A cell from the level table: flat kinds (0, 5 water, 8, 9) are span units long, shapes
     * span 16.16 units; slope is the 16.16 height (water: depth); offset is the gap so far.
     */
    public static void initCell(byte type, int start, int offset, int span, int slope, boolean visible, int row, int column, Cell c) {
        c.type = type;
        c.start = start + offset * UNIT;
        // Flat kinds: span 3 is 3 * UNIT, 96 px. Shapes: span 0x18000, 1.5 in 16.16, gives 48 px.
        // The long keeps span * UNIT from overflowing.
        c.length = type == 0 || type == 5 || type == 8 || type == 9 ? span * UNIT : (int) ((long) span * UNIT >> 16);
        // Heights rise from the row's line; water's depth goes down instead. Slope 0x8000 gives 16
        // px.
        c.edgeY = row * ROW + (type == 5 ? -1 : 1) * (slope * UNIT >> 16);
        c.row = row;
        c.column = column;
        c.visible = visible;
    }

    public static int cellEnd(Cell c) {
        return c.start + c.length;
    }

    public static int cellTop(Cell c) {
        return c.edgeY;
    }

    /**
     * The ground under x: slopes and ramps rise to their high side (1 and 4 left, 2 and 3 right);
     * none over a gap (a step's rounding is let pass).
     */
    public static int groundY(int x, Cell c) {
        int base = c.row * ROW, h = c.edgeY - base;
        // Two pixels (512) past either end still count as the cell. Beyond that the ground is PIT
        // below the row's line.
        if (x < c.start - 512 || x > cellEnd(c) + 512) {
            return base - PIT;
        }
        x = clamp(x, c.start, cellEnd(c));
        if (c.type == 1 || c.type == 4) {
            // Linear between the row's line and edgeY: halfway along a type 2 cell, the height is
            // half of h.
            return base + h * (cellEnd(c) - x) / c.length;
        }
        if (c.type == 2 || c.type == 3) {
            return base + h * (x - c.start) / c.length;
        }
        return c.edgeY;
    }

    public static int heightAt(Cell c, byte dir, Engine h) {
        return groundY(clamp(h.posX, c.start, cellEnd(c)), c);
    }

    public static int surfaceAt(Cell c, byte dir, boolean top, Engine h) {
        return top ? c.edgeY : heightAt(c, dir, h);
    }

    public static int centerX(Engine h) {
        return h.posX;
    }

    public static int distanceToEdge(int x, byte dir, int i, Cell[] row, int n) {
        return dir > 0 ? cellEnd(row[i]) - x : x - row[i].start;
    }

    public static int nextCell(byte dir, int i, int n) {
        i += dir;
        // -1 past either end of the row.
        return i >= 0 && i < n ? i : -1;
    }

    public static void setRow(Cell[] row, int n, Engine h) {
        int i = 0;
        // The first cell whose end reaches x. Past the last cell, the last cell is used.
        while (i < n - 1 && h.posX > cellEnd(row[i])) {
            i++;
        }
        h.rowCells = row;
        h.cellCount = n;
        h.cellIndex = i;
        h.currentCell = row[i];
    }

    /**
     * Into the next cell: the end of the row stops him, a cell that stopped him short of the edge
     * on the ground keeps him at the margin; off a higher edge he falls, off a ramp he flies.
     */
    public static void enterCell(byte how, int i, Engine h) {
        Cell from = h.currentCell;
        if (i < 0) {
            h.velX = 0;
            return;
        }
        // On the ground and more than one pixel short of the edge, he is held margin from it
        // instead of moving on.
        if (h.state < 2 && distanceToEdge(h.posX, h.direction, h.cellIndex, h.rowCells, h.cellCount) > 256) {
            h.posX = h.direction > 0 ? cellEnd(from) - h.margin : from.start + h.margin;
            return;
        }
        h.cellIndex = i;
        h.currentCell = h.rowCells[i];
        // Ground below his feet one unit ahead makes him fall. Leaving a ramp that rises his way
        // (3 right, 4 left) launches him at 3/4 of JUMP.
        if ((h.state == 0 || h.state == 1) && groundY(h.posX + h.direction, h.currentCell) < h.posY) {
            fall(h);
            if (from.type == (h.direction > 0 ? 3 : 4)) {
                h.velY = JUMP * 3 / 4;
            }
        }
    }

    public static boolean moveToCell(int distance, byte dir, Engine h) {
        int i = nextCell(dir, h.cellIndex, h.cellCount);
        if (i >= 0) {
            enterCell((byte) 0, i, h);
        }
        return i >= 0;
    }

    static void fall(Engine h) {
        h.state = 2;
        h.inAir = true;
        h.airState = h.time;
        h.airTime = 0;
        h.airLimit = 0;
    }

    public static void resetMotion(Engine h) {
        h.velX = h.velY = 0;
        h.boost = h.drift = h.delay = 0;
        h.action = 0;
    }

    public static void applyBoost(int ms, Engine h) {
        h.boost -= ms;
        if (h.boost <= 0) {
            h.boost = 0;
            h.action = 0;
        }
        if (h.velX != 0) {
            h.velX = h.direction * (h.boost > 0 ? DASH : RUN);
        }
    }

    public static void applyDrift(int ms, Engine h) {
        // Drift is per 1024 ms: drift 1024 over 16 ms moves 16 units.
        h.posX += h.drift * ms >> 10;
    }

    public static void applyGravity(int ms, Engine h) {
        // 16 ms adds 4400 downward units. Falling speed is capped at twice JUMP.
        h.velY = Math.max(h.velY - (GRAVITY * ms >> 10), -2 * JUMP);
    }

    public static int fallSpeed(Engine h) {
        // As a 16.16 fraction of JUMP: falling at JUMP gives 65536, and rising gives 0.
        return (int) ((h.velY < 0 ? -h.velY : 0) * 65536L / JUMP);
    }

    /** On the ground he keeps to its line; past a lower edge he falls. */
    public static void animate(int ms, Engine h) {
        if (h.state == 0 || h.state == 1) {
            int g = groundY(h.posX, h.currentCell);
            // A tolerance of 2 units keeps rounding on slopes from starting a fall. Ground above
            // him lifts him up onto it.
            if (g < h.posY - 2) {
                fall(h);
            } else {
                h.posY = g;
                h.velY = 0;
            }
        }
    }

    /** In the air: a trick is done once its time is up. */
    public static void updateAir(Engine h) {
        h.airTime = h.time - h.airState;
        if (h.action == 11 && h.airTime >= h.airLimit) {
            h.action = 0;
            // a wipeout began the row of tricks anew
            h.comboAt = Math.min(h.comboAt, h.combo);
            h.combo++;
            h.streak++;
            // Example: combo 5 gives multiplier 2, so the trick scores 100.
            h.multiplier = 1 + h.combo / 3;
            h.variant = 1;
            h.score += 50 * h.multiplier;
        }
    }

    /** A trick not yet done when he lands only counts in water. */
    public static void landOn(Cell c, Engine h) {
        if (c.type == 5) {
            // Ends the trick now, so it scores.
            h.airLimit = h.airTime;
            updateAir(h);
        }
    }

    /** A wall moved into in the air throws him back at half his speed. */
    public static void bump(Engine h) {
        h.direction = (byte) -h.direction;
        // Integer division truncates toward zero.
        h.velX = -h.velX / 2;
    }

    /** A crash: he sinks, sliding on at half speed till flat ground takes him. */
    public static void drop(Engine h) {
        h.velX = h.direction * RUN / 2;
        h.state = 5;
        h.action = 0;
        h.boost = 0;
        h.inAir = true;
    }

    /** A hard landing on a ramp: he is put down on it and gets up after the recovery time. */
    public static void startRecovery(Engine h) {
        h.state = 4;
        h.velX = h.velY = 0;
        h.posY = groundY(h.posX, h.currentCell);
    }

    public static boolean canRespawn(Engine h) {
        return h.health > 0;
    }

    public static void respawn(Engine h) {
        resetMotion(h);
        h.state = 8;
    }

    /** Out of energy after a hard landing: the run starts again from the row's start. */
    public static void gameOver(Engine h) {
        h.resetting = true;
        h.health = h.maxHealth;
    }

    public static void letGo(Engine h) {
        h.hanging = false;
    }

    public static void unlatch(Engine h) {
        h.latched = false;
    }

    public static void refreshPose(Engine h) {
        h.poseAt = h.time;
    }

    public static boolean splash(boolean start, Engine w) {
        if (start) {
            w.splashing = true;
            playEffect((byte) 6, w.hero);
        }
        return w.splashing;
    }

    public static void resetAvatar(Engine w) {
        w.splashing = false;
    }

    /**
     * After each move: the far side of a gap stops him below its top, the pit takes him, and
     * the current level's markers are reached (rule 6 also picks one up).
     */
    public static void syncAvatar(int oldX, int oldY, Engine w) {
        Engine h = w.hero;
        Cell c = h.currentCell;
        boolean in = h.posX >= c.start && h.posX <= cellEnd(c);
        // Entering a cell from outside its span while lower than its ground by more than reach
        // puts him back where he was.
        if (in && (oldX < c.start || oldX > cellEnd(c)) && h.posY < groundY(h.posX, c) - h.reach) {
            h.posX = oldX;
            h.velX = 0;
        }
        // More than half of PIT below the row's line while airborne is a crash.
        if (h.state == 2 && h.posY < c.row * ROW - PIT / 2) {
            drop(h);
        }
        Level l = currentLevel(w);
        // Markers are in pixels and the hero in 1/256 pixel. Both ends count, and each marker is
        // taken only once.
        int x = h.posX >> 8;
        for (int i = 0; l != null && i < l.ruleCount; i++) {
            Rule r = l.rules[i];
            Cell m = r.cells == null ? null : r.cells[0];
            if (m != null && m.visible && x >= m.start && x <= m.start + m.length) {
                m.visible = false;
                if (r.type == 6) {
                    h.pickups++;
                    h.pickupValue = r.value;
                    h.score += r.value;
                }
            }
        }
    }

    /** The actor follows the hero: place, facing (state 1 left), pose frames, shield bubble. */
    public static void tick(int now, int step, Widget a) {
        Engine h = a.engine;
        a.state = (byte) (h.direction < 0 ? 1 : 0);
        // Widgets draw y downward, so the pixel height is negated and the actor's height taken off
        // to set his feet on the line: posY 96 * 256 gives y = -96 - height.
        a.posX = (short) ((h.posX >> 8) - a.width / 2);
        a.posY = (short) (-(h.posY >> 8) - a.height);
        // -1 hides the bubble.
        a.bubbleY = (short) (isShielded(h) ? a.height : -1);
        // Pose 0 stands, 1 runs, 2 is airborne, and 3 covers states 3-7. Each pose owns a 1000 ms
        // stretch of the frame track.
        int pose = h.state == 2 ? 2 : h.state > 2 && h.state < 8 ? 3 : h.velX != 0 ? 1 : 0;
        for (int i = 0; i < 7; i++) {
            a.animations[i].render(pose * 1000 + (h.time - h.poseAt) % 1000, 0);
        }
    }

    /** The view keeps the actor at three quarters of its height, inside the level's area. */
    public static void follow(int step, Engine cam) {
        Widget a = cam.actor, v = cam.view, r = cam.area;
        // Example: view 176 wide, area from 0 and 600 wide, actor centre at 100 gives scrollX 12.
        cam.scrollX = (short) clamp(a.posX + a.width / 2 - v.width / 2, r.posX, r.posX + r.width - v.width);
        cam.scrollBase = (short) clamp(a.posY + a.height - v.height * 3 / 4, r.posY, r.posY + r.height - v.height);
    }
}

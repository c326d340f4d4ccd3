package testkit;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts a MIDlet in MicroEmulator headless, as the host does, and drives it like a player. */
public final class Midp {

    private Midp() {
    }

    /**
     * Static, so only the first start() in a JVM clears the stores.
     */
    private static boolean started;

    /**
     * Starts the MIDlet and waits for its first screen. Record stores are files under user.home:
     * the first start in a JVM clears them, a later start (a restart) finds what was stored.
     * Options go to the host before the class, e.g. "--propertiesjad", "X.jad".
     */
    public static MIDlet start(final String midletClass, final String... options) {
        if (!started) {
            started = true;
            File[] stores = new File(System.getProperty("user.home"), ".microemulator").listFiles();
            // Each subfolder holds one suite's stores. Only the files in it are deleted; the
            // folders stay.
            for (File suite : stores == null ? new File[0] : stores) {
                for (File f : suite.listFiles()) {
                    f.delete();
                }
            }
        }
        // --rms file keeps record stores as files, which the clearing above and any restart rely
        // on.
        List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "file"));
        args.addAll(Arrays.asList(options));
        args.add(midletClass);
        // A daemon thread, so the host never keeps the JVM alive after the tests.
        Thread t = new Thread(() -> Headless.main(args.toArray(new String[0])));
        t.setDaemon(true);
        t.start();
        // Checks the class name, so a MIDlet still current from an earlier start is not taken for
        // this one.
        await("MIDlet " + midletClass + " shows a screen", 20000,
                () -> MIDletBridge.getCurrentMIDlet() != null && midlet().getClass().getName().equals(midletClass)
                        && display() != null && display().getCurrent() != null);
        return midlet();
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display() {
        MIDlet m = midlet();
        // null while no MIDlet or access is registered. current() then throws, which await treats
        // as not ready yet.
        return m == null || MIDletBridge.getMIDletAccess(m) == null ? null
                : MIDletBridge.getMIDletAccess(m).getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the host's event queue has run everything put in before this call. */
    public static void sync() {
        MIDlet m = midlet();
        // A destroyed MIDlet's queue would never run the marker, so this returns at once.
        if (destroyed(m)) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch opening means all of
        // them have been handled.
        Display.getDisplay(m).callSerially(done::countDown);
        try {
            for (int i = 0; !done.await(50, TimeUnit.MILLISECONDS); i++) {
                if (destroyed(m)) {
                    return;
                }
                // 200 waits of 50 ms, about 10 s, before the queue counts as stuck.
                if (i == 200) {
                    throw new AssertionError("event queue stuck");
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key, then waits for the host to deliver both. */
    public static void key(int code) {
        DisplayAccess d = display();
        d.keyPressed(code);
        d.keyReleased(code);
        sync();
    }

    /** Presses the keys of a string of digits, '*' and '#'. */
    public static void type(String keys) {
        for (char c : keys.toCharArray()) {
            // A char goes in as its code. For example, '5' is 53, MIDP's KEY_NUM5.
            key(c);
        }
    }

    /** Holds a key down (key states, repeats) until release. */
    public static void press(int code) {
        display().keyPressed(code);
        sync();
    }

    public static void release(int code) {
        display().keyReleased(code);
        sync();
    }

    /** The commands of the shown screen, in the order they were added. */
    @SuppressWarnings("unchecked")
    public static List<Command> commands() {
        // getCommands is not public, so it is called reflectively. The copy keeps later changes to
        // the screen out of the caller's loop.
        return new ArrayList<>((Vector<Command>) call(current(), Displayable.class, "getCommands"));
    }

    /** Fires the command of the shown screen whose label is given. */
    public static void command(String label) {
        for (Command c : commands()) {
            if (c.getLabel().equals(label)) {
                display().commandAction(c, current());
                sync();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    /** Paints the shown screen into a fresh image, recording the text it draws. */
    public static Screen paint() {
        Displayable d = current();
        // Paints the current screen into an offscreen image of its size; the display is not
        // touched.
        Image img = Image.createImage(d.getWidth(), d.getHeight());
        Recorder g = new Recorder(img.getGraphics());
        display().paint(g);
        return new Screen(img, g.texts);
    }

    /** Waits up to ms for the condition, failing with the reason if it never holds. */
    public static void await(String what, long ms, BooleanSupplier ok) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                // The condition is evaluated at least once, even for ms 0. It is evaluated once
                // more after the deadline passes, before the timeout fails.
                if (ok.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not ready yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            sleep(20);
        }
    }

    /** Waits until the painted screen shows the text. */
    public static Screen awaitText(String text, long ms) {
        final Screen[] last = new Screen[1];
        // Keeps the screen that matched, so the caller gets it without painting again.
        await("text \"" + text + "\"", ms, () -> (last[0] = paint()).has(text));
        return last[0];
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** True once the MIDlet has called notifyDestroyed (or was destroyed by the host). */
    public static boolean destroyed(MIDlet m) {
        return MIDletBridge.getMIDletContext(m) == null;
    }

    /** Reads a field of any visibility, from the object's class or a superclass. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name) {
        try {
            // A Class argument reads a static field of that class.
            Field f = field(o instanceof Class ? (Class<?>) o : o.getClass(), name);
            return (T) f.get(o instanceof Class ? null : o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a field of any visibility. */
    public static void set(Object o, String name, Object value) {
        try {
            // As in get: a Class argument writes a static field.
            field(o instanceof Class ? (Class<?>) o : o.getClass(), name).set(o instanceof Class ? null : o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of any visibility with no arguments. */
    public static Object call(Object o, Class<?> cls, String name) {
        try {
            // Only methods declared in cls itself are found, not inherited ones; hence callers
            // pass the class.
            Method m = cls.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        // Walks up to Object. The first class that declares the name wins, so a subclass field
        // hides a superclass field of the same name.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + c);
    }

    /** A painted frame: its pixels and the strings drawn into it. */
    public static final class Screen {
        public final Image image;
        public final List<String> texts;

        Screen(Image image, List<String> texts) {
            this.image = image;
            this.texts = texts;
        }

        public boolean has(String text) {
            for (String t : texts) {
                if (t.contains(text)) {
                    return true;
                }
            }
            return false;
        }

        public String all() {
            return String.join("\n", texts);
        }

        public int rgb(int x, int y) {
            int[] p = new int[1];
            image.getRGB(p, 0, 1, x, y, 1, 1);
            // Alpha is masked off, so compare against 0xRRGGBB.
            return p[0] & 0xFFFFFF;
        }

        public String toString() {
            return texts.toString();
        }
    }

    /** A Graphics that draws into another and keeps the text it is asked to draw. */
    static final class Recorder extends Graphics {
        final Graphics g;
        final List<String> texts = new ArrayList<>();

        Recorder(Graphics g) {
            this.g = g;
        }

        public void drawString(String s, int x, int y, int a) {
            texts.add(s);
            g.drawString(s, x, y, a);
        }

        public void drawSubstring(String s, int o, int l, int x, int y, int a) {
            // Records only the part that is drawn, not the whole string.
            texts.add(s.substring(o, o + l));
            g.drawSubstring(s, o, l, x, y, a);
        }

        public void drawChars(char[] c, int o, int l, int x, int y, int a) {
            texts.add(new String(c, o, l));
            g.drawChars(c, o, l, x, y, a);
        }

        public void drawChar(char c, int x, int y, int a) {
            texts.add(String.valueOf(c));
            g.drawChar(c, x, y, a);
        }

        public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
        public void drawArc(int x, int y, int w, int h, int s, int e) { g.drawArc(x, y, w, h, s, e); }
        public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
        public void drawLine(int a, int b, int c, int d) { g.drawLine(a, b, c, d); }
        public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
        public void fillArc(int x, int y, int w, int h, int s, int e) { g.fillArc(x, y, w, h, s, e); }
        public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
        public int getBlueComponent() { return g.getBlueComponent(); }
        public int getClipHeight() { return g.getClipHeight(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getColor() { return g.getColor(); }
        public javax.microedition.lcdui.Font getFont() { return g.getFont(); }
        public int getGrayScale() { return g.getGrayScale(); }
        public int getGreenComponent() { return g.getGreenComponent(); }
        public int getRedComponent() { return g.getRedComponent(); }
        public int getStrokeStyle() { return g.getStrokeStyle(); }
        public int getTranslateX() { return g.getTranslateX(); }
        public int getTranslateY() { return g.getTranslateY(); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public void setColor(int c) { g.setColor(c); }
        public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
        public void setFont(javax.microedition.lcdui.Font f) { g.setFont(f); }
        public void setGrayScale(int v) { g.setGrayScale(v); }
        public void setStrokeStyle(int s) { g.setStrokeStyle(s); }
        public void translate(int x, int y) { g.translate(x, y); }
        public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { g.drawRegion(i, sx, sy, w, h, t, x, y, a); }
        public void drawRGB(int[] d, int o, int sl, int x, int y, int w, int h, boolean al) { g.drawRGB(d, o, sl, x, y, w, h, al); }
        public void fillTriangle(int a, int b, int c, int d, int e, int f) { g.fillTriangle(a, b, c, d, e, f); }
        public void copyArea(int a, int b, int c, int d, int e, int f, int an) { g.copyArea(a, b, c, d, e, f, an); }
        public int getDisplayColor(int c) { return g.getDisplayColor(c); }
    }
}

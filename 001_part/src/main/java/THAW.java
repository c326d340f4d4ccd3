/*
 * Runs the MIDlet lifecycle around one worker thread. The first start builds the root record, the
 * canvas and the main screen, then starts the thread. Later starts and pauses send lifecycle event
 * codes to Engine. Every 50 ms the thread drains eventQueue under Engine.lock and handles key,
 * tick, pause and resume events. While running, it advances the game by elapsed time with paused
 * spans left out, repaints, and reloads each pending record queued on Engine.root.list from its
 * owner's mirror. commandAction takes the level chosen on a form and wakes whatever waits on
 * Engine.levelTable.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class THAW extends MIDlet implements Runnable, CommandListener {
    /**
     * Each entry packs the event type in its high 32 bits and its data in the low 32 bits. For
     * example, type 1 with data 5 is (1L << 32) | 5. queueCount gives how many entries are valid,
     * starting at index 0.
     */
    public long[] eventQueue = new long[8];
    public int queueCount;
    public long startTime;
    /**
     * This is read by the worker thread. It is cleared by a pause event and set again by a resume
     * event.
     */
    public volatile boolean running = true;
    public boolean initialized;
    public boolean paused;
    public volatile boolean destroyed;
    public boolean suspended;
    public boolean playing;
    public long pauseTime;
    public boolean resumed;
    public int state = 0;
    public int lastIndex = -1;

    public Thread thread;
    public boolean exiting;

    public THAW() {
        // While initialized is true, startGame may start the thread and pauseApp does nothing. run
        // clears it once the game screen is showing.
        initialized = true;
        Engine.midlet = this;
    }

    public final void startApp() {
        startGame();
    }

    public final void startGame() {
        // Only the first call, made before any thread exists, builds the root and screens. Later
        // calls made while suspended or playing send event code 4, the code the run loop handles
        // as resume.
        if (thread == null && initialized) {
            startTime = System.currentTimeMillis();
            thread = new Thread(this);
            // The root is kind 8, so it has the list Vector that run flushes on each pass.
            Engine.root = new ChunkRef(8);
            Engine.root.owner = this;
            Engine.canvas = null;
            Engine.canvas = new PaintCanvas(new int[] {176, 208, 24});
            if (Engine.canvas != null) {
            }
            Engine.mainScreen = new MainScreen();
            thread.start();
        }
        else if (suspended || playing) {
            Engine.sendEvent(-1, 4, this);
        }
    }

    public final void pauseApp() {
        // A pause is noted only after run has started, while not already paused by event 2 and not
        // destroyed.
        if (!playing && !initialized && !destroyed) {
            paused = true;
            Engine.sendEvent(-1, 2, this);
        }
    }

    public final void destroyApp(boolean cond) {
        // The guard turns repeat calls into no-ops. Setting destroyed also ends the run loop.
        if (!destroyed) {
            destroyed = true;
            Engine.mainScreen.reset();
        }
    }

    public void run() {
        Engine.gameScreen = new GameScreen2();
        Engine.ready = true;
        Display.getDisplay(this).setCurrent(Engine.gameScreen);
        initialized = false;

        while (!destroyed) {
            try {
                Thread.sleep(50L);
            }
            catch (Exception e) {}

            synchronized (Engine.lock) {
                // Draining stops early when Engine.yielding is set. The flag is cleared
                // afterwards, so any events left wait for the next pass.
                while (queueCount > 0 && !Engine.yielding) {
                    int data;
                    int type;
                    synchronized (eventQueue) {
                        long event = eventQueue[0];
                        data = (int)(event & 0xFFFFFFFFL);
                        type = (int)(event >> 32);

                        // Shifts the remaining entries down by one slot. With a single entry, the
                        // decrement alone empties the queue.
                        if (queueCount > 1)
                            for (int i = 0; i < 7; i++)
                                eventQueue[i] = eventQueue[i + 1];
                        queueCount--;
                    }
                    switch (type) {
                        case 0:
                            Engine.dispatchKey(data, Engine.gameScreen);
                            break;
                        case 1:
                            Engine.dispatchTick(data, Engine.gameScreen);
                            break;
                        case 2: {
                            suspended = false;
                            playing = true;
                            running = false;
                            // Only the first pause time is kept, so a repeated pause does not move
                            // it.
                            if (pauseTime == 0L) {
                                pauseTime = System.currentTimeMillis();
                            }
                            Widget w = Engine.root.handler;
                            Engine.refresh(w);
                            Engine.relayout(true, w);
                            w.mode = 2;
                            paused = true;
                            break;
                        }
                        case 4: {
                            resumed = false;
                            if (playing) {
                                Widget w;
                                if (pauseTime != 0L) {
                                    // Moves startTime forward by the paused span so elapsed time
                                    // carries on from where it stopped. For example, start 1000,
                                    // pause at 5000 and resume at 8000 give start 4000, so elapsed
                                    // is 4000 both at the pause and at the resume.
                                    startTime += System.currentTimeMillis() - pauseTime;
                                    pauseTime = 0L;
                                } else {
                                    startTime = System.currentTimeMillis();
                                }
                                Engine.refresh(Engine.root.handler);
                                w = Engine.root.handler;
                                Engine.refresh(w);
                                Engine.relayout(false, w);
                                w.mode = 0;
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {
                                }
                                playing = false;
                                running = true;
                            }
                            break;
                        }
                    }
                }
                Engine.yielding = false;
            }

            if (running) {
                synchronized (Engine.lock) {
                    long elapsed;
                    // While pauseTime is set, elapsed time stays frozen at the moment of the
                    // pause.
                    if (pauseTime != 0L) {
                        elapsed = pauseTime - startTime;
                    } else {
                        elapsed = System.currentTimeMillis() - startTime;
                    }
                    Engine.tick(elapsed, Engine.gameScreen);
                }

                // A destroy during the tick ends the thread before any repaint.
                if (destroyed)
                    return;

                if (Engine.ready) {
                    // Repaints only when the root handler is focusable. serviceRepaints blocks
                    // until the pending paint is done.
                    if (Engine.root.handler.focusable) {
                        Engine.gameScreen.repaint();
                        Engine.gameScreen.serviceRepaints();
                    }
                }

                synchronized (Engine.lock) {
                    // For each pending record, the owner's mirror is opened from nameRef when
                    // missing. It is moved to the offset at index ref.length and copied into ref,
                    // which is then marked clean. The list is emptied afterwards.
                    Vector pending = Engine.root.list;
                    for (int idx = 0; idx < pending.size(); idx++) {
                        ChunkRef ref = (ChunkRef) pending.elementAt(idx);
                        ChunkRef owner = ref.target;

                        if (owner.mirror == null) {
                            owner.mirror = new ChunkRef(owner.nameRef, 10);
                        }

                        int key = owner.offsets[ref.length];
                        ChunkRef mirror = owner.mirror;
                        Engine.fixup(key, mirror);
                        Engine.copyInto(mirror, ref);
                        ref.dirty = false;
                    }
                    pending.setSize(0);
                }
            }
        }
    }

    public void commandAction(Command cmd, Displayable scr) {
        // Expects the form's first item to be a ChoiceGroup. The selected index is mapped through
        // row 0 of levelTable, the game screen is shown again, and one thread waiting on
        // levelTable is woken.
        Form f = (Form) scr;
        ChoiceGroup cg = (ChoiceGroup) f.get(0);
        int idx = cg.getSelectedIndex();
        Engine.selectedLevel = Engine.levelTable[0][idx];
        Display.getDisplay(this).setCurrent(Engine.gameScreen);
        synchronized (Engine.levelTable) {
            Engine.levelTable.notify();
        }
    }
}

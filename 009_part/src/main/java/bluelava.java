/*
 * Runs the MIDlet. It keeps a stack of screens with the current one at index 0, and a name
 * registry that the show, resume, replace and reset transitions look screens up in. Each
 * transition runs onUpdate, onReset and dispose hooks on the leaving screen and onEnd, onStart and
 * onShow on the arriving one. Key events are turned into action codes by keyToAction and offered
 * to screens from the top down until one returns true. The class also owns the soft-key commands
 * bound to screens, a shared ticking timer, a back-buffer image with a bouncing progress cursor,
 * and settings persistence in record 1 of the "prefs" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class bluelava extends MIDlet {

   /**
    * DIR_NONE and DIR_UP share the value 0, so a test against one also matches the other.
    */
   public static final int DIR_NONE  = 0;
   public static final int DIR_UP    = 0;
   public static final int DIR_DOWN  = 1;
   public static final int DIR_LEFT  = 2;
   public static final int DIR_RIGHT = 3;
   public static final int DIR_FIRE  = 4;

   public static AppStarter settings;
   public static MIDlet midlet;
   public static bluelava  instance;

   static GameCanvas  canvas;
   /**
    * Maps a name to a screen registered with register(). The transition methods look screens up
    * here.
    */
   static Hashtable   screensByName;
   /**
    * Index 0 is the current, topmost screen. Deeper entries are screens shown earlier and not yet
    * popped.
    */
   static Vector      screenStack;
   /**
    * Holds every MenuCommand. Only those bound to the current screen are attached to the canvas at
    * any time.
    */
   static Vector      commands;
   static Timer       timer;
   /**
    * Counts startTimer calls not yet matched by stopTimer. The Timer exists only while this is
    * above zero.
    */
   static int         timerUsers;
   /**
    * A screen-sized image drawn when no screen is on the stack. Screens whose finished flag is set
    * paint into it during transitions.
    */
   static Image       backBuffer;
   boolean            paused = false;

   /**
    * State of a progress bar of 8 cells with one highlighted cell bouncing back and forth.
    */
   static int   cursorPos;
   static int   cellWidth;
   static int   cellOffsetX;
   static int   cursorY;
   static int   cursorDir;
   static boolean cursorVisible;
   static int   screenHeight;
   static int   screenWidth;

   static class MenuCommand extends Command {
      public String targetName;
      public BaseScreen screen;
      public int action;

      public MenuCommand(String text, String targetName, int priority, int actionId, BaseScreen owner) {
         super(text, Command.SCREEN, priority);
         this.targetName = targetName;
         screen = owner;
         action = actionId;
      }

   }

   /************************************************************
    * Main screen canvas.
    ***********************************************************/

   static class GameCanvas extends Canvas implements CommandListener {

      boolean  needsRepaint;

      public GameCanvas() {
         super();
         setFullScreenMode(true);
         // The back buffer is created from these values, so it is 22 pixels taller than the height
         // reported here.
         screenHeight = getHeight() + 22;
         screenWidth = getWidth();
      }

      public void paint(Graphics g) {
         try {
            // A full repaint starts at the first screen from the top whose finished flag is set,
            // or at the bottom screen. It paints back to front. Example: with stack [A,
            // B(finished), C] it paints B, then A. An empty stack throws here, and the exception
            // is printed.
            if (needsRepaint) {
               needsRepaint = false;
               int size = screenStack.size();
               int firstVisible = 0;
               while (firstVisible < size - 1) {
                  BaseScreen screen = (BaseScreen)screenStack.elementAt(firstVisible);
                  if (screen.finished) break;
                  ++firstVisible;
               }

               for (int i = firstVisible; i >= 0; --i) {
                  BaseScreen screen = (BaseScreen)screenStack.elementAt(i);
                  screen.paint(g, true);
               }

            }else {
               // A plain repaint draws only the top screen, without its background.
               BaseScreen screen = currentScreen();
               if (screen != null) {
                  screen.paint(g, false);
               }else {
                  g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                  paintCursor(g);
               }
            }

         }catch (Exception e) {
            e.printStackTrace();
         }
      }

      /**
       * Repeated keys reach screens through onCommand rather than keyPressed, again top-down until
       * one claims the action.
       */
      protected void keyRepeated(int keyCode) {
         int action = keyToAction(keyCode);
         if (action == 0) return;

         int size = screenStack.size();
         for (int i = 0; i < size; ++i) {
            BaseScreen screen = (BaseScreen)screenStack.elementAt(i);
            if (screen.onCommand(action)) break;
         }
      }

      protected void keyPressed(int keyCode) {
         int action = keyToAction(keyCode);
         if (action == 0) return;

         int size = screenStack.size();
         for (int i = 0; i < size; ++i) {
            BaseScreen screen = (BaseScreen)screenStack.elementAt(i);
            if (screen.keyPressed(action)) break;
         }
      }

      protected void keyReleased(int keyCode) {
         int action = keyToAction(keyCode);
         if (action == 0) return;

         int size = screenStack.size();
         for (int i = 0; i < size; ++i) {
            BaseScreen screen = (BaseScreen)screenStack.elementAt(i);
            if (screen.keyReleased(action)) break;
         }
      }

      protected void showNotify() {
         instance.resumeIfPaused();
      }

      protected void hideNotify() {
      }

      public void commandAction(Command cmd, Displayable d) {
         // The cast requires every command on the canvas to be a MenuCommand. Actions: 0 replaces,
         // 1 pushes, 2 pops, 3 resets to the named screen, and 4 sends action 22 as a key press.
         MenuCommand c = (MenuCommand)cmd;
         switch (c.action) {
         case 0: bluelava.replace(c.targetName, null); break;
         case 1: bluelava.show(c.targetName, null); break;
         case 2: bluelava.resume(); break;
         case 3: bluelava.reset(c.targetName, null); break;
         case 4:
            int size = screenStack.size();
            for (int i = 0; i < size; ++i) {
               BaseScreen screen = (BaseScreen)screenStack.elementAt(i);
               if (screen.keyPressed(22)) break;
            }
            break;
         }
      }
   }

   static class TickTask extends TimerTask {
      public void run() {
         // Fires every 200 ms after a 200 ms delay on the Timer thread. Each tick calls canPause
         // on screens from the top down until one returns true.
         if (timerUsers <= 0) return;

         int size = screenStack.size();
         for (int i = 0; i < size; ++i) {
            BaseScreen screen = (BaseScreen)screenStack.elementAt(i);
            if (screen.canPause()) break;
         }
      }
   }

   public bluelava() {
      midlet = this;
      instance = this;
      timerUsers = 0;
      screensByName = new Hashtable();
      screenStack = new Vector();
      commands = new Vector();
      settings = new AppStarter();
   }

   protected void startApp() throws MIDletStateChangeException {
      // A MIDlet can be restarted after pauseApp, so setup runs only on first launch. The canvas
      // must exist before the back buffer because its constructor sets screenWidth and
      // screenHeight.
      if (paused) {
         resumeIfPaused();
      }else {
         Strings.loadLocalizedStrings(this);
         Display d = Display.getDisplay(this);
         canvas = new GameCanvas();
         d.setCurrent(canvas);
         backBuffer = Image.createImage(screenWidth, screenHeight);
         settings.run();
      }
   }

   protected void pauseApp() {
      // The guard stops repeated pause calls from running onPause or notifyPaused twice. Any
      // failure, including an empty stack, is printed and the pause still completes.
      if (instance.paused) return;
      instance.paused = true;

      try {
         SoundManager.stopIfMuted();
         BaseScreen current = (BaseScreen)screenStack.firstElement();
         current.onPause();
      }catch (Exception e) {
         e.printStackTrace();
      }
      notifyPaused();
   }

   void resumeIfPaused() {
      // Only a paused app is resumed. The top screen's onHide runs and a full repaint is
      // requested. An empty stack is printed and the paused flag is still cleared.
      if (instance.paused == false) return;

      try {
         BaseScreen current = (BaseScreen)screenStack.firstElement();
         current.onHide();
         requestRepaint();
      }catch (NoSuchElementException e) {
         e.printStackTrace();
      }

      instance.paused = false;
   }

   protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      // Settings are saved before the display is detached and the sounds are cleared.
      SoundManager.releasePlayer("music");
      savePrefs();
      Display d = Display.getDisplay(this);
      d.setCurrent(null);
      SoundManager.clearSounds();
      notifyDestroyed();
   }

   public static BaseScreen currentScreen() {
      // Returns null while the stack is empty.
      try {
         return (BaseScreen)screenStack.firstElement();
      }catch (NoSuchElementException e) {
         return null;
      }
   }

   public static boolean isCurrent(String name) {
      try {
         // Returns false on an empty stack. An unregistered name gives null, which is compared
         // with the top screen.
         BaseScreen screen = (BaseScreen)screensByName.get(name);
         return screen == screenStack.firstElement();
      }catch (NoSuchElementException e) {
         return false;
      }
   }

   public static void register(BaseScreen screen, String name) {
      // Registering a second screen under the same name replaces the first.
      screensByName.put(name, screen);
      // A screen receives its argument through onEnd each time it is shown.
   }

   /**
    * Pushes a screen. The leaving screen's commands are only detached, not dropped, so they come
    * back when it is on top again. Any failure on the leaving side, including an empty stack, is
    * ignored. If screenName is not registered, nothing is pushed, and the old screen stays on top
    * after its onUpdate and onReset have run.
    */
   public static synchronized void show(String screenName, Object arg) {
      try {
         BaseScreen current = (BaseScreen)screenStack.firstElement();
         current.onUpdate();
         removeScreenCommands();
         current.onReset();
      }catch (Exception e) {
      }

      BaseScreen next = (BaseScreen)screensByName.get(screenName);
      if (next != null) {
         next.onEnd(arg);
         next.onStart();
         screenStack.insertElementAt(next, 0);
         addScreenCommands();
         if (next.finished) {
            next.paintRegion(backBuffer.getGraphics(), canvas.getWidth(), canvas.getHeight());
         }
         next.onShow();
         // Uses canvas.repaint instead of requestRepaint, so needsRepaint is not set by this call.
         canvas.repaint();
      }
   }

   /**
    * Pops the top screen for good. Its commands are dropped from the list, and it is disposed and
    * garbage collected before the new top screen is started. Popping the last screen makes
    * firstElement throw, and that is swallowed with no screen started.
    */
   public static synchronized void resume() {
      try {
         BaseScreen current = (BaseScreen)screenStack.firstElement();
         current.onUpdate();
         // Read before removal. If the popped screen had finished set, the first finished screen
         // still on the stack repaints the back buffer.
         boolean refresh = current.finished;
         // Must run before removeElement because it acts on currentScreen().
         removeCommandsForScreen();
         screenStack.removeElement(current);
         current.onReset();
         current.dispose();
         System.gc();
         BaseScreen next = (BaseScreen)screenStack.firstElement();
         next.onStart();
         addScreenCommands();

         if (refresh) {
            int size = screenStack.size();
            for (int i = 0; i < size; ++i) {
               BaseScreen screen = (BaseScreen)screenStack.elementAt(i);
               if (screen.finished) {
                  screen.paintRegion(backBuffer.getGraphics(), canvas.getWidth(), canvas.getHeight());
                  break;
               }
            }
         }

         next.onShow();
         requestRepaint();
      }catch (Exception e) {
      }
   }

   /**
    * Pops the top screen with the same teardown as resume, then pushes the named screen the way
    * show does, with a full repaint.
    */
   public static synchronized void replace(String screenName, Object arg) {
      try {
         BaseScreen current = (BaseScreen)screenStack.firstElement();
         current.onUpdate();
         removeCommandsForScreen();
         screenStack.removeElement(current);
         current.onReset();
         current.dispose();
         System.gc();
      }catch (Exception e) {
      }

      BaseScreen next = (BaseScreen)screensByName.get(screenName);
      if (next != null) {
         next.onEnd(arg);
         next.onStart();
         screenStack.insertElementAt(next, 0);
         addScreenCommands();
         if (next.finished) {
            next.paintRegion(backBuffer.getGraphics(), canvas.getWidth(), canvas.getHeight());
         }
         next.onShow();
         requestRepaint();
      }
   }

   /**
    * Tears down every screen on the stack, top first, then pushes the named screen.
    */
   public static synchronized void reset(String screenName, Object arg) {
      try {
         while (screenStack.size() > 0) {
            BaseScreen current = (BaseScreen)screenStack.firstElement();
            current.onUpdate();
            removeCommandsForScreen();
            screenStack.removeElement(current);
            current.onReset();
            current.dispose();
         }
         System.gc();
      }catch (Exception e) {
      }

      BaseScreen next = (BaseScreen)screensByName.get(screenName);
      if (next != null) {
         next.onEnd(arg);
         next.onStart();
         screenStack.insertElementAt(next, 0);
         addScreenCommands();
         if (next.finished) {
            next.paintRegion(backBuffer.getGraphics(), canvas.getWidth(), canvas.getHeight());
         }
         next.onShow();
         requestRepaint();
      }
   }

   public static void startTimer() {
      // The first user creates the Timer. Example: two startTimer calls then one stopTimer keep it
      // running, and a second stopTimer cancels it.
      if (timerUsers == 0) {
         timer = new Timer();
         timer.schedule(new TickTask(), 200, 200);
      }
      timerUsers++;
   }

   public static void stopTimer() {
      // Calls beyond the number of startTimer calls are ignored, so the count never goes below
      // zero.
      if (timerUsers > 0) {
         timerUsers--;
         if (timerUsers <= 0) {
            timerUsers = 0;
            timer.cancel();
            timer = null;
         }
      }
   }

   public static void exit() {
      // Calls notifyDestroyed directly, so destroyApp's save and cleanup do not run on this path.
      midlet.notifyDestroyed();
   }

   // Maps a key code to the action code handled by the screens; 0 means no action.
   protected static int keyToAction(int key) {
      // Key codes are tested before game actions. Digits map to 10 plus the digit and star and
      // pound to 20 and 21. Codes -21, -7 and 22 give 24, and -20, -6 and 21 give 23. Example:
      // KEY_NUM5 gives 15.
      switch (key) {
      case Canvas.KEY_POUND:   return 21;
      case Canvas.KEY_STAR:    return 20;
      case Canvas.KEY_NUM0:    return 10;
      case Canvas.KEY_NUM1:    return 11;
      case Canvas.KEY_NUM2:    return 12;
      case Canvas.KEY_NUM3:    return 13;
      case Canvas.KEY_NUM4:    return 14;
      case Canvas.KEY_NUM5:    return 15;
      case Canvas.KEY_NUM6:    return 16;
      case Canvas.KEY_NUM7:    return 17;
      case Canvas.KEY_NUM8:    return 18;
      case Canvas.KEY_NUM9:    return 19;
      case -21:
      case -7:
      case 22:
                               return 24;
      case -20:
      case -6:
      case 21:
                               return 23;
      default:                 break;
      }

      // Only unmatched keys fall through to game actions: up 1, down 2, left 3, right 4, fire 5.
      switch (canvas.getGameAction(key)) {
      case Canvas.LEFT:        return 3;
      case Canvas.RIGHT:       return 4;
      case Canvas.UP:          return 1;
      case Canvas.DOWN:        return 2;
      case Canvas.FIRE:        return 5;
      default:                 break;
      }

      return 0;
   }

   public static void repaintNow() {
      // Paints synchronously through serviceRepaints. needsRepaint is left unchanged, so this
      // usually paints just the top screen.
      canvas.repaint();
      canvas.serviceRepaints();
   }

   public static void requestRepaint() {
      canvas.needsRepaint = true;
      // A plain repaint: the screen changes call this while they hold the class lock, which the
      // event thread and the timer may need before they paint.
      canvas.repaint();
   }

   public static void addMenuCommand(String text, int priority, int action, String targetName, String screenName) {
      // text is what the user sees; targetName names the screen that the action opens. Commands
      // bind to the screen registered under screenName, or to null if that name is unknown.
      MenuCommand cmd = new MenuCommand(text, targetName, priority, action, (BaseScreen)screensByName.get(screenName));
      // Stored commands are attached only by addScreenCommands, so they appear when their screen
      // next becomes current.
      commands.addElement(cmd);
   }

   static void addScreenCommands() {
      BaseScreen current = currentScreen();
      Enumeration e = commands.elements();
      while(e.hasMoreElements()) {
         MenuCommand cmd = (MenuCommand)e.nextElement();
         // Commands whose screen is null attach only while the stack is empty.
         if (cmd.screen == current) canvas.addCommand(cmd);
      }
   }

   static void removeScreenCommands() {
      BaseScreen current = currentScreen();
      Enumeration e = commands.elements();
      while(e.hasMoreElements()) {
         MenuCommand cmd = (MenuCommand)e.nextElement();
         // Detaches without dropping, so show can re-attach the same commands later.
         if (cmd.screen == current) canvas.removeCommand(cmd);
      }
   }

   static void removeCommandsForScreen() {
      BaseScreen current = currentScreen();
      // Walks backward so removing an element does not skip the next one.
      for (int i = commands.size() - 1; i >= 0; --i) {
         MenuCommand cmd = (MenuCommand)commands.elementAt(i);
         if (cmd.screen == current) {
            canvas.removeCommand(cmd);
            commands.removeElement(cmd);
         }
      }
   }

   public static void initCursor() {
      cursorPos = 0;
      cursorDir = 1;
      int width = getScreenWidth();
      // Splits the width minus a 4-pixel margin into 8 cells and centres them. Example: width 240
      // gives cellWidth 29 and cellOffsetX 4.
      cellWidth = (width - 4) / 8;
      cellOffsetX = (width - cellWidth * 8) / 2;
      cursorY = getScreenHeight() - 6;
      cursorVisible = true;
   }

   public static void stopCursor() {
      cursorVisible = false;
   }

   public static void updateCursor() {
      // Paints before advancing, so the frame shows the previous position.
      repaintNow();
      cursorPos += cursorDir;

      // Bounces without repeating the end cells: 0, 1, … 7, 6, … 0, 1.
      if (cursorPos >= 8) {
         cursorPos = 6;
         cursorDir = -1;
      }

      if (cursorPos < 0) {
         cursorPos = 1;
         cursorDir = 1;
      }
   }

   public static void paintCursor(Graphics g) {
      if (cursorVisible) {
         g.setColor(0x404080);
         // Draws the dark 8-cell track 3 pixels high, then the light highlighted cell over it.
         g.fillRect(cellOffsetX, cursorY, cellWidth<<3, 3);
         g.setColor(0xc0c0ff);
         g.fillRect(cellOffsetX + (cursorPos * cellWidth), cursorY, cellWidth, 3);
      }
   }

   static int getScreenWidth() {
      return canvas.getWidth();
   }

   static int getScreenHeight() {
      return canvas.getHeight();
   }

   public static void loadPrefs() {
      try {
         // Opening with true creates the store if it is absent. A missing record or unreadable
         // data falls back to settings.newGame, and the store is left open on that path.
         RecordStore currentRS = RecordStore.openRecordStore("prefs", true);
         byte[] msg = currentRS.getRecord(1);

         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(msg));
         settings.loadState(dis);
         dis.close();

         currentRS.closeRecordStore();
      }catch (Exception e) {
         settings.newGame();
      }
   }

   public static void savePrefs() {
      try {
         ByteArrayOutputStream data = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(data);
         settings.saveState(dos);
         dos.close();
         byte[] msg = data.toByteArray();

         RecordStore currentRS = RecordStore.openRecordStore("prefs", true);
         try {
            // A fresh store has no record 1. setRecord then throws InvalidRecordIDException, and
            // addRecord creates the record. Any other failure drops the save without notice.
            currentRS.setRecord(1, msg, 0, msg.length);
         } catch (InvalidRecordIDException e) {
            currentRS.addRecord(msg, 0, msg.length);
         }
         currentRS.closeRecordStore();
      }catch (Exception e) {
      }
   }

}

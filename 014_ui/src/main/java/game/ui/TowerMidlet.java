package game.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the splash and menu canvas, and holds the one game canvas that the menus
 * start and that returns to them through showMenu.
 */
public class TowerMidlet extends MIDlet {
    public static TowerMidlet instance;
    public static Display display;
    public static GameCanvas gameCanvas;
    private MenuCanvas menuCanvas;

    public TowerMidlet() {
        // Set in the constructor, so other classes can reach the MIDlet through instance.
        instance = this;
    }

    /**
     * Builds the screens on the first start only. The game canvas comes before the menu canvas,
     * whose soft keys and "Start Game" call it.
     */
    public void startApp() {
        // startApp runs again after a pause; menuCanvas marks the first start.
        if (menuCanvas == null) {
            display = Display.getDisplay(this);
            // Built before the menu canvas, whose constructor may use it.
            gameCanvas = new GameCanvas();
            menuCanvas = new MenuCanvas(this);
            display.setCurrent(menuCanvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /** Back to the main menu, with the screens that "Start Game" dropped built again. */
    public void showMenu() {
        menuCanvas.returnToMainMenu();
    }

    public void exitApp() {
        // Called by hand, since notifyDestroyed does not call destroyApp.
        destroyApp(true);
        notifyDestroyed();
    }
}

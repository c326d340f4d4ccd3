/*
 * Shows a centred splash logo, then runs the game's menu screens as a small state machine held in
 * the state field. The constructor starts a thread that waits three seconds, drops the logo and
 * pushes the main menu. After that, each command goes to commandAction, which reads the current
 * state, picks the next state and calls showScreen to put the matching List or Form on the
 * display. Starting a game stores the list indexes and releases the sub-screens, so
 * returnToMainMenu must rebuild them before any settings screen is shown again.
 */
package game.ui;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The canvas itself is only shown during the splash; its key handling forwards two key codes to
 * the game canvas.
 */
public class MenuCanvas extends FullCanvas implements Runnable, CommandListener {
    private Image logoImage;
    private final String[] mainMenuItems = {"Start Game", "Settings", "Instructions", "Exit"};
    private final String[] settingsItems = {"Vibration", "Sounds", "Back"};
    private final String[] toggleItems = {"On", "Off"};
    // 0 = splash, 1 = main menu, 2 = settings, 3 = instructions, 4 = vibration, 5 = sounds
    private int state = 0;
    Thread splashThread;
    TowerMidlet midlet;
    public List mainMenu;
    private List settingsMenu, vibrationMenu, soundMenu;
    private Form instructionsForm;
    private Command backCommand = new Command("Back", Command.BACK, 1);
    // [0] = vibration on, [1] = sounds on
    private boolean[] toggleStates = new boolean[2];
    public int settingsSelection = 0;
    public int vibrationSelection = 0;
    public int soundSelection = 0;

    public MenuCanvas(TowerMidlet midlet) {
        this.midlet = midlet;
        mainMenu = new List("Tower - Demo", Choice.IMPLICIT, mainMenuItems, null);
        mainMenu.setCommandListener(this);
        createMenus();
        // Both toggles start on, which matches the saved selections of 0, since index 0 of
        // toggleItems is "On".
        toggleStates[1] = toggleStates[0] = true;
        // If the logo fails to load, logoImage stays null and paint draws nothing, but the splash
        // still lasts the full delay.
        try { logoImage = Image.createImage("/img/logo.png"); } catch(Exception e) {}
        splashThread = new Thread(this);
        splashThread.start();
    }

    private void createMenus() {
        instructionsForm = new Form("Instructions");
        instructionsForm.append("This is a demo version of the Tower game. Only one level is available at this point.\n\nYour goal is to get to the top of the tower and kill the boss. You should avoid falling down into the water.\n" +
                "Keys:\nLEFT/RIGHT(4/6) - move left/right\nUP(2) - use an elevator or enter into a door\nOK(5) - fire.\n\n To get to the top of the tower you should kill red balls on your way.\n\n" +
                "If you have any questions concerning the licensing full version of the game, write us : licensing@gamestudio.example\n(C) GAMESTUDIO 2003");
        instructionsForm.addCommand(backCommand);
        instructionsForm.setCommandListener(this);

        settingsMenu = new List("Settings", Choice.IMPLICIT, settingsItems, null);
        // createMenus runs again from returnToMainMenu, so these calls bring back the indexes
        // stored by saveSelections rather than resetting to the top item.
        settingsMenu.setSelectedIndex(settingsSelection, true);
        settingsMenu.setCommandListener(this);

        vibrationMenu = new List("Vibration", Choice.IMPLICIT, toggleItems, null);
        vibrationMenu.setSelectedIndex(vibrationSelection, true);
        vibrationMenu.setCommandListener(this);

        soundMenu = new List("Sounds", Choice.IMPLICIT, toggleItems, null);
        soundMenu.setSelectedIndex(soundSelection, true);
        soundMenu.setCommandListener(this);
    }

    /**
     * Each index must be read before its list is set to null. Afterwards all sub-screens are null
     * until createMenus runs, so showScreen for states 2 to 5 would fail in between.
     */
    private void saveSelections() {
        instructionsForm = null;
        settingsSelection = settingsMenu.getSelectedIndex();
        settingsMenu = null;
        vibrationSelection = vibrationMenu.getSelectedIndex();
        vibrationMenu = null;
        soundSelection = soundMenu.getSelectedIndex();
        soundMenu = null;
    }

    public void returnToMainMenu() {
        createMenus();
        TowerMidlet.display.setCurrent(mainMenu);
    }

    public void paint(Graphics g) {
        if (state == 0 && logoImage != null)
            g.drawImage(logoImage, (getWidth() - logoImage.getWidth())/2, (getHeight() - logoImage.getHeight())/2, 0);
    }

    public void showScreen() {
        switch (state) {
            case 1:
                TowerMidlet.display.setCurrent(mainMenu);
                break;
            case 2:
                // Only the first two items are rewritten, so "Back" keeps its label; a false
                // toggleStates[0] gives "Vibration off".
                for (int i = 0; i < 2; i++) {
                    settingsMenu.set(i, settingsItems[i] + " " + (toggleStates[i] ? "on" : "off"), null);
                }
                TowerMidlet.display.setCurrent(settingsMenu);
                break;
            case 3:
                TowerMidlet.display.setCurrent(instructionsForm);
                break;
            case 4:
                TowerMidlet.display.setCurrent(vibrationMenu);
                break;
            case 5:
                TowerMidlet.display.setCurrent(soundMenu);
                break;
        }
    }

    public void commandAction(Command c, Displayable d) {
        switch (state) {
            case 1:
                // Only the implicit select action is acted on here. The instructions screen in
                // case 3 returns on any command, which in practice is its Back command.
                if (c == List.SELECT_COMMAND) {
                    int idx = mainMenu.getSelectedIndex();
                    if (idx == 0) {
                        // This runs before the game canvas is shown, so the settings lists are
                        // released while the game runs.
                        saveSelections();
                        TowerMidlet.gameCanvas.resetGame();
                        TowerMidlet.display.setCurrent(TowerMidlet.gameCanvas);
                    } else if (idx == 1) {
                        state = 2;
                        showScreen();
                    } else if (idx == 2) {
                        state = 3;
                        showScreen();
                    } else if (idx == 3) {
                        midlet.exitApp();
                    }
                }
                break;
            case 2:
                if (c == List.SELECT_COMMAND) {
                    int idx = settingsMenu.getSelectedIndex();
                    if (idx == 0) {
                        state = 4;
                    } else if (idx == 1) {
                        state = 5;
                    } else if (idx == 2) {
                        state = 1;
                    }
                    showScreen();
                }
                break;
            case 3:
                state = 1;
                showScreen();
                break;
            case 4:
                // Index 0 is "On", so choosing "Off" (index 1) stores false; any selection returns
                // to settings, where showScreen refreshes the labels.
                toggleStates[0] = (vibrationMenu.getSelectedIndex() == 0);
                state = 2;
                showScreen();
                break;
            case 5:
                toggleStates[1] = (soundMenu.getSelectedIndex() == 0);
                state = 2;
                showScreen();
                break;
        }
    }

    public void run() {
        // An interrupt only cuts the wait short; the menu is still shown.
        try { Thread.sleep(3000); } catch(Exception e) { }
        // Releasing the image also makes paint draw nothing if the canvas is repainted later.
        logoImage = null;
        state = 1;
        showScreen();
    }

    public void keyPressed(int keyCode) {
        // Only these two key codes do anything; every other key is ignored.
        if (keyCode == -6) {
            TowerMidlet.gameCanvas.goBack();
        } else if (keyCode == -7) {
            TowerMidlet.gameCanvas.togglePause();
        }
    }
}

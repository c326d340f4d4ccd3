/*
 * Runs the puzzle as a MIDlet. It builds the game canvas and a single text form, shows a splash
 * screen at start, and switches to the canvas when SplashDone is called. commandAction routes the
 * canvas menu (restart, next level, help, about, exit) and the form's Back command. Help and About
 * reuse the same form, replacing its text each time.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class TPuzzleMIDlet 
	extends MIDlet 
	implements CommandListener {

    Display fDisplay;
    TCanvas fCanvas;
    Ticker fTicker;
    Form fForm; 

    /**
     * The third argument is the priority; the device may use it to order the commands in its menu.
     */
    Command fRestartCommand = new Command("Restart",  Command.SCREEN, 30);
    Command fNextCommand = new Command("Next Level", Command.SCREEN, 40);
    Command fHelpCommand = new Command("Help", Command.HELP, 50);   
    Command fAboutCommand = new Command("About", Command.SCREEN, 60);   
    Command fBackCommand = new Command("Back", Command.BACK, 70);   
    Command fExitCommand = new Command("Exit", Command.EXIT, 80);
    Command fOkCommand = new Command("OK", Command.OK, 20);

    public TPuzzleMIDlet() {
        fDisplay = Display.getDisplay(this);
        fCanvas = new TCanvas(this);
        fTicker = new Ticker("");
        fForm = new Form("");
        fCanvas.addCommand(fRestartCommand);
        fCanvas.addCommand(fNextCommand);
        fCanvas.addCommand(fHelpCommand);   
        fCanvas.addCommand(fAboutCommand);   
        fCanvas.addCommand(fExitCommand);
        // The canvas and the form both report to commandAction below.
        fCanvas.setCommandListener(this);
        fForm.addCommand(fBackCommand);
        fForm.setCommandListener(this);
    }

    public void startApp() {
		// A new splash screen is built on every start or resume, and it is handed this MIDlet.
		fDisplay.setCurrent(new TSplashScreen(this));
	}

    public void pauseApp() {
	}

    public void destroyApp(boolean unconditional) {
	}
    
    /**
     * Resets the canvas colours and only then brings the game into view.
     */
    public void SplashDone() {
	   	fCanvas.Init();
		fDisplay.setCurrent(fCanvas);
    }

    public void commandAction(Command c, Displayable s) {
        if (c == fRestartCommand) {
            fCanvas.Restart();
        } else if (c == fOkCommand) {
              fDisplay.setCurrent(fCanvas);
        } else if (c == fExitCommand) {
              // destroyApp is called by hand here because notifyDestroyed does not call it.
              destroyApp(false);
              notifyDestroyed();
        } else if (c == fNextCommand) {
            // Advancing past level 6 wraps to level 1, since TBoard clamps the level.
            fCanvas.NextLevel();
			fDisplay.setCurrent(fCanvas);
        } else if (c == fHelpCommand) {
            fForm.setTitle("Правила");
            // Deleting the previous text first keeps the form at a single item, whichever screen
            // was shown before.
            if (fForm.size() > 0) fForm.delete(0);
            fForm.append("Цель игры - передвинуть все диски с одного штыря на другой. Перемещать диски можно только по одному, причем укладывать диски можно только так: диск меньшего диаметра дожен быть всегда сверху. Для перемещения используйте клавиши со стрелками или 2, 4, 6, 8.");
            fDisplay.setCurrent(fForm);
        } else if (c == fAboutCommand) {
            fForm.setTitle("О программе");
            if (fForm.size() > 0) fForm.delete(0);
            fForm.append("Иван Петров, 2004\r\nwww.hanoi-games.example\r\ninfo@hanoi-games.example");
            fDisplay.setCurrent(fForm);
		} else if (c == fBackCommand) {	
			fDisplay.setCurrent(fCanvas);	
        } else if (c == List.SELECT_COMMAND) {
            if (s == fCanvas) {
            	
            }
        }
    }
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// boots the display, owns the race screen and forwards lifecycle callbacks to it.
public class TankRacer extends MIDlet {
    private RaceScreen canvas;
    public  Display display;

    public TankRacer() {
        display = Display.getDisplay(this);
        canvas  = new RaceScreen(this, display);
    }

    public void startApp() {
        display.setCurrent(canvas);
        canvas.start();
    }

    public void pauseApp() {
        canvas.onPause();
    }

    public void destroyApp(boolean unconditional) {
        canvas.stop();
        notifyDestroyed();
    }
}

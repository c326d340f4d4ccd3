/*
 * MIDlet entry point that owns one canvas, builds its intro sequence when started, shows it, and
 * stops it on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Tarot extends MIDlet {

	TarotCanvas tCanvas;

	public Tarot() {
		tCanvas = new TarotCanvas(this);
	}

	protected void startApp() throws MIDletStateChangeException {
		tCanvas.genIntroSequence();
		Display.getDisplay(this).setCurrent(tCanvas);
	}

	protected void pauseApp() {
	}

	/**
	 * The animation timer is stopped and the canvas reference dropped.
	 */
	protected void destroyApp(boolean unconditional) {
		tCanvas.stop();
		tCanvas = null;
	}
	
	public void midletExit() {
		// Cleanup runs here first, because notifyDestroyed does not call destroyApp itself.
		destroyApp(false);
		notifyDestroyed();
	}

}

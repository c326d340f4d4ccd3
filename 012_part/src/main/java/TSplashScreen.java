import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the program's title until a key is pressed or two seconds pass, then hands over to the
 * MIDlet's SplashDone, once.
 */
class TSplashScreen extends Canvas {

	private TPuzzleMIDlet fMIDlet;
	private Timer fTimer = new Timer();
	private boolean fDone = false;

	public TSplashScreen(TPuzzleMIDlet midlet) {
		fMIDlet = midlet;
		// Fires once after 2000 ms on the timer's own thread.
		fTimer.schedule(new TimerTask() {
			public void run() {
				Done();
			}
		}, 2000);
	}

	/**
	 * Synchronized with fDone, so the timer thread and a key press call SplashDone only once
	 * between them.
	 */
	private synchronized void Done() {
		if (!fDone) {
			fDone = true;
			// Stops the timer when a key came first.
			fTimer.cancel();
			fMIDlet.SplashDone();
		}
	}

	protected void keyPressed(int keyCode) {
		Done();
	}

	protected void paint(Graphics g) {
		g.setColor(0xfff4df);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x4040ff);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		g.drawString("Ханойская башня", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
	}
}

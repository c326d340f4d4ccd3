/*
 * Full-screen canvas that maps key codes to actions and passes presses and releases to
 * Engine.keyEvent. It paints the shared Engine canvas while holding Engine.paintLock, and pauses
 * or restarts the midlet when it is hidden or shown. Each paint hands the platform Graphics to the
 * world canvas before the root handler draws. It then clears the handler's focusable flag and
 * Engine.repaintPending.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameScreen2 extends FullCanvas {

	public PaintCanvas world;

	public int[] softKeys;

	public long lastTick;

	public boolean initialized;

	public short viewLeft;

	public short viewTop;

	public short viewWidth;

	public short viewHeight;

	public GameScreen2() {
		this.softKeys = new int[2];
		this.softKeys[0] = -6;
		this.softKeys[1] = -7;
		this.world = Engine.canvas;
	}

	public final void keyPressed(final int keyCode) {
		final THAW midlet = Engine.midlet;
		Engine.keyEvent(this.getGameAction(keyCode), 0, midlet);
	}

	public final void keyReleased(final int keyCode) {
		final THAW midlet = Engine.midlet;
		Engine.keyEvent(this.getGameAction(keyCode), 1, midlet);
	}

	public final int getWidth() {
		return 176;
	}

	public final int getHeight() {
		return 208;
	}

	public final void paint(final Graphics graphics) {
		synchronized (Engine.paintLock) {
			// The viewport is copied from Engine.canvas.bounds only on the first paint, so later
			// changes to those bounds do not move it.
			if (!this.initialized) {
				final short[] bounds = Engine.canvas.bounds;
				viewLeft = bounds[0];
				viewTop = bounds[1];
				viewWidth = bounds[2];
				viewHeight = bounds[3];
				initialized = true;
			}
			Engine.setViewport(viewLeft, viewTop, viewWidth, viewHeight, this.world);
			this.world.graphics = graphics;
			Engine.root.handler.paint(Engine.canvas);
			Engine.root.handler.focusable = false;
		}
		Engine.repaintPending = false;
	}

	public final void hideNotify() {
		Engine.midlet.pauseApp();
	}

	public final void showNotify() {
		Engine.midlet.startApp();
	}

	public final int getGameAction(final int keyCode) {
		// Digits, '#' and '*' are passed through unchanged
		if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_POUND || keyCode == KEY_STAR) {
			return keyCode;
		}
		// Codes stored in softKeys map to -9996 and -9997, and FIRE also maps to -9996. If the
		// platform lookup throws, or the code is -10, the result is Integer.MAX_VALUE.
		if (keyCode == this.softKeys[0]) {
			return -9996;
		}
		if (keyCode == this.softKeys[1]) {
			return -9997;
		}
		int gameAction;
		try {
			gameAction = super.getGameAction(keyCode);
		} catch (Exception ex) {
			gameAction = Integer.MAX_VALUE;
		}
		// FIRE acts like the left soft key
		if (gameAction == FIRE) {
			gameAction = -9996;
		}
		int result = gameAction;
		if (keyCode == -10) {
			result = Integer.MAX_VALUE;
		}
		return result;
	}
}

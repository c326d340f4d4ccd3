/*
 * Supplies do-nothing lifecycle hooks, drawing methods and key handlers for screens to override,
 * plus the action codes those handlers receive. Key and command handlers report true by default
 * and canPause reports false; finished and title are state that subclasses and setTitle set.
 */
import javax.microedition.lcdui.Graphics;

public class BaseScreen {
	/**
	 * Action codes passed to keyPressed and keyReleased: directions and fire are 1 to 5, number
	 * keys 10 to 19 in key order, then star, pound, command and the two soft keys.
	 */
	public static final int ACTION_FIRE = 5;
	public static final int ACTION_DOWN = 2;
	public static final int ACTION_LEFT = 3;
	public static final int ACTION_RIGHT = 4;
	public static final int ACTION_UP = 1;
	public static final int ACTION_KEY_0 = 10;
	public static final int ACTION_KEY_1 = 11;
	public static final int ACTION_KEY_2 = 12;
	public static final int ACTION_KEY_3 = 13;
	public static final int ACTION_KEY_4 = 14;
	public static final int ACTION_KEY_5 = 15;
	public static final int ACTION_KEY_6 = 16;
	public static final int ACTION_KEY_7 = 17;
	public static final int ACTION_KEY_8 = 18;
	public static final int ACTION_KEY_9 = 19;
	public static final int ACTION_STAR = 20;
	public static final int ACTION_POUND = 21;
	public static final int ACTION_COMMAND = 22;
	public static final int ACTION_SOFT_LEFT = 23;
	public static final int ACTION_SOFT_RIGHT = 24;
	String title;
	boolean finished;

	public void onEnd(Object data) {
	}

	public void onStart() {
	}

	public void onShow() {
	}

	public void onPause() {
	}

	public void onHide() {
	}

	public void onUpdate() {
	}

	public void onReset() {
	}

	public void dispose() {
	}

	public void paintRegion(Graphics g, int x, int y) {
	}

	public void paint(Graphics g, boolean refresh) {
	}

	public boolean keyPressed(int key) {
		return true;
	}

	public boolean keyReleased(int key) {
		return true;
	}

	public boolean onCommand(int cmdIndex) {
		return true;
	}

	public boolean canPause() {
		return false;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}

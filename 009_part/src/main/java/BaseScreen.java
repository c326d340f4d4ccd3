import javax.microedition.lcdui.Graphics;

/**
 * The default screen does nothing and handles every key. ACTION_ constants are the abstract key
 * codes passed to keyPressed and keyReleased.
 */
public class BaseScreen {
	public static final int ACTION_MOVE_LEFT = 5;
	public static final int ACTION_SOFT_DROP = 2;
	public static final int ACTION_HARD_DROP = 3;
	public static final int ACTION_HOLD = 4;
	public static final int ACTION_ROTATE = 1;
	public static final int ACTION_FIRE = 10;
	public static final int ACTION_PAUSE = 11;
	public static final int ACTION_MOVE_RIGHT = 12;
	public static final int ACTION_ENTER = 13;
	public static final int ACTION_BACK = 14;
	public static final int ACTION_UP = 15;
	public static final int ACTION_DOWN = 16;
	public static final int ACTION_SELECT = 17;
	public static final int ACTION_CANCEL = 18;
	public static final int ACTION_START = 19;
	public static final int ACTION_OK = 20;
	public static final int ACTION_MENU = 21;
	public static final int ACTION_ALT_1 = 22;
	public static final int ACTION_ALT_2 = 23;
	public static final int ACTION_ALT_3 = 24;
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

	/**
	 * The default is false. Subclasses override it: the splash screen uses it as its countdown
	 * tick.
	 */
	public boolean canPause() {
		return false;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}

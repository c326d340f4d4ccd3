import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseScreen {
	GameThread engine;
	GameRenderer view;
	boolean running;

	static int sessionCount;
	static int pendingCount;
	static int lastCount;
	static int modeIndex = 0;
	static int optionIndex;
	static boolean ghostEnabled;
	static byte keyState = 0;
	static Timer dropTimer;

	/**
	 * Marks the screen finished and stops input from pausing the engine in onUpdate.
	 */
	public void onEnd(Object data) {
		this.finished = true;
		running = false;
	}

	/**
	 * Cancels the repeat timer before dropping the engine, so a pending tick never reaches a null
	 * engine.
	 */
	public void dispose() {
		running = false;
		if (dropTimer != null) {
			dropTimer.cancel();
			dropTimer = null;
		}

		if (engine != null) {
			engine.destroy();
			engine = null;
		}
		view = null;
	}

	/**
	 * The first call loads sounds and builds the engine and renderer; later calls only resume the
	 * existing engine.
	 */
	public void onStart() {
		if (engine == null) {
			bluelava.updateCursor();
			// Any load failure skips the remaining sounds but still creates the engine; the cursor
			// is updated after each load.
			try {
				SoundManager.logSoundLoad("/go.wav", "audio/midi", 1, 0, "gamestart");
				bluelava.updateCursor();
				SoundManager.logSoundLoad("/over.wav", "audio/midi", 1, 0, "gameover");
				bluelava.updateCursor();
				SoundManager.logSoundLoad("/clr.wav", "audio/midi", 1, 0, "clear");
				bluelava.updateCursor();
				SoundManager.logSoundLoad("/t.wav", "audio/midi", 1, 0, "tetris");
				bluelava.updateCursor();
				SoundManager.logSoundLoad("/tx2.wav", "audio/midi", 1, 0, "tetrisx2");
				bluelava.updateCursor();
				SoundManager.logSoundLoad("/lvl.wav", "audio/midi", 1, 0, "levelup");
				bluelava.updateCursor();
				SoundManager.logSoundLoad("/lck.wav", "audio/midi", 1, 0, "lock");
				bluelava.updateCursor();
			} catch (Exception e) {
			}

			engine = new GameThread();
			view = new GameRenderer();
			view.init(bluelava.getScreenWidth(), bluelava.getScreenHeight());
			running = true;
		} else {
			engine.resumeGame();
		}
	}

	/**
	 * Starts the engine thread once; calling start on a thread that is already alive would throw.
	 */
	public void onShow() {
		if (!engine.isAlive()) {
			engine.start();
		}
	}

	public void onUpdate() {
		if (engine != null && running) {
			engine.pause();
		}
	}

	public void onPause() {
		if (running) {
			bluelava.show("paused", null);
		}
	}

	public void paint(Graphics g, boolean refresh) {
		if (engine != null) {
			view.render(g, engine);
		}
	}

	/**
	 * Several action codes share each engine call, and every key is reported as handled.
	 */
	public boolean keyPressed(int key) {
		switch (key) {
		case BaseScreen.ACTION_ROTATE:
		case BaseScreen.ACTION_MOVE_RIGHT:
			engine.drop();
			break;
		case BaseScreen.ACTION_SOFT_DROP:
		case BaseScreen.ACTION_CANCEL:
			engine.startFastDrop();
			break;
		case BaseScreen.ACTION_HARD_DROP:
		case BaseScreen.ACTION_BACK:
			engine.moveLeft();
			// The flag stays set until the key is released, and the repeat task keeps moving left
			// while it holds.
			GameThread.spawnBlocked = true;
			scheduleDrop();
			break;
		case BaseScreen.ACTION_HOLD:
		case BaseScreen.ACTION_DOWN:
			engine.moveRight();
			GameThread.lockBlocked = true;
			scheduleDrop();
			break;
		case BaseScreen.ACTION_MOVE_LEFT:
		case BaseScreen.ACTION_ENTER:
		case BaseScreen.ACTION_UP:
		case BaseScreen.ACTION_SELECT:
		case BaseScreen.ACTION_MENU:
			engine.rotate();
			break;
		case BaseScreen.ACTION_FIRE:
			engine.spawnPiece();
			break;
		case BaseScreen.ACTION_PAUSE:
		case BaseScreen.ACTION_START:
		case BaseScreen.ACTION_OK:
			engine.placePiece();
			break;
		case BaseScreen.ACTION_ALT_2:
		case BaseScreen.ACTION_ALT_3:
			onPause();
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Clearing these flags is what ends the timed repeat begun in keyPressed.
	 */
	public boolean keyReleased(int key) {
		switch (key) {
		case BaseScreen.ACTION_SOFT_DROP:
		case BaseScreen.ACTION_CANCEL:
			engine.stopFastDrop();
			break;
		case BaseScreen.ACTION_HARD_DROP:
		case BaseScreen.ACTION_BACK:
			GameThread.spawnBlocked = false;
			break;
		case BaseScreen.ACTION_HOLD:
		case BaseScreen.ACTION_DOWN:
			GameThread.lockBlocked = false;
			break;
		default:
			break;
		}
		return true;
	}

	public boolean canPause() {
		return false;
	}

	/**
	 * Only one repeat timer exists at a time: the old one is cancelled first, then a new one fires
	 * after 200 ms and every 50 ms after that.
	 */
	void scheduleDrop() {
		if (dropTimer != null) {
			dropTimer.cancel();
			dropTimer = null;
		}

		dropTimer = new Timer();
		dropTimer.schedule(new GameTickTask(this), 200, 50);
	}

	static class GameTickTask extends TimerTask {
		private final GameScreen outer;

		GameTickTask(GameScreen screen) {
			this.outer = screen;
		}

		/**
		 * With neither flag set, the task cancels the shared static timer and clears it, ending
		 * the repeat.
		 */
		public void run() {
			if (GameThread.spawnBlocked) {
				outer.engine.moveLeft();
			} else if (GameThread.lockBlocked) {
				outer.engine.moveRight();
			} else {
				dropTimer.cancel();
				dropTimer = null;
			}
		}
	}
}

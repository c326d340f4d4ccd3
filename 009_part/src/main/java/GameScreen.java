/*
 * Runs a game session as a screen. On first use onStart loads sounds and builds the GameThread
 * engine and GameRenderer; on later calls it resumes the engine, and onShow starts the thread. Key
 * presses map to engine moves, and held left or right keys repeat through a shared timer whose
 * task stops itself once neither hold flag is set. Static fields carry best results and settings
 * across screens, including the ghost flag read by ActivePiece.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseScreen {
	GameThread engine;
	GameRenderer view;
	boolean running;

	/**
	 * Static, so records and options outlive any one GameScreen instance.
	 */
	static int bestScore;
	static int bestLevel;
	static int bestEfficiency;
	static int bestRank = 0;
	static int bestLines;
	static boolean ghostEnabled;
	static byte startLevel = 0;
	static Timer repeatTimer;

	public void onEnd(Object data) {
		this.finished = true;
		running = false;
	}

	public void dispose() {
		// The repeat timer is cancelled before the engine is released, since its task calls the
		// engine.
		running = false;
		if (repeatTimer != null) {
			repeatTimer.cancel();
			repeatTimer = null;
		}

		if (engine != null) {
			engine.destroy();
			engine = null;
		}
		view = null;
	}

	public void onStart() {
		if (engine == null) {
			bluelava.updateCursor();
			// All loads share one try block, so the first failing load skips the rest and the game
			// still starts.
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

	public void onShow() {
		// Requires onStart to have run first, because engine is created there.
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

	public boolean keyPressed(int key) {
		switch (key) {
		case BaseScreen.ACTION_UP:
		case BaseScreen.ACTION_KEY_2:
			engine.rotateLeft();
			break;
		case BaseScreen.ACTION_DOWN:
		case BaseScreen.ACTION_KEY_8:
			engine.startFastDrop();
			break;
		case BaseScreen.ACTION_LEFT:
		case BaseScreen.ACTION_KEY_4:
			engine.moveLeft();
			// The first move happens at once; the flag lets the repeat task keep moving while the
			// key stays down.
			GameThread.moveLeftHeld = true;
			scheduleRepeat();
			break;
		case BaseScreen.ACTION_RIGHT:
		case BaseScreen.ACTION_KEY_6:
			engine.moveRight();
			GameThread.moveRightHeld = true;
			scheduleRepeat();
			break;
		case BaseScreen.ACTION_FIRE:
		case BaseScreen.ACTION_KEY_3:
		case BaseScreen.ACTION_KEY_5:
		case BaseScreen.ACTION_KEY_7:
		case BaseScreen.ACTION_POUND:
			engine.rotate();
			break;
		case BaseScreen.ACTION_KEY_0:
			engine.holdPiece();
			break;
		case BaseScreen.ACTION_KEY_1:
		case BaseScreen.ACTION_KEY_9:
		case BaseScreen.ACTION_STAR:
			engine.placePiece();
			break;
		case BaseScreen.ACTION_SOFT_LEFT:
		case BaseScreen.ACTION_SOFT_RIGHT:
			onPause();
			break;
		default:
			break;
		}

		return true;
	}

	public boolean keyReleased(int key) {
		switch (key) {
		case BaseScreen.ACTION_DOWN:
		case BaseScreen.ACTION_KEY_8:
			engine.stopFastDrop();
			break;
		case BaseScreen.ACTION_LEFT:
		case BaseScreen.ACTION_KEY_4:
			GameThread.moveLeftHeld = false;
			break;
		case BaseScreen.ACTION_RIGHT:
		case BaseScreen.ACTION_KEY_6:
			GameThread.moveRightHeld = false;
			break;
		default:
			break;
		}
		return true;
	}

	public boolean canPause() {
		return false;
	}

	void scheduleRepeat() {
		// Only one repeat timer exists at a time; a new press replaces the old one.
		if (repeatTimer != null) {
			repeatTimer.cancel();
			repeatTimer = null;
		}

		repeatTimer = new Timer();
		// The first repeat comes after 200 ms, then one every 50 ms.
		repeatTimer.schedule(new GameTickTask(this), 200, 50);
	}

	static class GameTickTask extends TimerTask {
		private final GameScreen outer;

		GameTickTask(GameScreen screen) {
			this.outer = screen;
		}

		public void run() {
			// Left wins if both flags are set. Once both are clear the task cancels the shared
			// timer, so releasing a key stops repeats within one 50 ms period.
			if (GameThread.moveLeftHeld) {
				outer.engine.moveLeft();
			} else if (GameThread.moveRightHeld) {
				outer.engine.moveRight();
			} else {
				repeatTimer.cancel();
				repeatTimer = null;
			}
		}
	}
}

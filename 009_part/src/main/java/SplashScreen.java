/*
 * Shows a sequence of images one at a time, each centered on its own background color, then starts
 * the looping music and replaces itself with the main menu. An image advances on any key press or
 * on the 13th canPause call since it appeared. Images that fail to load are skipped.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends BaseScreen {
	int countdown;
	/**
	 * Starts at -1 so the first advance shows index 0.
	 */
	int imageIndex = -1;
	private String[] imagePaths;
	private int[] backgroundColors;
	private Image image;

	private SplashScreen() {
	}

	public SplashScreen(String[] paths, int[] colors) {
		this.imagePaths = paths;
		this.backgroundColors = colors;
	}

	public void onEnd(Object data) {
		this.finished = true;
	}

	public void onShow() {
		this.countdown = 13;
		this.advance();
		bluelava.startTimer();
	}

	public void onUpdate() {
		this.image = null;
		bluelava.stopTimer();
		bluelava.loadPrefs();
	}

	public boolean canPause() {
		--this.countdown;
		if (this.countdown == 0) {
			this.advance();
		}

		return true;
	}

	public void paintRegion(Graphics g, int x, int y) {
	}

	public void paint(Graphics g, boolean refresh) {
		// backgroundColors must have an entry for every image path.
		g.setColor(this.backgroundColors[this.imageIndex]);
		g.setClip(0, 0, bluelava.screenWidth, bluelava.screenHeight);
		g.fillRect(0, 0, bluelava.screenWidth, bluelava.screenHeight);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the computed point is the image's top-left
		// corner.
		g.drawImage(this.image, (bluelava.screenWidth - this.image.getWidth()) / 2,
				(bluelava.screenHeight - this.image.getHeight()) / 2, 20);
	}

	public boolean keyPressed(int key) {
		this.advance();
		return true;
	}

	private void advance() {
		if (this.imageIndex + 1 == this.imagePaths.length) {
			SoundManager.playLoop("music", -1);
			bluelava.replace("mainmenu", null);
		} else {
			++this.imageIndex;
			this.countdown = 13;

			try {
				this.image = Image.createImage(this.imagePaths[this.imageIndex]);
			} catch (IOException e) {
				// A missing resource or null path skips straight to the next image, recursing once
				// per failure.
				this.advance();
			} catch (NullPointerException e) {
				this.advance();
			}

			bluelava.canvas.repaint();
		}
	}
}

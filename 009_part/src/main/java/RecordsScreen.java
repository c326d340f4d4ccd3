import javax.microedition.lcdui.Graphics;

/**
 * Shows either one finished game's result or the stored totals; onEnd picks the view and
 * keyPressed leaves according to it.
 */
public class RecordsScreen extends BaseScreen
{
	boolean hasRecord;
	int score, lines, level, accuracy, combo, highScore;
	String title2;

	public void onEnd(Object obj)
	{
		finished = true;
		// Everything is zeroed first so a value not set below shows as 0, such as highScore in the
		// totals view.
		score = lines = level = accuracy = combo = highScore = 0;
		// A non-null argument must be a ScoreRecord, or the cast throws ClassCastException.
		if (obj != null) {
			ScoreRecord record = (ScoreRecord) obj;
			hasRecord = true;
			if (record.isNewBest) {
				title2 = Strings.newRecordLabel;
			} else {
				title2 = Strings.gameOverLabel;
			}

			score = record.score;
			lines = record.level;
			level = record.lines;
			accuracy = record.efficiency;
			combo = record.rank;
			highScore = record.playTime;
		} else {
			// Without a record the screen shows the saved GameScreen totals and a key press
			// returns to the previous screen.
			hasRecord = false;
			title2 = Strings.recordsLabel;
			score = GameScreen.sessionCount;
			lines = GameScreen.pendingCount;
			level = GameScreen.optionIndex;
			accuracy = GameScreen.lastCount;
			combo = GameScreen.modeIndex;
		}
	}

	public void paintRegion(Graphics g, int w, int h)
	{
		Backdrop.drawGradient(g, w, h, 1);
		// Centres a block about 62 pixels tall vertically.
		int y = (h - 62) / 2;
		int midX = w / 2;
		// Columns sit at a quarter and three quarters of the width; with w=176 they are at 44 and
		// 132.
		int halfX = midX / 2;
		int lh = Backdrop.tileA.getLineHeight() + 1;
		int lh2 = 10;
		// Screens taller than 120 pixels get the larger font and a title line
		if (h > 120) {
			// The large font is loaded again on every paint; keyPressed clears it only in the
			// totals view.
			Backdrop.tileB = new BitmapFont("/a8.fnt");
			lh2 = Backdrop.tileB.getLineHeight() + 1;
			Backdrop.tileB.drawString(g, title2, midX, 4, 1);
		}

		Backdrop.tileA.drawString(g, Strings.scoreLabel, midX, y, 1);
		y += lh;
		if (h > 120) {
			Backdrop.tileB.drawString(g, Integer.toString(score), midX, y, 1);
		} else {
			Backdrop.tileA.drawString(g, Integer.toString(score), midX, y, 1);
		}
		y += lh2;
		Backdrop.tileA.drawString(g, Strings.linesLabel, halfX, y, 1);
		Backdrop.tileA.drawString(g, Strings.levelLabel, midX + halfX, y, 1);
		y += lh;
		if (h > 120) {
			Backdrop.tileB.drawString(g, Integer.toString(level), halfX, y, 1);
			Backdrop.tileB.drawString(g, Integer.toString(lines), midX + halfX, y, 1);
		} else {
			Backdrop.tileA.drawString(g, Integer.toString(level), halfX, y, 1);
			Backdrop.tileA.drawString(g, Integer.toString(lines), midX + halfX, y, 1);
		}
		y += lh2;
		Backdrop.tileA.drawString(g, Strings.efficiencyLabel, halfX, y, 1);
		Backdrop.tileA.drawString(g, Strings.powerLabel, midX + halfX, y, 1);
		y += lh;
		if (h > 120) {
			Backdrop.tileB.drawString(g, (new StringBuffer(Integer.toString(accuracy))).append("%").toString(), halfX, y, 1);
			Backdrop.tileB.drawString(g, Integer.toString(combo), midX + halfX, y, 1);
		} else {
			Backdrop.tileA.drawString(g, (new StringBuffer(Integer.toString(accuracy))).append("%").toString(), halfX, y, 1);
			Backdrop.tileA.drawString(g, Integer.toString(combo), midX + halfX, y, 1);
		}
		if (h > 120) {
			// The prompt sits one small line height above the bottom edge.
			Backdrop.tileA.drawString(g, Strings.pressAnyKeyLabel, midX, h - lh, 1);
		}
	}

	public void paint(Graphics g, boolean flag)
	{
		g.drawImage(bluelava.backBuffer, 0, 0, 20);
	}

	public boolean keyPressed(int keyCode)
	{
		if (hasRecord) {
			// The result view replaces itself with the main menu instead of going back.
			bluelava.replace("mainmenu", null);
		} else {
			Backdrop.tileB = null;
			bluelava.resume();
		}
		return true;
	}

}

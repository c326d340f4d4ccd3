/*
 * Shows either one finished game's results or the stored best totals, chosen by the argument
 * passed to onEnd. onEnd copies the chosen values into fields, and paintRegion then lays them out
 * as rows of labels and values. Screens taller than 120 pixels get larger values, a heading and a
 * key prompt. paint copies bluelava.backBuffer to the screen. keyPressed goes to "mainmenu" after
 * a game result, or clears largeFont and resumes from the totals view.
 */
import javax.microedition.lcdui.Graphics;

public class RecordsScreen extends BaseScreen
{
	boolean hasRecord;
	int score, level, lines, accuracy, rank, playTime;
	String heading;

	/**
	 * A non-null argument must be a ScoreRecord, or the cast throws ClassCastException; null
	 * selects the totals taken from GameScreen's best fields.
	 */
	public void onEnd(Object obj)
	{
		finished = true;
		// Everything is zeroed first so a value not set below shows as 0, such as playTime in the
		// totals view.
		score = level = lines = accuracy = rank = playTime = 0;
		if (obj != null) {
			ScoreRecord record = (ScoreRecord) obj;
			hasRecord = true;
			if (record.isNewBest) {
				heading = Strings.newRecordLabel;
			} else {
				heading = Strings.gameOverLabel;
			}

			score = record.score;
			level = record.level;
			lines = record.lines;
			accuracy = record.efficiency;
			rank = record.rank;
			playTime = record.playTime;
		} else {
			hasRecord = false;
			heading = Strings.recordsLabel;
			score = GameScreen.bestScore;
			level = GameScreen.bestLevel;
			lines = GameScreen.bestLines;
			accuracy = GameScreen.bestEfficiency;
			rank = GameScreen.bestRank;
		}
	}

	public void paintRegion(Graphics g, int w, int h)
	{
		Backdrop.drawGradient(g, w, h, 1);
		// Centres a 62-pixel-tall block vertically; for example, h = 160 gives a top of y = 49.
		int y = (h - 62) / 2;
		int midX = w / 2;
		// halfX is a quarter of the width, so the two columns are centred at w/4 and 3w/4; with w
		// = 176 they fall at 44 and 132.
		int halfX = midX / 2;
		int lh = Backdrop.smallFont.getLineHeight() + 1;
		// lh2 is the step after each value row: 10 on short screens, or the large font's line
		// height plus one on tall ones.
		int lh2 = 10;
		// Screens taller than 120 pixels get the larger font and a title line
		if (h > 120) {
			// The large font is loaded again on each tall-screen paint, so it is present even
			// after keyPressed sets it to null.
			Backdrop.largeFont = new BitmapFont("/a8.fnt");
			lh2 = Backdrop.largeFont.getLineHeight() + 1;
			Backdrop.largeFont.drawString(g, heading, midX, 4, 1);
		}

		Backdrop.smallFont.drawString(g, Strings.scoreLabel, midX, y, 1);
		y += lh;
		if (h > 120) {
			Backdrop.largeFont.drawString(g, Integer.toString(score), midX, y, 1);
		} else {
			Backdrop.smallFont.drawString(g, Integer.toString(score), midX, y, 1);
		}
		y += lh2;
		Backdrop.smallFont.drawString(g, Strings.linesLabel, halfX, y, 1);
		Backdrop.smallFont.drawString(g, Strings.levelLabel, midX + halfX, y, 1);
		y += lh;
		if (h > 120) {
			Backdrop.largeFont.drawString(g, Integer.toString(lines), halfX, y, 1);
			Backdrop.largeFont.drawString(g, Integer.toString(level), midX + halfX, y, 1);
		} else {
			Backdrop.smallFont.drawString(g, Integer.toString(lines), halfX, y, 1);
			Backdrop.smallFont.drawString(g, Integer.toString(level), midX + halfX, y, 1);
		}
		y += lh2;
		Backdrop.smallFont.drawString(g, Strings.efficiencyLabel, halfX, y, 1);
		Backdrop.smallFont.drawString(g, Strings.powerLabel, midX + halfX, y, 1);
		y += lh;
		if (h > 120) {
			// Accuracy is shown with a percent sign, so 87 appears as "87%".
			Backdrop.largeFont.drawString(g, (new StringBuffer(Integer.toString(accuracy))).append("%").toString(), halfX, y, 1);
			Backdrop.largeFont.drawString(g, Integer.toString(rank), midX + halfX, y, 1);
		} else {
			Backdrop.smallFont.drawString(g, (new StringBuffer(Integer.toString(accuracy))).append("%").toString(), halfX, y, 1);
			Backdrop.smallFont.drawString(g, Integer.toString(rank), midX + halfX, y, 1);
		}
		if (h > 120) {
			Backdrop.smallFont.drawString(g, Strings.pressAnyKeyLabel, midX, h - lh, 1);
		}
	}

	public void paint(Graphics g, boolean flag)
	{
		// Anchor 20 is Graphics.TOP | LEFT (16 | 4), which places the buffer's corner at the
		// origin.
		g.drawImage(bluelava.backBuffer, 0, 0, 20);
	}

	public boolean keyPressed(int keyCode)
	{
		// hasRecord is true only when onEnd received a ScoreRecord, so game results go on to the
		// main menu.
		if (hasRecord) {
			bluelava.replace("mainmenu", null);
		} else {
			Backdrop.largeFont = null;
			bluelava.resume();
		}
		// Every key is reported as handled.
		return true;
	}

}

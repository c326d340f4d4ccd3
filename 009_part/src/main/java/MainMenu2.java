/*
 * Draws the title screen, a logo above a five-item menu, and acts on the chosen item. onShow loads
 * the logo that paint requires. paint picks a centred or right-aligned layout depending on the
 * spare height, then draws the items with the selected one in the larger font. keyPressed moves
 * selected within 0..4 and opens the matching screen. While the game is starting, paint shows a
 * loading label instead of the items.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenu2 extends BaseScreen
{

	/**
	 * Loaded only on the first show and reused after that.
	 */
	Image	logo	= null;

	int		menuX;
	int		menuBottom;

	int		selected;

	boolean	launching;

	// anchor passed to BitmapFont.drawString: 1 centred, 2 right aligned
	int		anchor;

	public void onEnd(Object obj)
	{
		finished = true;
	}

	public synchronized void onShow()
	{
		try
		{
			if (logo == null)
				logo = Image.createImage("/tlogo.png");
		} catch (IOException e)
		{}
		;
	}

	public void onUpdate()
	{
		bluelava.stopTimer();
	}

	public void paintRegion(Graphics g, int clipW, int clipH)
	{
		Backdrop.drawBackdrop(bluelava.backBuffer, -1);
	}

	public void paint(Graphics g, boolean isTop)
	{
		int scrWidth = bluelava.getScreenWidth();
		int scrHeight = bluelava.getScreenHeight();

		Graphics ig = bluelava.backBuffer.getGraphics();

		// Spare height after the logo and a 46 px menu, split three ways. With height 208 and a
		// 100 px logo this gives 20: the logo is drawn at y 20 and the items start at 188−46=142.
		int offset = (scrHeight - logo.getHeight() - 46) / 3;

		if (offset > 2)
		{
			menuX = scrWidth / 2;
			anchor = 1;

			int logoX = 1 + (scrWidth - logo.getWidth()) / 2;

			ig.drawImage(logo, logoX + 2, offset, Graphics.TOP | Graphics.LEFT);
			menuBottom = scrHeight - offset;
		} else
		{
			menuX = scrWidth - 1;
			anchor = 2;

			int logoX = 1;

			ig.drawImage(logo, logoX, 4, Graphics.TOP | Graphics.LEFT);
			menuBottom = scrHeight - 4;
		}

		g.drawImage(bluelava.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		g.drawImage(bluelava.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		// Recreated here because GameRenderer.init sets it to null.
		if (Backdrop.largeFont == null)
			Backdrop.largeFont = new BitmapFont("/a8.fnt");

		BitmapFont unselectedFont, selectedFont;
		int offsetA, offsetB;

		// Clips taller than 50 px use the large/small pair; shorter ones use small/tiny.
		if (g.getClipHeight() > 50)
		{
			selectedFont = Backdrop.largeFont;
			unselectedFont = Backdrop.smallFont;
		} else
		{
			selectedFont = Backdrop.smallFont;
			unselectedFont = Backdrop.tinyFont;
		}

		// Each item moves y down by its font's line height plus one, so the selected item takes
		// more room.
		offsetA = selectedFont.getLineHeight() + 1;
		offsetB = unselectedFont.getLineHeight() + 1;

		if ( !launching)
		{
			int y = menuBottom - 46;

			if (selected == 0)
			{
				selectedFont.drawString(g, Strings.playLabel, menuX, y, anchor);
				y += offsetA;

			} else
			{
				unselectedFont.drawString(g, Strings.playLabel, menuX, y, anchor);
				y += offsetB;
			}

			if (selected == 1)
			{
				selectedFont.drawString(g, Strings.recordsLabel, menuX, y, anchor);
				y += offsetA;

			} else
			{
				unselectedFont.drawString(g, Strings.recordsLabel, menuX, y, anchor);
				y += offsetB;
			}

			if (selected == 2)
			{
				selectedFont.drawString(g, Strings.helpLabel, menuX, y, anchor);
				y += offsetA;

			} else
			{
				unselectedFont.drawString(g, Strings.helpLabel, menuX, y, anchor);
				y += offsetB;
			}

			if (selected == 3)
			{
				selectedFont.drawString(g, Strings.optionsLabel, menuX, y, anchor);
				y += offsetA;

			} else
			{
				unselectedFont.drawString(g, Strings.optionsLabel, menuX, y, anchor);
				y += offsetB;
			}

			if (selected == 4)
			{
				selectedFont.drawString(g, Strings.exitLabel, menuX, y, anchor);

			} else
			{
				unselectedFont.drawString(g, Strings.exitLabel, menuX, y, anchor);
			}
		} else
		{
			// Drawn both to the screen and to the back buffer.
			Backdrop.smallFont.drawString(g, Strings.loadingLabel, bluelava
					.getScreenWidth() / 2, bluelava.getScreenHeight() - 16,
					1);
			Backdrop.smallFont.drawString(bluelava.backBuffer.getGraphics(),
					Strings.loadingLabel, bluelava.getScreenWidth() / 2,
					bluelava.getScreenHeight() - 16, 1);
			bluelava.initCursor();
		}
	}

	public boolean keyPressed(int code)
	{
		switch (code)
		{
			case 1:
			case 12:
				if (selected > 0)
				{
					--selected;
					bluelava.repaintNow();
				}

				break;

			case 2:
			case 18:
				// 4 is the last index, matching the five items.
				if (selected < 4)
				{
					++selected;
					bluelava.repaintNow();
				}

				break;

			case 5:
			case 15:
			case 22:
			case 23:
			case 24:
				switch (selected)
				{
					case 0:
						// Set true around repaintNow so the loading label is painted before the
						// screen is replaced, then reset.
						launching = true;
						bluelava.repaintNow();
						bluelava.replace("tetris", null);
						launching = false;

						break;

					case 1:
						bluelava.show("records", null);

						break;

					case 2:
						bluelava.repaintNow();
						bluelava.replace("help", null);

						break;

					case 3:
						bluelava.show("options", null);

						break;

					case 4:
						bluelava.exit();

						break;

				}

				break;
		}

		return true;
	}

}

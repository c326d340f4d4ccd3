/*
 * Loads the localized help text, word-wraps it into upper-case lines that fit the screen width,
 * and shows it one page at a time. onEnd builds lines, lineCount, linesPerPage and pageCount, all
 * of which paint reads, so onEnd must run first. keyPressed moves pageIndex, and returns to the
 * main menu when going past the last page or on an exit key. dispose drops the lines.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class HelpScreen extends BaseScreen
{

	int	linesPerPage, lineCount;
	int	lineHeight,	pageIndex, pageCount;

	Vector	lines;

	public void onEnd(Object obj)
	{
		byte[] data = new byte[20];
		finished = true;

		lines = new Vector();

		try
		{
			bluelava.updateCursor();

			String locale = Strings.locale;
			InputStream in;

			// fall back to shorter locale suffixes until a help file is found
			do
			{
				in = getClass().getResourceAsStream("/help" + locale + ".txt");
				// Trims one character after each miss: for "de" it tries /helpde.txt, /helpd.txt,
				// then /help.txt, and keeps retrying /help.txt once the locale is empty.
				if (locale.length() > 0)
					locale = locale.substring(0, locale.length() - 1);

			} while (in == null);

			bluelava.updateCursor();

			Reader isr = new InputStreamReader(in);

			int len;
			char[] chunk = new char[128];
			char c;

			StringBuffer text = new StringBuffer();

			while ( (len = isr.read(chunk)) != -1)
			{
				text.append(chunk, 0, len);
				bluelava.updateCursor();
			}

			// Upper bound of characters per line, from the screen width over the font's character
			// spacing.
			int max = bluelava.getScreenWidth() / Backdrop.smallFont.getCharSpacing();
			StringBuffer word = new StringBuffer();

			word = new StringBuffer();
			int pos = 0;

			boolean lineDone;
			boolean textDone = false;

			// word-wrap the text into lines of at most max characters
			while ( !textDone)
			{
				// A word that overflowed the previous line is carried in word and starts this one.
				lineDone = false;
				int newline = 0;
				StringBuffer lineBuffer = new StringBuffer(word.toString());
				int lineLength = lineBuffer.length();
				bluelava.updateCursor();

				while ( !lineDone)
				{
					int wordLength = 0;

					word = new StringBuffer("");

					// Reads one word including its trailing space. The end of the text is detected
					// through IndexOutOfBoundsException, and a newline ends both the word and the
					// line without being stored.
					do
					{
						try
						{
							c = Character.toUpperCase(text.charAt(pos++));
						} catch (IndexOutOfBoundsException e)
						{
							lineDone = true;
							textDone = true;
							break;
						}

						if (c == '\n')
						{
							lineDone = true;
							newline = 1;

							break;

						} else
						{
							word.append(c);
							wordLength++;
						}

					} while (c != 32);

					// A word that would pass max stays in word for the next line.
					if (wordLength + lineLength > max)
							break;

					lineBuffer.append(word.toString());
					lineLength += wordLength;
					word = new StringBuffer("");
				}

				lines.addElement(lineBuffer.toString());

				// A final word that did not fit on the last line becomes its own line.
				if (textDone && word.length() > 0)
					lines.addElement(word.toString());

				// If the text before a newline did not fit, it becomes a line of its own, so the
				// following line starts empty.
				if (newline != 0) // newline encountered
				{
					String partialWord = word.toString();

					if ( !partialWord.equals(""))
					{
						lines.addElement(partialWord);
						word = new StringBuffer("");
					}
				}
			}

			bluelava.updateCursor();
			lineCount = lines.size();

			lineHeight = Backdrop.smallFont.getLineHeight();

			// Keeps 16 px clear at the bottom, covering the 11 px footer.
			linesPerPage = (bluelava.getScreenHeight() - 16) / (lineHeight);

			pageIndex = 0;
			// Rounds up: 25 lines at 12 per page gives 2, then 3.
			pageCount = lineCount / linesPerPage;

			if (pageCount * linesPerPage < lineCount)
					++pageCount;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void dispose()
	{
		lines = null;
	}

	/**
	 * Consumes every key, returning true; keys that match no case are ignored.
	 */
	public boolean keyPressed(int code)
	{
		switch (code)
		{
			case 1:
			case 3:
			case 12:
			{
				if (pageIndex > 0)
				{
					--pageIndex;
					bluelava.repaintNow();
				}
			}
				break;

			case 2:
			case 4:
			case 5:
			case 15:
			case 18:
			{
				if (pageIndex < pageCount - 1)
				{
					++pageIndex;
					bluelava.repaintNow();
				} else
				{
					bluelava.replace("mainmenu", null);
				}

			}
				break;

			case 20:
			case 21:
			case 23:
			case 24:
			{
				bluelava.replace("mainmenu", null);
				break;
			}

		}

		return true;
	}

	public void paint(Graphics g, boolean isTop)
	{
		int w = bluelava.getScreenWidth();
		int h = bluelava.getScreenHeight();
		int footerY = h - 11;

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, w, h);
		g.setColor(0, 0, 128);
		g.fillRect(0, footerY, w, 11);

		Backdrop.smallFont.drawString(g, "" + (pageIndex + 1) + "/" + pageCount
				+ " " + Strings.exitLabel + ": #, *", w / 2, footerY, 1);

		// Shows lines from pageIndex*linesPerPage, with the end clamped to lineCount for a short
		// last page.
		int startLine = pageIndex * linesPerPage;
		int stopLine = startLine + linesPerPage;
		int lineY = 1;

		if (stopLine > lineCount)
				stopLine = lineCount;

		for (int i = startLine; i < stopLine; i++)
		{
			String line = (String) lines.elementAt(i);
			Backdrop.smallFont.drawString(g, line, 0, lineY, 0);

			lineY += lineHeight;
		}
	}
}

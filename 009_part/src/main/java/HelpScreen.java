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
				if (locale.length() > 0)
					locale = locale.substring(0, locale.length() - 1);

			} while (in == null);

			bluelava.updateCursor();

			Reader isr = new InputStreamReader(in);

			int len;
			char[] td = new char[128];
			char c;

			StringBuffer str = new StringBuffer();

			while ( (len = isr.read(td)) != -1)
			{
				str.append(td, 0, len);
				bluelava.updateCursor();
			}

			// Line width in characters comes from the screen width divided by the fixed character
			// spacing, e.g. 128 / 6 gives 21.
			int max = bluelava.getScreenWidth() / Backdrop.tileA.getCharSpacing();
			StringBuffer sb = new StringBuffer();

			sb = new StringBuffer();
			int cnt = 0;

			boolean br;
			boolean sbr = false;

			// word-wrap the text into lines of at most max characters
			while ( !sbr)
			{
				br = false;
				int k = 0;
				StringBuffer lineBuffer = new StringBuffer(sb.toString());
				int ccnt = lineBuffer.length();
				bluelava.updateCursor();

				while ( !br)
				{
					int i = 0;

					sb = new StringBuffer("");

					do
					{
						try
						{
							// Reading past the end of the text is what ends both loops, through
							// the caught index exception.
							c = Character.toUpperCase(str.charAt(cnt++));
						} catch (IndexOutOfBoundsException e)
						{
							br = true;
							sbr = true;
							break;
						}

						if (c == '\n')
						{
							br = true;
							k = 1;

							break;

						} else
						{
							sb.append(c);
							i++;
						}

					} while (c != 32);

					if (i + ccnt > max)
							break;

					lineBuffer.append(sb.toString());
					ccnt += i;
					sb = new StringBuffer("");
				}

				lines.addElement(lineBuffer.toString());

				// A final word that did not fit on the last line becomes its own line.
				if (sbr && sb.length() > 0)
					lines.addElement(sb.toString());

				// After a newline, any partial word collected before it becomes its own line.
				if (k != 0) // newline encountered
				{
					String s2 = sb.toString();

					if ( !s2.equals(""))
					{
						lines.addElement(s2);
						sb = new StringBuffer("");
					}
				}
			}

			bluelava.updateCursor();
			lineCount = lines.size();

			lineHeight = Backdrop.tileA.getLineHeight();

			// Sixteen pixels are left for the page footer bar.
			linesPerPage = (bluelava.getScreenHeight() - 16) / (lineHeight);

			pageIndex = 0;
			// Page count rounds up, e.g. 25 lines at 10 per page gives 3 pages.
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
				// Advancing from the last page returns to the main menu.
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
		// The footer bar is 11 pixels high at the bottom of the screen.
		int cy = h - 11;

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, w, h);
		g.setColor(0, 0, 128);
		g.fillRect(0, cy, w, 11);

		Backdrop.tileA.drawString(g, "" + (pageIndex + 1) + "/" + pageCount
				+ " " + Strings.exitLabel + ": #, *", w / 2, cy, 1);

		int startLine = pageIndex * linesPerPage;
		int stopLine = startLine + linesPerPage;
		int cnt = 1;

		if (stopLine > lineCount)
				stopLine = lineCount;

		for (int i = startLine; i < stopLine; i++)
		{
			String line = (String) lines.elementAt(i);
			Backdrop.tileA.drawString(g, line, 0, cnt, 0);

			cnt += lineHeight;
		}
	}
}

/*
 * Lays out and draws a text or image box. setText word-wraps characters into lines by pixel width,
 * and paint draws them in a style chosen by the low four bits of style. Framed and scrolling
 * styles draw their decoration, then set style to 0 and a colour, call paint again for the plain
 * text, and restore style. The caller's clip is saved on entry and put back on exit, and progress
 * (scaled to 256) drives opening and scrolling.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpeechBubble
{
	public TombRaiderMIDlet game;
	public char[] chars;
	public int width, height, color, align, scrollTicks, lastLine, style, progress;
	public int[] lineStarts, lineWidths;
	public Image image;
	public boolean blinking;
	
	
	public SpeechBubble(TombRaiderMIDlet midlet)
	{
		game = midlet;
	}
	
	/**
	 * After expanding keys, lineStarts[i] holds the index of the space before line i (or -1 for
	 * the first line), so line i spans lineStarts[i]+1 up to lineStarts[i+1].
	 */
	public final void setText(String str, int sty, int w)
	{
		int count = 0;
		
		chars = str.toCharArray();
		
		chars = game.expandKeys(chars, 0, chars.length);
		
		for(int x = 0; x < chars.length; x++)
			count += game.font.charWidth(chars[x]);
		
		lastLine = -1;
		
		int spaceWidth = game.font.charWidth(' ');
		
		// Sizes the line tables from the total text width, three times count/w plus three, before
		// wrapping runs.
		lineStarts = new int[(count * 3 / w) + 3];
		lineStarts[0] = -1;
		lineWidths = new int[lineStarts.length - 1];
		
		int wordWidth = 0;
		
		for(int x = 0; x < chars.length; x++)
		{
			if(chars[x] != ' ') wordWidth += game.font.charWidth(chars[x]);
			// A word ends at a space or at the last character; a final non-space character is
			// already counted in wordWidth.
			if(x == chars.length - 1 || chars[x] == ' ')
			{
				// The word joins the current line with one space if it still fits in w, otherwise
				// it opens a new line.
				if(lastLine != -1 && lineWidths[lastLine] + wordWidth + spaceWidth <= w) lineWidths[lastLine] += spaceWidth;
				else lastLine++;
				lineWidths[lastLine] += wordWidth;
				// At the last character the end index is one past it, so the final line's drawn
				// length includes that character.
				lineStarts[lastLine + 1] = x == chars.length - 1 ? x + 1 : x;
				wordWidth = 0;
			}
		}
		
		style = sty;
		align = 1; // 1: centred, 4: left-aligned, otherwise right-aligned
		width = w;
		// One font height per wrapped line plus one pixel.
		height = game.font.getHeight() * (lastLine + 1) + 1;
	}
	
	public final void setTextFromTable(int table, int sty, int w)
	{
		setText(new String(game.textData,
				game.textOffsets[table],
				game.textOffsets[table + 1]
				- game.textOffsets[table]),
				sty,
				w);
	}
	
	public final void setImage(Image img)
	{
		style = 1;
		image = img;
		width = img.getWidth();
		height = img.getHeight();
	}
	
	
	public final int getBubbleHeight()
	{
		int h = height;
		// Styles 5 and 6 need four extra pixels for the corner marks drawn around the text.
		switch(style & 15)
		{
			case 5:
			case 6:
				h += 4;
				break;
		}
		return h;
	}
	
	public final void paint(Graphics g, int off_x, int off_y)
	{
		int clip_x = g.getClipX(), clip_y = g.getClipY();
		int clip_w = g.getClipWidth(), clip_h = g.getClipHeight();
		
		int off_y_tmp;
		switch(style & 15)
		{
			case 0: // plain text
				g.clipRect(off_x, off_y, width, getBubbleHeight());
				g.setFont(game.font);
				g.setColor(color);
				off_y_tmp = game.font.getHeight();
				// Lines wholly above or below the saved clip are skipped. The x offset is 0 when
				// left-aligned, half the slack when centred and the full slack otherwise, so width
				// 100 and line width 60 give 20 when centred.
				for(int i = 0; i <= lastLine; i++, off_y += off_y_tmp)
					if(off_y > clip_y - off_y_tmp - 1
					&& off_y < clip_y + clip_h + 1)
						g.drawChars(	chars,
										lineStarts[i] + 1,
										lineStarts[i + 1] - lineStarts[i] - 1,
										off_x + (	align == 4 ? 0 : (width - lineWidths[i]) >> (align == 1 ? 1 : 0)),
										off_y + 1,
										Graphics.TOP | Graphics.LEFT);
				break;
			
			case 1: // image
				g.clipRect(off_x, off_y, width, getBubbleHeight());
				g.drawImage(image, off_x, off_y, Graphics.TOP | Graphics.LEFT);
				break;
			
			case 2: // bottom sheet
				// The window is capped so it ends above tileImage at the bottom.
				int win_h = height > (124 - game.gameView.tileImage.getHeight()) ? (124 - game.gameView.tileImage.getHeight()) : height;
				int progress_h = height * progress >> 8;
				int win_x = (128 - width) >> 1;
				int win_y = (128 - win_h - game.gameView.tileImage.getHeight()) + 2;
				
				// Four nested outlines shrinking by one pixel each: black, grey, then two white.
				for(int i = 0; i < 4; i++)
				{
					switch(i)
					{
						case 0: g.setColor(0); break;
						case 1: g.setColor(0xbdbdbd); break;
						default: g.setColor(0xffffff); break;
					}
					g.drawRect(win_x + i - 4, win_y + i - 4, width + 7 - (i << 1), win_h + 7 - (i << 1));
				}
				
				g.drawImage(game.gameView.iconImage, 35, win_y + win_h + 2, Graphics.TOP | Graphics.LEFT);
				
				g.clipRect(win_x, win_y, width, win_h);
				
				g.setColor(0xffffff);
				g.fillRect(win_x, win_y, width, height);
				
				// Text starts scrolling once progress passes half the window; with height 200,
				// win_h 80 and progress 128, progress_h is 100, the excess 60 is under the 120
				// cap, so the text moves up 60.
				if(progress_h > (win_h >> 1))
				{
					if((progress_h -= (win_h >> 1)) > height - win_h) progress_h = height - win_h;
					win_y -= progress_h;
				}
				
				style = 0;
				color = 0;
				paint(g, win_x, win_y);
				style = 2;
				g.setClip(0, 0, 128, 128);
				g.drawImage(game.gameView.tileImage, 0, 128 - game.gameView.tileImage.getHeight(), Graphics.TOP | Graphics.LEFT);

				break;
			case 3: // parchment
			case 0xa: // frame only, no text
				
				int win_h1 = height > 96 ? 96 : height;
				int progress_h1 = height * progress >> 8;
				// The frame opens over progress 0 to 3 in quarters, so progress 2 shows half the
				// window height.
				int open_h = progress < 4 ? win_h1 * progress >> 2 : win_h1;
				int win_x1 = (128 - width) >> 1;
				int win_y2 = (128 - win_h1) >> 1;
				
				// Tiles the top edge in 8-pixel strips from arrowsImage, restoring the caller's
				// clip after each strip.
				for(int i = 0; i < width + 8; i += 8)
				{
					g.clipRect(win_x1 + i - 4, win_y2 - 9, 8, 7);
					g.drawImage(game.arrowsImage, win_x1 + i - 12, win_y2 - 9, Graphics.TOP | Graphics.LEFT);
					g.setClip(clip_x, clip_y, clip_w, clip_h);
				}
				g.clipRect(win_x1 - 12, win_y2 - 9, 8, 7);
				g.drawImage(game.arrowsImage, win_x1 - 12, win_y2 - 9, Graphics.TOP | Graphics.LEFT);
				g.setClip(clip_x, clip_y, clip_w, clip_h);
				
				g.clipRect(win_x1 + width + 4, win_y2 - 9, 8, 7);
				g.drawImage(game.arrowsImage, win_x1 + width - 12, win_y2 - 9, Graphics.TOP | Graphics.LEFT);
				g.setClip(clip_x, clip_y, clip_w, clip_h);
				
				g.setColor(0);
				g.drawRect(win_x1 - 5, win_y2 - 2, width + 9, open_h + 4);
				
				g.setColor(0xeecc88);
				g.fillRect(win_x1 - 4, win_y2 - 2, width + 8, open_h + 4);
				
				g.clipRect(win_x1, win_y2, width, open_h);
				
				if(progress_h1 > (win_h1 >> 1))
				{
					if((progress_h1 -= (win_h1 >> 1)) > height - win_h1) progress_h1 = height - win_h1;
					win_y2 -= progress_h1;
				}
				
				// Style 0xa stops after the frame and draws no text.
				if((style & 15) == 3)
				{
					style = 0;
					color = 0;
					paint(g, win_x1, win_y2);
					style = 3;
				}
				break;
			
			case 4: // brown text
				style = 0;
				color = 0x443322;
				paint(g, off_x, off_y);
				style = 4;
				break;
			
			case 5: // text with black corner marks
			case 6: // text with brown corner marks
				
				int width_max = 0;
				for(int i = 0; i < lineWidths.length; i++)
					if(lineWidths[i] > width_max) width_max = lineWidths[i];
				
				int pulse;
				if(blinking)
				{
					color = 0xffffff;
					int tmp = game.tick & 7;
					// Folds tick & 7 into a 0..4..0 triangle, so pulse moves from -1 to 1 and
					// the marks breathe in and out.
					tmp = tmp > 4 ? (8 - tmp) : tmp;
					pulse = (tmp - 2) >> 1;
				}
				else
				{
					color = (style & 15) == 6 ? 0x886644 : 0;
					pulse = 0;
				}
				
				g.setColor(color);
				for(int i = 0; i < 4; i++)
				{
					// Bit 0 of i picks left or right and bit 1 picks top or bottom; marks sit half
					// of width_max+8 either side of the centre and move outward by pulse.
					int corner_x = off_x + ((width + 2) >> 1) + (((width_max + 8) * (((i & 1) << 1) - 1)) >> 1) + (((i & 1) << 1) - 1) * pulse;
					int corner_y = off_y + ((height + 4) * ((i & 2) >> 1)) + ((i & 2) - 1) * pulse;
					g.drawLine(corner_x, corner_y, corner_x - (3 * (((i & 1) << 1) - 1)), corner_y);
					g.drawLine(corner_x, corner_y, corner_x, corner_y - (3 * ((i & 2) - 1)));
				}
				
				int style_tmp = style;
				style = 0;
				// Text is drawn two pixels in from the marks.
				paint(g, off_x + 2, off_y + 2);
				style = style_tmp;
				
				break;
			
			case 7: // rounded corners (top and bottom)
				g.setColor(0x886644);
				g.drawLine(off_x + 1, off_y + 2, off_x + 3, off_y);
				g.drawLine(off_x + 8 - 2, off_y + 2, off_x + 8 - 4, off_y);
				g.drawRect(off_x + 1, off_y + 3, 8 - 3, height - 7);
				g.drawLine(off_x + 1, off_y + height - 3, off_x + 3, off_y + height - 1);
				g.drawLine(off_x + 8 - 2, off_y + height - 3, off_x + 8 - 4, off_y + height - 1);
				break;
			case 8: // double outline box
				g.setColor(0x443322);
				g.drawRect(off_x, off_y, 7, height - 1);
				g.drawRect(off_x + 1, off_y + 1, 5, height - 3);
				break;
			
			case 9: // centred scrolling brown text
				
				// Uses the same 96-pixel cap and scroll rule as the parchment, without a frame.
				int win_h2 = height > 96 ? 96 : height;
				int progress_h2 = height * progress >> 8;
				int win_x2 = (128 - width) >> 1;
				int win_y3 = (128 - win_h2) >> 1;
				
				if(progress_h2 > (win_h2 >> 1))
				{
					if((progress_h2 -= (win_h2 >> 1)) > height - win_h2) progress_h2 = height - win_h2;
					win_y3 -= progress_h2;
				}
				
				style = 0;
				color = 0x443322;
				paint(g, win_x2, win_y3);
				style = 9;
				break;
		}
		
		g.setClip(clip_x, clip_y, clip_w, clip_h);
	}
}

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font renderer.
 *
 * Glyphs are cut from a single atlas image and looked up via a hash table.
 * Characters listed in altChars can be drawn in fixed-width cells.
 */
public class BitmapFont {
	/** Space between characters in pixels */
	public int charSpacing;

	/** Width of space character */
	public int spaceWidth;

	/** Line advance added to y after drawing */
	public int lineHeight;

	/** Fixed-width character cell width */
	public int cellWidth;

	/** Text height used for vertical alignment */
	public int cellHeight;

	/** Character-to-glyph hash table */
	private char[] charMap;

	/** Hash mask */
	private short hashMask;

	/** Number of character glyphs */
	private int charCount;

	/** Glyph source X position in atlas */
	private short[] srcX;

	/** Glyph source Y position in atlas */
	private short[] srcY;

	/** Glyph widths */
	private byte[] charWidths;

	/** Glyph heights */
	private byte[] charHeights;

	/** Y offset for baseline alignment */
	private byte[] charYOffsets;

	/** Texture atlas image */
	private Image atlasImage;

	/**
	 * Fixed-width cell mode.
	 * 0 = off, 1 = left, 2 = center, 3 = right
	 */
	public int alignMode = 0;

	/**
	 * Characters drawn in fixed-width cells when alignMode is non-zero.
	 * Null means all characters.
	 */
	public char[] altChars = null;

	/** Y position after rendering (for line advance) */
	private int lastY;

	/**
	 * Create a BitmapFont from binary stream resource.
	 *
	 * @param fontPath  Resource path to font binary file
	 */
	public BitmapFont(String fontPath) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(fontPath));

			// Read font metrics
			in.readByte();
			// Metrics are signed bytes, so each lies in the range -128..127.
			charSpacing = in.readByte();
			spaceWidth = in.readByte();
			lineHeight = in.readByte();
			cellWidth = in.readByte();
			cellHeight = in.readByte();

			// Read hash table
			charMap = in.readUTF().toCharArray();
			hashMask = in.readShort();
			charCount = charMap.length;

			// Read glyphs
			srcX = new short[charCount];
			srcY = new short[charCount];
			charWidths = new byte[charCount];
			charHeights = new byte[charCount];
			charYOffsets = new byte[charCount];

			for (int j = 0; j < charCount; j++) {
				srcX[j] = in.readShort();
				srcY[j] = in.readShort();
				charWidths[j] = in.readByte();
				charHeights[j] = in.readByte();
				charYOffsets[j] = in.readByte();
			}

			// Read atlas image
			byte[] imgData = new byte[in.readShort()];
			in.readFully(imgData);
			atlasImage = Image.createImage(imgData, 0, imgData.length);

			in.close();

		} catch (Exception e) {
			// On any read error the fields read so far keep their values, and the rest stay null
			// or 0.
			e.printStackTrace();
		}
	}

	// === Width Calculation ===

	/**
	 * Calculate string pixel width.
	 *
	 * @param str  String to measure
	 * @return Width in pixels
	 */
	public int measureWidth(String str) {
		return measureRange(str.toCharArray(), 0, str.length());
	}

	/**
	 * Calculate pixel width for character range.
	 *
	 * @param text   Character array
	 * @param start  Start index
	 * @param count  Number of characters
	 * @return Width in pixels
	 */
	public int measureRange(char[] text, int start, int count) {
		int width = 0;
		int idx = count;
		// Spacing is added only between characters of nonzero width, with none after the last. For
		// widths 5 and 6 with spacing 1, the result is 12.
		while (--idx >= 0) {
			int cw = charAdvance(text[start]);
			if (cw != 0) {
				width += cw;
				if (idx != 0) width += charSpacing;
			}
			start++;
		}
		return width;
	}

	/** Advance width of one character, without spacing */
	public int charAdvance(char c) {
		// A space always uses spaceWidth, even in fixed-width cell mode. An unknown character
		// measures 0.
		int w = spaceWidth;
		if (c != ' ') {
			int idx = indexOfChar(c);
			w = (idx < 0) ? 0 : charWidths[idx];
			if (alignMode != 0) {
				if (altChars != null) {
					for (int k = altChars.length; --k >= 0;) {
						if (altChars[k] == c) {
							w = cellWidth;
							break;
						}
					}
				} else {
					w = cellWidth;
				}
			}
		}
		return w;
	}

	// === Hash Lookup ===

	/**
	 * Find glyph index for character.
	 *
	 * @param c  Character to find
	 * @return Glyph index, or -1 if not found
	 */
	private int indexOfChar(int c) {
		// The mask picks the start slot. Probing is linear and wraps to 0, and stops after
		// charCount+1 checks when the character is absent.
		int idx = c & hashMask;
		int probes = charCount;
		while (true) {
			if (idx >= charCount) idx = 0;
			if (charMap[idx] == c) return idx;
			if (probes == 0) return -1;
			idx++;
			probes--;
		}
	}

	// === Rendering ===

	/** Draw string at the line position left by the previous draw */
	public void drawString(Graphics g, String str, int x, int alignFlags) {
		// lastY is 0 until the first draw, and afterwards sits lineHeight below the last drawn
		// line.
		drawCharsAligned(g, str.toCharArray(), x, lastY, alignFlags);
	}

	/** Draw string with alignment */
	public void drawStringAligned(Graphics g, String str, int x, int y, int alignFlags) {
		drawCharsAligned(g, str.toCharArray(), x, y, alignFlags);
	}

	/** Draw integer value aligned */
	public void drawInt(Graphics g, int value, int x, int y, int alignFlags) {
		drawCharsAligned(g, Integer.toString(value).toCharArray(), x, y, alignFlags);
	}

	/** Draw substring at position */
	public void drawSubstring(Graphics g, String str, int begin, int size, int x, int y, int alignFlags) {
		drawCharsAligned(g, str.substring(begin, begin + size).toCharArray(), x, y, alignFlags);
	}

	/**
	 * Adjust position for alignment, then render.
	 *
	 * @param g          Graphics context
	 * @param text       Characters to draw
	 * @param x          X reference point
	 * @param y          Y reference point
	 * @param alignFlags Alignment flags (0x08=right, 0x01=center, 0x20=bottom, 0x02=middle)
	 */
	public void drawCharsAligned(Graphics g, char[] text, int x, int y, int alignFlags) {
		// 0x2B is 0x08|0x01|0x20|0x02. Text is measured only when one of these alignments needs
		// its width.
		if ((alignFlags & 0x2B) > 0) {
			int textW = measureRange(text, 0, text.length);

			// Horizontal adjustment
			if ((alignFlags & 0x08) > 0) {
				x -= textW;
			} else if ((alignFlags & 0x01) > 0) {
				// Integer division rounds down, so a 7-pixel text shifts left by 3.
				x -= textW / 2;
			}

			// Vertical adjustment
			if ((alignFlags & 0x20) > 0) {
				y -= cellHeight;
			} else if ((alignFlags & 0x02) > 0) {
				y -= cellHeight / 2;
			}
		}
		drawCharsAt(g, text, x, y);
	}

	/**
	 * Rasterize glyphs using clipping regions.
	 *
	 * Characters in altChars are placed in fixed-width cells
	 * according to alignMode.
	 *
	 * @param g     Graphics context
	 * @param text  Characters to render
	 * @param x     X position
	 * @param y     Y position
	 */
	private void drawCharsAt(Graphics g, char[] text, int x, int y) {
		int savedX = g.getClipX();
		int savedY = g.getClipY();
		int savedW = g.getClipWidth();
		int savedH = g.getClipHeight();

		// With an empty clip nothing is drawn, and lastY keeps its previous value.
		if (savedW == 0 || savedH == 0) return;

		g.setClip(savedX, savedY, savedW, savedH);

		for (char c : text) {
			if (c == ' ') {
				x += spaceWidth;
				x += charSpacing;
				continue;
			}

			int idx = indexOfChar(c);
			if (idx < 0) {
				// An unknown character leaves x unchanged: it adds neither width nor spacing.
				x -= charSpacing;
				x += charSpacing;
				continue;
			}

			int glyphSrcX = srcX[idx];
			int glyphSrcY = srcY[idx];
			int glyphX = x;
			int glyphY = y + charYOffsets[idx];
			int glyphW = charWidths[idx];
			int glyphH = charHeights[idx];

			// Fixed-width cell: check if char is in altChars
			boolean isAltChar = alignMode != 0;
			int posAdjust = cellWidth - glyphW;

			if (isAltChar && altChars != null) {
				isAltChar = false;
				for (int k = altChars.length; --k >= 0;) {
					if (altChars[k] == c) {
						isAltChar = true;
						break;
					}
				}
			}

			if (isAltChar) {
				switch (alignMode) {
					case 1: // Left
						posAdjust = 0;
						break;
					case 2: // Center
						// posAdjust is halved in place so that the advance below subtracts the
						// same offset that was added to glyphX.
						glyphX += posAdjust >>= 1;
						break;
					case 3: // Right
						glyphX += posAdjust;
						break;
				}
			}

			// A glyph that lies outside the saved clip leaves an empty clip and draws nothing.
			g.clipRect(glyphX, glyphY, glyphW, glyphH);
			// The whole atlas is drawn, shifted so this glyph's source rect lands at
			// glyphX/glyphY. The clip set above hides every other glyph.
			g.drawImage(atlasImage, glyphX - glyphSrcX, glyphY - glyphSrcY, Graphics.TOP | Graphics.LEFT);
			// clipRect only intersects with the current clip, so the saved clip must be restored
			// before the next glyph.
			g.setClip(savedX, savedY, savedW, savedH);

			// Every cell advances exactly cellWidth, whatever the alignment. With cellWidth 10 and
			// glyphW 6, centering gives glyphX = x+2 and posAdjust 2, so the result is x+2+10-2 =
			// x+10.
			x = isAltChar ? glyphX + cellWidth - posAdjust : x + glyphW;
			x += charSpacing;
		}

		// lastY is the baseline for the next drawString call.
		lastY = y + lineHeight;
	}

}

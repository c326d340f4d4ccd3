import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fixed-width font whose glyphs sit side by side in one strip image, drawn by clipping one glyph
 * at a time.
 */
public class BitmapFont {
  public static final int ALIGN_LEFT = 0;
  public static final int ALIGN_CENTER = 1;
  public static final int ALIGN_RIGHT = 2;

  int charWidth;   // Width of each character in pixels
  int charHeight;  // Height of each character in pixels
  int charSpacing; // Horizontal advance per character in pixels
  int lineHeight;  // Height of line of text in pixels. This is for marking space needed between lines
  int firstChar;   // ASCII of first character in the image
  Image glyphs;    // Glyphs for drawing characters

  public BitmapFont(String filename) {
    try {
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(filename));
      // Without the "F1" header the constructor returns early and leaves the fields at zero with
      // no image.
      if ((char) in.readUnsignedByte() != 'F') return;
      if ((char) in.readUnsignedByte() != '1') return;

      firstChar = in.readByte();
      charWidth = in.readByte();
      charHeight = in.readByte();
      charSpacing = in.readByte();
      lineHeight = in.readByte();
      // The header size bytes are followed by image bytes for createImage; a short limits them to
      // 32767.
      short imageSize = in.readShort();

      byte[] imageData = new byte[imageSize];
      in.readFully(imageData, 0, imageSize);

      glyphs = Image.createImage(imageData, 0, imageSize);
      in.close();
    } catch (IOException e) {}
  }

  public void drawString(Graphics g, String str, int x, int y, int align) {
    // Clip is saved because each glyph narrows it to one cell.
    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldClipWidth = g.getClipWidth();
    int oldClipHeight = g.getClipHeight();

    int length = str.length();
    switch (align) {
      // Width assumes every character advances charSpacing, including those skipped below.
      case ALIGN_CENTER: x -= charSpacing * length / 2; break;
      case ALIGN_RIGHT : x -= charSpacing * length; break;
    }

    for (int i = 0; i < length; i++) {
      int ch = str.charAt(i);

      // Characters 191 and above are moved down so that they index into the glyph strip; 224 and
      // above first drop 32 so both ranges share glyphs.
      if (ch >= 191) {
        if (ch >= 224) ch -= 32;
        ch -= 100;
      }

      int delta = ch - firstChar;
      if (delta >= 0) {
        g.setClip(x, y, charWidth, charHeight);
        // Shifting the strip left by delta glyph widths puts the wanted glyph under the clip
        // window.
        g.drawImage(glyphs, x - delta * charWidth, y, Graphics.LEFT | Graphics.TOP);
      }
      x += charSpacing;
    }

    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
  }

  public void drawChar(Graphics g, char ch, int x, int y) {
    int delta = ch - firstChar;
    if (delta < 0) return;

    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldClipWidth = g.getClipWidth();
    int oldClipHeight = g.getClipHeight();

    g.setClip(x, y, charWidth, charHeight);
    g.drawImage(glyphs, x - delta * charWidth, y, Graphics.LEFT | Graphics.TOP);

    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
  }

  public int getCharWidth() { return charWidth; }

  public int getCharHeight() { return charHeight; }

  public int getCharSpacing() { return charSpacing; }

  public int getLineHeight() { return lineHeight; }
}

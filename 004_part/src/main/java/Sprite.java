/*
 * Loads an image resource either as a PNG, when its first four bytes match the PNG signature, or
 * as a raw paletted bitmap: 16-bit big-endian width and height, a colour count, 16-bit palette
 * entries, then pixel bytes. draw copies a source rectangle through the palette into the shared
 * tileBuffer and hands it to drawPixels as 4444 ARGB, or clips and draws the PNG image.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	public TombRaiderMIDlet game;
	
	public Image image;
	public byte[] pixels;
	public short[] palette;
	
	public int rawWidth, paddedWidth, height;
	
	public Sprite(TombRaiderMIDlet midlet, int id, int len)
	{
		game = midlet;
		byte[] data = midlet.readBytes(id, len);
		int pos = 0;
		if(((data[pos + 0] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
		  | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff)) == 0x89504e47)
		{ // PNG image
			data = null;
			image = midlet.loadImage(id, len);
			paddedWidth = rawWidth = image.getWidth();
			height = image.getHeight();
			return;
		}
		rawWidth = ((data[pos++] & 0xff) << 8)
				 | ((data[pos++] & 0xff));
		// Rounds up to even, so a width of 7 gives 8.
		paddedWidth = (rawWidth + 1) & ~1;
		height = ((data[pos++] & 0xff) << 8)
			   | ((data[pos++] & 0xff));
		int num_colors = data[pos++] & 0xff;
		
		
		palette = new short[num_colors];
		
		for(int i = 0; i < num_colors; i++)
			palette[i] = (short)( ((data[pos++] & 0xff) << 8)
								 +(data[pos++] & 0xff));
		
		pixels = new byte[len - pos];
		
		System.arraycopy(data, pos, pixels, 0, len - pos);
	}
	
	public final void draw(DirectGraphics g_d, Graphics g, int dst_x, int dst_y, int src_x, int src_y, int w, int h, int mode)
	{
		int off;
		
		if(image == null)
		{
			// Offsets count pixels with rawWidth as the row stride; in 4-bit mode the byte index
			// is off >> 1.
			off = rawWidth * src_y + src_x;
			
			if(palette.length <= 16) // 4 bit color mode
			{
				int color;
				
				for(int i = 0, tmp = 0; i < h; i++)
				{
					// Preloads the byte so a row starting at an odd offset reads its high nibble
					// from the right byte.
					color = pixels[off >> 1] & 0xff;
					for(int j = 0; j < w; j++)
					{
						// Even offsets take the low nibble, odd offsets the high nibble of the
						// same byte.
						if((off & 1) == 0)
						{
							color = pixels[off >> 1] & 0xff;
							game.gameView.tileBuffer[tmp] = palette[color & 0xf];
						}
						else
						{
							game.gameView.tileBuffer[tmp] = palette[color >> 4];
						}
						tmp++;
						off++;
					}
					// pad odd rows to an even width
					if((w & 1) == 1) game.gameView.tileBuffer[tmp++] = (short)-4096;
					off += rawWidth - w;
				}
			}
			else // 8 bit color mode
			{
				for(int i = 0, tmp = 0; i < h; i++)
				{
					for(int j = 0; j < w; j++)
					{
						game.gameView.tileBuffer[tmp++] = palette[pixels[off++] & 0xff];
					}
					if((w & 1) == 1) game.gameView.tileBuffer[tmp++] = (short)-4096;
					off += rawWidth - w;
				}
			}
			
			// The scan length (w + 1) & ~1 matches the padding added to odd-width rows.
			g_d.drawPixels(	game.gameView.tileBuffer,
							true,
							0,
							(w + 1) & ~1,
							dst_x,
							dst_y,
							w,
							h,
							mode,
							DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
		else {
			g.clipRect(dst_x, dst_y, w, h);
			// Shifting the image by the source position puts the source rectangle at the
			// destination inside the narrowed clip.
			g.drawImage(image, dst_x - src_x, dst_y - src_y, Graphics.TOP | Graphics.LEFT);
		}
	}
}

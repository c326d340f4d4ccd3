/*
 * Stand-in for the Nokia UI API class of this name (no registry serves it).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /** Wraps a MIDP Graphics; the pixels are converted to 32-bit ARGB and drawn with drawRGB. */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            // manipulation and format are ignored, so pixels are never flipped or rotated and are
            // always read as ARGB 4444. Nokia's class honours both.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                // MicroEmulator's drawRGB neither clips nor checks bounds: draw only what lies in
                // the clip and on the image
                int x0 = Math.max(Math.max(x, g.getClipX()), 0), y0 = Math.max(Math.max(y, g.getClipY()), 0);
                int x1 = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int y1 = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if (x1 <= x0 || y1 <= y0) {
                    return;
                }
                offset += (y0 - y) * scanlength + x0 - x;
                x = x0;
                y = y0;
                width = x1 - x0;
                height = y1 - y0;
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        // each 4-bit channel a, r, g, b becomes 8 bits by repeating it
                        int c = ((p & 0xF000) << 12) | ((p & 0x0F00) << 8) | ((p & 0x00F0) << 4) | (p & 0x000F);
                        argb[row * width + col] = transparency ? c | (c << 4) : 0xFF000000 | c | (c << 4);
                    }
                }
                g.drawRGB(argb, 0, width, x, y, width, height, transparency);
            }
        };
    }
}

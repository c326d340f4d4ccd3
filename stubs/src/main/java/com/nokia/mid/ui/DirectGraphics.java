/*
 * Stand-in for the Nokia UI API interface of this name (no registry serves it).
 * Only what the games call: drawPixels of 16-bit ARGB 4444 pixels, drawn through MIDP 2.0 drawRGB.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    int TYPE_USHORT_4444_ARGB = 4444;

    /** Draws w x h pixels (manipulation 0: as they are) from offset, scanlength pixels a row. */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}

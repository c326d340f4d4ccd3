/*
 * Stand-in for the Nokia UI API class of this name (no registry serves it).
 * A Canvas in full-screen mode, so the soft keys reach keyPressed as -6/-7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

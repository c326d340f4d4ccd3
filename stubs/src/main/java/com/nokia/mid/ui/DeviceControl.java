/*
 * Stand-in for the Nokia UI API class of this name (no registry serves it).
 * The device's lights are not rebuilt: the level is only kept.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    static int lights;

    /**
     * num is ignored and nothing lights up.
     */
    public static void setLights(int num, int level) {
        lights = level;
    }
}

/*
 * Stand-in for the Nokia UI API class of this name (no registry serves it).
 * Plays FORMAT_TONE data (a Smart Messaging ringing tone: bit-packed commands, patterns and
 * note, scale, style, tempo and volume instructions) note by note through MIDP 2.0
 * Manager.playTone, on a thread of its own.
 */
package com.nokia.mid.sound;

import javax.microedition.media.Manager;

/**
 * Has no getState, setGain, release or sound listener, which Nokia's Sound offers.
 */
public class Sound {

    private static final int[] BPM = {25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140,
        160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900};

    /** MIDI note, length in ms and volume of each tone; note -1 is a pause. */
    private int[][] tones = new int[0][];
    private volatile Thread player;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    /**
     * type is ignored and data is always read as a ringing tone, unlike Nokia's Sound, which also
     * takes FORMAT_WAV.
     */
    public void init(byte[] data, int type) {
        stop();
        tones = parse(data);
    }

    /** Plays the tune loop times, or over and over for 0. */
    public void play(final int loop) {
        stop();
        final int[][] tune = tones;
        player = new Thread() {
            public void run() {
                for (int n = 0; (loop == 0 || n < loop) && player == this && tune.length > 0; n++) {
                    for (int i = 0; i < tune.length && player == this; i++) {
                        try {
                            if (tune[i][0] >= 0) {
                                Manager.playTone(tune[i][0], tune[i][1], tune[i][2]);
                            }
                            Thread.sleep(tune[i][1]);
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            }
        };
        player.start();
    }

    public void stop() {
        player = null;
    }

    private static int[][] parse(byte[] data) {
        java.util.Vector out = new java.util.Vector();
        Bits in = new Bits(data);
        try {
            int scale = 2, bpm = 63, volume = 100;
            for (int commands = in.read(8); commands > 0; commands--) {
                int part = in.read(7);
                if (part == 0x25 || part == 0x0A) { // ringing tone programming, unicode
                    continue;
                }
                if (part != 0x1D) { // anything but a sound command ends the tone
                    break;
                }
                if (in.read(3) != 1) { // only the basic song type carries notes here
                    break;
                }
                in.read(8 * in.read(4)); // the title
                for (int patterns = in.read(8); patterns > 0; patterns--) {
                    in.read(3 + 2 + 4); // pattern header, id and loop value
                    for (int n = in.read(8); n > 0; n--) {
                        int id = in.read(3);
                        if (id == 1) {
                            int note = in.read(4);
                            int length = 4 * 60000 / bpm >> in.read(3);
                            int spec = in.read(2);
                            length = spec == 1 ? length * 3 / 2 : spec == 2 ? length * 7 / 4 : spec == 3 ? length * 2 / 3 : length;
                            out.addElement(new int[] {note == 0 ? -1 : 48 + 12 * scale + note - 1, length, volume});
                        } else if (id == 2) {
                            scale = in.read(2);
                        } else if (id == 3) {
                            in.read(2); // style
                        } else if (id == 4) {
                            bpm = BPM[in.read(5)];
                        } else if (id == 5) {
                            volume = in.read(4) * 100 / 15;
                        } else {
                            throw new ArrayIndexOutOfBoundsException();
                        }
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // the data ends: play what was read
        }
        int[][] tones = new int[out.size()][];
        out.copyInto(tones);
        return tones;
    }

    /** Reads big-endian bit fields. */
    private static final class Bits {
        private final byte[] data;
        private int pos;

        Bits(byte[] data) {
            this.data = data;
        }

        int read(int n) {
            int v = 0;
            for (int i = 0; i < n; i++, pos++) {
                v = v << 1 | (data[pos >> 3] >> (7 - (pos & 7)) & 1);
            }
            return v;
        }
    }
}

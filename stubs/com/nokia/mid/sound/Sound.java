/*
 * Plain stand-in for the tone device of Nokia's sound API, which no registry serves and which
 * a desktop lacks: it takes the tone data and the calls, and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}

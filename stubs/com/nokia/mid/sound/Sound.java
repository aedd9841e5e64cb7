/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. It is a device: this
 * one plays nothing, but keeps the state the game reads. getState() is SOUND_PLAYING (0) from
 * play() until stop() or until the sound's length has passed; the length is taken as 10 ms for
 * every byte of its data.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final int length;
    private long playingUntil;
    private int gain;

    public Sound(byte[] data, int type) {
        length = data.length * 10;
    }

    public void play(int loop) {
        playingUntil = System.currentTimeMillis() + (long) length * Math.max(loop, 1);
    }

    public void stop() {
        playingUntil = 0L;
    }

    public int getState() {
        return System.currentTimeMillis() < playingUntil ? SOUND_PLAYING : SOUND_STOPPED;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public int getGain() {
        return gain;
    }
}

/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. It stands for the
 * phone's sound device and plays nothing: MicroEmulator has no ringing-tone player.
 */
package com.nokia.mid.sound;

public class Sound {

    /**
     * The data and type are ignored here, whereas Nokia's Sound takes them as the tone or sound to
     * play.
     */
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }
}

// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.audio.Channel: only what Skyfront uses.
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

/** One sound source. No OpenAL here: the state is kept, and a non-looping sound plays for its length. */
public class Channel {
    private static int nextSource = 1;
    private final int source;
    private float volume = 1.0F;
    private float pitch = 1.0F;
    private boolean looping;
    private boolean relative;
    private Vec3 position = Vec3.ZERO;
    private boolean playing;
    private int lengthTicks;
    private int playedTicks;

    private Channel(int source) {
        this.source = source;
    }

    public static Channel create() {
        return new Channel(nextSource++);
    }

    public void play() {
        playing = true;
        playedTicks = 0;
    }

    public void stop() {
        playing = false;
    }

    public boolean stopped() {
        return !playing;
    }

    public void setSelfPosition(Vec3 pos) {
        this.position = pos;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setRelative(boolean relative) {
        this.relative = relative;
    }

    /** Stand-in for attaching the decoded sound: only its length in ticks is kept. */
    public void setLengthTicks(int lengthTicks) {
        this.lengthTicks = lengthTicks;
    }

    /** Advances the play position by one tick; a non-looping sound stops at its end. */
    public void updateStream() {
        if (playing && !looping && ++playedTicks >= lengthTicks) {
            playing = false;
        }
    }
}

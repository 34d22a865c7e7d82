// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.audio.Channel: only what Skyfront uses.
package com.mojang.blaze3d.audio;

import javax.annotation.Nullable;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.openal.AL10;

/**
 * One OpenAL source, set as the game's channel sets it. No sound data is decoded: a non-looping sound plays for its
 * length in ticks.
 */
public class Channel {
    private final int source;
    private boolean looping;
    private boolean playing;
    private int lengthTicks;
    private int playedTicks;

    private Channel(int source) {
        this.source = source;
    }

    /** A new source, or null where OpenAL has none to give. */
    @Nullable
    public static Channel create() {
        int source = AL10.alGenSources();
        return AL10.alGetError() == AL10.AL_NO_ERROR ? new Channel(source) : null;
    }

    public void destroy() {
        AL10.alSourceStop(source);
        AL10.alDeleteSources(source);
    }

    public void play() {
        AL10.alSourcePlay(source);
        playing = true;
        playedTicks = 0;
    }

    public void stop() {
        AL10.alSourceStop(source);
        playing = false;
    }

    public boolean stopped() {
        // This is also true before the first play, since playing starts false. Minecraft instead
        // asks OpenAL for the source state, and a new source is in its initial state, not stopped.
        return !playing;
    }

    public void setSelfPosition(Vec3 pos) {
        AL10.alSource3f(source, AL10.AL_POSITION, (float) pos.x, (float) pos.y, (float) pos.z);
    }

    public void setPitch(float pitch) {
        AL10.alSourcef(source, AL10.AL_PITCH, pitch);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        AL10.alSourcei(source, AL10.AL_LOOPING, looping ? 1 : 0);
    }

    public void setVolume(float volume) {
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
    }

    public void setRelative(boolean relative) {
        AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, relative ? 1 : 0);
    }

    /** Stand-in for attaching the decoded sound: only its length in ticks is kept. */
    public void setLengthTicks(int lengthTicks) {
        this.lengthTicks = lengthTicks;
    }

    /** Advances the play position by one tick; a non-looping sound stops at its end. */
    public void updateStream() {
        if (playing && !looping && ++playedTicks >= lengthTicks) {
            stop();
        }
    }
}

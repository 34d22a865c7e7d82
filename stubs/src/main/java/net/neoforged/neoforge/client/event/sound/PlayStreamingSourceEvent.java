// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.event.sound;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.neoforged.bus.api.Event;

/** Posted on the game bus when the sound engine starts a sound on its channel. */
public class PlayStreamingSourceEvent extends Event {
    /**
     * NeoForge's class extends SoundEvent.SoundSourceEvent and offers getEngine and getName; this
     * stub extends Event directly and has neither getter.
     */
    private final SoundEngine engine;
    private final SoundInstance sound;
    private final Channel channel;
    private final String name;

    public PlayStreamingSourceEvent(SoundEngine engine, SoundInstance sound, Channel channel) {
        this.engine = engine;
        this.sound = sound;
        this.channel = channel;
        this.name = sound.getLocation().getPath();
    }

    public SoundInstance getSound() {
        return sound;
    }

    public Channel getChannel() {
        return channel;
    }
}

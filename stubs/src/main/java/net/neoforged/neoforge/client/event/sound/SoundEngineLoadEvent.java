// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.sounds.SoundEngine;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus when the sound engine (re)loads; the start posts it once the client is built. */
public class SoundEngineLoadEvent extends Event implements IModBusEvent {
    private final SoundEngine engine;

    public SoundEngineLoadEvent(SoundEngine manager) {
        this.engine = manager;
    }
}

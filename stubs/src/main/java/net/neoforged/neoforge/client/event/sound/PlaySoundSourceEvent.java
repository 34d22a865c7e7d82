// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundSourceEvent extends net.neoforged.bus.api.Event {
}

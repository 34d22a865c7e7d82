// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.event.sound;

public class PlayStreamingSourceEvent extends net.neoforged.bus.api.Event {
}

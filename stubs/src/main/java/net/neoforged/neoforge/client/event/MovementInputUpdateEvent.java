// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.MovementInputUpdateEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.event;

public class MovementInputUpdateEvent extends net.neoforged.bus.api.Event {
}

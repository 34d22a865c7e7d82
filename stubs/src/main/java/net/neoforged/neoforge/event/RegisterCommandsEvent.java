// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.RegisterCommandsEvent: only what Skyfront uses.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent extends net.neoforged.bus.api.Event {
}

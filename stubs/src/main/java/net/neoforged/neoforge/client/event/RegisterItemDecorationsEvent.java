// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.event;

public class RegisterItemDecorationsEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}

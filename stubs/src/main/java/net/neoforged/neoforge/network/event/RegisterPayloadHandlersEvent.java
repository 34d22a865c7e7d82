// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent: only what Skyfront uses.
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}

// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.event;

public class RegisterClientReloadListenersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}

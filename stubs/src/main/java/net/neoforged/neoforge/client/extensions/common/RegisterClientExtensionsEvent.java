// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.extensions.common;

public class RegisterClientExtensionsEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}

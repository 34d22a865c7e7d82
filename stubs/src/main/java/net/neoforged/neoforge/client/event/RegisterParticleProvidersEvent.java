// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.event;

public class RegisterParticleProvidersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}

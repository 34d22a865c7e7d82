// Stand-in for NeoForge 21.1's net.neoforged.fml.event.lifecycle.ParallelDispatchEvent: only what Skyfront uses.
package net.neoforged.fml.event.lifecycle;

public abstract class ParallelDispatchEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}

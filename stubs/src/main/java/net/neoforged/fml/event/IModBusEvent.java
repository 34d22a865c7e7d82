// Stand-in for NeoForge 21.1's net.neoforged.fml.event.IModBusEvent: only what Skyfront uses.
package net.neoforged.fml.event;

public interface IModBusEvent {
}

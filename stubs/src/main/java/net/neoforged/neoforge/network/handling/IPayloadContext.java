// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.handling.IPayloadContext: only what Skyfront uses.
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
}

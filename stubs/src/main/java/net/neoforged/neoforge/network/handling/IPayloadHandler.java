// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.handling.IPayloadHandler: only what Skyfront uses.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface public interface IPayloadHandler<T extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> {
    void handle(T payload, IPayloadContext context);
}

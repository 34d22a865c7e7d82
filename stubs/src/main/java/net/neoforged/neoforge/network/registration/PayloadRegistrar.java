// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.registration.PayloadRegistrar: only what Skyfront uses.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.Net;

public class PayloadRegistrar {
    /**
     * The version is stored but never checked in this stub, while NeoForge compares it with the
     * other side's during network negotiation.
     */
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        Net.register(type, reader, handler, true, false);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        Net.register(type, reader, handler, false, true);
        return this;
    }
}

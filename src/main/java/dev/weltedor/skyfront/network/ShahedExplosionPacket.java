/*
 * Tells the client about a drone explosion. It carries the entity id, the position, a particle
 * multiplier and a custom-sound flag, and the client handler passes them to
 * ClientPacketHandler.handleExplosion on the main thread. toBytes and the buffer constructor must
 * keep the same field order: a var-int id, three doubles, a float and a boolean.
 */
package dev.weltedor.skyfront.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class ShahedExplosionPacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ShahedExplosionPacket> TYPE = new CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("skyfront", "ShahedExplosionPacket".toLowerCase())
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ShahedExplosionPacket> STREAM_CODEC = StreamCodec.ofMember(
            (msg, buf) -> msg.toBytes(buf),
            buf -> new ShahedExplosionPacket(buf)
    );

    private final int entityId;
    private final Vec3 position;
    private final float particleMultiplier;
    private final boolean customSounds;

    public Type<ShahedExplosionPacket> type() {
        return TYPE;
    }

    public ShahedExplosionPacket(int entityId, Vec3 position, float particleMultiplier, boolean customSounds) {
        this.entityId = entityId;
        this.position = position;
        this.particleMultiplier = particleMultiplier;
        this.customSounds = customSounds;
    }

    public ShahedExplosionPacket(RegistryFriendlyByteBuf buf) {
        // The id is a var-int here, while ShahedRemovePacket uses a fixed four-byte int, so each
        // reader must match its own writer.
        this.entityId = buf.readVarInt();
        // Java evaluates constructor arguments left to right, so the three reads give x, y and z
        // in the order toBytes wrote them.
        this.position = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.particleMultiplier = buf.readFloat();
        this.customSounds = buf.readBoolean();
    }

    public void toBytes(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(this.entityId);
        buf.writeDouble(this.position.x);
        buf.writeDouble(this.position.y);
        buf.writeDouble(this.position.z);
        buf.writeFloat(this.particleMultiplier);
        buf.writeBoolean(this.customSounds);
    }

    public void handle(IPayloadContext ctx) {
        // The call into the client handler is deferred to the main thread through enqueueWork
        // rather than made from the network thread.
        ctx.enqueueWork(() -> ClientPacketHandler.handleExplosion(entityId, position, particleMultiplier, customSounds));
    }

    // Описание: Возвращает позицию взрыва
    public Vec3 getPosition() {
        return position;
    }

    // Описание: Возвращает множитель количества частиц взрыва
    public float getParticleMultiplier() {
        return particleMultiplier;
    }
}

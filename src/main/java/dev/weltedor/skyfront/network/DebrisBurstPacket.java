/*
 * Server-to-client payload that ships a whole batch of debris spawn recipes in one message and
 * passes them to the client debris spawner on the main thread. Writer and reader must use the same
 * field order. That order is a count, then for each piece its ordinal, position, velocity, yaw,
 * attitude quaternion and spin vector.
 */
package dev.weltedor.skyfront.network;

import dev.weltedor.skyfront.client.DebrisClient;
import dev.weltedor.skyfront.entity.DebrisEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Server -> Client. Carries a {@link DebrisEntity.Spawn recipe} per debris
 * piece so the client spawns the wreckage from a single packet.
 */
public record DebrisBurstPacket(List<DebrisEntity.Spawn> pieces) implements CustomPacketPayload {

    /**
     * Channel id skyfront:debris_burst, which both sides must agree on.
     */
    public static final Type<DebrisBurstPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("skyfront", "debris_burst"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DebrisBurstPacket> STREAM_CODEC =
            StreamCodec.of(DebrisBurstPacket::write, DebrisBurstPacket::read);

    private static void write(RegistryFriendlyByteBuf buf, DebrisBurstPacket packet) {
        // The VarInt count lets the reader presize its list and know how many records follow.
        buf.writeVarInt(packet.pieces.size());
        for (DebrisEntity.Spawn piece : packet.pieces) {
            // The piece type travels as its enum ordinal, so client and server must share the same
            // constant order.
            buf.writeVarInt(piece.piece().ordinal());
            buf.writeDouble(piece.position().x);
            buf.writeDouble(piece.position().y);
            buf.writeDouble(piece.position().z);
            // Velocity is narrowed to float on the wire, while position keeps double precision;
            // the reader widens velocity back into a Vec3.
            buf.writeFloat((float) piece.velocity().x);
            buf.writeFloat((float) piece.velocity().y);
            buf.writeFloat((float) piece.velocity().z);
            buf.writeFloat(piece.yRot());
            buf.writeQuaternion(piece.attitude());
            buf.writeVector3f(piece.spin());
        }
    }

    private static DebrisBurstPacket read(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        List<DebrisEntity.Spawn> pieces = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Fields are read in exactly the order write emits them, and a change on one side must
            // be mirrored on the other.
            DebrisEntity.Piece piece = DebrisEntity.Piece.of(buf.readVarInt());
            Vec3 position = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            Vec3 velocity = new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat());
            float yRot = buf.readFloat();
            Quaternionf attitude = buf.readQuaternion();
            Vector3f spin = buf.readVector3f();
            pieces.add(new DebrisEntity.Spawn(piece, position, velocity, yRot, attitude, spin));
        }
        return new DebrisBurstPacket(pieces);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DebrisBurstPacket packet, IPayloadContext context) {
        // Spawning is queued onto the main thread rather than run where the payload is handled.
        context.enqueueWork(() -> DebrisClient.spawn(packet.pieces()));
    }
}

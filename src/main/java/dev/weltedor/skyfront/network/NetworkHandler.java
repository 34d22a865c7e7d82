/*
 * Registers the mod's custom payloads with NeoForge under one protocol version and offers small
 * helpers for sending payloads. Each registration pairs a payload type and stream codec with a
 * handler and fixes the direction. playToClient entries are decoded and handled on the client,
 * playToServer entries on the server. Some handlers wrap their work in enqueueWork here, while
 * others delegate to the payload's own handle method or to a drone handler class. The send helpers
 * wrap PacketDistributor, and sendToNear filters a level's players by distance.
 */
package dev.weltedor.skyfront.network;

import dev.weltedor.skyfront.detector.client.DetectorClient;
import dev.weltedor.skyfront.detector.network.DetectorChunkPayload;
import dev.weltedor.skyfront.detector.network.DetectorContactsPayload;
import dev.weltedor.skyfront.detector.network.DetectorLodPayload;
import dev.weltedor.skyfront.detector.network.DetectorPosePayload;
import dev.weltedor.skyfront.drone.client.DroneClientPayloadHandler;
import dev.weltedor.skyfront.drone.client.FibreClient;
import dev.weltedor.skyfront.drone.fibre.Fibres;
import dev.weltedor.skyfront.drone.network.DroneCameraTiltPayload;
import dev.weltedor.skyfront.drone.network.DroneDropPayload;
import dev.weltedor.skyfront.drone.network.DroneInputPayload;
import dev.weltedor.skyfront.drone.network.DroneJamPayload;
import dev.weltedor.skyfront.drone.network.DroneLinkPayload;
import dev.weltedor.skyfront.drone.network.DroneRamPayload;
import dev.weltedor.skyfront.drone.network.DroneSelfDestructPayload;
import dev.weltedor.skyfront.drone.network.DroneServerPayloadHandler;
import dev.weltedor.skyfront.drone.network.DroneStatePayload;
import dev.weltedor.skyfront.drone.network.DroneThermalPayload;
import dev.weltedor.skyfront.drone.network.DroneTuningPayload;
import dev.weltedor.skyfront.drone.network.FibreCutPayload;
import dev.weltedor.skyfront.drone.network.FibreRemovePayload;
import dev.weltedor.skyfront.drone.network.FibreSyncPayload;
import dev.weltedor.skyfront.drone.network.StartControlPayload;
import dev.weltedor.skyfront.drone.network.StopControlPayload;
import dev.weltedor.skyfront.drone.network.StopControlRequestPayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class NetworkHandler {

    /**
     * Passed to the registrar, which NeoForge uses to check that client and server agree. A change
     * to any payload's wire format should come with a new value.
     */
    private static final String PROTOCOL_VERSION = "14";

    /**
     * Meant to run from the RegisterPayloadHandlersEvent listener; a payload left out here is not
     * known to the channel and cannot travel.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);

        // Shahed spawn, removal and explosion messages go server to client. Each payload's own
        // handle method receives the context.
        registrar.playToClient(
                ShahedSpawnPacket.TYPE,
                ShahedSpawnPacket.STREAM_CODEC,
                (packet, context) -> packet.handle(context)
        );

        registrar.playToClient(
                ShahedRemovePacket.TYPE,
                ShahedRemovePacket.STREAM_CODEC,
                (packet, context) -> packet.handle(context)
        );

        registrar.playToClient(
                ShahedExplosionPacket.TYPE,
                ShahedExplosionPacket.STREAM_CODEC,
                (packet, context) -> packet.handle(context)
        );

        // DebrisBurstPacket::handle is a static method that already matches the handler shape, so
        // it is passed by reference.
        registrar.playToClient(
                DebrisBurstPacket.TYPE,
                DebrisBurstPacket.STREAM_CODEC,
                DebrisBurstPacket::handle
        );

        // Terminal data is client-bound while terminal actions are server-bound, so these two
        // types travel in opposite directions.
        registrar.playToClient(
                TerminalDataPacket.TYPE,
                TerminalDataPacket.STREAM_CODEC,
                (payload, context) -> payload.handle(context)
        );

        registrar.playToServer(
                TerminalActionPacket.TYPE,
                TerminalActionPacket.STREAM_CODEC,
                (payload, context) -> payload.handle(context)
        );

        // The radar screen and radar update payloads queue their client work inside their own
        // handle methods.
        registrar.playToClient(
                OpenRadarScreenPacket.TYPE,
                OpenRadarScreenPacket.STREAM_CODEC,
                (payload, context) -> payload.handle(context)
        );

        registrar.playToClient(
                SirenSoundPacket.TYPE,
                SirenSoundPacket.STREAM_CODEC,
                (payload, context) -> payload.handle(context)
        );

        registrar.playToClient(
                RadarUpdatePacket.TYPE,
                RadarUpdatePacket.STREAM_CODEC,
                (payload, context) -> payload.handle(context)
        );

        // Radar and world-map requests travel client to server, while the matching update payloads
        // above travel server to client.
        registrar.playToServer(
                RequestRadarUpdatePacket.TYPE,
                RequestRadarUpdatePacket.STREAM_CODEC,
                (payload, context) -> payload.handle(context)
        );

        registrar.playToClient(
                WorldMapPacket.TYPE,
                WorldMapPacket.STREAM_CODEC,
                (payload, context) -> payload.handle(context)
        );

        registrar.playToServer(
                RequestWorldMapPacket.TYPE,
                RequestWorldMapPacket.STREAM_CODEC,
                (payload, context) -> payload.handle(context)
        );

        // Each client-to-server drone control message is routed by method reference to a
        // DroneServerPayloadHandler method.
        registrar.playToServer(
                DroneInputPayload.TYPE,
                DroneInputPayload.STREAM_CODEC,
                DroneServerPayloadHandler::droneInput
        );

        registrar.playToServer(
                StopControlRequestPayload.TYPE,
                StopControlRequestPayload.STREAM_CODEC,
                DroneServerPayloadHandler::stopRequest
        );

        registrar.playToServer(
                DroneDropPayload.TYPE,
                DroneDropPayload.STREAM_CODEC,
                DroneServerPayloadHandler::dropGrenade
        );

        registrar.playToServer(
                DroneSelfDestructPayload.TYPE,
                DroneSelfDestructPayload.STREAM_CODEC,
                DroneServerPayloadHandler::selfDestruct
        );

        registrar.playToServer(
                DroneThermalPayload.TYPE,
                DroneThermalPayload.STREAM_CODEC,
                DroneServerPayloadHandler::thermal
        );

        registrar.playToServer(
                DroneCameraTiltPayload.TYPE,
                DroneCameraTiltPayload.STREAM_CODEC,
                DroneServerPayloadHandler::cameraTilt
        );

        registrar.playToServer(
                DroneRamPayload.TYPE,
                DroneRamPayload.STREAM_CODEC,
                DroneServerPayloadHandler::ramReported
        );

        // Server-to-client drone control, jamming, link, state and tuning messages go to
        // DroneClientPayloadHandler methods.
        registrar.playToClient(
                StartControlPayload.TYPE,
                StartControlPayload.STREAM_CODEC,
                DroneClientPayloadHandler::startControl
        );

        registrar.playToClient(
                StopControlPayload.TYPE,
                StopControlPayload.STREAM_CODEC,
                DroneClientPayloadHandler::stopControl
        );

        registrar.playToClient(
                DroneJamPayload.TYPE,
                DroneJamPayload.STREAM_CODEC,
                DroneClientPayloadHandler::jam
        );

        registrar.playToClient(
                DroneLinkPayload.TYPE,
                DroneLinkPayload.STREAM_CODEC,
                DroneClientPayloadHandler::linkUpdate
        );

        registrar.playToClient(
                DroneStatePayload.TYPE,
                DroneStatePayload.STREAM_CODEC,
                DroneClientPayloadHandler::droneState
        );

        registrar.playToClient(
                DroneTuningPayload.TYPE,
                DroneTuningPayload.STREAM_CODEC,
                DroneClientPayloadHandler::tuning
        );

        // Detector and fibre updates are wrapped in enqueueWork here, so the client stores they
        // change are only touched on the main thread.
        registrar.playToClient(
                DetectorContactsPayload.TYPE,
                DetectorContactsPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> DetectorClient.contacts(payload))
        );

        registrar.playToClient(
                DetectorPosePayload.TYPE,
                DetectorPosePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> DetectorClient.pose(payload))
        );

        registrar.playToClient(
                DetectorChunkPayload.TYPE,
                DetectorChunkPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> DetectorClient.chunk(payload))
        );

        registrar.playToClient(
                DetectorLodPayload.TYPE,
                DetectorLodPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> DetectorClient.lod(payload))
        );

        registrar.playToClient(
                FibreSyncPayload.TYPE,
                FibreSyncPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(
                        () -> FibreClient.sync(payload))
        );

        registrar.playToClient(
                FibreRemovePayload.TYPE,
                FibreRemovePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(
                        () -> FibreClient.remove(payload))
        );

        // The instanceof check skips the cut whenever the context player is not a ServerPlayer,
        // including when it is null, and the check runs inside the queued task.
        registrar.playToServer(
                FibreCutPayload.TYPE,
                FibreCutPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        Fibres.cut(sp, payload);
                    }
                })
        );
    }

    /**
     * Client-side helper that sends a payload to the connected server.
     */
    public static <MSG extends CustomPacketPayload> void sendToServer(MSG message) {
        PacketDistributor.sendToServer(message);
    }

    /**
     * Sends to one player only; no distance or dimension check is made.
     */
    public static <MSG extends CustomPacketPayload> void sendToPlayer(ServerPlayer player, MSG message) {
        PacketDistributor.sendToPlayer(player, message);
    }

    /** Broadcast to every connected player. */
    public static <MSG extends CustomPacketPayload> void sendToAllPlayers(MSG message) {
        PacketDistributor.sendToAllPlayers(message);
    }

    /** Broadcast to every player in a dimension. */
    public static <MSG extends CustomPacketPayload> void sendToLevel(ServerLevel level, MSG message) {
        PacketDistributor.sendToPlayersInDimension(level, message);
    }

    /**
     * Compares squared distance with the squared radius, which avoids a square root, and the
     * boundary is inclusive. With radius 16, rSq is 256, so a player offset by 10, 10, 0 (squared
     * distance 200) receives the message, while one offset by 12, 12, 0 (288) does not. Only
     * players in the given level are considered.
     */
    public static <MSG extends CustomPacketPayload> void sendToNear(ServerLevel level, double x, double y, double z, double radius, MSG message) {
        double rSq = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(x, y, z) <= rSq) {
                PacketDistributor.sendToPlayer(player, message);
            }
        }
    }
}

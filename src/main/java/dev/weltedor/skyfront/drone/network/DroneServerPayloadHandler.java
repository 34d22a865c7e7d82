/*
 * Receives the client-to-server drone payloads and turns each into a call on the drone entity it
 * names. Every handler defers its work through enqueueWork, then checks in order that the sender
 * is a ServerPlayer, that the id resolves in that player's level to the expected drone class, and
 * that the player controls it. Failing any check returns without a reply. Only stopRequest has a
 * fallback, releasing whichever drone DroneLinks reports the player flying.
 */
package dev.weltedor.skyfront.drone.network;

import dev.weltedor.skyfront.drone.DroneLinks;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.InterceptorDroneEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-side payload entry points; each handler runs its work on the server thread. */
public final class DroneServerPayloadHandler {

    public static void droneInput(DroneInputPayload packet, IPayloadContext context) {
        // All checks sit inside the queued task, so the drone is looked up when the work runs; a
        // drone removed before then is simply not found.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Inputs from anyone who isn't controlling the drone are ignored.
            if (!(player.level().getEntity(packet.entityId()) instanceof DroneEntity drone)) return;
            if (!drone.isControlledBy(player)) return;

            drone.acceptPilotInput(packet.input());
        });
    }

    public static void dropGrenade(DroneDropPayload packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Ids resolve only within the player's current level, so a drone in another dimension
            // is treated as absent.
            if (!(player.level().getEntity(packet.entityId()) instanceof DroneEntity drone)) return;
            if (!drone.isControlledBy(player)) return;

            drone.orderDrop(player, packet.atSeq());
        });
    }

    public static void selfDestruct(DroneSelfDestructPayload packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The class check here is InterceptorDroneEntity, so a plain DroneEntity id is ignored
            // even when the player flies it.
            if (!(player.level().getEntity(packet.entityId()) instanceof InterceptorDroneEntity uav)) return;
            if (!uav.isControlledBy(player) || uav.isWrecked()) return;

            uav.orderSelfDestruct(player, packet.atSeq());
        });
    }

    public static void thermal(DroneThermalPayload packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (!(player.level().getEntity(packet.entityId()) instanceof DroneEntity drone)) return;
            // A drone without a thermal camera ignores both on and off requests.
            if (!drone.isControlledBy(player) || !drone.hasThermalCamera()) return;

            drone.setThermalCamera(packet.on());
        });
    }

    public static void cameraTilt(DroneCameraTiltPayload packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (!(player.level().getEntity(packet.entityId()) instanceof InterceptorDroneEntity uav)) return;
            if (!uav.isControlledBy(player)) return;
            // A non-finite tilt from the client is rejected.
            if (!Float.isFinite(packet.tilt())) return;

            // Any finite value reaches setCameraTilt exactly as sent; no range is applied in this
            // handler.
            uav.setCameraTilt(packet.tilt());
        });
    }

    public static void ramReported(DroneRamPayload packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (!(player.level().getEntity(packet.droneId()) instanceof DroneEntity drone)) return;
            if (!drone.isControlledBy(player)) return;

            // The target goes through the same level lookup as the drone. An id that resolves to
            // nothing, such as an entity already removed, ends the task with no effect.
            Entity target = player.level().getEntity(packet.targetId());
            if (target != null) drone.acceptReportedRam(player, target);
        });
    }

    public static void stopRequest(StopControlRequestPayload packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            if (player.level().getEntity(packet.entityId()) instanceof DroneEntity drone
                    && drone.isControlledBy(player)) {
                // Returning here keeps the fallback below from releasing a second drone.
                drone.releaseControl(false);
                return;
            }

            // The named drone isn't one this player controls; fall back to whichever drone they fly.
            DroneEntity orphaned = DroneLinks.flownBy(player);
            // A null result from flownBy leaves the request with no effect.
            if (orphaned != null) orphaned.releaseControl(false);
        });
    }

    /**
     * The private constructor prevents instances; the class only offers static handlers.
     */
    private DroneServerPayloadHandler() {}
}

/*
 * Handles right-clicks with an SBW Monitor, but only one that is linked and carries the Skyfront
 * flag. On the server, a sneaking click unlinks the Monitor. Otherwise the click resolves the
 * linked UUID in the player's level. A non-drone target clears the flag. An unloaded target may be
 * handed to DroneLinks with connect as the callback. A drone the pilot already controls is
 * released. connect runs its refusal checks in order, then assigns the controller, loads flight
 * chunks and sends tuning followed by the start-control packet.
 */
package dev.weltedor.skyfront.drone;

import dev.weltedor.skyfront.compat.sbw.SbwMonitor;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.KvnDroneEntity;
import dev.weltedor.skyfront.drone.network.DroneTuningPayload;
import dev.weltedor.skyfront.drone.network.StartControlPayload;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Using a linked SBW Monitor flagged for Skyfront takes control of the
 * linked drone; sneak-use unlinks it, using it again while in control
 * releases control.
 */
@EventBusSubscriber(modid = DroneMod.MODID)
public final class MonitorControlEvents {

    /** A flagged, linked Monitor's use is always cancelled, on client and
     *  server alike; the server then resolves the link. */
    @SubscribeEvent
    public static void onUseMonitor(PlayerInteractEvent.RightClickItem event) {
        ItemStack stack = event.getItemStack();
        if (!SbwMonitor.isMonitor(stack) || !SbwMonitor.isLinked(stack)
            || !SbwMonitor.isFlaggedAta(stack)) {
            return;
        }

        // Cancelling before the client-side return stops the item's normal use on both sides, not
        // only on the server.
        event.setCanceled(true);
        if (event.getLevel().isClientSide) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer pilot)
            || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (pilot.isShiftKeyDown()) {
            SbwMonitor.unlink(stack, pilot);
            pilot.displayClientMessage(Component.translatable("message.skyfront.drone.unlinked"), true);
            return;
        }

        UUID linked = SbwMonitor.linkedDrone(stack);
        Entity entity = linked != null ? level.getEntity(linked) : null;
        // The entity exists but is not a drone, so the stored link is treated as foreign.
        if (entity != null && !(entity instanceof DroneEntity)) {
            // The linked UUID belongs to something other than a Skyfront
            // drone: drop the Skyfront flag.
            SbwMonitor.clearSkyfrontFlag(stack);
            return;
        }
        // The drone is not loaded; when reconnectWhenLoaded returns true the handler stops here
        // and leaves connecting to the callback it was given.
        if (entity == null && linked != null
            && DroneLinks.reconnectWhenLoaded(pilot, linked, MonitorControlEvents::connect)) {
            return;
        }
        // A removed drone, or an empty link, falls through to the missing message below.
        if (entity instanceof DroneEntity drone && !drone.isRemoved()) {
            if (drone.isControlledBy(pilot)) {
                // right-click again to let go
                drone.releaseControl(false);
                return;
            }
            connect(pilot, drone);
            return;
        }

        // Reached when there is no linked UUID, when an unloaded drone was not accepted for
        // reconnect, or when the drone is removed.
        pilot.displayClientMessage(Component.translatable("message.skyfront.drone.drone_missing"), true);
    }

    /** Entry point to the connect handshake for tests. */
    static void connectForTest(ServerPlayer pilot, DroneEntity drone) {
        // Exposes the private connect at package scope so tests can run the handshake without a
        // Monitor click.
        connect(pilot, drone);
    }

    private static void connect(ServerPlayer pilot, DroneEntity drone) {
        Player player = pilot;
        // Checks run in order and the first failure picks the message. Squared distance is
        // compared with controlRangeSqr, which avoids a square root.
        if (drone.isRemoved() || drone.isWrecked()
            || drone.distanceToSqr(player) > drone.controlRangeSqr()) {
            player.displayClientMessage(Component.translatable("message.skyfront.drone.drone_missing"), true);
            return;
        }
        if (drone.isControlled()) {
            player.displayClientMessage(Component.translatable("message.skyfront.drone.busy"), true);
            return;
        }
        // The boundary is inclusive: a charge of exactly 0.02 is refused, while 0.021 is allowed.
        if (drone.getCharge() <= 0.02f) {
            player.displayClientMessage(Component.translatable("message.skyfront.drone.battery_empty"), true);
            return;
        }
        // Full jamming refuses the link itself.
        if (RebJamming.strength(drone) >= 1.0f) {
            player.displayClientMessage(Component.translatable("message.skyfront.drone.jammed_no_link"), true);
            return;
        }
        // A KVN drone with a severed fibre cannot be linked.
        if (drone instanceof KvnDroneEntity kvn && kvn.fibreSevered()) {
            player.displayClientMessage(Component.translatable("message.skyfront.drone.fibre_severed"), true);
            return;
        }

        // The controller is set before any packet goes out. The tuning payload is queued before
        // StartControlPayload, so the client receives the values ahead of the control start. That
        // start carries entity id, range, position, rotation, numeric type id, armed state and
        // charge.
        drone.setController(player.getUUID());
        drone.loadFlightChunks();
        PacketDistributor.sendToPlayer(pilot, DroneTuningPayload.current(), new CustomPacketPayload[0]);
        PacketDistributor.sendToPlayer(pilot, new StartControlPayload(
            drone.getId(), drone.controlRange(), drone.getX(), drone.getY(), drone.getZ(),
            drone.getYRot(), drone.getXRot(),
            BuiltInRegistries.ENTITY_TYPE.getId(drone.getType()),
            drone.isArmed(), drone.getCharge()), new CustomPacketPayload[0]);
    }

    private MonitorControlEvents() {
    }
}

package dev.weltedor.skyfront.drone.client;

import dev.weltedor.skyfront.drone.DroneTuning;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.KvnDroneEntity;
import dev.weltedor.skyfront.drone.network.DroneJamPayload;
import dev.weltedor.skyfront.drone.network.DroneLinkPayload;
import dev.weltedor.skyfront.drone.network.DroneStatePayload;
import dev.weltedor.skyfront.drone.network.DroneTuningPayload;
import dev.weltedor.skyfront.drone.network.StartControlPayload;
import dev.weltedor.skyfront.drone.network.StopControlPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-side handling of the network payloads.
 */
public final class DroneClientPayloadHandler {

    /** Passes a link update on to the control state. */
    public static void linkUpdate(DroneLinkPayload payload, IPayloadContext context) {
        // Runs on the client's main thread rather than the network thread, as every handler here
        // does, because each one touches the level, the control state or textures.
        context.enqueueWork(() -> DroneControl.acceptLink(payload));
    }

    /** A fresh snapshot of a drone's state. */
    public static void droneState(DroneStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            // The entity may not be loaded on this client, or the id may not name a drone; the
            // snapshot is then dropped.
            if (minecraft.level != null
                    && minecraft.level.getEntity(payload.entityId()) instanceof DroneEntity drone) {
                drone.acceptSnapshot(payload);
            }
        });
    }

    /** Adopts the tuning values sent by the server. */
    public static void tuning(DroneTuningPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> DroneTuning.acceptFromServer(payload.values()));
    }

    /** Jamming reported for a drone. */
    public static void jam(DroneJamPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> DroneJam.accept(payload.droneId(), payload.strength()));
    }

    /** Starts controlling the drone the server names. */
    public static void startControl(StartControlPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> DroneControl.start(payload));
    }

    /**
     * The server ended control. Most endings show a message and play out the signal-lost
     * overlay; anything else stops control at once.
     */
    public static void stopControl(StopControlPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only OUT_OF_RANGE, DESTROYED and JAMMED can show a message. BATTERY and JAMMED reuse
            // the OUT_OF_RANGE overlay cause.
            switch (payload.reason()) {
                case OUT_OF_RANGE -> {
                    // KVN drones lose range without the message.
                    if (!(DroneControl.drone() instanceof KvnDroneEntity)) {
                        message("message.skyfront.drone.out_of_range");
                    }
                    DroneControl.beginSignalLoss(DroneSignalLoss.Cause.OUT_OF_RANGE);
                }
                case DESTROYED -> {
                    message("message.skyfront.drone.destroyed");
                    DroneControl.beginSignalLoss(DroneSignalLoss.Cause.DESTROYED);
                }
                case CRASHED -> DroneControl.beginSignalLoss(DroneSignalLoss.Cause.CRASH);
                case BATTERY -> DroneControl.beginSignalLoss(DroneSignalLoss.Cause.OUT_OF_RANGE);
                case JAMMED -> {
                    message("message.skyfront.drone.jammed");
                    DroneControl.beginSignalLoss(DroneSignalLoss.Cause.OUT_OF_RANGE);
                }
                // Any other reason ends control without the signal-lost overlay.
                default -> DroneControl.stop();
            }
        });
    }

    /**
     * Shown above the hotbar rather than in chat. With no player, nothing is shown.
     */
    private static void message(String key) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.translatable(key), true);
        }
    }

    private DroneClientPayloadHandler() {
    }
}

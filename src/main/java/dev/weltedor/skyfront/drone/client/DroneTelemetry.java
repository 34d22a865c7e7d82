package dev.weltedor.skyfront.drone.client;

import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.drone.entity.DroneEntity;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/**
 * Everything the drone HUD shows, read from the client-side drone and player.
 */
public record DroneTelemetry(
        boolean moving,
        float charge,
        float droneYaw,
        double verticalKmh,
        double horizontalKmh,
        double altitude,
        double distance,
        double operatorYaw,
        int satellites,
        int linkBars,
        double linkRange,
        int remainingSeconds,
        int flightSeconds,
        String resolution) {

    /**
     * Reads the current telemetry from the world.
     */
    public static DroneTelemetry read(final Minecraft minecraft, final DroneEntity drone, final LocalPlayer player) {
        final Vec3 velocity = drone.getDeltaMovement();
        final double dx = player.getX() - drone.getX();
        final double dz = player.getZ() - drone.getZ();
        final double horizontal = Math.sqrt(dx * dx + dz * dz);

        // A stand-in satellite count from how much sky light reaches the drone:
        // open air reads high, a cave or an overhang drops it.
        final int satellites = 4 + drone.level().getBrightness(LightLayer.SKY, drone.blockPosition()) * 2;

        // Link quality is the drone's distance against the control range, or the
        // jam level when that is worse; rounding up keeps the bars full until the
        // link actually fades.
        final double linkRange = DroneControl.controlRange();
        final double range = player.distanceTo(drone);
        // A range of 60 against a 100 range with jam 0.3 gives fade 0.6, which is ceil(0.4 × 5) =
        // 2 bars; a fade of 1 or more shows 0 bars.
        final double fade = Math.max(range / linkRange, DroneJam.level());
        final int linkBars = Mth.clamp((int) Math.ceil((1.0 - fade) * 5.0), 0, 5);

        return new DroneTelemetry(
                velocity.length() > 0.03,
                drone.getCharge(),
                drone.getYRot(),
                velocity.y * SkyfrontConfig.KMH_PER_BLOCK_TICK,
                velocity.horizontalDistance() * SkyfrontConfig.KMH_PER_BLOCK_TICK,
                drone.getY() - player.getY(),
                horizontal,
                Math.toDegrees(Math.atan2(-dx, dz)),
                satellites,
                linkBars,
                linkRange,
                // Flight seconds left on the current charge, and seconds flown so far.
                (int) (drone.getCharge() * drone.fullFlightTicks() / 20.0F),
                DroneControl.flightSeconds(),
                // Resolution from the real window, frame rate from the game's own counter.
                minecraft.getWindow().getHeight() + "p" + Math.min(minecraft.getFps(), 999));
    }

    /** The remaining flight time in the form minutes'seconds". */
    public String remainingTime() {
        // 125 seconds reads as 2'05".
        return String.format(Locale.ROOT, "%d'%02d\"", this.remainingSeconds / 60, this.remainingSeconds % 60);
    }
}

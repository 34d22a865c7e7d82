/*
 * Extends server broadcasts within a radius to pilots whose drone view is in range while their own
 * body is not. DroneLinks supplies each pilot paired with a view position. Setting require = 0
 * means a failed injection does not stop the game from loading.
 */
package dev.weltedor.skyfront.drone.mixin;

import dev.weltedor.skyfront.drone.DroneLinks;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerList.class)
public abstract class PlayerListViewMixin {
    @Inject(
            require = 0,
            method = "broadcast",
            at = @At("TAIL"))
    private void skyfront$heardFromDrone(
            @Nullable final Player except,
            final double x,
            final double y,
            final double z,
            final double radius,
            final ResourceKey<Level> dimension,
            final Packet<?> packet,
            final CallbackInfo ci) {
        // Distances are compared squared. For example, radius 16 gives 256, so a view 15 blocks
        // away (225) is in range and a pilot 20 blocks away (400) is not.
        double reach = radius * radius;
        DroneLinks.forEachPilotView((pilot, view) -> {
            // Skips the excluded player and pilots in other dimensions, the same filters vanilla
            // applies.
            if (pilot == except || pilot.level().dimension() != dimension) return;
            // Only pilots out of range themselves whose drone view is in range.
            if (pilot.distanceToSqr(x, y, z) >= reach && view.distanceToSqr(x, y, z) < reach) {
                // Pilots already in range were sent the packet by vanilla, so each pilot receives
                // it at most once.
                pilot.connection.send(packet);
            }
        });
    }
}

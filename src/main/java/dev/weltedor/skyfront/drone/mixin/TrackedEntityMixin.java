/*
 * Lets an entity tracker pair an entity with a player outside vanilla's range when a drone view or
 * a detector calls for it. It also exposes updatePlayer and the seenBy set through
 * TrackerAccess.Entry, and ChunkMapMixin hands these entries out by entity id.
 */
package dev.weltedor.skyfront.drone.mixin;

import dev.weltedor.skyfront.detector.DetectorTracker;
import dev.weltedor.skyfront.drone.DroneLongRange;
import dev.weltedor.skyfront.drone.TrackerAccess;

import java.util.Set;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class TrackedEntityMixin implements TrackerAccess.Entry {
    @Shadow
    @Final
    ServerEntity serverEntity;

    @Shadow
    @Final
    Entity entity;

    @Shadow
    @Final
    private Set<ServerPlayerConnection> seenBy;

    @Shadow
    public abstract void updatePlayer(ServerPlayer player);

    /**
     * Falls back to vanilla for the player's own entity, or when neither system is active. It also
     * falls back when neither system shows the entity, given whether the player already sees it,
     * or when the entity will not broadcast to this player. Otherwise vanilla's check is
     * cancelled, so vanilla never unpairs the entity for distance while a drone or detector shows
     * it.
     */
    @Inject(method = "updatePlayer", at = @At("HEAD"), cancellable = true)
    private void skyfront$shownThroughDrone(final ServerPlayer player, final CallbackInfo ci) {
        if (player == entity || (!DroneLongRange.active() && !DetectorTracker.active())) return;
        boolean alreadyShown = seenBy.contains(player.connection);
        if (!DroneLongRange.shows(player, entity, alreadyShown)
                && !DetectorTracker.shows(player, entity, alreadyShown)) return;
        if (!entity.broadcastToPlayer(player)) return;
        // Pair the entity with the player and skip the vanilla range check.
        if (seenBy.add(player.connection)) serverEntity.addPairing(player);
        ci.cancel();
    }

    /**
     * Public entry to the shadowed updatePlayer; calls through it still pass the HEAD hook above.
     */
    @Override
    public void skyfront$updatePlayer(final ServerPlayer player) {
        updatePlayer(player);
    }

    /**
     * Returns the tracker's own set, so changes made through it change who the entity is tracked
     * for.
     */
    @Override
    public Set<ServerPlayerConnection> skyfront$seenBy() {
        return seenBy;
    }
}

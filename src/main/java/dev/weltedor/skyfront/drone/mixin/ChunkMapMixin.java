/*
 * Lets players receive chunks beyond their normal view when DroneLongRange says a drone streams
 * them to that player. It also exposes the chunk map's tracked-entity entries by entity id through
 * TrackerAccess.Map.
 */
package dev.weltedor.skyfront.drone.mixin;

import dev.weltedor.skyfront.drone.DroneLongRange;
import dev.weltedor.skyfront.drone.TrackerAccess;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin implements TrackerAccess.Map {
    @Shadow
    @Final
    ServerLevel level;

    @Shadow
    @Final
    private Int2ObjectMap<?> entityMap;

    /**
     * Runs after vanilla has decided and only turns false into true, so chunks a player already
     * tracks are never dropped here.
     */
    @Inject(method = "isChunkTracked", at = @At("RETURN"), cancellable = true)
    private void skyfront$streamedToPilot(
            final ServerPlayer player, final int chunkX, final int chunkZ, final CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ() && DroneLongRange.streams(player, level, chunkX, chunkZ)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Looks up the tracker entry for an entity id, or null when the id is not tracked. The cast
     * holds because TrackedEntityMixin makes ChunkMap$TrackedEntity implement TrackerAccess.Entry.
     */
    @Override
    @Nullable
    public TrackerAccess.Entry skyfront$tracked(final int entityId) {
        return (TrackerAccess.Entry) this.entityMap.get(entityId);
    }
}

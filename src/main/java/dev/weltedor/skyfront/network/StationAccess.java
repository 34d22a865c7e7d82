package dev.weltedor.skyfront.network;

import dev.weltedor.skyfront.block.ModBlocks;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

// Server-side gates for station packets: the player must stand at a station
// block (terminal/radar in reach), and answers of each kind are rate limited
// per player.
public final class StationAccess {

    private StationAccess() {
    }

    /**
     * The same 12 blocks serve as a box inflation in atStation and as a sphere radius in atRadar.
     */
    private static final double REACH = 12.0D;
    // Game time of the last answer per player, indexed by packet kind.
    private static final Map<ServerPlayer, long[]> LAST_ANSWERED = new WeakHashMap<>();

    /**
     * Index into each player's timestamp array. Any new kind needs a slot added in due.
     */
    public static final int RADAR = 0;
    public static final int WORLD_MAP = 1;

    // Returns true (and records the exchange) when at least cooldownTicks passed
    // since the last answer of this kind. If game time went backwards, the
    // cooldown is reset.
    public static boolean due(ServerPlayer player, int kind, int cooldownTicks) {
        long now = player.serverLevel().getGameTime();
        // Long.MIN_VALUE marks "never answered", so a player's first request of each kind always
        // passes. The map is a plain WeakHashMap and is touched only from enqueued work.
        long[] last = LAST_ANSWERED.computeIfAbsent(player, p -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE});
        // Last answer at 100 with cooldown 20: now = 119 is refused, 120 passes. If now < last,
        // the request passes and overwrites the timestamp.
        if (last[kind] != Long.MIN_VALUE && now - last[kind] < cooldownTicks && now >= last[kind]) {
            return false;
        }
        last[kind] = now;
        return true;
    }

    public static boolean atStation(ServerPlayer player) {
        // The player's bounding box is grown by 12 on every axis. That makes a cube, not a sphere,
        // so a block at a corner up to about 12·√3 away still counts.
        return player.serverLevel().getBlockStates(player.getBoundingBox().inflate(REACH))
                .anyMatch(StationAccess::isStation);
    }

    // Radar-specific: that exact block, loaded, within reach.
    public static boolean atRadar(ServerPlayer player, BlockPos pos) {
        // The isLoaded check comes first, so an unloaded position is rejected without its block
        // state being read.
        return player.serverLevel().isLoaded(pos)
                && player.serverLevel().getBlockState(pos).is(ModBlocks.SHAHED_RADAR.get())
                && player.distanceToSqr(Vec3.atCenterOf(pos)) <= REACH * REACH;
    }

    private static boolean isStation(BlockState state) {
        return state.is(ModBlocks.SHAHED_TERMINAL.get()) || state.is(ModBlocks.SHAHED_RADAR.get());
    }
}

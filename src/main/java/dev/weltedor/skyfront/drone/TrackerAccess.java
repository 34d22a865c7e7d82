package dev.weltedor.skyfront.drone;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;

import org.jetbrains.annotations.Nullable;

/**
 * Bridge to the vanilla entity tracker: gives access to an entity's tracking entry and its receivers through interfaces the server chunk map and its
 * entries are given.
 */
public final class TrackerAccess {

    private TrackerAccess() {}

    /** Each server chunk map gains a lookup of an entity's tracking entry. */
    public interface Map {

        /**
         * Null when no tracking entry exists for that id.
         */
        @Nullable
        Entry skyfront$tracked(int entityId);
    }

    /** The entry's two tracker calls. */
    public interface Entry {

        /** Re-evaluates whether this player should track the entity. */
        void skyfront$updatePlayer(ServerPlayer player);

        /** The connections currently seeing the entity. */
        Set<ServerPlayerConnection> skyfront$seenBy();
    }

    /** Null when the entity is not tracked in this level. */
    @Nullable
    public static Entry tracked(ServerLevel level, int entityId) {
        // The cast requires every server chunk map to implement Map, and it throws
        // ClassCastException otherwise.
        return ((Map) level.getChunkSource().chunkMap).skyfront$tracked(entityId);
    }
}

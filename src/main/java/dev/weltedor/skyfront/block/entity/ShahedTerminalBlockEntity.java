/*
 * Keeps one terminal's list of bound drone records in memory and persists it through block-entity
 * save and load. bind appends a record with the next running number and altitude 150, and unbind
 * removes records by UUID; both call setChanged so the change gets saved. getEntries hands out the
 * live list, so edits made to records through it are not marked dirty here. Saving writes the
 * counter and every record, and loading rebuilds the list from scratch.
 */
package dev.weltedor.skyfront.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shahed Terminal registry. Each entry is a Shahed bound to the terminal by UUID, together with its
 * number, route, altitude, dive mode and type.
 */
public class ShahedTerminalBlockEntity extends BlockEntity {
    public static class Entry {
        public UUID uuid;
        public int number;
        public int altitude;
        // dive mode; defaults to the far dive
        public boolean farDive = true;
        // false = propeller Shahed; true = jet Shahed
        public boolean jet;
        // waypoints as [x0, z0, x1, z1, ...]
        public int[] route = new int[0];

        public Entry(UUID uuid, int number, int altitude) {
            this.uuid = uuid;
            this.number = number;
            this.altitude = altitude;
        }

        /**
         * The route holds flattened x/z pairs, so the count is half the length. For example, {10,
         * 20, 30, 40} gives 2 waypoints, with waypointX(1) = 30 and waypointZ(1) = 40.
         */
        public int waypointCount() {
            return route.length / 2;
        }

        /**
         * i must lie in [0, waypointCount()); only the array's own bounds check applies.
         */
        public int waypointX(int i) {
            return route[i * 2];
        }

        public int waypointZ(int i) {
            return route[i * 2 + 1];
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    /**
     * This is the number the next bind hands out. It starts at 1 and only grows, so numbers freed
     * by unbind are not reused.
     */
    private int nextNumber = 1;

    public ShahedTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SHAHED_TERMINAL.get(), pos, state);
    }

    public List<Entry> getEntries() {
        return entries;
    }

    @Nullable
    public Entry findByUuid(UUID uuid) {
        // This is a linear scan that returns the first match. bind does not check for an existing
        // entry, so a UUID can appear more than once.
        for (Entry entry : entries) {
            if (entry.uuid.equals(uuid)) {
                return entry;
            }
        }
        return null;
    }

    /** Provisions a fresh registry entry bound to the given Shahed UUID. */
    public Entry bind(UUID uuid) {
        // The post-increment gives the first bind on a fresh terminal number 1 and leaves the
        // counter at 2. Binding the same UUID twice yields two separate entries.
        Entry entry = new Entry(uuid, nextNumber++, 150);
        entries.add(entry);
        setChanged();
        return entry;
    }

    /** Removes the entry bound to the given UUID; returns whether anything was removed. */
    public boolean unbind(UUID uuid) {
        // This removes every entry with that UUID, duplicates included.
        boolean removed = entries.removeIf(e -> e.uuid.equals(uuid));
        if (removed) {
            setChanged();
        }
        return removed;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The counter is saved so numbering carries on after a reload instead of restarting.
        tag.putInt("NextNumber", nextNumber);
        ListTag list = new ListTag();
        for (Entry entry : entries) {
            CompoundTag e = new CompoundTag();
            e.putUUID("Uuid", entry.uuid);
            e.putInt("Number", entry.number);
            e.putInt("Altitude", entry.altitude);
            e.putBoolean("FarDive", entry.farDive);
            e.putBoolean("Jet", entry.jet);
            e.putIntArray("Route", entry.route);
            list.add(e);
        }
        tag.put("Shaheds", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing tag reads as 0, and Math.max lifts that to 1, so the counter is never below 1.
        nextNumber = Math.max(1, tag.getInt("NextNumber"));
        // The list is cleared first so a load replaces the entries rather than appending to them.
        entries.clear();
        ListTag list = tag.getList("Shaheds", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            Entry entry = new Entry(e.getUUID("Uuid"), e.getInt("Number"), e.getInt("Altitude"));
            // An absent FarDive key means far dive, which matches the field default; a present key
            // uses its stored value.
            entry.farDive = !e.contains("FarDive") || e.getBoolean("FarDive");
            entry.jet = e.getBoolean("Jet");
            int[] route = e.getIntArray("Route");
            // An odd-length array can't be split into x/z pairs, so it is replaced by an empty
            // route.
            entry.route = route.length % 2 == 0 ? route : new int[0];
            entries.add(entry);
        }
    }
}

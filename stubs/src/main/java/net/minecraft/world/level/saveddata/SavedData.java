// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.saveddata.SavedData: only what Skyfront uses.
package net.minecraft.world.level.saveddata;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** The third component is the real game's DataFixTypes (no data fixing here; callers pass null). */
    public static record Factory<T extends SavedData>(Supplier<T> constructor,
                                                      BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer,
                                                      Object type) {
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.DimensionDataStorage: only what Skyfront uses.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/** The saved data of one level, by name, kept for the life of the server (the stand-in writes no .dat files). */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        // factory is ignored: on a miss the game loads the named file through its deserializer.
        return (T) cache.get(name);
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }
}

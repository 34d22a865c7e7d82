// Stand-in for NeoForge 21.1's net.neoforged.fml.ModList: only what Skyfront uses.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** The loaded mods: "minecraft", "neoforge" and every ModContainer made (here "skyfront"). */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    /**
     * Always reported loaded yet have no container here; NeoForge gives containers for both.
     */
    private static final Set<String> HOST = Set.of("minecraft", "neoforge");
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    void add(ModContainer container) {
        containers.put(container.getModId(), container);
    }

    public boolean isLoaded(String modId) {
        return HOST.contains(modId) || containers.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }
}

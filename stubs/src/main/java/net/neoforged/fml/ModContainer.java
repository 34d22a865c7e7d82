// Stand-in for NeoForge 21.1's net.neoforged.fml.ModContainer: only what Skyfront uses.
package net.neoforged.fml;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/** The loader's handle on one mod. The start subclasses it (giving the mod bus); it joins {@link ModList}. */
public abstract class ModContainer {
    protected final String modId;
    protected final Map<Class<? extends IExtensionPoint>, Supplier<?>> extensionPoints = new IdentityHashMap<>();

    protected ModContainer(String modId) {
        this.modId = modId;
        // Adds itself to ModList on construction; in NeoForge the loader builds ModList, not the
        // container.
        ModList.get().add(this);
    }

    public final String getModId() {
        return modId;
    }

    @SuppressWarnings("unchecked")
    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        Supplier<?> supplier = extensionPoints.get(point);
        return supplier == null ? Optional.empty() : Optional.ofNullable((T) supplier.get());
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
        Supplier<T> supplier = () -> extension;
        registerExtensionPoint(point, supplier);
    }

    /** Loads (or first writes) {@code config/<fileName>} at once. */
    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec, String fileName) {
        ConfigTracker.INSTANCE.registerConfig(type, configSpec, this, fileName);
    }

    @Nullable
    public abstract IEventBus getEventBus();
}

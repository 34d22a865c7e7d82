/*
 * Registers the mod's sound events under the "skyfront" namespace through one deferred register,
 * one holder per constant. Every constant goes through registerSoundEvent, so its registry name
 * and sound id share the same path string. That path must match an entry in the namespace's sound
 * definitions, or the sound plays silent. register(eventBus) must attach the register to the mod
 * bus before any holder's get() is used.
 */
package dev.weltedor.skyfront.sound;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "skyfront");

    /**
     * Each holder is created during class initialisation, so it is queued on SOUND_EVENTS before
     * register(eventBus) hands the register to the bus.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SHAHED_ENGINE = registerSoundEvent("shahed_engine");
    public static final DeferredHolder<SoundEvent, SoundEvent> JET_SHAHED_ENGINE = registerSoundEvent("jet_shahed_engine");
    public static final DeferredHolder<SoundEvent, SoundEvent> JET_SHAHED_FLYBY = registerSoundEvent("jet_shahed_flyby");
    public static final DeferredHolder<SoundEvent, SoundEvent> JET_SHAHED_FLYBY_60 = registerSoundEvent("jet_shahed_flyby_60");
    public static final DeferredHolder<SoundEvent, SoundEvent> JET_SHAHED_FLYBY_32 = registerSoundEvent("jet_shahed_flyby_32");
    public static final DeferredHolder<SoundEvent, SoundEvent> JET_SHAHED_FLYBY_14 = registerSoundEvent("jet_shahed_flyby_14");
    public static final DeferredHolder<SoundEvent, SoundEvent> EXPLOSION_1 = registerSoundEvent("explosion_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> EXPLOSION_2 = registerSoundEvent("explosion_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> EXPLOSION_3 = registerSoundEvent("explosion_3");
    public static final DeferredHolder<SoundEvent, SoundEvent> EXPLOSION_4 = registerSoundEvent("explosion_4");
    public static final DeferredHolder<SoundEvent, SoundEvent> EXPLOSION_5 = registerSoundEvent("explosion_5");

    public static final DeferredHolder<SoundEvent, SoundEvent> SIREN = registerSoundEvent("siren");

    public static final DeferredHolder<SoundEvent, SoundEvent> BOOSTER_IGNITION = registerSoundEvent("booster_ignition");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOOSTER_BURN = registerSoundEvent("booster_burn");

    /** Registers a variable-range SoundEvent under the mod's namespace. */
    private static DeferredHolder<SoundEvent, SoundEvent> registerSoundEvent(String name) {
        // The id is built once per name, outside the supplier, and captured by it.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("skyfront", name);
        // The supplier runs only when the registry fires. A variable-range event takes its audible
        // distance from the playback volume rather than a fixed range.
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * Pass the mod event bus. Sound holders resolve only after this call and the registry event it
     * enables.
     */
    public static void register(IEventBus eventBus) {
        SOUND_EVENTS.register(eventBus);
    }
}

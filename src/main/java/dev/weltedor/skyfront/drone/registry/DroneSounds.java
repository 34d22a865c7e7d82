package dev.weltedor.skyfront.drone.registry;

import dev.weltedor.skyfront.drone.DroneMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Sounds used by the drone package. */
public final class DroneSounds {

    /**
     * These are in the same "skyfront" namespace as the entities and items. Each fixed-range loop
     * keeps its stated radius however loud it is played.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT,
            "skyfront");

    /** Quad-rotor loop, heard up to 32 blocks. */
    public static final DeferredHolder<SoundEvent, SoundEvent> DRONE_LOOP = SOUNDS.register("drone_loop",
            () -> SoundEvent.createFixedRangeEvent(DroneMod.id("drone_loop"), 32.0F));

    /** Interceptor loop, heard up to 192 blocks. */
    public static final DeferredHolder<SoundEvent, SoundEvent> INTERCEPTOR_LOOP = SOUNDS.register("interceptor_loop",
            () -> SoundEvent.createFixedRangeEvent(DroneMod.id("interceptor_loop"), 192.0F));

    /** FPV loop, heard up to 192 blocks. */
    public static final DeferredHolder<SoundEvent, SoundEvent> FPV_LOOP = SOUNDS.register("fpv_loop",
            () -> SoundEvent.createFixedRangeEvent(DroneMod.id("fpv_loop"), 192.0F));

    /** Molniya carrier loop, heard up to 192 blocks. */
    public static final DeferredHolder<SoundEvent, SoundEvent> MOLNIYA_LOOP = SOUNDS.register("molniya_loop",
            () -> SoundEvent.createFixedRangeEvent(DroneMod.id("molniya_loop"), 192.0F));

    /** KVN loop, heard up to 192 blocks like the Molniya. */
    public static final DeferredHolder<SoundEvent, SoundEvent> KVN_LOOP = SOUNDS.register("kvn_loop",
            () -> SoundEvent.createFixedRangeEvent(DroneMod.id("kvn_loop"), 192.0F));

    /** The launch catapult: the latch as the craft is handed to the rail, then the launch itself. */
    public static final DeferredHolder<SoundEvent, SoundEvent> CATAPULT_LATCH = SOUNDS.register("catapult_latch",
            () -> SoundEvent.createVariableRangeEvent(DroneMod.id("catapult_latch")));

    /**
     * Like the latch, the launch sound has no fixed radius. How far it carries follows the volume
     * it is played at.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CATAPULT_LAUNCH = SOUNDS.register("catapult_launch",
            () -> SoundEvent.createVariableRangeEvent(DroneMod.id("catapult_launch")));

    private DroneSounds() {}
}

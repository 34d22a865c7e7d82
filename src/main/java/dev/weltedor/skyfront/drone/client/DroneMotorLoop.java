package dev.weltedor.skyfront.drone.client;

import dev.weltedor.skyfront.drone.entity.DroneEntity;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;

/**
 * A drone's motor sound loop, tracked by entity id so a running loop can be pointed at the
 * drone again instead of starting a second one.
 */
public interface DroneMotorLoop {
    /**
     * This map is shared by every caller and keyed by entity id, so a drone that comes back under
     * a new id gets a new loop.
     */
    Int2ObjectMap<AbstractTickableSoundInstance> LOOPS = new Int2ObjectOpenHashMap<>();

    /** Points the running loop at this entity. */
    void follow(DroneEntity drone);

    /** Whether this loop was built for this drone's class of drone. */
    boolean suits(DroneEntity drone);

    /**
     * Keeps the running loop if it suits this drone, otherwise starts a fitting one: the
     * interceptor loop for drones that require arming, the plain drone loop for the rest.
     */
    static void start(DroneEntity drone) {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        // Forget loops that have stopped or are no longer playing.
        LOOPS.values().removeIf(sound -> sound.isStopped() || !sounds.isActive(sound));
        // The map is pruned first, so a stopped loop under this id is replaced rather than
        // followed.
        AbstractTickableSoundInstance running = LOOPS.get(drone.getId());
        if (running instanceof DroneMotorLoop loop && loop.suits(drone)) {
            loop.follow(drone);
            return;
        }
        AbstractTickableSoundInstance sound = drone.requiresArming()
                ? new InterceptorSoundInstance(drone)
                : new DroneSoundInstance(drone);
        LOOPS.put(drone.getId(), sound);
        sounds.play(sound);
    }

    /** Forgets every tracked loop. */
    static void clear() {
        // Only the tracking ends; sounds already playing are not stopped here.
        LOOPS.clear();
    }
}

/*
 * Client-side bridge that turns incoming drone, explosion and world-map messages into engine
 * sounds, blast effects and map updates. A static map from entity id to engine sound ties the
 * handlers together. Spawn messages create or refresh an entry, removal stops and drops it, and
 * explosions look an entry up so the matching drone learns it blew up. Stopped sounds are pruned
 * lazily at the start of each spawn message, and clearAll stops and empties everything at once.
 */
package dev.weltedor.skyfront.network;

import dev.weltedor.skyfront.client.ClientExplosionEffects;
import dev.weltedor.skyfront.client.ClientWorldMapData;
import dev.weltedor.skyfront.client.ExplosionGlow;
import dev.weltedor.skyfront.client.sound.BlastSounds;
import dev.weltedor.skyfront.client.sound.ShahedEngineSoundClient;
import dev.weltedor.skyfront.entity.ShahedEntity;
import dev.weltedor.skyfront.sound.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ClientPacketHandler {

    /**
     * Keyed by entity id. Entries can still hold stopped sounds until the next spawn message or
     * clearAll prunes them.
     */
    private static final Map<Integer, ShahedEngineSoundClient> activeSounds = new HashMap<>();
    /**
     * Shared source for picking the blast clip and its pitch.
     */
    private static final Random random = new Random();

    /**
     * Runs for every spawn or refresh message of a drone, so it must reuse a live sound for the id
     * rather than start a second loop.
     */
    public static void handleShahedSpawn(int entityId, Vec3 currentPos, BlockPos targetPos,
                                         String diveMode, float healthFract, boolean falling,
                                         float diveProgress, boolean finalLeg, boolean jet) {
        // Pruning first makes a stopped entry below rare, but the stopped branch still handles
        // one.
        cleanupStoppedSounds();

        Minecraft mc = Minecraft.getInstance();
        // With no loaded level the position hand-off is skipped, yet the sound is still created or
        // refreshed below.
        if (mc.level != null) {
            Entity e = mc.level.getEntity(entityId);
            if (e instanceof ShahedEntity shahed) {
                // Hand the client entity the server-tracked position.
                shahed.setServerPosition(currentPos);
            }
        }

        ShahedEngineSoundClient existingSound = activeSounds.get(entityId);
        if (existingSound != null) {
            // A live sound only gets its position, target and damage state refreshed. The jet flag
            // is read only when a new sound is built.
            if (!existingSound.isStopped()) {
                existingSound.updateDronePosition(currentPos);
                existingSound.updateTarget(targetPos);
                existingSound.updateDamageState(healthFract, falling, diveProgress, finalLeg);
                // Refreshes re-use the same instance, so restart its loop if
                // it was dropped while the sound is still active.
                existingSound.restartIfDropped();
                return;
            } else {
                // A stopped instance is not revived; its entry is dropped so a fresh one is built
                // below.
                activeSounds.remove(entityId);
            }
        }

        ShahedEngineSoundClient sound = new ShahedEngineSoundClient(entityId, currentPos, targetPos, jet);
        // Damage state is set before starting, so the first played frame already reflects it.
        sound.updateDamageState(healthFract, falling, diveProgress, finalLeg);
        activeSounds.put(entityId, sound);

        // Starting is deferred to the client main thread, while the map entry is visible to later
        // messages right away.
        mc.execute(sound::start);
    }

    public static void handleShahedRemove(int entityId) {
        ShahedEngineSoundClient sound = activeSounds.remove(entityId);
        // The entry is removed even if its sound was already stopped; an unknown id does nothing.
        if (sound != null && !sound.isStopped()) {
            sound.stopSound();
        }
    }

    public static void handleExplosion(int entityId, Vec3 explosionPos, float particleMultiplier, boolean customSounds) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player nothing is spawned, not even particles, and no drone is marked.
        if (mc.player == null) return;

        // Spawn the particle/glow cluster right away; the blast sound, if any,
        // is scheduled through BlastSounds.
        ClientExplosionEffects.spawn(explosionPos, particleMultiplier);
        ExplosionGlow.add(explosionPos);

        ShahedEngineSoundClient closestSound = activeSounds.get(entityId);
        // Prefer the sound keyed by the exploding entity. Otherwise fall back to the nearest live,
        // not-yet-exploded emitter strictly within 150 blocks. For example, emitters at 40 and 120
        // blocks pick the one at 40, while a lone emitter at 160 leaves no match.
        if (closestSound == null || closestSound.isStopped()) {
            closestSound = null;
            double closestDistance = 150.0;

            for (ShahedEngineSoundClient sound : activeSounds.values()) {
                if (sound.isStopped() || sound.isExploded()) continue;

                // Match against the sound emitter, not the entity's render
                // position.
                double dist = sound.emitterPosition().distanceTo(explosionPos);
                if (dist < closestDistance) {
                    closestDistance = dist;
                    closestSound = sound;
                }
            }
        }

        BlastSounds.Blast blast = null;
        if (customSounds) {
            // nextInt(5) yields 0 to 4, so default stands for 4 and each of the five clips is
            // equally likely.
            SoundEvent explosionSound = switch (random.nextInt(5)) {
                case 0 -> ModSounds.EXPLOSION_1.get();
                case 1 -> ModSounds.EXPLOSION_2.get();
                case 2 -> ModSounds.EXPLOSION_3.get();
                case 3 -> ModSounds.EXPLOSION_4.get();
                default -> ModSounds.EXPLOSION_5.get();
            };
            // Pitch is uniform from 0.9 up to, but not including, 1.1.
            float pitch = 0.9f + random.nextFloat() * 0.2f;
            blast = BlastSounds.schedule(explosionPos, explosionSound, pitch);
        }

        // Always notify a matched drone, passing the scheduled blast if any.
        if (closestSound != null) {
            closestSound.markExploded(explosionPos, blast);
        }
    }

    /**
     * Removing through the iterator avoids the ConcurrentModificationException that removing from
     * the map inside a for-each loop would raise.
     */
    private static void cleanupStoppedSounds() {
        Iterator<Map.Entry<Integer, ShahedEngineSoundClient>> iterator =
                activeSounds.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ShahedEngineSoundClient> entry = iterator.next();
            if (entry.getValue().isStopped()) {
                iterator.remove();
            }
        }
    }

    /**
     * Stops each still-playing sound before emptying the map, so no loop keeps running without an
     * entry left to stop it.
     */
    public static void clearAll() {
        for (ShahedEngineSoundClient sound : activeSounds.values()) {
            if (!sound.isStopped()) {
                sound.stopSound();
            }
        }
        activeSounds.clear();
    }

    public static void handleWorldMapPacket(WorldMapPacket packet) {
        // The grid is decoded on receipt and handed, with the scan status and progress, to the
        // shared client map instance.
        ClientWorldMapData.getInstance().update(
                packet.getCenterChunkX(), packet.getCenterChunkZ(),
                packet.getRadiusChunks(), packet.decodeGrid(),
                packet.isScanComplete(), packet.getScanProgress(), packet.getTotalChunks());
    }
}

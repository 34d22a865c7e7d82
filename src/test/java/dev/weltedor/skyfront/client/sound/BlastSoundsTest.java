/*
 * Checks that explosion sounds arrive after a delay set by distance over the speed of sound, play
 * only when custom sounds are on, and grow quieter with distance.
 */
package dev.weltedor.skyfront.client.sound;

import static dev.weltedor.skyfront.client.EffectsArea.STAND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.client.EffectsArea;
import dev.weltedor.skyfront.network.ClientPacketHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Main;

class BlastSoundsTest {
    private final Main game = EffectsArea.enter();

    @AfterEach
    void leave() {
        EffectsArea.leave();
    }

    @Test
    void blastIsHeardAfterDistanceOverTheSpeedOfSoundAndOnlyWithCustomSounds() {
        // 340 blocks at 17.15 blocks a tick: 20 ticks. The blast without custom sounds, nearer, never plays.
        ClientPacketHandler.handleExplosion(-1, STAND.add(0, 0, 340), 0f, true);
        // The blast at 100 blocks would arrive after about 6 ticks (100 / 17.15), so finding only
        // one Boom after 20 ticks shows it never played.
        ClientPacketHandler.handleExplosion(-1, STAND.add(0, 0, 100), 0f, false);
        game.tick(19);
        assertEquals(0, EffectsArea.playing(BlastSounds.Boom.class).size());
        game.tick();
        assertEquals(1, EffectsArea.playing(BlastSounds.Boom.class).size());
        // Louder than vanilla's cap of 1 nearby, quieter far off.
        assertTrue(BlastSounds.loudness(10) > 1f);
        assertTrue(BlastSounds.loudness(343) < BlastSounds.loudness(100));
        // At 12000 blocks the blast is not heard at all.
        assertEquals(0f, BlastSounds.loudness(12000));
    }
}

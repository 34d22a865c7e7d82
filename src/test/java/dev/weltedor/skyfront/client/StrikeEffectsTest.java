/*
 * Checks a strike as the client sees it from the EffectsArea, which each test enters when built
 * and leaves afterwards. The first test launches a Shahed by console command and ticks until its
 * flash appears. It then counts particles, glows and debris, reads the glow's frame copy and the
 * OpenAL sources, and times the blast's sound against the distance. The other tests call
 * ClientExplosionEffects, ExplosionGlow and the debris plan and packet directly.
 */
package dev.weltedor.skyfront.client;

import static dev.weltedor.skyfront.client.EffectsArea.STAND;
import static dev.weltedor.skyfront.client.EffectsArea.clientEntities;
import static dev.weltedor.skyfront.client.EffectsArea.glows;
import static dev.weltedor.skyfront.client.EffectsArea.particles;
import static dev.weltedor.skyfront.client.EffectsArea.playing;
import static dev.weltedor.skyfront.Readback.centre;
import static dev.weltedor.skyfront.Readback.centreDepth;
import static dev.weltedor.skyfront.Readback.field;
import static dev.weltedor.skyfront.Readback.source;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.Readback;
import dev.weltedor.skyfront.client.sound.LoudSound;
import dev.weltedor.skyfront.client.sound.OutdoorAcoustics;
import dev.weltedor.skyfront.client.sound.ShahedEngineSoundClient;
import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.entity.DebrisEntity;
import dev.weltedor.skyfront.network.DebrisBurstPacket;
import dev.weltedor.skyfront.particle.BlackSmokeParticle;
import dev.weltedor.skyfront.particle.FlashParticle;
import dev.weltedor.skyfront.particle.ShrapnelParticle;

import java.util.List;

import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.lwjgl.openal.AL10;
import org.junit.jupiter.api.Test;

import standin.Main;

/** A strike as the client sees it: particles thinned by distance, the glow, the blast heard late, the debris. */
class StrikeEffectsTest {
    private final Main game = EffectsArea.enter();

    @AfterEach
    void leave() {
        EffectsArea.leave();
    }

    @Test
    void strikeNearThePlayerShowsItsEffectsAndIsHeardWhenTheSoundArrives() {
        // Saved here and restored in finally, so turning block breaking off does not reach other
        // tests.
        boolean breaks = SkyfrontConfig.doStrikeDronesBreakBlocks();
        SkyfrontConfig.setStrikeDronesBreakBlocks(false);
        try {
            game.console("skyfront attack shahed 10000 -20 -100 10000 -61 40 low");
            int id = EffectsArea.shaheds(game).get(0).getId();
            // Stops on the tick the flash appears, at most 300 ticks, so the counts below are
            // those of that tick.
            for (int t = 0; t < 300 && particles(FlashParticle.class) == 0; t++) game.tick();

            // Within full detail on the ground: the flash, smoke cloud 400 + ground ring 220, kicked
            // blocks 140, shrapnel 1200; one glow burst.
            assertEquals(1, particles(FlashParticle.class));
            // 620 is the smoke cloud's 400 plus the ground ring's 220.
            assertEquals(620, particles(BlackSmokeParticle.class));
            assertEquals(140, particles(TerrainParticle.class));
            assertEquals(1200, particles(ShrapnelParticle.class));
            assertEquals(1, glows());
            assertEquals(7, clientEntities(DebrisEntity.class).size());
            // A frame while it glows: the glow's pass copies the frame's colour and depth.
            Readback.clearedFrame();
            // After clearing, the centre of the copied colour texture matches Readback.CLEAR
            // within 0.01, and the copied depth reads 1, the cleared depth.
            assertArrayEquals(Readback.CLEAR, centre((int) field(ExplosionGlow.class, null, "picture")), 0.01f);
            assertEquals(1f, centreDepth((int) field(ExplosionGlow.class, null, "depth")));

            // The engine sounds on until the blast's sound has crossed the gap, then it is cut.
            ShahedEngineSoundClient engine = EffectsArea.playing(ShahedEngineSoundClient.class).stream()
                    .filter(sound -> sound.getEntityId() == id).findFirst().orElseThrow();
            assertTrue(engine.isExploded());
            // The loop's source may go past vanilla's gain cap, and the outdoor acoustics stay on.
            assertEquals(LoudSound.MAX_GAIN, AL10.alGetSourcef(source(engine), AL10.AL_MAX_GAIN));
            assertTrue(OutdoorAcoustics.active());
            // Ticks for the sound to cover the gap, rounded up: if the gap were 40 blocks and
            // SOUND_SPEED 17 blocks a tick, ceil(2.35) would give 3.
            int travel = (int) Math.ceil(engine.emitterPosition().distanceTo(STAND) / OutdoorAcoustics.SOUND_SPEED);
            // One tick short of arrival there is no boom yet and the engine still plays. Two ticks
            // later, one past arrival, exactly one boom plays and the engine has stopped.
            game.tick(travel - 1);
            assertTrue(booms().isEmpty());
            assertFalse(engine.isStopped());
            game.tick(2);
            assertEquals(1, booms().size());
            SoundInstance boom = booms().get(0);
            assertTrue(LoudSound.gain(boom) > 1f);
            // A gain above 1 goes past vanilla's cap, and the OpenAL source carries exactly
            // LoudSound's computed gain.
            assertEquals(LoudSound.gain(boom), AL10.alGetSourcef(source(boom), AL10.AL_GAIN), 1e-4f);
            assertTrue(engine.isStopped());
        } finally {
            SkyfrontConfig.setStrikeDronesBreakBlocks(breaks);
        }
    }

    @Test
    void explosionEffectsThinOutWithDistance() {
        // 576 blocks: detail 0.625, so 250 smoke + 137 ring, no kicked blocks, shrapnel halved to 375.
        ClientExplosionEffects.spawn(STAND.add(0, 0, 576), 1.0f);
        // 250 + 137 = 387, where the ring's 220 × 0.625 = 137.5 is cut down to 137.
        assertEquals(387, particles(BlackSmokeParticle.class));
        assertEquals(0, particles(TerrainParticle.class));
        assertEquals(375, particles(ShrapnelParticle.class));
        game.minecraft.particleEngine.clearParticles();
        // Beyond 1024 blocks nothing, not even the flash.
        ClientExplosionEffects.spawn(STAND.add(0, 0, 1025), 1.0f);
        assertEquals(0, particles(FlashParticle.class));
    }

    @Test
    void glowBurstsBurnForFiveSecondsFadingAndCooling() {
        ExplosionGlow.add(STAND.add(0, 0, 40));
        // Still alive after 100 ticks and gone on the 101st, which is five seconds at 20 ticks a
        // second.
        game.tick(100);
        assertEquals(1, glows());
        game.tick();
        assertEquals(0, glows());
        // A bright flash first, then the fireball and the slower burn, out by the end of the life.
        assertEquals(1.2f, ExplosionGlow.power(0f), 1e-3f);
        assertTrue(ExplosionGlow.power(0.5f) < ExplosionGlow.power(0.1f));
        assertEquals(0f, ExplosionGlow.power(5f));
        assertEquals(2900f, ExplosionGlow.temperature(0f), 1f);
        assertEquals(1600f, ExplosionGlow.temperature(3f), 1f);
    }

    @Test
    void debrisBurstGivesOneLocalPiecePerPartWhereTheChunkIsLoaded() {
        // A fixed seed makes the planned pieces the same on every run.
        RandomSource random = RandomSource.create(10);
        List<DebrisEntity.Spawn> shahed = DebrisEntity.plan(random, DebrisEntity.Airframe.SHAHED, STAND.add(0, 2, 20),
                DebrisEntity.shahedAttitude(0, 0), Vec3.ZERO, 2, 40);
        List<DebrisEntity.Spawn> jet = DebrisEntity.plan(random, DebrisEntity.Airframe.JET_SHAHED, STAND.add(0, 2, 20),
                DebrisEntity.shahedAttitude(0, 0), Vec3.ZERO, 2, 40);
        // Planned 4000 blocks away, where the client has no chunk loaded, so none of its pieces
        // appear.
        List<DebrisEntity.Spawn> far = DebrisEntity.plan(random, DebrisEntity.Airframe.SHAHED, STAND.add(0, 2, 4000),
                DebrisEntity.shahedAttitude(0, 0), Vec3.ZERO, 2, 40);
        PacketDistributor.sendToPlayer(game.player, new DebrisBurstPacket(shahed));
        PacketDistributor.sendToPlayer(game.player, new DebrisBurstPacket(jet));
        PacketDistributor.sendToPlayer(game.player, new DebrisBurstPacket(far));
        // One tick delivers the three packets to the client.
        game.tick();
        assertEquals(7, shahed.size());
        // Only the near Shahed and jet plans become client entities.
        assertEquals(shahed.size() + jet.size(), clientEntities(DebrisEntity.class).size());
        // The pieces are drawn by DebrisRenderer in the next frame.
        game.minecraft.renderFrame();
    }

    /**
     * Blast sounds are those whose path starts with explosion_.
     */
    private static List<SoundInstance> booms() {
        return playing().stream().filter(s -> s.getLocation().getPath().startsWith("explosion_")).toList();
    }
}

/*
 * Drives ShahedEngineSoundClient by hand, tick by tick, to check its delayed arrival, its Doppler
 * pitch, its cut-off when the blast's sound arrives and the jet flyby recording. Each sound is
 * built from an id, a start position, a target block and a flag that is true for the jet. run
 * feeds a healthy damage state before each tick, and the tests read the volume, pitch and stopped
 * state back.
 */
package dev.weltedor.skyfront.client.sound;

import static dev.weltedor.skyfront.client.EffectsArea.STAND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.Readback;
import dev.weltedor.skyfront.client.EffectsArea;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

import standin.Main;

class ShahedEngineSoundClientTest {
    private final Main game = EffectsArea.enter();

    @AfterEach
    void leave() {
        EffectsArea.leave();
    }

    @Test
    void engineIsHeardAfterItsSoundTravelsWithDopplerAndIsCutWhenTheBlastArrives() {
        // A propeller Shahed 340 blocks off flying straight over the listener at 1.5 blocks a tick, its
        // entity not loaded: the sound dead-reckons it between packets.
        ShahedEngineSoundClient engine = new ShahedEngineSoundClient(-7, STAND.add(0, 0, -340),
                BlockPos.containing(STAND.add(0, 0, 400)), false);
        // Its first sample, 338.5 blocks off, reaches the ear on the 21st tick.
        run(engine, 20);
        // 1.0E-4 is the volume held while the sound is still on its way to the listener.
        assertEquals(1.0E-4f, engine.getVolume());
        run(engine, 1);
        assertTrue(engine.getVolume() > 1.0E-4f);
        // Coming: 17.15 / (17.15 - 1.5) ≈ 1.10; going: 17.15 / (17.15 + 1.5) ≈ 0.92.
        run(engine, 40);
        assertTrue(engine.getPitch() > 1.05f, "approach " + engine.getPitch());
        // By tick 331 the drone has passed overhead, so the pitch has dropped below 1.
        run(engine, 270);
        assertTrue(engine.getPitch() < 0.95f, "retreat " + engine.getPitch());

        // It blows up where it is: the engine goes on until the blast's sound reaches the ear.
        engine.markExploded(engine.emitterPosition(), null);
        // This is the number of ticks the blast's sound needs to cover the distance, rounded up;
        // the engine plays for exactly that long and stops on the next tick.
        int travel = (int) Math.ceil(engine.emitterPosition().distanceTo(STAND) / OutdoorAcoustics.SOUND_SPEED);
        run(engine, travel);
        assertFalse(engine.isStopped());
        run(engine, 1);
        assertTrue(engine.isStopped());
    }

    @Test
    void jetComingCloseStartsTheFlybyRecordingForItsLeadAndDucksTheEngine() {
        // 600 blocks off at 3.5 blocks a tick, passing 30 blocks over the listener: the recording that
        // starts 104 ticks before the pass, played loud for a close pass.
        ShahedEngineSoundClient engine = new ShahedEngineSoundClient(-8, STAND.add(0, 30, -600),
                BlockPos.containing(STAND.add(0, 30, 900)), true);
        // The engine and the game are ticked together until the flyby starts, for at most 100
        // ticks.
        for (int i = 0; i < 100 && EffectsArea.playing(JetFlybySound.class).isEmpty(); i++) {
            run(engine, 1);
            game.tick();
        }
        JetFlybySound flyby = EffectsArea.playing(JetFlybySound.class).get(0);
        assertEquals(JetFlybySound.Variant.FROM_AFAR.lead, flyby.lead());
        // A volume of 1.6 is above vanilla's 1.0 cap; the next assertion checks that it reaches
        // OpenAL unclamped.
        assertEquals(1.6f, flyby.getVolume());
        // Past vanilla's cap of 1.0 on its OpenAL source.
        assertEquals(LoudSound.gain(flyby), AL10.alGetSourcef(Readback.source(flyby), AL10.AL_GAIN), 1e-4f);
        assertTrue(LoudSound.gain(flyby) > 1f);
        run(engine, 10);
        // Ten ticks later, the engine is ducked under the recording.
        assertTrue(engine.flybyDuck() < 0.6f);
        // The engine sound is stopped before the effects area is left.
        engine.stopSound();
    }

    /** Ticks as the sound engine does, with a healthy-state update each tick as the spawn packets bring. */
    private static void run(ShahedEngineSoundClient engine, int ticks) {
        for (int i = 0; i < ticks; i++) {
            engine.updateDamageState(1f, false, 0f, true);
            engine.tick();
        }
    }
}

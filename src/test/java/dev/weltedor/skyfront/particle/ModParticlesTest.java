/*
 * Creates one particle of each mod type through the client's particle engine and checks that the
 * engine builds the matching particle class for it. It then renders a frame with all of them and
 * ticks them through their lives. EffectsArea.enter supplies the game for each test, and leave
 * undoes it after each one.
 */
package dev.weltedor.skyfront.particle;

import static dev.weltedor.skyfront.client.EffectsArea.STAND;
import static dev.weltedor.skyfront.client.EffectsArea.particles;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import dev.weltedor.skyfront.client.EffectsArea;

import java.util.Map;

import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.SimpleParticleType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Main;

class ModParticlesTest {
    private final Main game = EffectsArea.enter();

    @AfterEach
    void leave() {
        EffectsArea.leave();
    }

    @Test
    void everyParticleTypeHasItsProviderAndItsParticlesLiveTheirLife() {
        Map<SimpleParticleType, Class<? extends Particle>> kinds = Map.of(
                ModParticles.DEBRIS.get(), DebrisParticle.class,
                ModParticles.EXPLOSION_FLASH.get(), FlashParticle.class,
                ModParticles.EMBER.get(), EmberParticle.class,
                ModParticles.BLACK_SMOKE.get(), BlackSmokeParticle.class,
                ModParticles.SHRAPNEL.get(), ShrapnelParticle.class,
                ModParticles.BOOSTER_SMOKE.get(), BoosterSmokeParticle.class,
                ModParticles.JET_EXHAUST.get(), JetExhaustParticle.class);
        // Each particle starts 3 blocks above STAND and 6 blocks along z from it, with a small
        // velocity of (0.1, 0.2, 0.1).
        kinds.forEach((type, kind) -> assertInstanceOf(kind,
                game.minecraft.particleEngine.createParticle(type, STAND.x, STAND.y + 3, STAND.z + 6, 0.1, 0.2, 0.1)));
        // Each kind is drawn in a frame; the flash is gone within its 8 to 11 ticks (it joins the
        // engine on the first tick and goes on the tick after its last) while all of them tick.
        game.tick();
        game.minecraft.renderFrame();
        game.tick(12);
        assertEquals(0, particles(FlashParticle.class));
    }
}

/*
 * Checks the client's flight effects of a Shahed in the EffectsArea. The player is moved in when
 * each test instance is built and moved back after each test. One test parks and launches a jet
 * Shahed and follows its booster and engine sounds and particles over several ticks. The other
 * launches a Shahed by console command, then lowers its health and shoots it down, counting the
 * smoke and fire particles.
 */
package dev.weltedor.skyfront.client;

import static dev.weltedor.skyfront.client.EffectsArea.STAND;
import static dev.weltedor.skyfront.client.EffectsArea.particles;
import static dev.weltedor.skyfront.client.EffectsArea.playing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.client.sound.BoosterSound;
import dev.weltedor.skyfront.client.sound.ShahedEngineSoundClient;
import dev.weltedor.skyfront.entity.ModEntities;
import dev.weltedor.skyfront.entity.ShahedEntity;
import dev.weltedor.skyfront.particle.BoosterSmokeParticle;
import dev.weltedor.skyfront.particle.EmberParticle;
import dev.weltedor.skyfront.particle.JetExhaustParticle;

import net.minecraft.client.particle.CampfireSmokeParticle;
import net.minecraft.client.particle.SmokeParticle;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Main;

/** Flight effects of a Shahed on the client: the launch's booster and engine, the damaged and falling trails. */
class FlightEffectsTest {
    /**
     * A field initializer, so enter runs for every test instance before its test.
     */
    private final Main game = EffectsArea.enter();

    @AfterEach
    void leave() {
        EffectsArea.leave();
    }

    @Test
    void groundLaunchLightsTheBoosterAndStartsTheEngineLoopSpoolingUp() {
        // Parked beside the player and launched on a one-point route, as the terminal launches it.
        ServerLevel level = game.server.overworld();
        ShahedEntity jet = ModEntities.JET_SHAHED.get().create(level);
        jet.initParked(STAND.add(10, 0, 0), 0f);
        level.addFreshEntity(jet);
        // Two ticks let the parked jet reach the client before it is launched.
        game.tick(2);
        jet.launchFromGround(new int[] {10010, 3000}, 40, "low");
        game.tick(2);

        // Ignition: the bang and the burn, a ring of smoke and a dozen embers.
        assertEquals(1, playing(BoosterSound.class).size());
        assertTrue(playing().stream().anyMatch(s -> s.getLocation().getPath().equals("booster_ignition")));
        assertTrue(particles(BoosterSmokeParticle.class) >= 40);
        assertTrue(particles(EmberParticle.class) >= 12);
        // The engine loop starts cold and spools up.
        ShahedEngineSoundClient engine = playing(ShahedEngineSoundClient.class).stream()
                .filter(sound -> sound.getEntityId() == jet.getId()).findFirst().orElseThrow();
        // The loop is the one whose entity id is this jet's. Its pitch right after launch must be
        // under 0.65 and must rise within ten ticks.
        float cold = engine.getPitch();
        game.tick(10);
        assertTrue(cold < 0.65f && engine.getPitch() > cold, cold + " -> " + engine.getPitch());

        // Burnt out after 32 ticks: the burn fades away and the jet trails its haze.
        game.tick(40);
        assertTrue(playing(BoosterSound.class).isEmpty());
        assertTrue(particles(JetExhaustParticle.class) > 0);

        // Removed: the engine fades out and stops.
        jet.remove(Entity.RemovalReason.KILLED);
        // Twenty ticks for the fade-out to finish.
        game.tick(20);
        assertTrue(engine.isStopped());
    }

    @Test
    void damagedShahedTrailsSmokeAndOneShotDownTrailsFireAsItFalls() {
        game.console("skyfront attack shahed 10000 40 -40 10000 -61 400 low");
        game.tick(3);
        // The only Shahed here, since leave removed any left by earlier tests.
        ShahedEntity shahed = EffectsArea.shaheds(game).get(0);
        // One hit point left: two puffs of smoke a tick, no fire.
        shahed.setDroneHealthDirect(1f);
        game.tick(5);
        // Five ticks at two puffs a tick make 10; requiring at least 8 leaves some slack.
        assertTrue(particles(SmokeParticle.class) >= 8);
        assertEquals(0, particles(CampfireSmokeParticle.class));
        // Shot down: it falls trailing fire and thick smoke.
        shahed.hurt(game.server.overworld().damageSources().generic(), 2f);
        // Two damage against the one hit point left shoots it down; five ticks later its fall has
        // trailed fire.
        game.tick(5);
        assertTrue(particles(CampfireSmokeParticle.class) >= 3);
    }
}

/*
 * Shared helper for the client effects tests. enter moves the player into this area and waits for
 * earlier effects to end; leave removes the area's Shaheds, waits again and returns the player.
 * home is a single static slot set by enter, so each leave needs an enter before it. Client state
 * the game keeps private is read through Readback.field, by class, instance and field name.
 */
package dev.weltedor.skyfront.client;

import dev.weltedor.skyfront.Readback;
import dev.weltedor.skyfront.TestGame;
import dev.weltedor.skyfront.entity.DebrisEntity;
import dev.weltedor.skyfront.entity.ShahedEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import standin.Main;

/**
 * The effects tests' corner of the shared world (x = 10000, z = 0) and what the client shows there: the
 * player stands on the flat ground at {@link #STAND}; particles, sounds and glow bursts are read
 * from the client, and {@link #leave()} puts back what a test took.
 */
public final class EffectsArea {
    /** Where the player stands: on the flat world's grass at the area's origin. */
    public static final Vec3 STAND = new Vec3(10000.5, -60.0, 0.5);

    private static Vec3 home;

    private EffectsArea() {}

    /** The game, with the player moved to {@link #STAND} (its old place is kept for {@link #leave()}). */
    public static Main enter() {
        Main game = TestGame.get();
        home = game.player.position();
        game.player.teleportTo(STAND.x, STAND.y, STAND.z);
        // Three ticks let the teleport reach the client before settling.
        game.tick(3);
        settle(game);
        return game;
    }

    /** Live particles of this class, including those joining the engine this tick. */
    @SuppressWarnings("unchecked")
    public static int particles(Class<? extends Particle> type) {
        ParticleEngine engine = Minecraft.getInstance().particleEngine;
        // Particles still waiting in particlesToAdd are counted together with those already sorted
        // into the engine's per-type map, so ones spawned this tick are seen; isInstance also
        // counts subclasses.
        List<Object> live = new ArrayList<>((Collection<?>) Readback.field(ParticleEngine.class, engine, "particlesToAdd"));
        ((Map<?, ? extends Collection<?>>) Readback.field(ParticleEngine.class, engine, "particles")).values().forEach(live::addAll);
        return (int) live.stream().filter(type::isInstance).count();
    }

    /** Sounds the client's sound engine has a channel for. */
    public static Set<SoundInstance> playing() {
        return Readback.channels().keySet();
    }

    public static <T> List<T> playing(Class<T> type) {
        return playing().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** Glow bursts still lighting the world. */
    public static int glows() {
        // A static list, so it is read with no instance.
        return ((List<?>) Readback.field(ExplosionGlow.class, null, "GLOWS")).size();
    }

    public static List<Entity> clientEntities(Class<? extends Entity> type) {
        List<Entity> live = new ArrayList<>();
        Minecraft.getInstance().level.entitiesForRendering().forEach(e -> {
            if (type.isInstance(e)) live.add(e);
        });
        return live;
    }

    /** The Shaheds flying in the area on the server. */
    public static List<ShahedEntity> shaheds(Main game) {
        // A box reaching 3000 blocks out from STAND on every axis, for example x from 7000.5 to
        // 13000.5.
        return game.server.overworld().getEntitiesOfClass(ShahedEntity.class, new AABB(STAND, STAND).inflate(3000));
    }

    /** Puts the area back: its Shaheds removed, the client's effects gone, the player where it was. */
    public static void leave() {
        Main game = TestGame.get();
        shaheds(game).forEach(shahed -> shahed.remove(Entity.RemovalReason.KILLED));
        settle(game);
        game.player.teleportTo(home.x, home.y, home.z);
        game.tick(3);
    }

    /**
     * Lets strikes' effects end: local debris pieces dropped, glow bursts aged out, Skyfront's
     * sounds played out, particles cleared.
     */
    private static void settle(Main game) {
        // The local debris pieces live in the client level, so they are removed there by id.
        clientEntities(DebrisEntity.class).forEach(d -> game.minecraft.level.removeEntity(d.getId(), Entity.RemovalReason.DISCARDED));
        // Ticks until no glow is left and no sound from the skyfront namespace has a channel,
        // giving up after 120 ticks so that a sound which never ends cannot hang the test.
        for (int i = 0; i < 120 && (glows() > 0 || playing().stream().anyMatch(s -> s.getLocation().getNamespace().equals("skyfront"))); i++) {
            game.tick();
        }
        // Cleared last, so particles spawned while waiting are gone too.
        game.minecraft.particleEngine.clearParticles();
    }
}

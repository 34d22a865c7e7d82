/*
 * Looks up Superb Warfare content by registry id on each call and falls back when it is missing.
 * isVehicle checks an entity's type id against a fixed set. The damage methods hit such vehicles
 * with Superb Warfare's damage types through damageSource, or with a vanilla explosion source when
 * those types are absent. spawnExplosionEffect picks sounds and particles by blast size and by
 * water, using sound and particle to skip whatever Superb Warfare has not registered.
 */
package dev.weltedor.skyfront.compat.sbw;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Superb Warfare's vehicles and explosion effect, reached by registry id. Without Superb Warfare
 * no entity is a vehicle, and the effect keeps only its vanilla particles.
 */
public final class SbwVehicles {

    /** Entity types of Superb Warfare's vehicles, guns and emplacements included. */
    private static final Set<ResourceLocation> VEHICLES = Set.of(
            sbw("mk_42"), sbw("hpj_11"), sbw("mle_1934"), sbw("annihilator"), sbw("speedboat"),
            sbw("wheel_chair"), sbw("ah_6"), sbw("lav_150"), sbw("tom_6"), sbw("bmp_2"),
            sbw("yx_100"), sbw("drone"), sbw("laser_tower"), sbw("prism_tank"), sbw("a_10a"));

    /** Damage types Superb Warfare's vehicles take from blasts and from a shell's direct hit. */
    private static final ResourceKey<DamageType> CUSTOM_EXPLOSION =
            ResourceKey.create(Registries.DAMAGE_TYPE, sbw("custom_explosion"));
    private static final ResourceKey<DamageType> PROJECTILE_BOOM =
            ResourceKey.create(Registries.DAMAGE_TYPE, sbw("projectile_boom"));

    /** Superb Warfare's spark particle and explosion sounds. */
    private static final ResourceLocation FIRE_STAR = sbw("fire_star");
    private static final ResourceLocation EXPLOSION_CLOSE = sbw("explosion_close");
    private static final ResourceLocation EXPLOSION_FAR = sbw("explosion_far");
    private static final ResourceLocation EXPLOSION_VERY_FAR = sbw("explosion_very_far");
    private static final ResourceLocation HUGE_EXPLOSION_CLOSE = sbw("huge_explosion_close");
    private static final ResourceLocation HUGE_EXPLOSION_FAR = sbw("huge_explosion_far");
    private static final ResourceLocation HUGE_EXPLOSION_VERY_FAR = sbw("huge_explosion_very_far");
    private static final ResourceLocation EXPLOSION_WATER = sbw("explosion_water");

    private SbwVehicles() {
    }

    private static ResourceLocation sbw(String path) {
        return ResourceLocation.fromNamespaceAndPath(SbwCompat.MODID, path);
    }

    /** Whether the entity is one of Superb Warfare's vehicles. */
    public static boolean isVehicle(Entity entity) {
        // Any entity type whose id is outside the set, including every vanilla and Skyfront
        // entity, returns false.
        return VEHICLES.contains(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    /**
     * Superb Warfare's explosion effect at {@code at}: kind 0 small (grenade), 1 medium (rocket,
     * shell), 2 huge (charge, thermobaric). Sounds and particles it does not register are left
     * out.
     */
    public static void spawnExplosionEffect(ServerLevel level, Vec3 at, int kind) {
        double x = at.x;
        double y = at.y;
        double z = at.z;
        // Only the block at the blast point is checked, so a blast just above the water surface
        // counts as dry.
        boolean water = level.getBlockState(BlockPos.containing(x, y, z)).is(Blocks.WATER);
        if (water) {
            // The water sound plays before the kind's own sounds, at volume 2 for a small blast
            // and 3 otherwise.
            sound(level, EXPLOSION_WATER, x, y, z, kind == 0 ? 2.0F : 3.0F);
        }
        // Any kind of 0 or less takes the small branch. Only 1 is medium, and every other positive
        // kind gets the huge effect.
        if (kind <= 0) {
            sound(level, EXPLOSION_CLOSE, x, y, z, 2.0F);
            sound(level, EXPLOSION_FAR, x, y, z, 8.0F);
            // In vanilla, a volume above 1 widens the hearing distance to 16 blocks per unit, so
            // the very-far sound at 32 reaches up to 512 blocks.
            sound(level, EXPLOSION_VERY_FAR, x, y, z, 32.0F);
            level.sendParticles(ParticleTypes.EXPLOSION, x, y, z, 2, 0.05, 0.05, 0.05, 1.0);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y, z, 3, 0.1, 0.1, 0.1, 0.02);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y, z, 4, 0.2, 0.2, 0.2, 0.02);
            particle(level, FIRE_STAR, x, y, z, 20, 0.0, 0.6);
            level.sendParticles(ParticleTypes.FLASH, x, y, z, 5, 0.1, 0.1, 0.1, 20.0);
            return;
        }
        // Medium and huge blasts throw up a water column when they go off in water.
        int scale = kind == 1 ? 1 : 2;
        if (water) {
            // The counts grow with the square of scale. A huge blast therefore sends 80 cloud, 200
            // falling-water and 240 bubble particles, against 20, 50 and 60 for a medium one.
            int count = scale * scale;
            level.sendParticles(ParticleTypes.CLOUD, x, y + 3, z, 20 * count,
                    scale, 3 * scale, scale, 0.01);
            level.sendParticles(ParticleTypes.FALLING_WATER, x, y + 3, z, 50 * count,
                    1.5 * scale, 4 * scale, 1.5 * scale, 1.0);
            level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, x, y, z, 60 * count,
                    3 * scale, 0.5 * scale, 3 * scale, 0.1);
        }
        if (kind == 1) {
            sound(level, EXPLOSION_CLOSE, x, y, z, 4.0F);
            sound(level, EXPLOSION_FAR, x, y, z, 16.0F);
            sound(level, EXPLOSION_VERY_FAR, x, y, z, 32.0F);
            // The medium blast centres its fireball one block up and adds a flat smoke ring at y +
            // 0.25 with 2 blocks of horizontal spread.
            level.sendParticles(ParticleTypes.EXPLOSION, x, y + 1, z, 30, 1.0, 1.0, 1.0, 1.0);
            level.sendParticles(ParticleTypes.FLASH, x, y + 1, z, 30, 1.0, 1.0, 1.0, 1.0);
            particle(level, FIRE_STAR, x, y + 1, z, 100, 0.0, 2.0);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y + 1, z, 20, 0.2, 1.0, 0.2, 0.02);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y + 1, z, 10, 0.4, 1.0, 0.4, 0.02);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y + 0.25, z, 40, 2.0, 0.001, 2.0, 0.01);
            return;
        }
        // The huge blast has its own sound set; at volume 128 the very-far sound carries up to
        // 2048 blocks by the same vanilla rule.
        sound(level, HUGE_EXPLOSION_CLOSE, x, y, z, 8.0F);
        sound(level, HUGE_EXPLOSION_FAR, x, y, z, 24.0F);
        sound(level, HUGE_EXPLOSION_VERY_FAR, x, y, z, 128.0F);
        level.sendParticles(ParticleTypes.EXPLOSION, x, y + 3, z, 80, 3.0, 3.0, 3.0, 1.0);
        level.sendParticles(ParticleTypes.FLASH, x, y + 4, z, 100, 4.0, 4.0, 4.0, 1.0);
        particle(level, FIRE_STAR, x, y + 1, z, 400, 0.0, 2.0);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y + 3, z, 75, 2.0, 3.0, 2.0, 0.005);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y, z, 150, 7.0, 0.1, 7.0, 0.005);
        level.sendParticles(ParticleTypes.CLOUD, x, y + 1, z, 200, 3.0, 4.0, 3.0, 0.4);
    }

    /** Plays a Superb Warfare sound a block above the blast, when it is registered. */
    private static void sound(ServerLevel level, ResourceLocation id, double x, double y, double z, float volume) {
        // No player is excluded, so every player in hearing range gets the sound, in the block
        // sound category.
        BuiltInRegistries.SOUND_EVENT.getOptional(id).ifPresent(sound ->
                level.playSound(null, x, y + 1, z, sound, SoundSource.BLOCKS, volume, 1.0F));
    }

    /** Sends a Superb Warfare particle, when it is registered as a plain particle. */
    private static void particle(ServerLevel level, ResourceLocation id, double x, double y, double z,
                                 int count, double spread, double speed) {
        // A missing id, or a particle type that needs options, fails the instanceof check, and
        // nothing is sent.
        if (BuiltInRegistries.PARTICLE_TYPE.get(id) instanceof SimpleParticleType type) {
            level.sendParticles(type, x, y, z, count, spread, spread, spread, speed);
        }
    }

    /** A direct hit on a vehicle takes {@code damage} whole. Anything else is left alone. */
    public static void damageVehicleDirectHit(Entity target, Entity source, @Nullable Entity owner, float damage) {
        if (!isVehicle(target) || !(target.level() instanceof ServerLevel level)) {
            return;
        }
        // The full damage is applied with no falloff, from a projectile_boom source when that type
        // exists.
        target.hurt(damageSource(level, PROJECTILE_BOOM, source, owner), damage);
    }

    /**
     * Vehicles within {@code radius} of {@code at} take {@code damage}, falling off linearly to
     * nothing at the edge, measured to the nearest point of each vehicle's box.
     */
    public static void damageVehiclesAround(ServerLevel level, Entity source, @Nullable Entity owner, Vec3 at,
                                            float damage, float radius) {
        if (radius <= 0.0F) {
            return;
        }
        // The box is a cube around the point, larger than the sphere; the distance check below
        // drops vehicles that sit only in its corners.
        AABB area = new AABB(at, at).inflate(radius);
        // The source entity is excluded from the search, so a vehicle that is itself the source
        // takes no splash damage.
        for (Entity vehicle : level.getEntities(source, area, SbwVehicles::isVehicle)) {
            // The distance to the nearest point of the box is 0 when the blast point lies inside
            // it, which gives the full damage.
            double distance = Math.sqrt(vehicle.getBoundingBox().distanceToSqr(at));
            if (distance > radius) {
                continue;
            }
            // For example, damage 20 and radius 8 with a vehicle 2 blocks away give a share of
            // 0.75 and 15 damage; at exactly the radius the share is 0.
            float share = (float) (1.0 - distance / radius);
            vehicle.hurt(damageSource(level, CUSTOM_EXPLOSION, source, owner), damage * share);
        }
    }

    /** Superb Warfare's damage type when it is registered, else a vanilla explosion. */
    private static DamageSource damageSource(ServerLevel level, ResourceKey<DamageType> type, Entity source,
                                             @Nullable Entity owner) {
        // The holder lookup comes back empty when Superb Warfare's damage type is absent. The
        // vanilla explosion used instead keeps the same source and owner.
        return level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolder(type)
                .<DamageSource>map(holder -> new DamageSource(holder, source, owner))
                .orElseGet(() -> level.damageSources().explosion(source, owner));
    }
}

package dev.weltedor.skyfront.client;

import dev.weltedor.skyfront.particle.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side visuals for an explosion: a flash, a smoke cloud, a ground smoke ring, kicked-up terrain
 * and shrapnel. Particle counts scale with the given multiplier and thin out with distance from the
 * viewpoint.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientExplosionEffects {
    /** Spawn nothing beyond this many blocks — far explosions are too thin to be worth the particles. */
    private static final double REACH = 1024.0;
    /** Full volume within this many blocks of the viewpoint. */
    private static final double FULL_DETAIL = 128.0;
    /**
     * Terrain chunks spawn only within this range. Unlike the other effects, their count is not
     * scaled by detail.
     */
    private static final double DIRT_REACH = 160.0;

    private ClientExplosionEffects() {
    }

    /** Spawn the cloud at {@code pos} at the given volume {@code mult}, thinned out with distance. */
    public static void spawn(Vec3 pos, float mult) {
        // A zero or negative volume draws nothing.
        if (mult <= 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // There is no world or player yet, so there is nothing to draw into.
        if (level == null || mc.player == null) {
            return;
        }

        double distance = ClientViewpoint.position().distanceTo(pos);
        // Between FULL_DETAIL and REACH, detail falls linearly from 1.0 to 0.25. At 576 blocks it
        // is 1 - 0.75 * 448 / 896 = 0.625.
        if (distance > REACH) {
            return;
        }
        // Full detail nearby, easing down to a floor far away.
        float detail = distance <= FULL_DETAIL
                ? 1.0F
                : (float) (1.0 - 0.75 * (distance - FULL_DETAIL) / (REACH - FULL_DETAIL));

        RandomSource random = level.random;
        // Checked once. It decides the flash lift, whether the ground ring and dirt appear, and
        // the smoke and shrapnel directions.
        boolean inTheAir = inTheAir(level, pos);

        // Hot flash — always a single particle, regardless of range.
        add(level, ModParticles.EXPLOSION_FLASH.get(), pos.x, pos.y + (inTheAir ? 0.0 : 2.0), pos.z, 0, 0, 0);

        // Smoke cloud billowing outward; lifted off the ground unless airborne.
        int smokeCloud = (int) (400.0F * mult * detail);
        // The count truncates toward zero. With mult 1 at 576 blocks this gives 400 * 0.625 = 250
        // particles, and a small enough mult gives none.
        for (int i = 0; i < smokeCloud; i++) {
            double yaw = random.nextDouble() * Math.PI * 2.0;
            double pitch = (random.nextDouble() - 0.5) * Math.PI;
            double horiz = Math.cos(pitch);
            double dx = horiz * Math.cos(yaw);
            double dy = Math.sin(pitch) * 0.7 + (inTheAir ? 0.0 : 0.25);
            double dz = horiz * Math.sin(yaw);
            // Squaring biases speeds toward the slow end of the 0.08 to 0.73 range.
            double speed = 0.08 + Math.pow(random.nextDouble(), 2.0) * 0.65;
            double ox = (random.nextDouble() - 0.5) * 4.0;
            double oy = inTheAir ? (random.nextDouble() - 0.5) * 4.0 : 0.5 + random.nextDouble() * 3.0;
            double oz = (random.nextDouble() - 0.5) * 4.0;
            add(level, ModParticles.BLACK_SMOKE.get(), pos.x + ox, pos.y + oy, pos.z + oz, dx * speed, dy * speed, dz * speed);
        }

        // Lingering blast haze hugging the ground (suppressed airborne).
        int smokeRing = inTheAir ? 0 : (int) (220.0F * mult * detail);
        for (int i = 0; i < smokeRing; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double radius = 3.0 + random.nextDouble() * 6.0;
            double ox = Math.cos(angle) * radius;
            double oz = Math.sin(angle) * radius;
            double oy = random.nextDouble() * 2.0;
            double outSpeed = 0.03 + random.nextDouble() * 0.12;
            add(level, ModParticles.BLACK_SMOKE.get(), pos.x + ox, pos.y + 0.3 + oy, pos.z + oz,
                    Math.cos(angle) * outSpeed, 0.02 + random.nextDouble() * 0.05, Math.sin(angle) * outSpeed);
        }

        // Kicked-up dirt — the real terrain blocks flying outward; only on the ground and within DIRT_REACH.
        BlockState groundState = findGroundState(level, pos);
        BlockParticleOption terrain = new BlockParticleOption(ParticleTypes.BLOCK, groundState);
        int dirtCount = !inTheAir && !(distance > DIRT_REACH) ? (int) (140.0F * mult) : 0;
        for (int i = 0; i < dirtCount; i++) {
            double yaw = random.nextDouble() * Math.PI * 2.0;
            double pitch = random.nextDouble() * Math.PI * 0.45;
            double speed = 0.3 + random.nextDouble() * 1.0;
            double ox = (random.nextDouble() - 0.5) * 3.0;
            double oz = (random.nextDouble() - 0.5) * 3.0;
            add(level, terrain, pos.x + ox, pos.y + 0.5, pos.z + oz,
                    Math.cos(pitch) * Math.cos(yaw) * speed, Math.sin(pitch) * speed + 0.3, Math.cos(pitch) * Math.sin(yaw) * speed);
        }

        // Fast shrapnel, halved beyond the full-detail range.
        int shrapnelCount = (int) (1200.0F * mult * (distance <= FULL_DETAIL ? 1.0F : 0.5F * detail));
        // Within FULL_DETAIL the full 1200 * mult spawns. Just past it the factor drops to 0.5 *
        // detail, so the count halves abruptly at 128 blocks and falls to 1200 * 0.125 = 150 at
        // REACH.
        for (int i = 0; i < shrapnelCount; i++) {
            // On the ground, up spans -0.15 to 1.0, so fragments fly mostly upward. In the air it
            // spans -1 to 1. flat keeps (flat, up) at unit length.
            double up = inTheAir ? (random.nextDouble() * 2.0 - 1.0) : -0.15 + random.nextDouble() * 1.15;
            double flat = Math.sqrt(Math.max(0.0, 1.0 - up * up));
            double yaw = random.nextDouble() * Math.PI * 2.0;
            double speed = 0.8 + 2.7 * Math.pow(random.nextDouble(), 1.5);
            double ox = (random.nextDouble() - 0.5) * 1.5;
            double oy = (inTheAir ? -0.5 : 0.5) + random.nextDouble() * 1.0;
            double oz = (random.nextDouble() - 0.5) * 1.5;
            add(level, ModParticles.SHRAPNEL.get(), pos.x + ox, pos.y + oy, pos.z + oz,
                    flat * Math.cos(yaw) * speed, up * speed, flat * Math.sin(yaw) * speed);
        }
    }

    /** All effects are added with the force flag set. */
    private static void add(ClientLevel level, ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) {
        // Forced particles skip the vanilla short-range distance cutoff. Without this flag, blasts
        // out to REACH would not show.
        level.addParticle(particle, true, x, y, z, vx, vy, vz);
    }

    /** True when the point and the 3 blocks below it have no collision — i.e. a blast in the air. */
    private static boolean inTheAir(ClientLevel level, Vec3 pos) {
        BlockPos probe = BlockPos.containing(pos);
        // An unloaded chunk counts as ground, so the ring and dirt still spawn there.
        if (!level.hasChunkAt(probe)) {
            return false;
        }
        // Probes the blast block itself plus the 3 below it, four blocks in all.
        for (int i = 0; i <= 3; i++) {
            BlockPos below = probe.below(i);
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The first non-air, fluid-free block under the blast — what the dirt flings. Falls back to dirt
     * when none is found within 10 blocks, so particles still spawn. */
    private static BlockState findGroundState(ClientLevel level, Vec3 pos) {
        BlockPos probe = BlockPos.containing(pos.x, pos.y, pos.z);
        // Checks the blast block and up to 9 below it. Fluid and waterlogged blocks are skipped
        // too.
        for (int i = 0; i < 10; i++) {
            BlockState state = level.getBlockState(probe);
            if (!state.isAir() && state.getFluidState().isEmpty()) {
                return state;
            }
            probe = probe.below();
        }
        return Blocks.DIRT.defaultBlockState();
    }
}

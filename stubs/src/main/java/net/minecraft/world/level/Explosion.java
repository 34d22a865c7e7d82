// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.Explosion: only what Skyfront uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.jetbrains.annotations.Nullable;

public class Explosion {
    private static final ExplosionDamageCalculator EXPLOSION_DAMAGE_CALCULATOR = new ExplosionDamageCalculator();
    private final boolean fire;
    private final Explosion.BlockInteraction blockInteraction;
    private final Level level;
    private final double x;
    private final double y;
    private final double z;
    @Nullable
    private final Entity source;
    private final float radius;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final ParticleOptions smallExplosionParticles;
    private final ParticleOptions largeExplosionParticles;
    private final Holder<SoundEvent> explosionSound;
    private final List<BlockPos> toBlow = new ArrayList<>();
    private final Map<Player, Vec3> hitPlayers = new HashMap<>();

    /** The client's copy of a server explosion: the blocks it broke are given. */
    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, List<BlockPos> toBlow,
                     Explosion.BlockInteraction blockInteraction, ParticleOptions small, ParticleOptions large,
                     Holder<SoundEvent> sound) {
        this(level, source, null, null, x, y, z, radius, false, blockInteraction, small, large, sound);
        this.toBlow.addAll(toBlow);
    }

    public Explosion(Level level, @Nullable Entity source, @Nullable DamageSource damageSource,
                     @Nullable ExplosionDamageCalculator damageCalculator, double x, double y, double z, float radius, boolean fire,
                     Explosion.BlockInteraction blockInteraction, ParticleOptions small, ParticleOptions large,
                     Holder<SoundEvent> sound) {
        this.level = level;
        this.source = source;
        this.radius = radius;
        this.x = x;
        this.y = y;
        this.z = z;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
        this.damageSource = damageSource == null ? level.damageSources().explosion(source, getIndirectSourceEntityInternal(source)) : damageSource;
        this.damageCalculator = damageCalculator == null
                ? source == null ? EXPLOSION_DAMAGE_CALCULATOR : new EntityBasedExplosionDamageCalculator(source)
                : damageCalculator;
        this.smallExplosionParticles = small;
        this.largeExplosionParticles = large;
        this.explosionSound = sound;
    }

    /** The share of rays from points spread over the entity's box that reach the centre unblocked. */
    public static float getSeenPercent(Vec3 center, Entity entity) {
        AABB box = entity.getBoundingBox();
        double sx = 1.0 / ((box.maxX - box.minX) * 2.0 + 1.0);
        double sy = 1.0 / ((box.maxY - box.minY) * 2.0 + 1.0);
        double sz = 1.0 / ((box.maxZ - box.minZ) * 2.0 + 1.0);
        double ox = (1.0 - Math.floor(1.0 / sx) * sx) / 2.0;
        double oz = (1.0 - Math.floor(1.0 / sz) * sz) / 2.0;
        if (sx < 0.0 || sy < 0.0 || sz < 0.0) return 0.0F;
        int clear = 0, total = 0;
        for (double a = 0.0; a <= 1.0; a += sx) {
            for (double b = 0.0; b <= 1.0; b += sy) {
                for (double c = 0.0; c <= 1.0; c += sz) {
                    Vec3 from = new Vec3(box.minX + a * (box.maxX - box.minX) + ox, box.minY + b * (box.maxY - box.minY),
                            box.minZ + c * (box.maxZ - box.minZ) + oz);
                    if (entity.level().clip(new ClipContext(from, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity))
                            .getType() == HitResult.Type.MISS) clear++;
                    total++;
                }
            }
        }
        return (float) clear / total;
    }

    public float radius() {
        return radius;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    /** Casts the 1352 rays of the real game to find the blocks to break, then hurts and pushes the entities in reach. */
    public void explode() {
        // No explosion game event is emitted before the rays are cast here, unlike the game.
        Set<BlockPos> blocks = new HashSet<>();
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                for (int k = 0; k < 16; k++) {
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
                    double dx = i / 15.0F * 2.0F - 1.0F, dy = j / 15.0F * 2.0F - 1.0F, dz = k / 15.0F * 2.0F - 1.0F;
                    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx /= len;
                    dy /= len;
                    dz /= len;
                    float power = radius * (0.7F + level.random.nextFloat() * 0.6F);
                    double px = x, py = y, pz = z;
                    for (; power > 0.0F; power -= 0.22500001F) {
                        BlockPos pos = BlockPos.containing(px, py, pz);
                        if (!level.isInWorldBounds(pos)) break;
                        BlockState state = level.getBlockState(pos);
                        FluidState fluid = level.getFluidState(pos);
                        Optional<Float> resistance = damageCalculator.getBlockExplosionResistance(this, level, pos, state, fluid);
                        if (resistance.isPresent()) power -= (resistance.get() + 0.3F) * 0.3F;
                        if (power > 0.0F && damageCalculator.shouldBlockExplode(this, level, pos, state, power)) blocks.add(pos);
                        px += dx * 0.3F;
                        py += dy * 0.3F;
                        pz += dz * 0.3F;
                    }
                }
            }
        }
        toBlow.addAll(blocks);
        float diameter = radius * 2.0F;
        AABB reach = new AABB(Math.floor(x - diameter - 1.0), Math.floor(y - diameter - 1.0), Math.floor(z - diameter - 1.0),
                Math.floor(x + diameter + 1.0), Math.floor(y + diameter + 1.0), Math.floor(z + diameter + 1.0));
        List<Entity> entities = level.getEntities(source, reach);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities));
        Vec3 center = center();
        for (Entity entity : entities) {
            if (entity.ignoreExplosion(this)) continue;
            double distance = Math.sqrt(entity.distanceToSqr(center)) / diameter;
            if (distance > 1.0) continue;
            // The eye height is used for every entity; the game uses the feet height of primed
            // TNT.
            double dx = entity.getX() - x, dy = entity.getEyeY() - y, dz = entity.getZ() - z;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len == 0.0) continue;
            if (damageCalculator.shouldDamageEntity(this, entity)) {
                entity.hurt(damageSource, damageCalculator.getEntityDamageAmount(this, entity));
            }
            // No knockback resistance scales the push for living entities here, unlike the game.
            double push = (1.0 - distance) * getSeenPercent(center, entity) * damageCalculator.getKnockbackMultiplier(entity);
            Vec3 knockback = new Vec3(dx / len * push, dy / len * push, dz / len * push);
            entity.setDeltaMovement(entity.getDeltaMovement().add(knockback));
            // Creative players who are flying are recorded too, where the game leaves them out.
            if (entity instanceof Player player && !player.isSpectator()) hitPlayers.put(player, knockback);
        }
    }

    /** The sound and particles on the client, then each block of {@link #getToBlow()} hears it was hit. */
    public void finalizeExplosion(boolean spawnParticles) {
        if (level.isClientSide) {
            level.playLocalSound(x, y, z, explosionSound.value(), SoundSource.BLOCKS, 4.0F,
                    (1.0F + (level.random.nextFloat() - level.random.nextFloat()) * 0.2F) * 0.7F, false);
        }
        boolean breaks = interactsWithBlocks();
        if (spawnParticles) {
            level.addParticle(radius >= 2.0F && breaks ? largeExplosionParticles : smallExplosionParticles, x, y, z, 1.0, 0.0, 0.0);
        }
        // The fire flag is never read, so no fire is placed; the game lights some blown positions
        // that are air above a solid block.
        if (breaks) {
            List<BlockPos> order = new ArrayList<>(toBlow);
            Collections.shuffle(order, new java.util.Random(level.random.nextLong()));
            // The stacks handed to the callback are thrown away, so nothing drops; the game
            // gathers and spawns them, and it shuffles toBlow itself rather than a copy.
            for (BlockPos pos : order) level.getBlockState(pos).onExplosionHit(level, pos, this, (stack, at) -> {});
        }
    }

    public boolean interactsWithBlocks() {
        return blockInteraction != Explosion.BlockInteraction.KEEP;
    }

    public Map<Player, Vec3> getHitPlayers() {
        return hitPlayers;
    }

    @Nullable
    private static LivingEntity getIndirectSourceEntityInternal(@Nullable Entity source) {
        if (source instanceof LivingEntity living) return living;
        // Primed TNT yields no indirect source here; the game takes its owner.
        if (source instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) return owner;
        return null;
    }

    @Nullable
    public Entity getDirectSourceEntity() {
        return source;
    }

    public void clearToBlow() {
        toBlow.clear();
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public Explosion.BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    public static enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}

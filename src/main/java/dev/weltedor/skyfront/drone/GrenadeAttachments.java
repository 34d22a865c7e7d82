package dev.weltedor.skyfront.drone;

import dev.weltedor.skyfront.compat.sbw.SbwCompat;
import dev.weltedor.skyfront.compat.sbw.SbwVehicles;
import dev.weltedor.skyfront.config.SkyfrontConfig;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EntityBasedExplosionDamageCalculator;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Superb Warfare payloads that can be carried by a drone: which items
 * qualify, how they are mounted, how they detonate, and how a dropped
 * payload is released back into the world as a live entity.
 */
public final class GrenadeAttachments {

    /** SBW payload item ids. */
    public static final ResourceLocation RGO_GRENADE = ResourceLocation.fromNamespaceAndPath("superbwarfare",
        "rgo_grenade");
    /**
     * The smoke grenade has no warhead, so detonate() ignores it; it is only released as an
     * entity.
     */
    public static final ResourceLocation M18_SMOKE_GRENADE = ResourceLocation.fromNamespaceAndPath("superbwarfare",
        "m18_smoke_grenade");
    /** RPG rockets. */
    public static final ResourceLocation RPG_ROCKET_TBG = ResourceLocation.fromNamespaceAndPath("superbwarfare",
        "rpg_rocket_tbg");
    public static final ResourceLocation RPG_ROCKET_STANDARD = ResourceLocation.fromNamespaceAndPath("superbwarfare",
        "rpg_rocket_standard");
    /** Mortar shells: explosive, but not in the attachable set. */
    public static final ResourceLocation MORTAR_SHELL = ResourceLocation.fromNamespaceAndPath("superbwarfare",
        "mortar_shell");
    /**
     * The C4 item is drawn with the separate superbwarfare "c4" model (see CHARGE).
     */
    public static final ResourceLocation C4_BOMB = ResourceLocation.fromNamespaceAndPath("superbwarfare", "c4_bomb");

    /** What a payload does when it goes off: vanilla blast power, SBW
     *  vehicle damage and radius, and the SBW explosion effect kind. */
    private record Warhead(float blast, float sbwDamage, float sbwRadius, int effect) {
    }

    /** Null = the item is not an explosive warhead. */
    @Nullable
    private static Warhead warhead(ResourceLocation id) {
        // Fields are blast, SBW damage, SBW radius and effect kind. Any id not listed here is
        // non-explosive.
        if (C4_BOMB.equals(id)) {
            return new Warhead(9.0f, 300.0f, 10.0f, 2);
        }
        if (RPG_ROCKET_TBG.equals(id)) {
            return new Warhead(9.0f, 150.0f, 11.0f, 2);
        }
        if (RPG_ROCKET_STANDARD.equals(id)) {
            return new Warhead(4.0f, 80.0f, 5.0f, 1);
        }
        if (RGO_GRENADE.equals(id)) {
            return new Warhead(5.0f, 130.0f, 10.0f, 0);
        }
        // The mortar shell can detonate, but isAttachable() never accepts it.
        if (MORTAR_SHELL.equals(id)) {
            return new Warhead(6.0f, 100.0f, 8.0f, 1);
        }
        return null;
    }

    // ======================== deployment ========================

    /** Items that can be attached to a drone. */
    public static boolean isAttachable(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // The mortar shell is left out even though it has a warhead.
        return RGO_GRENADE.equals(id)
            || M18_SMOKE_GRENADE.equals(id)
            || isRocket(stack)
            || C4_BOMB.equals(id);
    }

    public static boolean isRocket(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return RPG_ROCKET_STANDARD.equals(id) || RPG_ROCKET_TBG.equals(id);
    }

    public static boolean isMortarShell(ItemStack stack) {
        return !stack.isEmpty()
            && MORTAR_SHELL.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /** Items that are dropped as entities rather than detonated in place. */
    public static boolean isDroppable(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Only the grenades are droppable; rockets and C4 detonate in place.
        return RGO_GRENADE.equals(id) || M18_SMOKE_GRENADE.equals(id);
    }

    public static boolean isExplosive(ItemStack stack) {
        return !stack.isEmpty() && warhead(BuiltInRegistries.ITEM.getKey(stack.getItem())) != null;
    }

    // ======================== mount geometry ========================

    /** Where a fitted device sits and how it is drawn.
     *  display = an item to render instead of the stored stack; null
     *  draws the stored stack. A negative cut marks a cut mount. */
    public record Mount(float y, float z, float yaw, float pitch, float roll, float scale,
                        @Nullable ResourceLocation display, float cut) {
        /** Mount without a cut. */
        public Mount(float y, float z, float yaw, float pitch, float roll, float scale,
                     @Nullable ResourceLocation display) {
            // A cut of 0 is not negative, so mounts built this way never count as cut.
            this(y, z, yaw, pitch, roll, scale, display, 0.0f);
        }

        public boolean isCut() {
            return cut < 0.0f;
        }

        @Nullable
        public ResourceLocation display() {
            return display;
        }
    }

    /**
     * Default mount: empty stacks and any unlisted id, the RGO grenade included, fall back to it.
     */
    private static final Mount BALL = new Mount(0.06f, 0.0f, 0.0f, 0.0f, 0.0f, 0.85f, null);
    private static final Mount CANISTER =
        new Mount(-0.02f, 0.0f, 0.0f, 90.0f, 0.0f, 0.85f, null);
    /**
     * display draws the TBG rocket item instead of the stored stack.
     */
    private static final Mount ROCKET =
        new Mount(-0.02f, 1.5f, 0.0f, 0.0f, 0.0f, 0.85f, RPG_ROCKET_TBG);
    private static final Mount ROCKET_STANDARD =
        new Mount(-0.02f, 1.27f, 0.0f, 0.0f, 0.0f, 0.85f, RPG_ROCKET_STANDARD);
    /**
     * Flipped 180° in roll and turned 90° in yaw, drawn as the separate c4 model.
     */
    private static final Mount CHARGE =
        new Mount(0.1f, 0.0f, 90.0f, 0.0f, -180.0f, 0.9f,
            ResourceLocation.fromNamespaceAndPath("superbwarfare", "c4"));

    public static Mount mountOf(ItemStack stack) {
        if (stack.isEmpty()) {
            return BALL;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (M18_SMOKE_GRENADE.equals(id)) {
            return CANISTER;
        }
        if (RPG_ROCKET_TBG.equals(id)) {
            return ROCKET;
        }
        if (RPG_ROCKET_STANDARD.equals(id)) {
            return ROCKET_STANDARD;
        }
        if (C4_BOMB.equals(id)) {
            return CHARGE;
        }
        return BALL;
    }

    // ======================== detonation ========================

    /** The stored payload goes off at the given position, using its
     *  warhead values; non-explosive items do nothing. */
    public static void detonate(ServerLevel level, ItemStack attachment,
                                Vec3 at, @Nullable Entity source, @Nullable Entity attacker) {
        // A stack with no warhead, such as the smoke grenade, returns here with no effect.
        Warhead warhead = warhead(BuiltInRegistries.ITEM.getKey(attachment.getItem()));
        if (warhead == null) {
            return;
        }
        detonateWarhead(level, at, source, attacker, warhead.blast(),
            warhead.sbwDamage(), warhead.sbwRadius(), warhead.effect());
    }

    /** Shared blast core without sparing vehicles. */
    public static void detonateWarhead(ServerLevel level, Vec3 at, @Nullable Entity source,
                                       @Nullable Entity attacker,
                                       float blast, float sbwDamage, float sbwRadius, int effect) {
        detonateWarhead(level, at, source, attacker, blast, sbwDamage, sbwRadius, effect, false);
    }

    /** Vanilla explosion (breaking blocks only when the config allows it),
     *  plus the SBW effect and vehicle damage when SBW is loaded.
     *  spareVehicles keeps the vanilla blast from hurting or pushing SBW
     *  vehicles. */
    public static void detonateWarhead(ServerLevel level, Vec3 at, @Nullable Entity source,
                                       @Nullable Entity attacker,
                                       float blast, float sbwDamage, float sbwRadius, int effect,
                                       boolean spareVehicles) {
        // Without SBW, or when not sparing, the calculator stays null and the explosion uses its
        // default rules.
        ExplosionDamageCalculator calc =
            spareVehicles && SbwCompat.isLoaded() ? sparingVehicles(source) : null;
        // fire is always false. Blocks break only under the TNT interaction, which the config
        // switch picks.
        level.explode(source, blastDamage(level, source, attacker), calc, at.x, at.y, at.z, blast,
            false,
            SkyfrontConfig.doPilotedDronesBreakBlocks()
                ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
        // SBW does the pixel blast and the vehicle damage only when it
        // is loaded.
        if (SbwCompat.isLoaded()) {
            SbwVehicles.spawnExplosionEffect(level, at, effect);
            // Vehicle damage needs a source entity; with no source, only the visual effect runs.
            if (source != null) {
                SbwVehicles.damageVehiclesAround(level, source, attacker, at, sbwDamage, sbwRadius);
            }
        }
    }

    /** Damage calculator that neither damages nor knocks back SBW vehicles. */
    private static ExplosionDamageCalculator sparingVehicles(@Nullable Entity source) {
        // With a source, the entity-based calculator keeps that source's own explosion rules and
        // only adds the vehicle veto. Without one, the plain calculator is used.
        return source != null
            ? new EntityBasedExplosionDamageCalculator(source) {
                @Override
                public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
                    // The vehicle check comes first, so a vehicle is never damaged whatever the
                    // base rules say.
                    return !SbwVehicles.isVehicle(entity) && super.shouldDamageEntity(explosion, entity);
                }

                @Override
                public float getKnockbackMultiplier(Entity entity) {
                    // Zero knockback keeps vehicles from being pushed, even though their damage is
                    // already vetoed.
                    return SbwVehicles.isVehicle(entity) ? 0.0f : super.getKnockbackMultiplier(entity);
                }
            }
            : new ExplosionDamageCalculator() {
                @Override
                public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
                    return !SbwVehicles.isVehicle(entity) && super.shouldDamageEntity(explosion, entity);
                }

                @Override
                public float getKnockbackMultiplier(Entity entity) {
                    return SbwVehicles.isVehicle(entity) ? 0.0f : super.getKnockbackMultiplier(entity);
                }
            };
    }

    /** A small explosion that never breaks blocks, with smoke and flame
     *  particles. */
    public static void breakUp(ServerLevel level, Vec3 at, @Nullable Entity source,
                               @Nullable Entity attacker) {
        // Power 1.0 with no block interaction: it can still hurt entities, unlike
        // breakUpHarmlessly().
        level.explode(source, blastDamage(level, source, attacker),
            null, at.x, at.y, at.z, 1.0f, false, Level.ExplosionInteraction.NONE);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z,
            12, 0.3, 0.2, 0.3, 0.02);
        level.sendParticles(ParticleTypes.SMALL_FLAME, at.x, at.y, at.z,
            8, 0.25, 0.2, 0.25, 0.05);
    }

    /** Explosion damage source crediting the attacker. */
    private static DamageSource blastDamage(ServerLevel level, @Nullable Entity source,
                                            @Nullable Entity attacker) {
        // source is the exploding entity, attacker the one credited for kills.
        return level.damageSources().explosion(source, attacker);
    }

    /** Explosion sound and particles only: no damage, no block breaking. */
    public static void breakUpHarmlessly(ServerLevel level, Vec3 at) {
        // A null player means every nearby player hears it.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.NEUTRAL, 0.6f, 1.6f);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z,
            12, 0.3, 0.2, 0.3, 0.02);
        level.sendParticles(ParticleTypes.SMALL_FLAME, at.x, at.y, at.z,
            8, 0.25, 0.2, 0.25, 0.05);
    }

    public static boolean isSmokeCanister(ItemStack stack) {
        return !stack.isEmpty()
            && M18_SMOKE_GRENADE.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    // ======================== the physics ========================

    /** Fraction of the drone's velocity the released payload inherits;
     *  only downward vertical motion is inherited. */
    private static final double INHERITED_MOTION = 0.2;
    /** Extra downward speed added on release. */
    private static final double SEPARATION_SPEED = 0.15;

    /** Fuse written into a released smoke canister. */
    private static final int SMOKE_FUSE_TICKS = 40;

    /**
     * Bring a payload back off the drone as a live entity: owner, fuse
     * data, motion and rotation, then spawned. Returns whether it
     * actually spawned.
     */
    public static boolean release(ServerLevel level, @Nullable ServerPlayer pilot,
                                  ItemStack attachment, Vec3 pos, Vec3 droneVelocity) {
        // The entity type shares the item's id; an item with no matching entity type returns false
        // and nothing spawns.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(attachment.getItem());

        // the entity type shares the item's id
        Entity store = EntityType.byString(id.toString())
            .map(type -> type.create(level))
            .orElse(null);
        if (store == null) {
            return false;
        }
        // A null pilot leaves the projectile without an owner.
        if (store instanceof Projectile projectile) {
            projectile.setOwner(pilot);
        }
        if (isSmokeCanister(attachment)) {
            CompoundTag fuseData = new CompoundTag();
            fuseData.putInt("Fuse", SMOKE_FUSE_TICKS);
            // Loading a tag also reads position, motion and rotation, so this must come before
            // setPos and the motion and rotation below, or it would overwrite them.
            store.load(fuseData);
        }

        store.setPos(pos.x, pos.y, pos.z);
        // Climbing is never inherited; falling and horizontal motion are scaled by 0.2, then 0.15
        // is added downward. Example: drone velocity (1.0, 0.5, 0) gives (0.2, -0.15, 0), and (0,
        // -1, 0) gives (0, -0.35, 0).
        Vec3 inherited = new Vec3(
            droneVelocity.x * INHERITED_MOTION,
            Math.min(droneVelocity.y, 0.0) * INHERITED_MOTION - SEPARATION_SPEED,
            droneVelocity.z * INHERITED_MOTION);
        store.setDeltaMovement(inherited);

        // direction of motion -> entity rotation (degrees per radian as a
        // float constant), applied both as the current value and as
        // "previous" so interpolation can't sweep the model around for a frame
        float yaw = (float) (Mth.atan2(inherited.x, inherited.z) * Mth.RAD_TO_DEG);
        // Example: motion (0.2, -0.15, 0) gives yaw = atan2(0.2, 0) = 90° and pitch = atan2(-0.15,
        // 0.2) ≈ -36.87°.
        float pitch = (float) (Mth.atan2(inherited.y, inherited.horizontalDistance()) * Mth.RAD_TO_DEG);
        store.setYRot(yaw);
        store.setXRot(pitch);
        store.yRotO = yaw;
        store.xRotO = pitch;

        // Reports whether the level accepted the entity; a false return means the payload is not
        // in the world.
        return level.addFreshEntity(store);
    }

    private GrenadeAttachments() {
    }
}

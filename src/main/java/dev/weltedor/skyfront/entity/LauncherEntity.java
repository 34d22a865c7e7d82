package dev.weltedor.skyfront.entity;

import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.InterceptorDroneEntity;
import dev.weltedor.skyfront.drone.entity.MolniyaDroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneEntities;
import dev.weltedor.skyfront.drone.registry.DroneItems;
import dev.weltedor.skyfront.item.ModItems;
import dev.weltedor.skyfront.item.ShahedItem;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A launch rail for a Shahed or a Molniya drone. The drone is seated on the rail at
 * {@link #railPoint(double)}; the launcher tracks it by id, settles to the ground,
 * and breaks apart after enough damage, dropping the seated drone.
 */
public class LauncherEntity extends Entity {
    /** Scale of the launcher model. */
    public static final float SCALE = 1.2F;
    /** Model-space centre the rail coordinates are measured from. */
    public static final double CENTRE_X = 8.0;
    /**
     * railPoint subtracts this from every rail Z, so rail positions are measured from the frame's
     * pivot.
     */
    public static final double CENTRE_Z = 10.705;

    /*
     * Rail line in model voxels before rotation: the low (rear) end and the high end.
     */
    private static final double RAIL_LOW_Z = -8.834, RAIL_LOW_Y = 13.161;
    /**
     * These ends rise 8.874 voxels over a run of 40.028, which gives about 12.5 degrees and a
     * length of about 41.0. Keep RAIL_PITCH and RAIL_LENGTH in step if the ends change.
     */
    private static final double RAIL_HIGH_Z = 31.194, RAIL_HIGH_Y = 22.035;
    /** Rail length in model voxels. */
    private static final double RAIL_LENGTH = 41.0;
    /** Launch pitch, degrees above level. */
    public static final float RAIL_PITCH = 12.5F;
    /** Rail fraction the Shahed is seated at. */
    private static final double SHAHED_SEAT = 0.53;
    /** Rail fraction the Molniya is seated at. */
    private static final double MOLNIYA_SEAT = 0.5;

    /** Cumulative damage before the frame wrecks. */
    private static final float BREAK_DAMAGE = 50.0F;

    /** Id of the drone currently seated on the rail; {@code null} = empty. Persisted. */
    @Nullable
    private UUID occupant;

    /** Accumulated damage; breaks the frame at {@link #BREAK_DAMAGE}. Persisted. */
    private float damage;

    /** Dimensions of the placement footprint. */
    private static final double FOOT_HALF_LENGTH = 1.55;
    /**
     * Twice the half length is 3.1 and the height is 1.7, which matches the launcher hitbox in
     * ModEntities.
     */
    private static final double FOOT_HALF_WIDTH = 0.6;
    private static final double FOOT_HEIGHT = 1.7;

    /**
     * Added to the downward speed each tick while the frame is not on the ground.
     */
    private static final double GRAVITY = 0.04;

    public LauncherEntity(EntityType<? extends LauncherEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // No synced state.
    }

    /**
     * Lets the frame be hit and used until it is removed.
     */
    @Override public boolean isPickable() { return !isRemoved(); }
    /**
     * Not pushable, so neither entities nor fluid can shift a placed frame.
     */
    @Override public boolean isPushable() { return false; }
    @Override public boolean isPushedByFluid() { return false; }

    /** Pick-block yields the launcher item. */
    @Override
    public ItemStack getPickResult() {
        return new ItemStack(ModItems.LAUNCHER.get());
    }

    /** Frame clearance footprint as {@link Placement} measures it. */
    public static AABB footprint(Vec3 foot, float yawDeg) {
        return Placement.footprint(foot, yawDeg, FOOT_HALF_LENGTH, FOOT_HALF_WIDTH, FOOT_HEIGHT);
    }

    /**
     * Where fraction {@code along} (0 = low/rear, 1 = high end) of the rail sits:
     * model voxels shifted by the centre Z and scaled by {@link #SCALE}, then yawed
     * to the world and offset from the foot.
     */
    public Vec3 railPoint(double along) {
        // This is 1.2 x 0.0625 = 0.075 blocks per voxel.
        double s = SCALE * 0.0625F;
        // At along 0 this is (-8.834 - 10.705) x 0.075 ≈ -1.47 blocks, behind the pivot. At along
        // 1 it is about +1.54 blocks.
        double fz = (Mth.lerp(along, RAIL_LOW_Z, RAIL_HIGH_Z) - CENTRE_Z) * s;
        double fy = Mth.lerp(along, RAIL_LOW_Y, RAIL_HIGH_Y) * s;
        double yaw = Math.toRadians(getYRot());
        // The forward vector is (-sin yaw, cos yaw), so a positive fz lies ahead along the
        // launcher's facing. The height is added to the foot Y.
        return position().add(-Math.sin(yaw) * fz, fy, Math.cos(yaw) * fz);
    }

    /**
     * Blocks of rail from fraction {@code along} to the rail's high end, using the
     * same conversion as {@link #railPoint}: voxel run x {@link #SCALE}, 16 voxels per block.
     */
    public double railAhead(double along) {
        // At the Shahed seat of 0.53 this is 0.47 x 41 x 1.2 / 16 ≈ 1.45 blocks.
        return (1.0 - along) * RAIL_LENGTH * SCALE / 16.0;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (player.isShiftKeyDown()) {
            // Shift-use returns the seated drone, or packs up the launcher when the rail is empty.
            if (level() instanceof ServerLevel) packUp(player);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }

        ItemStack held = player.getItemInHand(hand);
        boolean shahed = held.getItem() instanceof ShahedItem;
        boolean molniya = held.is(DroneItems.MOLNIYA_DRONE.get());
        // Any other held item passes, so other interactions with the frame still go ahead.
        if (!shahed && !molniya) return InteractionResult.PASS;

        // The client only reports success. The server decides what happens.
        if (!(level() instanceof ServerLevel server)) return InteractionResult.SUCCESS;

        // occupied() checks the stored id, so a stale id cannot block loading.
        if (occupied(server)) {
            player.displayClientMessage(
                    Component.translatable("msg.skyfront.launcher.occupied").withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        Entity loaded;
        if (shahed) {
            ShahedEntity drone = new ShahedEntity(((ShahedItem) held.getItem()).airframe().entityType(), server);
            ShahedItem.applyStackData(drone, server, held);
            // The Shahed is seated with the negated launcher yaw.
            drone.seatOnRail(railPoint(SHAHED_SEAT).add(0, 0.02, 0), -getYRot(), RAIL_PITCH, railAhead(SHAHED_SEAT));
            loaded = drone;
        } else {
            // create can return null. Failing here leaves the held stack untouched.
            MolniyaDroneEntity drone = DroneEntities.MOLNIYA_DRONE.get().create(server);
            if (drone == null) return InteractionResult.FAIL;
            // The Molniya keeps the launcher yaw as it is and gets no rail-ahead length.
            drone.seatOnRail(railPoint(MOLNIYA_SEAT).add(0, 0.02, 0), getYRot(), RAIL_PITCH);
            loaded = drone;
        }
        // The fit check comes before any item is taken or entity spawned, so a refusal costs
        // nothing and the new entity is simply never added.
        if (!Placement.fits(server, loaded, this)) { Placement.noRoom(player); return InteractionResult.FAIL; }

        if (shahed) {
            // The whole Shahed stack is cleared, in creative as well. applyStackData has already
            // read it.
            player.setItemInHand(hand, ItemStack.EMPTY);              // the Shahed on the rail replaces the held item
        } else if (!player.getAbilities().instabuild) {
            held.shrink(1);                                           // load one drone onto the rail
        }
        server.addFreshEntity(loaded);
        // Only the id is kept. Every later read looks the entity up again through seatedOccupant.
        occupant = loaded.getUUID();
        return InteractionResult.CONSUME;
    }

    @Override
    public void tick() {
        super.tick();

        // Settle to the ground so a placed launcher isn't left hovering.
        double y0 = getY();
        // Upward speed is dropped, so the frame never rises, and horizontal speed is zeroed so it
        // never slides.
        double dy = Math.min(getDeltaMovement().y, 0) - (isNoGravity() ? 0 : GRAVITY);
        setDeltaMovement(0, dy, 0);
        move(MoverType.SELF, getDeltaMovement());
        // Vertical speed stops on landing. In the air it keeps 98% per tick.
        setDeltaMovement(0, onGround() ? 0 : getDeltaMovement().y * 0.98, 0);

        // Descent lowers the seated craft with the frame, else it's left floating in mid-air.
        double dropped = getY() - y0;
        // The threshold ignores float noise. Since the frame never rises, only drops are passed on
        // to the craft.
        if (dropped < -1e-4 && level() instanceof ServerLevel lvl) {
            Entity seated = seatedOccupant(lvl);
            if (seated != null) seated.setPos(seated.getX(), seated.getY() + dropped, seated.getZ());
        }
    }

    /** Whether a craft actually sits on the rail. */
    private boolean occupied(ServerLevel level) {
        return seatedOccupant(level) != null;
    }

    /**
     * The craft seated on the rail, or {@code null}. A missing entity, one no longer
     * seated on the rail, or one too far away clears the id here rather than leaving
     * the launcher permanently occupied. Every occupant read funnels through here.
     */
    @Nullable
    private Entity seatedOccupant(ServerLevel level) {
        if (occupant == null) return null;
        Entity e = level.getEntity(occupant);
        // && binds before ||. For a null entity, still is false, so distanceToSqr below is never
        // reached on null.
        boolean still = e instanceof ShahedEntity s && s.isOnRail()
                || e instanceof InterceptorDroneEntity i && i.isRailSeated();
        if (!still || e.distanceToSqr(this) > 16.0) { // 4-block radius
            occupant = null;
            return null;
        }
        return e;
    }

    /** Returns the seated drone to the player (the Shahed via {@link ShahedEntity#toItem});
     *  with an empty rail the launcher itself is returned and removed. */
    public void packUp(Player player) {
        if (!(level() instanceof ServerLevel server) || isRemoved()) return;
        Entity e = seatedOccupant(server);
        // The id is cleared first, so the discard that follows finds no occupant to drop.
        occupant = null;
        if (e instanceof ShahedEntity shahed) {
            giveOrDrop(player, shahed.toItem());
            shahed.discardAsItem();
        } else if (e instanceof DroneEntity interceptor) {
            interceptor.packUpFor(player, true);
        } else {
            // The frame packs up only when the rail is empty. One shift-use returns the drone, and
            // a second returns the launcher.
            giveOrDrop(player, new ItemStack(ModItems.LAUNCHER.get()));
            discard();
        }
    }

    private static void giveOrDrop(Player player, ItemStack stack) {
        // With a full inventory the stack lands at the player's feet.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /**
     * Drops the seated craft as an item, so a wreck doesn't swallow it. Other drones
     * use their own {@link DroneEntity#dropAsItem}. No-op on an empty rail.
     */
    private void dropOccupant() {
        if (level() instanceof ServerLevel server) {
            Entity e = seatedOccupant(server); // validated - no phantom drop on a stale id
            occupant = null;
            if (e instanceof ShahedEntity shahed) {
                shahed.spawnAtLocation(shahed.toItem());
                shahed.discardAsItem();
            } else if (e instanceof DroneEntity interceptor) {
                interceptor.dropAsItem();
            }
        }
        // This also clears the id on the client, where no lookup is made.
        occupant = null;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || isInvulnerableTo(source)) return false;

        // Damage builds up across hits and is saved, so a reload keeps it.
        damage += amount;
        markHurt();
        if (damage >= BREAK_DAMAGE) {
            wreck();
            // breakApart discards the frame, and later hits then return false through isRemoved.
            breakApart();
        } else if (amount >= 1.0F) {
            struck(); // hits below 1 damage stay quiet
        }
        return true;
    }

    /** A hit short of breaking: sparks off the frame and a metallic ping. */
    private void struck() {
        if (!(level() instanceof ServerLevel server)) return;
        server.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                getX(), getY() + getBbHeight() * 0.6, getZ(),
                4, 0.3, 0.15, 0.3, 0.1);
        server.playSound(null, getX(), getY(), getZ(), SoundEvents.ANVIL_LAND,
                SoundSource.BLOCKS, 0.25F, 1.4F + random.nextFloat() * 0.3F);
    }

    /** Effects-only burst at the frame's centre when it breaks: flash, sparks,
     *  smoke and a report. No damage to blocks or entities. */
    private void wreck() {
        if (!(level() instanceof ServerLevel server)) return;
        double x = getX(), y = getY() + getBbHeight() * 0.5, z = getZ();
        server.sendParticles(ParticleTypes.EXPLOSION,
                x, y, z, 1, 0, 0, 0, 0);
        server.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                x, y, z, 24, 0.5, 0.3, 0.5, 0.4);
        server.sendParticles(ParticleTypes.LARGE_SMOKE,
                x, y, z, 8, 0.4, 0.2, 0.4, 0.03);
        server.playSound(null, x, y, z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.BLOCKS, 0.6F, 1.6F);
    }

    /** Frame destroyed: the seated drone drops as an item, then the frame is removed. */
    private void breakApart() {
        dropOccupant();
        discard();
    }

    @Override
    public void remove(RemovalReason reason) {
        // A destroyed frame drops its seated drone; unloading must not.
        if (!level().isClientSide && reason.shouldDestroy()) dropOccupant();
        // After breakApart or packUp the id is already null, so removal does not drop a craft
        // twice.
        super.remove(reason);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The id is validated whenever it is next read through seatedOccupant.
        occupant = tag.hasUUID("Occupant") ? tag.getUUID("Occupant") : null;
        // A missing key reads as 0, an undamaged frame.
        damage = tag.getFloat("Damage");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // An empty rail writes no key and reads back as null.
        if (occupant != null) tag.putUUID("Occupant", occupant);
        tag.putFloat("Damage", damage);
    }
}

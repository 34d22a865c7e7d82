// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Entity: only what Skyfront uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final AABB INITIAL_AABB = new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    private static final int FLAG_ONFIRE = 0, FLAG_SHIFT_KEY_DOWN = 1, FLAG_SPRINTING = 3, FLAG_INVISIBLE = 5;
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Pose> DATA_POSE = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.POSE);

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    public boolean blocksBuilding;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    private Level level;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private ChunkPos chunkPosition = ChunkPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private AABB bb = INITIAL_AABB;
    private boolean onGround;
    public boolean horizontalCollision, verticalCollision, verticalCollisionBelow;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public int invulnerableTime;
    @Nullable private RemovalReason removalReason;
    public float fallDistance;
    public boolean noPhysics;
    protected final RandomSource random = RandomSource.create();
    public int tickCount;
    private int remainingFireTicks;
    protected boolean wasTouchingWater;
    protected boolean firstTick = true;
    protected final SynchedEntityData entityData;
    protected UUID uuid = UUID.randomUUID();
    public boolean noCulling;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private boolean invulnerable;
    @Nullable private Component customName;

    /**
     * Defines only the flags, no-gravity and pose entries; the game's Entity also syncs air
     * supply, custom name and its visibility, silence and frozen ticks.
     */
    public Entity(EntityType<?> entityType, Level level) {
        this.type = entityType;
        this.level = level;
        this.dimensions = entityType.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        builder.define(DATA_NO_GRAVITY, false);
        builder.define(DATA_POSE, Pose.STANDING);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
        this.eyeHeight = this.dimensions.eyeHeight();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag compound);
    protected abstract void addAdditionalSaveData(CompoundTag compound);

    // ---- identity ----
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uniqueId) { this.uuid = uniqueId; }
    public String getStringUUID() { return uuid.toString(); }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    @Nullable public MinecraftServer getServer() { return level().getServer(); }
    public RegistryAccess registryAccess() { return level().registryAccess(); }
    public DamageSources damageSources() { return level().damageSources(); }
    public SynchedEntityData getEntityData() { return entityData; }

    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    /**
     * Returns the bare name, where the game's version adds team formatting, a hover event and the
     * UUID as insertion text.
     */
    public Component getDisplayName() { return getName(); }
    public void sendSystemMessage(Component component) {}

    // ---- position and rotation ----
    public final Vec3 position() { return position; }
    public final double getX() { return position.x; }
    public final double getY() { return position.y; }
    public final double getZ() { return position.z; }
    public BlockPos blockPosition() { return blockPosition; }
    public ChunkPos chunkPosition() { return chunkPosition; }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockZ() { return blockPosition.getZ(); }

    /**
     * Makes no level-callback onMove call, which the game's version makes after every change of
     * position.
     */
    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            int bx = Mth.floor(x), by = Mth.floor(y), bz = Mth.floor(z);
            if (bx != blockPosition.getX() || by != blockPosition.getY() || bz != blockPosition.getZ()) {
                blockPosition = new BlockPos(bx, by, bz);
                if ((bx >> 4) != chunkPosition.x || (bz >> 4) != chunkPosition.z) chunkPosition = new ChunkPos(blockPosition);
            }
        }
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public final void setPos(Vec3 pos) { setPos(pos.x(), pos.y(), pos.z()); }
    protected void reapplyPosition() { setPos(position.x, position.y, position.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
        reapplyPosition();
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = xRot;
    }
    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float yHeadRot) {}
    public void setYBodyRot(float yBodyRot) {}
    public void lerpHeadTo(float yaw, int pitch) { setYHeadRot(yaw); }
    public Direction getDirection() { return Direction.fromYRot(getYRot()); }

    /** Mouse look: 0.15 degrees per unit, pitch clamped. */
    public void turn(double yRot, double xRot) {
        float dx = (float) xRot * 0.15F, dy = (float) yRot * 0.15F;
        setXRot(getXRot() + dx);
        setYRot(getYRot() + dy);
        setXRot(Mth.clamp(getXRot(), -90.0F, 90.0F));
        xRotO = Mth.clamp(xRotO + dx, -90.0F, 90.0F);
        // Unlike the game's turn, no vehicle is told afterwards that its passenger turned.
        yRotO += dy;
    }

    public float getViewYRot(float partialTicks) { return partialTicks == 1.0F ? getYRot() : Mth.lerp(partialTicks, yRotO, getYRot()); }
    public float getViewXRot(float partialTicks) { return partialTicks == 1.0F ? getXRot() : Mth.lerp(partialTicks, xRotO, getXRot()); }

    public final Vec3 getPosition(float partialTicks) {
        return new Vec3(Mth.lerp(partialTicks, xo, getX()), Mth.lerp(partialTicks, yo, getY()), Mth.lerp(partialTicks, zo, getZ()));
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 deltaMovement) { this.deltaMovement = deltaMovement; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    /** Adds {@code relative} (strafe, up, forward; length at most 1) times {@code amount}, turned by the yaw. */
    public void moveRelative(float amount, Vec3 relative) {
        double len = relative.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? relative.normalize() : relative).scale(amount);
        float sin = Mth.sin(getYRot() * (float) (Math.PI / 180.0)), cos = Mth.cos(getYRot() * (float) (Math.PI / 180.0));
        setDeltaMovement(getDeltaMovement().add(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }

    /** Pushes an entity stuck in blocks toward the nearest open side (not down). */
    protected void moveTowardsClosestSpace(double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        Vec3 inner = new Vec3(x - pos.getX(), y - pos.getY(), z - pos.getZ());
        Direction best = Direction.UP;
        double nearest = Double.MAX_VALUE;
        for (Direction d : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.UP}) {
            BlockPos side = pos.relative(d);
            // A side counts as blocked whenever its collision bounds fill the cube, so shapes such
            // as stairs block here; the game asks whether the shape itself is a full block.
            if (!level().getBlockState(side).getCollisionShape(level(), side).bounds().equals(new AABB(0, 0, 0, 1, 1, 1))) {
                double along = d.getAxis().choose(inner.x, inner.y, inner.z);
                double dist = d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0 - along : along;
                if (dist < nearest) {
                    nearest = dist;
                    best = d;
                }
            }
        }
        float speed = (random.nextFloat() * 0.2F + 0.1F) * best.getAxisDirection().getStep();
        Vec3 m = getDeltaMovement().scale(0.75);
        switch (best.getAxis()) {
            case X -> setDeltaMovement(speed, m.y, m.z);
            case Y -> setDeltaMovement(m.x, speed, m.z);
            case Z -> setDeltaMovement(m.x, m.y, speed);
        }
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
        hasImpulse = true;
    }

    /** Client side: the server's position and rotation, applied at once (non-living entities do not interpolate). */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    public void lerpMotion(double x, double y, double z) { setDeltaMovement(x, y, z); }

    // ---- size ----
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public Pose getPose() { return entityData.get(DATA_POSE); }
    public void setPose(Pose pose) { entityData.set(DATA_POSE, pose); }

    /**
     * Only rebuilds the box around the same position; the game's version also nudges a grown
     * entity on the server into nearby free space.
     */
    public void refreshDimensions() {
        EntityDimensions next = getDimensions(getPose());
        this.dimensions = next;
        this.eyeHeight = next.eyeHeight();
        reapplyPosition();
    }

    public final AABB getBoundingBox() { return bb; }
    public final void setBoundingBox(AABB bb) { this.bb = bb; }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public final float getBbHeight() { return dimensions.height(); }
    public final float getEyeHeight() { return eyeHeight; }
    public final double getEyeY() { return position.y + eyeHeight; }
    public final Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partialTicks) {
        return new Vec3(Mth.lerp(partialTicks, xo, getX()), Mth.lerp(partialTicks, yo, getY()) + eyeHeight, Mth.lerp(partialTicks, zo, getZ()));
    }

    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getViewVector(float partialTicks) { return calculateViewVector(getViewXRot(partialTicks), getViewYRot(partialTicks)); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitchRad = xRot * Mth.DEG_TO_RAD;
        float negYawRad = -yRot * Mth.DEG_TO_RAD;
        float cosYaw = Mth.cos(negYawRad), sinYaw = Mth.sin(negYawRad), cosPitch = Mth.cos(pitchRad), sinPitch = Mth.sin(pitchRad);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public float distanceTo(Entity entity) {
        float dx = (float) (getX() - entity.getX()), dy = (float) (getY() - entity.getY()), dz = (float) (getZ() - entity.getZ());
        return Mth.sqrt(dx * dx + dy * dy + dz * dz);
    }
    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Entity entity) { return distanceToSqr(entity.position()); }
    public double distanceToSqr(Vec3 vec) { return distanceToSqr(vec.x, vec.y, vec.z); }

    // ---- ticking and movement ----
    public void tick() { baseTick(); }

    /**
     * Fire only counts down here; the game's baseTick also deals fire damage every 20 ticks and
     * handles lava, portals and freezing.
     */
    public void baseTick() {
        if (isPassenger() && getVehicle().isRemoved()) stopRiding();
        xRotO = getXRot();
        yRotO = getYRot();
        updateInWaterStateAndDoFluidPushing();
        if (wasTouchingWater) remainingFireTicks = 0;
        else if (remainingFireTicks > 0) remainingFireTicks--;
        if (!level().isClientSide) setSharedFlag(FLAG_ONFIRE, remainingFireTicks > 0);
        if (getY() < level().getMinBuildHeight() - 64) onBelowWorld();
        firstTick = false;
    }

    protected void onBelowWorld() { discard(); }

    /**
     * Looks only for the water block and pushes nothing; the game checks the water fluid, so
     * waterlogged blocks count, and it applies the current and resets fall distance.
     */
    protected boolean updateInWaterStateAndDoFluidPushing() {
        AABB box = getBoundingBox().deflate(0.001);
        boolean water = false;
        for (int x = Mth.floor(box.minX); x < Mth.ceil(box.maxX) && !water; x++)
            for (int y = Mth.floor(box.minY); y < Mth.ceil(box.maxY) && !water; y++)
                for (int z = Mth.floor(box.minZ); z < Mth.ceil(box.maxZ) && !water; z++) {
                    water = level().getBlockState(new BlockPos(x, y, z)).is(Blocks.WATER);
                }
        wasTouchingWater = water;
        return water;
    }

    public boolean isInWater() { return wasTouchingWater; }

    /** Adds the motion, stopping at the block collision shapes of the level (axis by axis, Y first). */
    public void move(MoverType type, Vec3 pos) {
        if (noPhysics) {
            setPos(getX() + pos.x, getY() + pos.y, getZ() + pos.z);
            return;
        }
        // Unlike the game's move, there is no step-up, no block speed or friction factor, no
        // cobweb slowdown, no fall damage and no block landing callback.
        Vec3 done = collide(pos);
        if (done.lengthSqr() > 1.0E-7) setPos(getX() + done.x, getY() + done.y, getZ() + done.z);
        boolean xHit = !Mth.equal(pos.x, done.x), zHit = !Mth.equal(pos.z, done.z);
        horizontalCollision = xHit || zHit;
        verticalCollision = pos.y != done.y;
        verticalCollisionBelow = verticalCollision && pos.y < 0.0;
        setOnGround(verticalCollisionBelow);
        if (onGround()) fallDistance = 0.0F;
        else if (done.y < 0.0) fallDistance -= (float) done.y;
        if (horizontalCollision) {
            Vec3 d = getDeltaMovement();
            setDeltaMovement(xHit ? 0.0 : d.x, d.y, zHit ? 0.0 : d.z);
        }
        // Vertical motion is always zeroed, where the game lets the block that was hit decide, so
        // slime and beds bounce there but not here.
        if (verticalCollision) setDeltaMovement(getDeltaMovement().multiply(1.0, 0.0, 1.0));
    }

    private Vec3 collide(Vec3 motion) {
        AABB box = getBoundingBox();
        // Only block shapes are collected; the game's collide also counts entities that can be
        // collided with and the world border.
        return motion.lengthSqr() == 0.0 ? motion : collideBoundingBox(this, motion, box, level(), List.of());
    }

    /** The part of {@code vec} that {@code collisionBox} can travel before touching a block (or one of {@code potentialHits}). */
    public static Vec3 collideBoundingBox(@Nullable Entity entity, Vec3 vec, AABB collisionBox, Level level, List<VoxelShape> potentialHits) {
        List<AABB> shapes = new ArrayList<>();
        for (VoxelShape shape : potentialHits) shapes.addAll(shape.toAabbs());
        for (VoxelShape shape : level.getBlockCollisions(entity, collisionBox.expandTowards(vec))) shapes.addAll(shape.toAabbs());
        if (shapes.isEmpty()) return vec;
        AABB box = collisionBox;
        double dx = vec.x, dy = vec.y, dz = vec.z;
        if (dy != 0.0) { dy = clip(shapes, box, 1, dy); box = box.move(0.0, dy, 0.0); }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0.0) { dz = clip(shapes, box, 2, dz); box = box.move(0.0, 0.0, dz); }
        if (dx != 0.0) { dx = clip(shapes, box, 0, dx); box = box.move(dx, 0.0, 0.0); }
        if (!zFirst && dz != 0.0) dz = clip(shapes, box, 2, dz);
        return new Vec3(dx, dy, dz);
    }

    /** How far {@code box} may travel along {@code axis} (0 x, 1 y, 2 z) before touching one of {@code shapes}. */
    private static double clip(List<AABB> shapes, AABB box, int axis, double d) {
        for (AABB s : shapes) {
            if (axis != 0 && (s.maxX <= box.minX + 1.0E-7 || s.minX >= box.maxX - 1.0E-7)) continue;
            if (axis != 1 && (s.maxY <= box.minY + 1.0E-7 || s.minY >= box.maxY - 1.0E-7)) continue;
            if (axis != 2 && (s.maxZ <= box.minZ + 1.0E-7 || s.minZ >= box.maxZ - 1.0E-7)) continue;
            double bMin = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
            double bMax = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            double sMin = axis == 0 ? s.minX : axis == 1 ? s.minY : s.minZ;
            double sMax = axis == 0 ? s.maxX : axis == 1 ? s.maxY : s.maxZ;
            if (d > 0.0 && sMin >= bMax - 1.0E-7) d = Math.min(d, sMin - bMax);
            else if (d < 0.0 && sMax <= bMin + 1.0E-7) d = Math.max(d, sMax - bMin);
        }
        return Math.abs(d) < 1.0E-7 ? 0.0 : d;
    }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    /**
     * Any collision shape at eye level counts, glass included; the game's version counts only
     * suffocating blocks.
     */
    public boolean isInWall() {
        if (noPhysics) return false;
        float w = dimensions.width() * 0.8F;
        AABB eye = AABB.ofSize(getEyePosition(), w, 1.0E-6, w);
        for (VoxelShape shape : level().getBlockCollisions(this, eye))
            for (AABB s : shape.toAabbs()) if (s.intersects(eye)) return true;
        return false;
    }

    public boolean isNoGravity() { return entityData.get(DATA_NO_GRAVITY); }
    public void setNoGravity(boolean noGravity) { entityData.set(DATA_NO_GRAVITY, noGravity); }

    protected MovementEmission getMovementEmission() { return MovementEmission.ALL; }

    // ---- shared flags ----
    protected boolean getSharedFlag(int flag) { return (entityData.get(DATA_SHARED_FLAGS_ID) & 1 << flag) != 0; }
    protected void setSharedFlag(int flag, boolean set) {
        byte b = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (set ? b | 1 << flag : b & ~(1 << flag)));
    }
    public boolean isInvisible() { return getSharedFlag(FLAG_INVISIBLE); }
    public void setInvisible(boolean invisible) { setSharedFlag(FLAG_INVISIBLE, invisible); }
    public boolean isShiftKeyDown() { return getSharedFlag(FLAG_SHIFT_KEY_DOWN); }
    public void setShiftKeyDown(boolean keyDown) { setSharedFlag(FLAG_SHIFT_KEY_DOWN, keyDown); }
    public void setSprinting(boolean sprinting) { setSharedFlag(FLAG_SPRINTING, sprinting); }
    public boolean isOnFire() { return remainingFireTicks > 0 || level() != null && level().isClientSide && getSharedFlag(FLAG_ONFIRE); }
    public boolean isSpectator() { return false; }

    // ---- life ----
    public boolean isAlive() { return !isRemoved(); }
    public final boolean isRemoved() { return removalReason != null; }
    @Nullable public RemovalReason getRemovalReason() { return removalReason; }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    /**
     * Makes no level-callback onRemove call, unlike the game's version.
     */
    public final void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        new ArrayList<>(passengers).forEach(Entity::stopRiding);
    }

    public final void discard() { remove(RemovalReason.DISCARDED); }

    /** NeoForge: called by the level when the entity starts being tracked there, on both sides. */
    public void onAddedToLevel() {}
    public void onRemovedFromLevel() {}

    /**
     * Lacks the game's last rule, under which a vehicle carrying exactly one player passenger is
     * not saved.
     */
    public boolean shouldBeSaved() { return (removalReason == null || removalReason.shouldSave()) && !isPassenger(); }

    // ---- damage and interaction ----
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }
    public boolean isInvulnerableTo(DamageSource source) {
        // Checks no damage-type tags, so damage that bypasses invulnerability, such as void
        // damage, is still blocked here, and fire or fall immunity never applies.
        return isRemoved() || invulnerable && !source.isCreativePlayer();
    }
    protected void markHurt() { hurtMarked = true; }
    public boolean ignoreExplosion(Explosion explosion) { return false; }
    public float getBlockExplosionResistance(Explosion explosion, BlockGetter level, BlockPos pos, BlockState blockState, FluidState fluidState, float explosionPower) { return explosionPower; }
    public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState blockState, float explosionPower) { return true; }
    /**
     * The argument is ignored; the game's version lets a passenger use a portal when
     * allowPassengers is true.
     */
    public boolean canUsePortal(boolean allowPassengers) { return !isPassenger() && isAlive(); }

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean isPushedByFluid() { return true; }
    public boolean canBeCollidedWith() { return false; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public boolean canCollideWith(Entity entity) { return entity.canBeCollidedWith() && !isPassengerOfSameVehicle(entity); }
    public boolean isEffectiveAi() { return !level().isClientSide; }
    public boolean isControlledByLocalInstance() { return isEffectiveAi(); }
    /** Called by the server's tracking when {@code serverPlayer} starts / stops getting this entity. */
    public void startSeenByPlayer(ServerPlayer serverPlayer) {}
    public void stopSeenByPlayer(ServerPlayer serverPlayer) {}
    /** Called by the client level when it removes this entity. */
    public void onClientRemoval() {}
    @Nullable public ItemStack getPickResult() { return null; }
    public boolean broadcastToPlayer(ServerPlayer player) { return true; }

    public boolean shouldRender(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return shouldRenderAtSqrDistance(dx * dx + dy * dy + dz * dz);
    }
    /**
     * The game also multiplies the range by the client's entity distance scale; this stub acts as
     * if that scale were 1, so a box averaging 0.6 renders within 38.4 blocks.
     */
    public boolean shouldRenderAtSqrDistance(double distance) {
        double d = getBoundingBox().getSize();
        if (Double.isNaN(d)) d = 1.0;
        d *= 64.0;
        return distance < d * d;
    }

    // ---- riding ----
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public boolean isPassenger() { return vehicle != null; }
    @Nullable public Entity getVehicle() { return vehicle; }
    public Entity getRootVehicle() {
        Entity e = this;
        while (e.isPassenger()) e = e.getVehicle();
        return e;
    }
    public boolean isPassengerOfSameVehicle(Entity entity) { return getRootVehicle() == entity.getRootVehicle(); }
    public void stopRiding() {
        if (vehicle != null) {
            Entity v = vehicle;
            vehicle = null;
            v.passengers.remove(this);
        }
    }

    // ---- drops and sounds ----
    @Nullable public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }

    @Nullable public ItemEntity spawnAtLocation(ItemStack stack, float offsetY) {
        if (stack.isEmpty() || level().isClientSide) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getY() + offsetY, getZ(), stack);
        item.setDefaultPickUpDelay();
        level().addFreshEntity(item);
        return item;
    }

    // ---- NBT ----
    public void load(CompoundTag compound) {
        ListTag pos = compound.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = compound.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rotation = compound.getList("Rotation", Tag.TAG_FLOAT);
        double mx = motion.getDouble(0), my = motion.getDouble(1), mz = motion.getDouble(2);
        setDeltaMovement(Math.abs(mx) > 10.0 ? 0.0 : mx, Math.abs(my) > 10.0 ? 0.0 : my, Math.abs(mz) > 10.0 ? 0.0 : mz);
        // A NaN position passes these clamps unchanged, whereas the game's load throws when the
        // position or the rotation is not finite.
        setPosRaw(Mth.clamp(pos.getDouble(0), -3.0000512E7, 3.0000512E7), Mth.clamp(pos.getDouble(1), -2.0E7, 2.0E7),
                Mth.clamp(pos.getDouble(2), -3.0000512E7, 3.0000512E7));
        setYRot(rotation.getFloat(0));
        setXRot(rotation.getFloat(1));
        setOldPosAndRot();
        fallDistance = compound.getFloat("FallDistance");
        remainingFireTicks = compound.getShort("Fire");
        setOnGround(compound.getBoolean("OnGround"));
        invulnerable = compound.getBoolean("Invulnerable");
        if (compound.hasUUID("UUID")) uuid = compound.getUUID("UUID");
        setNoGravity(compound.getBoolean("NoGravity"));
        // Custom name, air, silence, glowing, tags and portal cooldown are not read, unlike in the
        // game's load.
        readAdditionalSaveData(compound);
        reapplyPosition();
    }

    // ---- synched data ----
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    @Override
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> newData) {}

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "]";
    }

    public static enum MovementEmission {
        /**
         * The game's enum also has SOUNDS and EVENTS, each of which enables only one of the two.
         */
        NONE(false, false), ALL(true, true);
        final boolean sounds, events;
        MovementEmission(boolean sounds, boolean events) { this.sounds = sounds; this.events = events; }
    }

    public static enum RemovalReason {
        /**
         * The game's enum also has CHANGED_DIMENSION, which neither destroys nor saves.
         */
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}

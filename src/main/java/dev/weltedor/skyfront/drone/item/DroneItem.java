/*
 * Places a drone entity of a configured type next to the clicked block face when the item is used.
 * The constructors fix the entity type supplier and whether use on a block is refused outright. On
 * the server, useOn builds the drone, sets it on the floor that floorUnder finds, and adds a stand
 * beneath plain FPV drones. Placement then checks room for both entities before either is spawned
 * and before one item is taken from a non-creative player. On the client, useOn returns success
 * without spawning anything.
 */
package dev.weltedor.skyfront.drone.item;

import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.DroneStandEntity;
import dev.weltedor.skyfront.drone.entity.FpvDroneEntity;
import dev.weltedor.skyfront.drone.entity.KvnDroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneEntities;
import dev.weltedor.skyfront.entity.Placement;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class DroneItem extends Item {
    /**
     * The supplier is only read with get() inside useOn, so the entity type is looked up at use
     * time and not when the item is built.
     */
    private final Supplier<? extends EntityType<? extends DroneEntity>> type;
    /**
     * When true, useOn returns FAIL on every call and never creates an entity.
     */
    private final boolean railOnly;

    /**
     * Uses DroneEntities.DRONE as the type, with normal placement allowed.
     */
    public DroneItem(final Item.Properties properties) {
        this(properties, DroneEntities.DRONE);
    }

    public DroneItem(final Properties properties,
            final Supplier<? extends EntityType<? extends DroneEntity>> type) {
        this(properties, type, false);
    }

    public DroneItem(final Properties properties,
            final Supplier<? extends EntityType<? extends DroneEntity>> type,
            final boolean railOnly) {
        super(properties);
        this.type = type;
        this.railOnly = railOnly;
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        Level level = context.getLevel();
        // The refusal message is sent only from the server so it shows once, but FAIL is returned
        // on both sides.
        if (railOnly) {
            if (!level.isClientSide && context.getPlayer() != null) {
                context.getPlayer().displayClientMessage(
                        Component.translatable("msg.skyfront.place.launcher_only").withStyle(ChatFormatting.RED),
                        true);
            }
            return InteractionResult.FAIL;
        }
        // The client stops here. sidedSuccess(true) gives the client-side success result, and only
        // the server goes on to spawn.
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.sidedSuccess(true);
        }
        // The drone goes into the block touching the clicked face; for example, clicking the top
        // of a block at y=64 gives y=65.
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        DroneEntity drone = type.get().create(level);
        if (drone == null) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        // The drone faces the way the player looks, or yaw 0 when there is no player.
        drone.setYRot(player != null ? player.getYRot() : 0.0f);
        double floor = floorUnder(level, pos);
        DroneStandEntity stand = null;
        // Only FPV drones that are not KVN drones get a stand. The stand sits on the floor, and
        // the drone is raised FpvDroneEntity.STAND_HEIGHT above it. If the stand cannot be
        // created, the drone keeps the raised height.
        if (drone instanceof FpvDroneEntity && !(drone instanceof KvnDroneEntity)) {
            stand = DroneEntities.DRONE_STAND.get().create(level);
            if (stand != null) stand.setPos(pos.getX() + 0.5, floor, pos.getZ() + 0.5);
            drone.setPos(pos.getX() + 0.5, floor + FpvDroneEntity.STAND_HEIGHT, pos.getZ() + 0.5);
        } else {
            drone.setPos(pos.getX() + 0.5, floor, pos.getZ() + 0.5);
        }
        // Both entities are checked before either is added, so a failed check leaves the level and
        // the stack unchanged.
        if (!Placement.fits(level, drone) || (stand != null && !Placement.fits(level, stand))) {
            Placement.noRoom(player);
            return InteractionResult.FAIL;
        }
        if (stand != null) {
            // The stand is linked to the drone and added to the level before the drone.
            stand.holding(drone);
            serverLevel.addFreshEntity(stand);
        }
        serverLevel.addFreshEntity(drone);
        ItemStack stack = context.getItemInHand();
        // A player with instabuild keeps the item; a null player still costs one item.
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.CONSUME;
    }

    /**
     * Casts a ray straight down from just under the top of pos, hitting collision shapes and
     * ignoring fluids. It returns the height of the first surface hit. For example, pos y=65 scans
     * from 65.999 down to 63.0, covering pos and the two blocks under it, so a slab top at 64.5
     * gives 64.5. On a miss it returns pos.getY().
     */
    private static double floorUnder(final Level level, final BlockPos pos) {
        Vec3 from = new Vec3(pos.getX() + 0.5, pos.getY() + 0.999, pos.getZ() + 0.5);
        Vec3 to = from.subtract(0.0, 2.999, 0.0);
        BlockHitResult hit = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.MISS ? pos.getY() : hit.getLocation().y;
    }
}

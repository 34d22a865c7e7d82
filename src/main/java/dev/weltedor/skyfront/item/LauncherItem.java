package dev.weltedor.skyfront.item;

import dev.weltedor.skyfront.entity.LauncherEntity;
import dev.weltedor.skyfront.entity.ModEntities;
import dev.weltedor.skyfront.entity.Placement;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/**
 * Places a LauncherEntity where the item is used on a block, if the turned footprint fits.
 * ModItems lets it stack to 16.
 */
public class LauncherItem extends Item {

    public LauncherItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Only the server spawns the launcher; the client just reports success.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }

        // Сверху — точка клика, иначе — низ соседнего блока со стороны грани.
        Vec3 spot = context.getClickedFace() == Direction.UP
                ? context.getClickLocation()
                : Vec3.atBottomCenterOf(context.getClickedPos().relative(context.getClickedFace()));
        LauncherEntity launcher = ModEntities.LAUNCHER.get().create(level);
        // create can return null. In that case the item is kept.
        if (launcher == null) {
            return InteractionResult.FAIL;
        }

        Player player = context.getPlayer();
        // Without a player, the launcher faces yaw 0.
        float yaw = player != null ? player.getYRot() : 0.0f;
        // The launcher is positioned before the fit check, because the check is given the entity
        // itself.
        launcher.moveTo(spot.x, spot.y, spot.z, yaw, 0.0f);

        // Место проверяется под след установки, повёрнутый по взгляду игрока.
        if (!Placement.fits(level, launcher, LauncherEntity.footprint(spot, yaw))) {
            Placement.noRoom(player);
            return InteractionResult.FAIL;
        }

        level.addFreshEntity(launcher);

        // The item is used up only when there is no player or the player's
        // getAbilities().instabuild flag is off.
        if (player == null || !player.getAbilities().instabuild) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.CONSUME;
    }
}

package dev.weltedor.skyfront.item;

import dev.weltedor.skyfront.client.ItemRenderers;
import dev.weltedor.skyfront.entity.LauncherEntity;
import dev.weltedor.skyfront.entity.ModEntities;
import dev.weltedor.skyfront.entity.Placement;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Places a LauncherEntity where the item is used on a block, if the turned footprint fits.
 * ModItems lets it stack to 16.
 */
public class LauncherItem extends Item {

    public LauncherItem(Properties properties) {
        super(properties);
    }

    @Override
    public void initializeClient(java.util.function.Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return ItemRenderers.forItem(LauncherItem.this);
            }
        });
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Only the server spawns the launcher; the client just reports success.
        if (!(context.m_43725_() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }

        // Сверху — точка клика, иначе — низ соседнего блока со стороны грани.
        Vec3 spot = context.m_43719_() == Direction.UP
                ? context.m_43720_()
                : Vec3.m_82539_(context.m_8083_().m_121945_(context.m_43719_()));
        LauncherEntity launcher = ModEntities.LAUNCHER.get().m_20615_(level);
        // m_20615_ can return null. In that case the item is kept.
        if (launcher == null) {
            return InteractionResult.FAIL;
        }

        Player player = context.m_43723_();
        // Without a player, the launcher faces yaw 0.
        float yaw = player != null ? player.m_146908_() : 0.0f;
        // The launcher is positioned before the fit check, because the check is given the entity
        // itself.
        launcher.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0.0f);

        // Место проверяется под след установки, повёрнутый по взгляду игрока.
        if (!Placement.fits(level, launcher, LauncherEntity.footprint(spot, yaw))) {
            Placement.noRoom(player);
            return InteractionResult.FAIL;
        }

        level.m_7967_(launcher);

        // The item is used up only when there is no player or the player's m_150110_().f_35937_
        // flag is off.
        if (player == null || !player.m_150110_().f_35937_) {
            context.m_43722_().m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }
}

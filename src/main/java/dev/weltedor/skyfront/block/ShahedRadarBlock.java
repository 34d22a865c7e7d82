/*
 * Turns a use of this block into a server-to-client packet that carries the block's position, so
 * the client can open the radar screen for that block. Nothing is stored in the block itself.
 */
package dev.weltedor.skyfront.block;

import dev.weltedor.skyfront.network.NetworkHandler;
import dev.weltedor.skyfront.network.OpenRadarScreenPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Opens the radar screen for a player who uses it. The screen then asks the server for the
 * Shaheds around this block, which StationAccess.atRadar allows only near this block.
 */
public class ShahedRadarBlock extends Block {

    public ShahedRadarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server answers, and only the player who used the block gets the screen.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // The position is what ties the screen's later update requests, and the server's
            // answers, to this block.
            NetworkHandler.sendToPlayer(serverPlayer, new OpenRadarScreenPacket(pos));
            return InteractionResult.SUCCESS;
        }
        // On the client the click is consumed; the screen opens when the packet arrives.
        return InteractionResult.CONSUME;
    }
}

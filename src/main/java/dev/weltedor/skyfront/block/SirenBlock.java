/*
 * Keeps the siren's on/off state in the ACTIVE block state property and turns each change into a
 * start or stop packet. useWithoutItem toggles the state on the server and then calls sound.
 * onRemove calls sound to stop a sounding siren when the block goes away. sound chooses who gets
 * the packet: players near the block for a start, the whole level for a stop.
 */
package dev.weltedor.skyfront.block;

import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.network.NetworkHandler;
import dev.weltedor.skyfront.network.SirenSoundPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The air-raid siren: using it switches it on and off. The players within the siren range hear
 * it start and stop through SirenSoundPacket.
 */
public class SirenBlock extends Block {

    /** Whether the siren is sounding. It is saved with the block, the sound is not. */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public SirenBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // createBlockStateDefinition has already run inside the super constructor, so ACTIVE is
        // part of the state definition by the time the default is set here.
        registerDefaultState(stateDefinition.any().setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            // The new value is the opposite of the current one: an inactive siren turns on and
            // sends a start, and an active one turns off and sends a stop.
            boolean on = !state.getValue(ACTIVE);
            // UPDATE_ALL notifies neighbours and sends the new state to clients, so they get the
            // new ACTIVE value.
            level.setBlock(pos, state.setValue(ACTIVE, on), Block.UPDATE_ALL);
            // Switching on starts the sound, switching off stops it.
            sound(serverLevel, pos, !on);
            return InteractionResult.SUCCESS;
        }
        // On the client the click is consumed; the state and the sound come from the server.
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A sounding siren that is broken or replaced falls silent. A change of ACTIVE alone keeps
        // the same block and is handled in useWithoutItem.
        if (!state.is(newState.getBlock()) && state.getValue(ACTIVE) && level instanceof ServerLevel serverLevel) {
            sound(serverLevel, pos, true);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * Sends the start to the players within the configured range of the block centre, and the stop
     * to every player in the level: one who heard the start may have walked out of range since. The
     * range is read once and travels in the packet as the sound's audible range.
     */
    private static void sound(ServerLevel level, BlockPos pos, boolean stop) {
        // The range is read at every start and stop, so a changed config applies from the next
        // switch.
        int range = SkyfrontConfig.SIREN_RANGE.get();
        SirenSoundPacket packet = new SirenSoundPacket(pos, stop, range);
        if (stop) {
            NetworkHandler.sendToLevel(level, packet);
        } else {
            NetworkHandler.sendToNear(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, range, packet);
        }
    }
}

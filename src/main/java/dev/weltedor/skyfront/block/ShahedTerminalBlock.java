/*
 * Horizontally facing terminal block that binds Shahed drone items to its block entity and shows
 * its data to players. Placement turns the front toward the placer, and the block itself is drawn
 * through its block entity. On the server, using a ShahedItem reads the item's data, takes the
 * stored drone UUID or a new random one, and refuses if this terminal already lists the drone or
 * another terminal still claims it. Otherwise it binds the drone, records the airframe type, and
 * writes the UUID, health, terminal position and dimension back onto the item. Using the block
 * with no item sends the terminal's data to the player as a TerminalDataPacket.
 */
package dev.weltedor.skyfront.block;

import dev.weltedor.skyfront.block.entity.ShahedTerminalBlockEntity;
import dev.weltedor.skyfront.item.ShahedItem;
import dev.weltedor.skyfront.network.NetworkHandler;
import dev.weltedor.skyfront.network.TerminalDataPacket;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public class ShahedTerminalBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public ShahedTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be declared here; setValue on a property missing from the state definition
        // throws, which would break the constructor and getStateForPlacement.
        builder.add(new Property[]{FACING});
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite of the placer's horizontal look, so the front faces the player; a player
        // looking north gets FACING south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No baked block model is drawn; the visuals come from the block entity's renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShahedTerminalBlockEntity(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only shahed items bind; everything else passes through to default block use.
        if (!(stack.getItem() instanceof ShahedItem)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.isClientSide) {
            // The client only reports success, so the hand swings; the binding itself is done on
            // the server.
            return ItemInteractionResult.SUCCESS;
        }
        if (!(level.getBlockEntity(pos) instanceof ShahedTerminalBlockEntity terminal)) {
            // The block entity is missing or of another type.
            return ItemInteractionResult.FAIL;
        }
        CompoundTag d = ShahedItem.getData(stack);
        // An item with no stored UUID gets a fresh random one, which writeData below saves onto
        // the item.
        UUID drone = d.hasUUID(ShahedItem.TAG_UUID) ? d.getUUID(ShahedItem.TAG_UUID) : UUID.randomUUID();
        // Already bound here: only a notice is shown and no second entry is created.
        if (terminal.findByUuid(drone) != null) {
            player.displayClientMessage(Component.translatable("msg.skyfront.bind.already_this")
                    .withStyle(ChatFormatting.YELLOW), true);
            return ItemInteractionResult.SUCCESS;
        }
        // Refuse if another terminal still claims this airframe; stale bindings get re-bound here.
        if (d.contains(ShahedItem.TAG_TERMINAL)) {
            // The stored terminal position must be exactly three ints, x, y and z; any other
            // length skips the check and binding goes ahead.
            int[] coord = d.getIntArray(ShahedItem.TAG_TERMINAL);
            if (coord.length == 3) {
                BlockPos other = new BlockPos(coord[0], coord[1], coord[2]);
                // The same position is not a conflict: if this terminal no longer lists the drone,
                // it is simply bound again here.
                if (!other.equals(pos) && isBindingStillValid(level, d, other, drone)) {
                    player.displayClientMessage(Component.translatable("msg.skyfront.bind.already_other",
                            other.getX(), other.getY(), other.getZ()).withStyle(ChatFormatting.RED), true);
                    return ItemInteractionResult.SUCCESS;
                }
            }
        }
        ShahedTerminalBlockEntity.Entry entry = terminal.bind(drone);
        // Airframe type is copied onto the new entry each time a bind is made.
        entry.jet = ((ShahedItem) stack.getItem()).airframe() == ShahedItem.Airframe.JET;
        // Marks the block entity dirty so the new entry is saved with the chunk.
        terminal.setChanged();
        // Record the binding on the item; keep the stored health, else -1.
        float health = d.contains(ShahedItem.TAG_HEALTH) ? d.getFloat(ShahedItem.TAG_HEALTH) : -1f;
        // The dimension is stored as the string form of its id, which is the same form
        // isBindingStillValid compares against.
        ShahedItem.writeData(stack, drone, health, pos, level.dimension().location().toString());
        // The entry's number from bind is shown to the player in the action bar.
        player.displayClientMessage(Component.translatable("msg.skyfront.bind.success", entry.number)
                .withStyle(ChatFormatting.GREEN), true);
        return ItemInteractionResult.SUCCESS;
    }

    /** True if the saved terminal still claims this drone, or if that can't be verified. */
    private boolean isBindingStillValid(Level level, CompoundTag d, BlockPos other, UUID drone) {
        // An empty string means no dimension was recorded, and the check goes on as if it were
        // this one; an item bound in another dimension counts as still claimed, so binding is
        // refused.
        String dim = d.getString(ShahedItem.TAG_TERMINAL_DIM);
        if (!dim.isEmpty() && !dim.equals(level.dimension().location().toString())) {
            return true; // pos belongs to another dim; can't verify, keep it confirmed
        }
        if (!level.isLoaded(other)) {
            return true; // chunk unloaded, can't verify
        }
        // Reached only when the position is loaded and in this dimension; the claim holds only if
        // a terminal still stands there and still lists this UUID, so a broken or cleared terminal
        // allows rebinding.
        return level.getBlockEntity(other) instanceof ShahedTerminalBlockEntity otherTerminal
                && otherTerminal.findByUuid(drone) != null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Send the terminal's data to the player.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof ShahedTerminalBlockEntity terminal) {
            // Built and sent only on the server, to the player who used the block.
            NetworkHandler.sendToPlayer(serverPlayer, TerminalDataPacket.build(serverLevel, pos, terminal, true));
            return InteractionResult.SUCCESS;
        }
        // On the client, or when the block entity is not a terminal, the interaction is consumed
        // with nothing sent.
        return InteractionResult.CONSUME;
    }

}

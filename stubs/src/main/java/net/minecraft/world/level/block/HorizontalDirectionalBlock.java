// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.HorizontalDirectionalBlock: only what Skyfront uses.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public abstract class HorizontalDirectionalBlock extends Block {
    /** BlockStateProperties.HORIZONTAL_FACING: the directions of Direction.Plane.HORIZONTAL, in declaration order. */
    public static final DirectionProperty FACING = DirectionProperty.create("facing", d -> d.getAxis().isHorizontal());

    protected HorizontalDirectionalBlock(Properties properties) {
        super(properties);
    }
}

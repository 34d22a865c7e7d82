// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.EntityBasedExplosionDamageCalculator: only what Skyfront uses.
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class EntityBasedExplosionDamageCalculator extends ExplosionDamageCalculator {
    private final Entity source;

    public EntityBasedExplosionDamageCalculator(Entity source) {
        this.source = source;
    }

    @Override
    public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter reader, BlockPos pos, BlockState state,
                                                       FluidState fluid) {
        return super.getBlockExplosionResistance(explosion, reader, pos, state, fluid)
                .map(resistance -> source.getBlockExplosionResistance(explosion, reader, pos, state, fluid, resistance));
    }

    @Override
    public boolean shouldBlockExplode(Explosion explosion, BlockGetter reader, BlockPos pos, BlockState state, float power) {
        return source.shouldBlockExplode(explosion, reader, pos, state, power);
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.TerrainParticle: only what Skyfront uses.
package net.minecraft.client.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.world.level.block.state.BlockState;

/** A falling fragment of a block, drawn with the block atlas's sprite for it (the missing one: nothing is stitched here). */
public class TerrainParticle extends TextureSheetParticle {
    /**
     * The game tints this grey by the block's colour (grass blocks excepted) and draws a random
     * quarter of the sprite; here neither happens.
     */
    public TerrainParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
                           BlockState state) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        setSprite(Minecraft.getInstance().getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS)
                .getSprite(MissingTextureAtlasSprite.getLocation()));
        this.gravity = 1.0F;
        this.rCol = 0.6F;
        this.gCol = 0.6F;
        this.bCol = 0.6F;
        this.quadSize /= 2.0F;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.TERRAIN_SHEET;
    }

    public static class Provider implements ParticleProvider<BlockParticleOption> {
        @Override
        public Particle createParticle(BlockParticleOption type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            BlockState state = type.getState();
            return state.isAir() ? null : new TerrainParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, state);
        }
    }
}

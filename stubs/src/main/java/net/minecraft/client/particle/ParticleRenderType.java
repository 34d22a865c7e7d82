// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.ParticleRenderType: only what Skyfront uses.
package net.minecraft.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    /**
     * Built with translucent false, so begin() turns blending off. In the game, TERRAIN_SHEET's
     * begin enables blending and sets the default blend function before binding the block atlas.
     */
    ParticleRenderType TERRAIN_SHEET = new Sheet("TERRAIN_SHEET", TextureAtlas.LOCATION_BLOCKS, false);
    ParticleRenderType PARTICLE_SHEET_OPAQUE = new Sheet("PARTICLE_SHEET_OPAQUE", TextureAtlas.LOCATION_PARTICLES, false);
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new Sheet("PARTICLE_SHEET_TRANSLUCENT", TextureAtlas.LOCATION_PARTICLES, true);
    ParticleRenderType PARTICLE_SHEET_LIT = new Sheet("PARTICLE_SHEET_LIT", TextureAtlas.LOCATION_PARTICLES, false);
    ParticleRenderType CUSTOM = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            return null;
        }

        @Override
        public String toString() {
            return "CUSTOM";
        }
    };
    ParticleRenderType NO_RENDER = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
            return null;
        }

        @Override
        public String toString() {
            return "NO_RENDER";
        }
    };

    @Nullable
    BufferBuilder begin(Tesselator tesselator, TextureManager textureManager);

    /** The sheet types: bind their atlas, set the blend state and begin a particle-format quad buffer. */
    final class Sheet implements ParticleRenderType {
        private final String name;
        private final net.minecraft.resources.ResourceLocation atlas;
        private final boolean translucent;

        private Sheet(String name, net.minecraft.resources.ResourceLocation atlas, boolean translucent) {
            this.name = name;
            this.atlas = atlas;
            this.translucent = translucent;
        }

        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
            RenderSystem.setShaderTexture(0, atlas);
            RenderSystem.depthMask(true);
            if (translucent) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            } else {
                RenderSystem.disableBlend();
            }
            return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

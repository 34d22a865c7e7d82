// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.model.ModelManager: only what Skyfront uses.
package net.minecraft.client.resources.model;

import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/** No models are baked here: the block atlas is registered empty and every block gets the missing model. */
public class ModelManager implements AutoCloseable {
    private final Map<ResourceLocation, TextureAtlas> atlases;
    private final BakedModel missingModel = new BakedModel() {
    };

    public ModelManager(TextureManager textureManager) {
        TextureAtlas blocks = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
        textureManager.register(blocks.location(), blocks);
        // Only the blocks atlas exists, so getAtlas throws for any other location, while the
        // game's manager holds several more, such as the sign and chest atlases.
        this.atlases = Map.of(blocks.location(), blocks);
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        TextureAtlas atlas = atlases.get(location);
        if (atlas == null) {
            throw new IllegalArgumentException("No atlas for " + location);
        }
        return atlas;
    }

    public BakedModel getMissingModel() {
        return missingModel;
    }

    @Override
    public void close() {
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureAtlas: only what Skyfront uses.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * An atlas without stitching: no sprite is loaded into it here, so every lookup gives its missing
 * sprite, which covers the whole atlas.
 */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    private final ResourceLocation location;
    private final TextureAtlasSprite missingSprite;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
        this.missingSprite = new TextureAtlasSprite(location, MissingTextureAtlasSprite.getLocation(), 0.0F, 1.0F, 0.0F, 1.0F);
    }

    @Override
    public void load(ResourceManager resourceManager) {
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return missingSprite;
    }

    public ResourceLocation location() {
        return location;
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureAtlasSprite: only what Skyfront uses.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A named rectangle of an atlas, in atlas UV space. */
public class TextureAtlasSprite {
    /**
     * Stored without an accessor, while the game's sprite exposes atlasLocation().
     */
    private final ResourceLocation atlasLocation;
    private final ResourceLocation name;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name, float u0, float u1, float v0, float v1) {
        this.atlasLocation = atlasLocation;
        this.name = name;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{name='" + name + "', u0=" + u0 + ", u1=" + u1 + ", v0=" + v0 + ", v1=" + v1 + "}";
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.GameRenderer: only what Skyfront uses.
package net.minecraft.client.renderer;

import javax.annotation.Nullable;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Vanilla's core shaders are not loaded (there are no vanilla resources here), so their getters
 * give null, as the game's do before its shaders load.
 */
public class GameRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    private final ResourceManager resourceManager;
    private final ItemInHandRenderer itemInHandRenderer;
    private final RenderBuffers renderBuffers;
    private final LightTexture lightTexture;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft, ItemInHandRenderer itemInHandRenderer, ResourceManager resourceManager,
                        RenderBuffers renderBuffers) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = itemInHandRenderer;
        this.resourceManager = resourceManager;
        this.renderBuffers = renderBuffers;
        this.lightTexture = new LightTexture(this, minecraft);
    }

    public void tick() {
        lightTexture.tick();
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    @Nullable
    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getPositionTexShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeSolidShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeCutoutMippedShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeCutoutShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeTranslucentShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeTripwireShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeEntitySolidShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeEntityCutoutShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getParticleShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeEntityCutoutNoCullShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeEyesShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeLeashShader() {
        return null;
    }

    @Override
    public void close() {
        lightTexture.close();
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.GameRenderer: only what Skyfront uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import javax.annotation.Nullable;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Vanilla's core shaders are not loaded (there are no vanilla resources here), so their getters
 * give null, as the game's do before its shaders load. A frame runs the real steps and events in
 * their order; drawing is a no-op.
 */
public class GameRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    private final ResourceManager resourceManager;
    private final ItemInHandRenderer itemInHandRenderer;
    private final RenderBuffers renderBuffers;
    private final LightTexture lightTexture;
    private final Camera mainCamera = new Camera();
    @Nullable
    private GuiGraphics lastFrameGraphics;

    public GameRenderer(Minecraft minecraft, ItemInHandRenderer itemInHandRenderer, ResourceManager resourceManager,
                        RenderBuffers renderBuffers) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = itemInHandRenderer;
        this.resourceManager = resourceManager;
        this.renderBuffers = renderBuffers;
        this.lightTexture = new LightTexture(this, minecraft);
    }

    public void tick() {
        // The game's tick also advances the FOV modifier, camera and held-item animations; only
        // the light texture ticks here.
        lightTexture.tick();
    }

    /** One frame: the level (camera, level stages, hand), then the HUD and the open screen over it. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        Window window = minecraft.getWindow();
        int mouseX = (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
        int mouseY = (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
        if (renderLevel && minecraft.level != null) {
            renderLevel(deltaTracker);
        }
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F, (float) (window.getWidth() / window.getGuiScale()),
                (float) (window.getHeight() / window.getGuiScale()), 0.0F, 1000.0F, 21000.0F), VertexSorting.ORTHOGRAPHIC_Z);
        GuiGraphics guiGraphics = new GuiGraphics(minecraft, renderBuffers.bufferSource());
        if (renderLevel && minecraft.level != null) {
            minecraft.gui.render(guiGraphics, deltaTracker);
        }
        if (minecraft.screen != null) {
            // The game goes through renderWithTooltip, with NeoForge's ScreenEvent.Render Pre and
            // Post around it; here no deferred tooltip or event follows.
            minecraft.screen.render(guiGraphics, mouseX, mouseY, deltaTracker.getRealtimeDeltaTicks());
        }
        guiGraphics.flush();
        lastFrameGraphics = guiGraphics;
    }

    /** Stand-in: the GuiGraphics the last frame drew with, which keeps the text drawn. */
    @Nullable
    public GuiGraphics lastFrameGraphics() {
        return lastFrameGraphics;
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        // The game first picks the block or entity under the crosshair here; this frame does not.
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        lightTexture.updateLightTexture(partialTick);
        if (minecraft.getCameraEntity() == null) {
            minecraft.setCameraEntity(minecraft.player);
        }
        Camera camera = mainCamera;
        camera.setup(minecraft.level, minecraft.getCameraEntity(), !minecraft.options.getCameraType().isFirstPerson(),
                minecraft.options.getCameraType().isMirrored(), partialTick);
        double fov = getFov(camera, partialTick, true);
        Matrix4f projection = getProjectionMatrix(fov);
        PoseStack poseStack = new PoseStack();
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(this, camera,
                partialTick, camera.getYRot(), camera.getXRot(), 0.0F));
        camera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        // The game also tilts this pose for hurt and view bobbing; only the event's roll applies
        // here.
        poseStack.mulPose(Axis.ZP.rotationDegrees(angles.getRoll()));
        projection.mul(poseStack.last().pose());
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4f frustumMatrix = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
        minecraft.levelRenderer.prepareCullFrustum(camera.getPosition(), frustumMatrix,
                getProjectionMatrix(Math.max(fov, minecraft.options.fov().get())));
        minecraft.levelRenderer.renderLevel(deltaTracker, false, camera, this, lightTexture, frustumMatrix, projection);
        renderItemInHand(camera, partialTick);
    }

    private void renderItemInHand(Camera camera, float partialTick) {
        RenderSystem.setProjectionMatrix(getProjectionMatrix(getFov(camera, partialTick, false)), VertexSorting.DISTANCE_TO_ORIGIN);
        PoseStack poseStack = new PoseStack();
        // The game also skips the hand while sleeping, bobs this pose and then draws overlays such
        // as fire and underwater; none happen here.
        if (minecraft.options.getCameraType().isFirstPerson() && !minecraft.options.hideGui && minecraft.player != null
                && !minecraft.player.isSpectator()) {
            itemInHandRenderer.renderHandsWithItems(partialTick, poseStack, renderBuffers.bufferSource(), minecraft.player,
                    minecraft.getEntityRenderDispatcher().getPackedLightCoords(minecraft.player, partialTick));
        }
    }

    /** 70 degrees, or the FOV option for the configured pass; then ViewportEvent.ComputeFov. */
    private double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        // The game scales the option by the player's FOV modifier and narrows it underwater or
        // dying; here the event gets it unchanged.
        double fov = useFovSetting ? minecraft.options.fov().get() : 70.0;
        return NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(this, camera, partialTick, fov, useFovSetting)).getFOV();
    }

    public Matrix4f getProjectionMatrix(double fov) {
        Window window = minecraft.getWindow();
        return new Matrix4f().perspective((float) (fov * (float) (Math.PI / 180.0)), (float) window.getWidth() / window.getHeight(),
                0.05F, minecraft.options.getEffectiveRenderDistance() * 16 * 4.0F);
    }

    public Camera getMainCamera() {
        return mainCamera;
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

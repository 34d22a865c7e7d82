// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.LevelRenderer: only what Skyfront uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * The level pass of a frame: no terrain is drawn, but the entities and block entities in view go through
 * their renderers, the particles render, and RenderLevelStageEvent is posted for each stage in order.
 */
public class LevelRenderer implements ResourceManagerReloadListener, AutoCloseable {
    private final Minecraft minecraft;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final RenderBuffers renderBuffers;
    @Nullable
    private ClientLevel level;
    private int ticks;
    @Nullable
    private Frustum cullingFrustum;

    public LevelRenderer(Minecraft minecraft, EntityRenderDispatcher entityRenderDispatcher,
                         BlockEntityRenderDispatcher blockEntityRenderDispatcher, RenderBuffers renderBuffers) {
        this.minecraft = minecraft;
        this.entityRenderDispatcher = entityRenderDispatcher;
        this.blockEntityRenderDispatcher = blockEntityRenderDispatcher;
        this.renderBuffers = renderBuffers;
    }

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
    }

    public void tick() {
        ticks++;
    }

    public void prepareCullFrustum(Vec3 cameraPosition, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        cullingFrustum = new Frustum(frustumMatrix, projectionMatrix);
        cullingFrustum.prepare(cameraPosition.x(), cameraPosition.y(), cameraPosition.z());
    }

    /**
     * renderBlockOutline is ignored, so no outline is drawn around the targeted block, unlike the
     * real method.
     */
    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
                            LightTexture lightTexture, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        if (level == null) {
            return;
        }
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        entityRenderDispatcher.prepare(level, camera, null);
        Vec3 cam = camera.getPosition();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.mul(frustumMatrix);
        RenderSystem.applyModelViewMatrix();
        PoseStack poseStack = new PoseStack();
        MultiBufferSource.BufferSource bufferSource = renderBuffers.bufferSource();
        Consumer<RenderLevelStageEvent.Stage> stage = done -> NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(done, this,
                poseStack, frustumMatrix, projectionMatrix, ticks, deltaTracker, camera, cullingFrustum));
        stage.accept(RenderLevelStageEvent.Stage.AFTER_SKY);
        stage.accept(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS);
        stage.accept(RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS);
        stage.accept(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS);
        for (Entity entity : level.entitiesForRendering()) {
            // Only the entity's own distance check is made, with no culling-frustum test, and a
            // sleeping camera entity is never drawn. The real renderer tests the frustum through
            // the dispatcher and does draw the camera entity while it sleeps.
            if (entity.shouldRender(cam.x, cam.y, cam.z) && (entity != camera.getEntity() || camera.isDetached())
                    && (!(entity instanceof LocalPlayer) || camera.getEntity() == entity)) {
                double x = Mth.lerp(partialTick, entity.xOld, entity.getX()) - cam.x;
                double y = Mth.lerp(partialTick, entity.yOld, entity.getY()) - cam.y;
                double z = Mth.lerp(partialTick, entity.zOld, entity.getZ()) - cam.z;
                entityRenderDispatcher.render(entity, x, y, z, Mth.lerp(partialTick, entity.yRotO, entity.getYRot()), partialTick,
                        poseStack, bufferSource, entityRenderDispatcher.getPackedLightCoords(entity, partialTick));
            }
        }
        bufferSource.endBatch();
        stage.accept(RenderLevelStageEvent.Stage.AFTER_ENTITIES);
        int radius = minecraft.options.getEffectiveRenderDistance();
        int cx = SectionPos.blockToSectionCoord(Mth.floor(cam.x));
        int cz = SectionPos.blockToSectionCoord(Mth.floor(cam.z));
        // Every block entity in every loaded chunk of this square around the camera is drawn, with
        // no visibility or frustum culling. The real renderer draws only those in visible compiled
        // sections, plus its global list.
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                LevelChunk chunk = level.getChunkSource().getChunk(x, z, false);
                for (BlockEntity blockEntity : chunk == null ? List.<BlockEntity>of() : chunk.getBlockEntities().values()) {
                    BlockPos pos = blockEntity.getBlockPos();
                    poseStack.pushPose();
                    poseStack.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
                    blockEntityRenderDispatcher.render(blockEntity, partialTick, poseStack, bufferSource);
                    poseStack.popPose();
                }
            }
        }
        bufferSource.endBatch();
        stage.accept(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES);
        stage.accept(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS);
        stage.accept(RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS);
        minecraft.particleEngine.render(lightTexture, camera, partialTick, cullingFrustum, type -> true);
        stage.accept(RenderLevelStageEvent.Stage.AFTER_PARTICLES);
        stage.accept(RenderLevelStageEvent.Stage.AFTER_WEATHER);
        stage.accept(RenderLevelStageEvent.Stage.AFTER_LEVEL);
        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /** Called by the client level for every block change (the real one marks sections for rebuild). */
    public void blockChanged(BlockGetter level, BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return getLightColor(level, level.getBlockState(pos), pos);
    }

    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        // Blocks with emissive rendering do not get FULL_BRIGHT here, unlike the real method,
        // which returns it for them before reading any light.
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        int emission = state.getLightEmission(level, pos);
        if (block < emission) {
            block = emission;
        }
        return sky << 20 | block << 4;
    }

    /**
     * Empty here. The real renderer reloads its entity outline and transparency post effects.
     */
    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
    }

    /**
     * Does nothing here. The real renderer closes its post-processing chains.
     */
    @Override
    public void close() {
    }
}

// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RenderLevelStageEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import javax.annotation.Nullable;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final LevelRenderer levelRenderer;
    private final PoseStack poseStack;
    private final Matrix4f modelViewMatrix;
    private final Matrix4f projectionMatrix;
    private final int renderTick;
    private final DeltaTracker partialTick;
    private final Camera camera;
    private final Frustum frustum;

    public RenderLevelStageEvent(Stage stage, LevelRenderer levelRenderer, @Nullable PoseStack poseStack,
                                 Matrix4f modelViewMatrix, Matrix4f projectionMatrix, int renderTick,
                                 DeltaTracker partialTick, Camera camera, Frustum frustum) {
        this.stage = stage;
        this.levelRenderer = levelRenderer;
        this.poseStack = poseStack != null ? poseStack : new PoseStack();
        this.modelViewMatrix = modelViewMatrix;
        this.projectionMatrix = projectionMatrix;
        this.renderTick = renderTick;
        this.partialTick = partialTick;
        this.camera = camera;
        this.frustum = frustum;
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public DeltaTracker getPartialTick() {
        return partialTick;
    }

    /**
     * The level renderer, render tick and frustum are stored but have no getters here, unlike
     * NeoForge's getLevelRenderer, getRenderTick and getFrustum.
     */
    public Camera getCamera() {
        return camera;
    }

    public static class Stage {
        public static final Stage AFTER_SKY = new Stage("after_sky", null);
        public static final Stage AFTER_SOLID_BLOCKS = new Stage("after_solid_blocks", RenderType.solid());
        public static final Stage AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS = new Stage("after_cutout_mipped_blocks", RenderType.cutoutMipped());
        public static final Stage AFTER_CUTOUT_BLOCKS = new Stage("after_cutout_blocks", RenderType.cutout());
        public static final Stage AFTER_ENTITIES = new Stage("after_entities", null);
        public static final Stage AFTER_BLOCK_ENTITIES = new Stage("after_block_entities", null);
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = new Stage("after_translucent_blocks", RenderType.translucent());
        public static final Stage AFTER_TRIPWIRE_BLOCKS = new Stage("after_tripwire_blocks", RenderType.tripwire());
        public static final Stage AFTER_PARTICLES = new Stage("after_particles", null);
        public static final Stage AFTER_WEATHER = new Stage("after_weather", null);
        public static final Stage AFTER_LEVEL = new Stage("after_level", null);

        private final String name;
        @Nullable
        private final RenderType renderType;

        private Stage(String name, @Nullable RenderType renderType) {
            this.name = name;
            this.renderType = renderType;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

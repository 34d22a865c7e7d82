/*
 * Checks that both drone entity types and their items are drawn by the mod's GeckoLib renderers
 * inside the effects test area. park places a parked drone on the server, ticks carry it to the
 * client, and vertices renders the client copy into fresh buffers and counts what was written, so
 * a count of zero means nothing was drawn. A parked jet writes nothing, and once it is launched
 * its booster flames add vertices. Each test enters the area through the game field and leaves it
 * afterwards, so one test's entities don't reach the next.
 */
package dev.weltedor.skyfront.client.renderer;

import static dev.weltedor.skyfront.client.EffectsArea.STAND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.weltedor.skyfront.client.EffectsArea;
import dev.weltedor.skyfront.client.model.ShahedModel;
import dev.weltedor.skyfront.entity.ModEntities;
import dev.weltedor.skyfront.entity.ShahedEntity;
import dev.weltedor.skyfront.item.ModItems;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Main;

class ShahedRendererTest {
    private final Main game = EffectsArea.enter();

    @AfterEach
    void leave() {
        EffectsArea.leave();
    }

    @Test
    void bothShahedsAreDrawnInAFrameWithTheJetsFlamesWhileItsBoosterBurns() throws IOException {
        ShahedEntity jet = park(ModEntities.JET_SHAHED.get(), 0);
        ShahedEntity shahed = park(ModEntities.SHAHED.get(), 5);
        // Two ticks let the spawns reach the client level, whose copies are what the renderer is
        // given.
        game.tick(2);
        ShahedEntity clientJet = (ShahedEntity) game.minecraft.level.getEntity(jet.getId());
        ShahedEntity clientShahed = (ShahedEntity) game.minecraft.level.getEntity(shahed.getId());
        assertInstanceOf(ShahedRenderer.class, game.minecraft.getEntityRenderDispatcher().getRenderer(clientJet));
        assertInstanceOf(ShahedRenderer.class, game.minecraft.getEntityRenderDispatcher().getRenderer(clientShahed));
        // GeckoLib needs the geo model each names and the animations the entity plays.
        ShahedModel model = new ShahedModel();
        // The model files must load and carry a bones section for GeckoLib to build the model
        // from.
        assertTrue(read(model.getModelResource(clientJet)).contains("bones"));
        assertTrue(read(model.getModelResource(clientShahed)).contains("bones"));
        String animations = read(model.getAnimationResource(clientJet));
        assertTrue(animations.contains("animation.shahed.fly") && animations.contains("animation.shahed.dive"));

        // A full frame first shows that the renderers run inside a real frame without throwing.
        game.minecraft.renderFrame();
        // Parked, the jet's booster is not burning, so no flame vertices are written.
        assertEquals(0, vertices(clientJet));
        // The launch is given a target far east, altitude 40 and a low dive; two ticks bring the
        // burning state to the client.
        jet.launchFromGround(new int[] {10000, 3000}, 40, "low");
        game.tick(2);
        game.minecraft.renderFrame();
        assertTrue(vertices(clientJet) > 0);
    }

    @Test
    void shahedItemsAreDrawnByTheirGeckoLibItemRenderer() {
        for (ItemStack stack : new ItemStack[] {new ItemStack(ModItems.SHAHED_136.get()), new ItemStack(ModItems.JET_SHAHED.get())}) {
            assertInstanceOf(ShahedItemRenderer.class, IClientItemExtensions.of(stack).getCustomRenderer());
            // Each stack is drawn into a throwaway buffer for every render type, and the test
            // passes if rendering completes.
            game.minecraft.getItemRenderer().renderStatic(stack, ItemDisplayContext.GUI, LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, new PoseStack(), type -> new BufferBuilder(new ByteBufferBuilder(256),
                            type.mode(), type.format()), game.minecraft.level, 0);
        }
    }

    private ShahedEntity park(EntityType<? extends ShahedEntity> type, double x) {
        ServerLevel level = game.server.overworld();
        ShahedEntity drone = type.create(level);
        // The drones stand apart along x and twelve blocks along z from the stand, so they don't
        // overlap.
        drone.initParked(STAND.add(x, 0, 12), 0f);
        level.addFreshEntity(drone);
        return drone;
    }

    /** Vertices the Shahed's renderer writes: GeckoLib's stand-in bakes no bones, so these are JetFlames'. */
    private int vertices(ShahedEntity shahed) {
        Map<RenderType, BufferBuilder> buffers = new HashMap<>();
        // One buffer is made per render type on first use, so every layer the renderer asks for is
        // captured.
        MultiBufferSource source = type -> buffers.computeIfAbsent(type,
                t -> new BufferBuilder(new ByteBufferBuilder(4096), t.mode(), t.format()));
        game.minecraft.getEntityRenderDispatcher().getRenderer(shahed)
                .render(shahed, 0f, 0.5f, new PoseStack(), source, LightTexture.FULL_BRIGHT);
        // build returns null for a buffer that received no vertices, so those are dropped before
        // summing.
        return buffers.values().stream().map(BufferBuilder::build).filter(Objects::nonNull)
                .mapToInt(mesh -> mesh.drawState().vertexCount()).sum();
    }

    private String read(ResourceLocation location) throws IOException {
        // A missing resource throws and fails the test, rather than reading as empty.
        try (InputStream in = game.minecraft.getResourceManager().getResource(location).orElseThrow().open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

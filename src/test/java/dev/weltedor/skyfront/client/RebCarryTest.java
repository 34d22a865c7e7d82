/*
 * Checks which texture the client uses for a REB, both carried by the player and placed as an
 * entity, and the arm pose of a player carrying one. draw renders an entity once through the
 * client's dispatcher, using a buffer source that records every render type asked for before
 * handing out the real buffer. skin builds the cutout type for the on or off texture, so finding
 * it in that record shows which texture was drawn.
 */
package dev.weltedor.skyfront.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.weltedor.skyfront.client.model.RebModel;
import dev.weltedor.skyfront.entity.RebEntity;
import dev.weltedor.skyfront.item.ModItems;
import dev.weltedor.skyfront.reb.RebRegistries;
import dev.weltedor.skyfront.reb.RebSite;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

import org.junit.jupiter.api.Test;

class RebCarryTest {
    /** The render types one draw of the entity by the client's dispatcher asks for. */
    private static List<RenderType> draw(Minecraft minecraft, Entity entity) {
        List<RenderType> asked = new ArrayList<>();
        MultiBufferSource buffers = minecraft.renderBuffers.bufferSource();
        // Drawn at the origin with zero yaw and partial tick and a fresh pose stack, since only
        // the render types asked for matter here.
        minecraft.getEntityRenderDispatcher().render(entity, 0, 0, 0, 0, 0, new PoseStack(),
                type -> {
                    asked.add(type);
                    return buffers.getBuffer(type);
                }, 0xF000F0);
        return asked;
    }

    private static RenderType skin(boolean on) {
        return RenderType.entityCutout(RebModel.texture(on));
    }

    @Test
    void carriedRebIsDrawnWithBothArmsRaised() {
        try (RebSite site = new RebSite()) {
            ItemStack item = new ItemStack(ModItems.REB.get());
            item.set(RebRegistries.REB_ENABLED.get(), true);
            site.player.setItemInHand(InteractionHand.MAIN_HAND, item);
            // One tick lets the held item reach the client player.
            site.game.tick(1);
            Minecraft minecraft = site.game.minecraft;
            assertTrue(draw(minecraft, minecraft.player).contains(skin(true)));
            // The renderer's model keeps the arm angles set by the last draw, so they are read
            // after it: both arms at -35 degrees, within 0.001 radians.
            PlayerModel<?> model = ((PlayerRenderer) minecraft.getEntityRenderDispatcher().getRenderer(minecraft.player)).getModel();
            assertEquals(Math.toRadians(-35), model.rightArm.xRot, 1e-3);
            assertEquals(Math.toRadians(-35), model.leftArm.xRot, 1e-3);

            site.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            site.game.tick(1);
            assertFalse(draw(minecraft, minecraft.player).contains(skin(true)));
            // Empty-handed, the left arm is no longer at that angle.
            assertFalse(Math.abs(model.leftArm.xRot - Math.toRadians(-35)) < 1e-3);
        }
    }

    @Test
    void placedRebShowsItsPowerState() {
        try (RebSite site = new RebSite()) {
            ItemStack item = new ItemStack(ModItems.REB.get());
            item.set(RebRegistries.REB_ENABLED.get(), true);
            item.set(RebRegistries.REB_BATTERY.get(), ItemContainerContents.fromItems(List.of(RebSite.pack("small", 500_000))));
            RebEntity reb = site.place(item, RebSite.X, RebSite.Z);
            // The client's copy of the placed entity, looked up by id, is what gets drawn.
            Entity seen = site.game.minecraft.level.getEntity(reb.getId());
            assertTrue(draw(site.game.minecraft, seen).contains(skin(true)));
            reb.toggle(site.player);
            // Five ticks carry the toggled state to the client, which then draws the off texture.
            site.game.tick(5);
            assertTrue(draw(site.game.minecraft, seen).contains(skin(false)));
        }
    }
}

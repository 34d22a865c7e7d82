/*
 * Places every drone type in the client test world and checks that DroneRenderer draws each one.
 * It then renders an FPV quad carrying a rocket into its own buffers, to see that the rocket's
 * model is drawn with its texture. It also checks the stand's renderer, that the named drone
 * models load, and that a held interceptor item gets DroneItemRenderer, ending with a full frame.
 * Client-side checks read the client level's entity by id, and attachments are set on the server's
 * entity found by UUID.
 */
package dev.weltedor.skyfront.drone.client.render;

import static dev.weltedor.skyfront.drone.client.Pilot.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.weltedor.skyfront.drone.GrenadeAttachments;
import dev.weltedor.skyfront.drone.client.Pilot;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneEntities;
import dev.weltedor.skyfront.drone.registry.DroneItems;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DroneRendererTest {
    @AfterEach
    void land() {
        Pilot.land();
    }

    @Test
    void everyDroneAndTheStandDrawTheirModelInAFrameAndAHeldDroneItsIcon() {
        // The wildcard list holds holders of different entity types, so each is cast to the one
        // signature Pilot.place accepts.
        List<DeferredHolder<EntityType<?>, ? extends EntityType<? extends Entity>>> types = List.of(DroneEntities.DRONE,
                DroneEntities.THERMAL_DRONE, DroneEntities.INTERCEPTOR_DRONE, DroneEntities.THERMAL_INTERCEPTOR_DRONE,
                DroneEntities.FPV_DRONE, DroneEntities.KVN_DRONE_500, DroneEntities.MOLNIYA_DRONE);
        EntityRenderDispatcher renderers = GAME.minecraft.getEntityRenderDispatcher();
        Entity firstDrone = null;
        Entity fpvPlaced = null;
        // Drones stand one block apart at x = 2 + i, so the seven types never overlap.
        for (int i = 0; i < types.size(); i++) {
            @SuppressWarnings("unchecked")
            Entity drone = Pilot.place((DeferredHolder<EntityType<?>, EntityType<Entity>>) types.get(i), 2 + i, 0);
            // Keeps the first drone placed (the Mavic at x = 2) and the FPV quad for the
            // attachment checks below.
            firstDrone = firstDrone == null ? drone : firstDrone;
            fpvPlaced = types.get(i) == DroneEntities.FPV_DRONE ? drone : fpvPlaced;
            // The renderer is looked up for the client's copy, which shows the drone reached the
            // client.
            assertInstanceOf(DroneRenderer.class, renderers.getRenderer(GAME.minecraft.level.getEntity(drone.getId())));
        }
        // The first Mavic carries a grenade, drawn from the store's own model.
        DroneEntity carrier = (DroneEntity) GAME.server.overworld().getEntity(firstDrone.getUUID());
        carrier.setAttachment(new ItemStack(BuiltInRegistries.ITEM.get(GrenadeAttachments.RGO_GRENADE)));
        // The FPV quad carries a TBG rocket, drawn from the rocket's Bedrock model and texture.
        DroneEntity fpv = (DroneEntity) GAME.server.overworld().getEntity(fpvPlaced.getUUID());
        fpv.setAttachment(new ItemStack(BuiltInRegistries.ITEM.get(GrenadeAttachments.RPG_ROCKET_TBG)));
        // Two ticks let the attachment changes made on the server reach the client before it
        // renders.
        GAME.tick(2);
        Map<RenderType, BufferBuilder> buffers = new HashMap<>();
        Entity seen = GAME.minecraft.level.getEntity(fpv.getId());
        // Each RenderType the renderer asks for gets its own 4096-byte BufferBuilder in buffers,
        // so afterwards the map shows exactly which textures were drawn and with how many
        // vertices.
        renderers.getRenderer(seen).render(seen, 0f, 0.5f, new PoseStack(), type -> buffers.computeIfAbsent(type,
                t -> new BufferBuilder(new ByteBufferBuilder(4096), t.mode(), t.format())), LightTexture.FULL_BRIGHT);
        // The key must equal the render type the renderer used for the rocket's texture; a missing
        // entry means the rocket drew with some other texture or not at all.
        BufferBuilder rocket = buffers.get(RenderType.entityCutoutNoCull(
                ResourceLocation.fromNamespaceAndPath("superbwarfare", "textures/bedrock/projectile/rpg_rocket_tbg.png")));
        // On failure the message lists the render types that were drawn.
        assertNotNull(rocket, buffers.keySet()::toString);
        // Twenty-four vertices is one cube's six faces of four vertices each.
        assertEquals(24, rocket.build().drawState().vertexCount(), "the one cube of the stand-in's geo");
        // The stand goes on the other side of the origin, at x = -2, clear of the drones.
        Entity stand = Pilot.place(DroneEntities.DRONE_STAND, -2, 0);
        assertInstanceOf(DroneStandRenderer.class, renderers.getRenderer(GAME.minecraft.level.getEntity(stand.getId())));
        for (ResourceLocation model : List.of(DroneRenderer.RECON_MODEL, DroneRenderer.FPV_MODEL, DroneRenderer.FPV_QUAD_MODEL,
                DroneRenderer.KVN_MODEL, DroneRenderer.MOLNIYA_MODEL)) {
            // DroneRenderer.model must resolve every named model; the message names the one that
            // failed.
            assertNotNull(DroneRenderer.model(model), model::toString);
        }

        ItemStack held = new ItemStack(DroneItems.INTERCEPTOR_DRONE.get());
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // Two ticks let the held stack reach the client player before its render extension is
        // read.
        GAME.tick(2);
        assertInstanceOf(DroneItemRenderer.class, IClientItemExtensions.of(GAME.minecraft.player.getMainHandItem()).getCustomRenderer());
        // Draws a whole frame with all of the above in view, which must finish without throwing.
        GAME.frame();
    }
}

/*
 * Chooses the renderer that draws a given item stack on the client, building each custom renderer
 * on first request and reusing it afterwards. forItem tests the Shahed and detector items first,
 * then asks glbModel for a model location and keeps one DroneItemRenderer per location in a map.
 * Any item left over gets the game's own item renderer.
 */
package dev.weltedor.skyfront.client;

import dev.weltedor.skyfront.block.ModBlocks;
import dev.weltedor.skyfront.client.renderer.LauncherRenderer;
import dev.weltedor.skyfront.client.renderer.ShahedItemRenderer;
import dev.weltedor.skyfront.client.renderer.ShahedTerminalRenderer;
import dev.weltedor.skyfront.detector.client.DetectorItemRenderer;
import dev.weltedor.skyfront.drone.client.render.DroneItemRenderer;
import dev.weltedor.skyfront.drone.client.render.DroneRenderer;
import dev.weltedor.skyfront.drone.registry.DroneItems;
import dev.weltedor.skyfront.item.ModItems;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Item-stack renderers: the Shaheds' renderer, the detector's, one GLB renderer per model, and
 * the vanilla one for everything else.
 */
@OnlyIn(Dist.CLIENT)
public final class ItemRenderers {

    private ItemRenderers() {
    }

    /**
     * Built lazily and shared by both Shahed items, so both draw through the same instance.
     */
    private static BlockEntityWithoutLevelRenderer shahed;
    /**
     * Keyed by model location rather than by item, so for example DRONE and THERMAL_DRONE both
     * resolve to RECON_MODEL and share one renderer.
     */
    private static final Map<ResourceLocation, DroneItemRenderer> GLB
            = new HashMap<>();
    private static BlockEntityWithoutLevelRenderer detector;

    public static BlockEntityWithoutLevelRenderer forItem(Item item) {
        if (item == ModItems.SHAHED_136.get() || item == ModItems.JET_SHAHED.get()) {
            if (shahed == null) {
                shahed = new ShahedItemRenderer();
            }
            return shahed;
        }
        if (item == DroneItems.DRONE_DETECTOR.get()) {
            if (detector == null) {
                detector = new DetectorItemRenderer();
            }
            return detector;
        }
        // A null result means no GLB model applies, which leads to the vanilla fallback below.
        ResourceLocation model = glbModel(item);
        if (model != null) {
            // The location is handed to the DroneItemRenderer constructor only the first time it
            // is seen; later calls return the stored renderer.
            return GLB.computeIfAbsent(model, DroneItemRenderer::new);
        }
        return Minecraft.getInstance().getItemRenderer().getBlockEntityRenderer();
    }

    /** The GLB model an item renders with, or null if it has none. */
    private static ResourceLocation glbModel(Item item) {
        // The terminal is registered as a block, so its item form is what gets compared.
        if (item == ModBlocks.SHAHED_TERMINAL.get().asItem()) {
            return ShahedTerminalRenderer.MODEL;
        }
        if (item == ModItems.LAUNCHER.get()) {
            return LauncherRenderer.MODEL;
        }
        if (item == DroneItems.DRONE.get() || item == DroneItems.THERMAL_DRONE.get()) {
            return DroneRenderer.RECON_MODEL;
        }
        if (item == DroneItems.INTERCEPTOR_DRONE.get() || item == DroneItems.THERMAL_INTERCEPTOR_DRONE.get()) {
            return DroneRenderer.FPV_MODEL;
        }
        if (item == DroneItems.MOLNIYA_DRONE.get()) {
            return DroneRenderer.MOLNIYA_MODEL;
        }
        if (item == DroneItems.FPV_DRONE.get()) {
            return DroneRenderer.FPV_QUAD_MODEL;
        }
        if (item == DroneItems.KVN_DRONE_250.get() || item == DroneItems.KVN_DRONE_500.get()
                || item == DroneItems.KVN_DRONE_1000.get()) {
            return DroneRenderer.KVN_MODEL;
        }
        // Returning null sends forItem to the vanilla renderer.
        return null;
    }
}

/*
 * Static handlers on the client-only mod event bus, each run when the bus posts its registration
 * event, with no state shared between them. Entity types are bound to renderer factories and items
 * to icon renderers, and several items reuse the model constants that their entities render with.
 * A reload listener ties the renderer and the feed-pass and model caches to resource reloads.
 * Items also get a thermal badge, and the mod container gets a config screen.
 */
package dev.weltedor.skyfront.drone.client;

import dev.weltedor.skyfront.detector.client.DetectorArmPose;
import dev.weltedor.skyfront.detector.client.DetectorClient;
import dev.weltedor.skyfront.detector.client.DetectorItemRenderer;
import dev.weltedor.skyfront.drone.client.radio.RadioSettingsScreen;
import dev.weltedor.skyfront.drone.client.render.AnalogFeedPass;
import dev.weltedor.skyfront.drone.client.render.BedrockStoreModel;
import dev.weltedor.skyfront.drone.client.render.DigitalFeedPass;
import dev.weltedor.skyfront.drone.client.render.DroneItemRenderer;
import dev.weltedor.skyfront.drone.client.render.DroneRenderer;
import dev.weltedor.skyfront.drone.client.render.DroneStandRenderer;
import dev.weltedor.skyfront.drone.client.render.ThermalBadge;
import dev.weltedor.skyfront.drone.client.render.ThermalPackPass;
import dev.weltedor.skyfront.drone.client.render.ThermalScreenPass;
import dev.weltedor.skyfront.drone.registry.DroneEntities;
import dev.weltedor.skyfront.drone.registry.DroneItems;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Registers the drone's client-side presentation: entity renderers, item icons, key
 * mappings, the config screen and resource reload hooks.
 */
@EventBusSubscriber(modid = "skyfront", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DroneClientSetup {
    /**
     * Each lambda is a factory that receives a renderer context later; it captures only constants,
     * so the registration itself builds no renderer.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The plain and thermal drones use the renderer's default constructor, while every other
        // type passes an explicit model, two numbers of setup and a pose function.
        event.registerEntityRenderer(DroneEntities.DRONE.get(), DroneRenderer::new);
        event.registerEntityRenderer(DroneEntities.THERMAL_DRONE.get(), DroneRenderer::new);

        // The interceptor and its thermal variant get separate but identical factories, so a
        // change to one must be made to the other to keep them alike.
        event.registerEntityRenderer(DroneEntities.INTERCEPTOR_DRONE.get(),
                context -> new DroneRenderer<>(context, DroneRenderer.FPV_MODEL, 1.0F, true,
                        DroneRenderer.tailSitter(-40.7F)));
        event.registerEntityRenderer(DroneEntities.THERMAL_INTERCEPTOR_DRONE.get(),
                context -> new DroneRenderer<>(context, DroneRenderer.FPV_MODEL, 1.0F, true,
                        DroneRenderer.tailSitter(-40.7F)));
        event.registerEntityRenderer(DroneEntities.FPV_DRONE.get(),
                context -> new DroneRenderer<>(context, DroneRenderer.FPV_QUAD_MODEL, 1.2F, true,
                        DroneRenderer.gentlerLean(0.45F)));
        // The three KVN tiers share one model and renderer setup.
        for (var kvn : List.of(DroneEntities.KVN_DRONE_250, DroneEntities.KVN_DRONE_500,
                DroneEntities.KVN_DRONE_1000)) {
            // The factory captures nothing from the loop variable, so all three tiers get
            // renderers set up alike, each built separately.
            event.registerEntityRenderer(kvn.get(),
                    context -> new DroneRenderer<>(context, DroneRenderer.KVN_MODEL, 1.0F, true,
                            DroneRenderer.gentlerLean(0.45F)));
        }
        // The stand is the one registered type that does not use DroneRenderer.
        event.registerEntityRenderer(DroneEntities.DRONE_STAND.get(), DroneStandRenderer::new);
        event.registerEntityRenderer(DroneEntities.MOLNIYA_DRONE.get(),
                context -> new DroneRenderer<>(context, DroneRenderer.MOLNIYA_MODEL, 1.4F, true,
                        DroneRenderer.fastCruise(-21.1F)));
    }

    /** Drops cached models and feed passes on every resource reload. */
    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast selects the single-method ResourceManagerReloadListener form, so this lambda
        // runs on every resource reload with the new resource manager.
        event.registerReloadListener((ResourceManagerReloadListener) resources -> {
            // Only the renderer is handed the resource manager; the passes, model cache and
            // detector below are dropped or notified without it.
            DroneRenderer.reload(resources);
            ThermalScreenPass.unload();
            ThermalPackPass.unload();
            AnalogFeedPass.unload();
            DigitalFeedPass.release();
            BedrockStoreModel.clearCache();
            DetectorClient.resourcesReloaded();
        });
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // Every mapping declared in DroneKeys is registered here; a mapping left out of this list
        // would not show in the controls screen.
        event.register(DroneKeys.ARM);
        event.register(DroneKeys.THERMAL);
        event.register(DroneKeys.RADIO_SETTINGS);
        event.register(DroneKeys.SELF_DESTRUCT);
    }

    /** Exposes the radio setup panel on the mods screen's configure button. */
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread after the parallel setup work; if
        // no container with this id is found, nothing is registered.
        event.enqueueWork(() -> ModList.get()
                .getModContainerById("skyfront")
                .ifPresent(mod -> mod.registerExtensionPoint(IConfigScreenFactory.class,
                        (IConfigScreenFactory) (container, parent) -> new RadioSettingsScreen(parent))));
    }

    /** Drones and the detector render as their models in the inventory. */
    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Each call builds one DroneItemRenderer for a model and shares it across the listed
        // items, so the plain and thermal drones draw the same icon and are told apart only by the
        // badge from registerItemDecorations.
        registerDroneIcon(event, DroneRenderer.RECON_MODEL,
                DroneItems.DRONE.get(), DroneItems.THERMAL_DRONE.get());
        registerDroneIcon(event, DroneRenderer.FPV_MODEL,
                DroneItems.INTERCEPTOR_DRONE.get(), DroneItems.THERMAL_INTERCEPTOR_DRONE.get());
        registerDroneIcon(event, DroneRenderer.MOLNIYA_MODEL, DroneItems.MOLNIYA_DRONE.get());
        registerDroneIcon(event, DroneRenderer.FPV_QUAD_MODEL, DroneItems.FPV_DRONE.get());
        registerDroneIcon(event, DroneRenderer.KVN_MODEL,
                DroneItems.KVN_DRONE_250.get(), DroneItems.KVN_DRONE_500.get(),
                DroneItems.KVN_DRONE_1000.get());

        // One detector renderer instance serves every render of that item.
        DetectorItemRenderer detector = new DetectorItemRenderer();
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return detector;
            }

            // The pose is read from DetectorArmPose.POSE on each request rather than stored at
            // registration.
            @Override
            public HumanoidModel.ArmPose getArmPose(LivingEntity player, InteractionHand hand, ItemStack stack) {
                // The detector's own arm pose, registered on the humanoid model.
                return DetectorArmPose.POSE.getValue();
            }
        }, DroneItems.DRONE_DETECTOR.get());
    }

    /** Marks the thermal drones with a badge. */
    @SubscribeEvent
    public static void registerItemDecorations(RegisterItemDecorationsEvent event) {
        // A single badge instance is registered for both thermal items.
        ThermalBadge badge = new ThermalBadge();
        event.register(DroneItems.THERMAL_DRONE.get(), badge);
        event.register(DroneItems.THERMAL_INTERCEPTOR_DRONE.get(), badge);
    }

    private static void registerDroneIcon(RegisterClientExtensionsEvent event,
            ResourceLocation model, Item... items) {
        // One renderer per call, shared by every item passed in the varargs.
        DroneItemRenderer renderer = new DroneItemRenderer(model);
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        }, items);
    }

    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private DroneClientSetup() {
    }
}

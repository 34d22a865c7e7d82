/*
 * Client-only listener on the mod bus that connects visuals to registered content at startup. It
 * registers entity and block-entity renderers, the REB menu screen, custom item renderers and
 * particle sprite providers. Each handler runs on its own registration event and reads registry
 * holders through get(), so it relies on those registrations having completed before the event
 * fires.
 */
package dev.weltedor.skyfront.client;

import dev.weltedor.skyfront.block.ModBlocks;
import dev.weltedor.skyfront.block.entity.ModBlockEntities;
import dev.weltedor.skyfront.client.gui.RebScreen;
import dev.weltedor.skyfront.client.renderer.DebrisRenderer;
import dev.weltedor.skyfront.client.renderer.LauncherRenderer;
import dev.weltedor.skyfront.client.renderer.RebItemRenderer;
import dev.weltedor.skyfront.client.renderer.RebRenderer;
import dev.weltedor.skyfront.client.renderer.ShahedRenderer;
import dev.weltedor.skyfront.client.renderer.ShahedTerminalRenderer;
import dev.weltedor.skyfront.drone.client.render.DroneItemRenderer;
import dev.weltedor.skyfront.entity.ModEntities;
import dev.weltedor.skyfront.item.ModItems;
import dev.weltedor.skyfront.particle.BlackSmokeParticle;
import dev.weltedor.skyfront.particle.BoosterSmokeParticle;
import dev.weltedor.skyfront.particle.DebrisParticle;
import dev.weltedor.skyfront.particle.EmberParticle;
import dev.weltedor.skyfront.particle.FlashParticle;
import dev.weltedor.skyfront.particle.JetExhaustParticle;
import dev.weltedor.skyfront.particle.ModParticles;
import dev.weltedor.skyfront.particle.ShrapnelParticle;
import dev.weltedor.skyfront.reb.RebRegistries;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * OnlyIn keeps the class off the dedicated server, and value = Dist.CLIENT subscribes it only on
 * the client.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "skyfront", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientEvents {
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Jet Shaheds reuse the Shahed renderer.
        event.registerEntityRenderer(ModEntities.SHAHED.get(), ShahedRenderer::new);
        // The constructor reference acts as a factory, so each of the two entity types gets its
        // own ShahedRenderer instance when renderers are built.
        event.registerEntityRenderer(ModEntities.JET_SHAHED.get(), ShahedRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.SHAHED_TERMINAL.get(), ShahedTerminalRenderer::new);
        event.registerEntityRenderer(ModEntities.LAUNCHER.get(), LauncherRenderer::new);
        event.registerEntityRenderer(ModEntities.DEBRIS.get(), DebrisRenderer::new);
        event.registerEntityRenderer(ModEntities.REB.get(), RebRenderer::new);
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // This links the REB menu type to RebScreen, so opening that menu on the client shows that
        // screen.
        event.register(RebRegistries.REB_MENU.get(), RebScreen::new);
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Terminal item: drawn with the terminal's block model.
        DroneItemRenderer renderer = new DroneItemRenderer(ShahedTerminalRenderer.MODEL);
        // One renderer instance is created above and captured here, so every draw of the terminal
        // item reuses it. The item is found through the block's asItem.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return renderer;
            }
        }, ModBlocks.SHAHED_TERMINAL.get().asItem());

        // Launcher item: drawn with the launcher model.
        DroneItemRenderer launcher = new DroneItemRenderer(LauncherRenderer.MODEL);
        // This follows the same pattern with a separate captured renderer built on the launcher
        // model.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return launcher;
            }
        }, ModItems.LAUNCHER.get());

        // REB item: uses the shared REB item renderer.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Unlike the two handlers above, this one fetches the renderer from
                // RebItemRenderer.get() on every call instead of capturing an instance.
                return RebItemRenderer.get();
            }
        }, ModItems.REB.get());
    }

    @SubscribeEvent
    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // Each particle type gets a provider built from its sprite set. The flash, black smoke and
        // shrapnel types are the ones ClientExplosionEffects spawns.
        event.registerSpriteSet(ModParticles.DEBRIS.get(), DebrisParticle.Provider::new);
        event.registerSpriteSet(ModParticles.EXPLOSION_FLASH.get(), FlashParticle.Provider::new);
        event.registerSpriteSet(ModParticles.EMBER.get(), EmberParticle.Provider::new);
        event.registerSpriteSet(ModParticles.BLACK_SMOKE.get(), BlackSmokeParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SHRAPNEL.get(), ShrapnelParticle.Provider::new);
        event.registerSpriteSet(ModParticles.BOOSTER_SMOKE.get(), BoosterSmokeParticle.Provider::new);
        event.registerSpriteSet(ModParticles.JET_EXHAUST.get(), JetExhaustParticle.Provider::new);
    }
}

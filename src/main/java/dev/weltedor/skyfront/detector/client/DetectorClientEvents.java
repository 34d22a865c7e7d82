/*
 * Routes client game events into the detector. Each client tick advances DetectorClient while a
 * level is loaded, and each frame renders the feed at that frame's partial tick. Player rendering
 * is bracketed so the item renderer knows when the local player is being drawn. Client-side chunk
 * loads and unloads report the chunk to FeedTerrain, and logging out drops all feed state.
 */
package dev.weltedor.skyfront.detector.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Game-bus subscriptions for the client-side detector.
 */
@EventBusSubscriber(modid = "skyfront", value = Dist.CLIENT)
public final class DetectorClientEvents {
    private DetectorClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        // Between worlds ticking is skipped, so the lost-signal countdown and the proximity tone
        // pause.
        if (Minecraft.getInstance().level != null) {
            DetectorClient.tick();
        }
    }

    /** Renders the detector's feed once per frame. */
    @SubscribeEvent
    public static void onRenderFrame(final RenderFrameEvent.Pre event) {
        FeedRenderer.renderFrame(event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    /** Tells the detector's item renderer whether the player being drawn is the local one. */
    @SubscribeEvent
    public static void onRenderPlayerPre(final RenderPlayerEvent.Pre event) {
        DetectorItemRenderer.drawingLocalPlayer = event.getEntity() == Minecraft.getInstance().player;
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(final RenderPlayerEvent.Post event) {
        // Cleared after every player so that anything drawn outside a local player's render never
        // sees a stale true.
        DetectorItemRenderer.drawingLocalPlayer = false;
    }

    /** A chunk loading or unloading on the client invalidates the feed's terrain for it. */
    @SubscribeEvent
    public static void onChunkLoad(final ChunkEvent.Load event) {
        // In single-player the server level fires this event too, and only the client's chunks
        // concern the feed.
        if (event.getLevel().isClientSide()) {
            FeedTerrain.chunkChanged(event.getChunk().getPos().x, event.getChunk().getPos().z);
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(final ChunkEvent.Unload event) {
        if (event.getLevel().isClientSide()) {
            FeedTerrain.chunkChanged(event.getChunk().getPos().x, event.getChunk().getPos().z);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        // Keeps a feed id, lock or terrain from carrying over into the next server.
        DetectorClient.forget();
    }
}

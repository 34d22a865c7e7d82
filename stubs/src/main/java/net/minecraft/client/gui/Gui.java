// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Gui: only what Skyfront uses.
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The HUD as NeoForge renders it: RenderGuiEvent.Pre, then each named layer between its RenderGuiLayerEvent.Pre and
 * Post (the HUD layers only while the GUI is not hidden), then RenderGuiEvent.Post. The vanilla layers draw nothing.
 */
public class Gui {
    private final Minecraft minecraft;
    private final Map<ResourceLocation, LayeredDraw.Layer> hudLayers = new LinkedHashMap<>();
    private final ChatComponent chat;
    private int tickCount;
    private Component overlayMessageString;
    private int overlayMessageTime;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        for (ResourceLocation id : new ResourceLocation[] {VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR,
                VanillaGuiLayers.JUMP_METER, VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.PLAYER_HEALTH,
                VanillaGuiLayers.ARMOR_LEVEL, VanillaGuiLayers.FOOD_LEVEL, VanillaGuiLayers.AIR_LEVEL,
                VanillaGuiLayers.SELECTED_ITEM_NAME, VanillaGuiLayers.EXPERIENCE_LEVEL,
                VanillaGuiLayers.SCOREBOARD_SIDEBAR, VanillaGuiLayers.OVERLAY_MESSAGE, VanillaGuiLayers.CHAT,
                VanillaGuiLayers.TAB_LIST}) {
            hudLayers.put(id, (guiGraphics, deltaTracker) -> {
            });
        }
        hudLayers.put(VanillaGuiLayers.OVERLAY_MESSAGE, this::renderOverlayMessage);
        chat = new ChatComponent(minecraft);
        // The mouse position is passed as 0, 0, where the real layer passes the scaled cursor
        // position.
        hudLayers.put(VanillaGuiLayers.CHAT, (guiGraphics, deltaTracker) -> chat.render(guiGraphics, tickCount, 0, 0, false));
    }

    public ChatComponent getChat() {
        return chat;
    }

    public int getGuiTicks() {
        return tickCount;
    }

    /** The action bar line above the hotbar, shown for 60 ticks. */
    public void setOverlayMessage(Component component, boolean animateColor) {
        // The colour animation flag is ignored here, unlike the real method, which stores it.
        overlayMessageString = component;
        overlayMessageTime = 60;
    }

    public void tick(boolean pause) {
        // The pause flag is ignored, so ticks count while paused; the real game does not advance
        // the tick count then.
        if (overlayMessageTime > 0) overlayMessageTime--;
        tickCount++;
    }

    private void renderOverlayMessage(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        if (overlayMessageString != null && overlayMessageTime > 0) {
            // Drawn in fixed white with no fade, where the real message fades out over its last
            // ticks.
            guiGraphics.drawCenteredString(minecraft.font, overlayMessageString, guiGraphics.guiWidth() / 2, guiGraphics.guiHeight() - 68, 0xFFFFFF);
        }
    }

    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(guiGraphics, deltaTracker)).isCanceled()) {
            return;
        }
        if (!minecraft.options.hideGui) {
            guiGraphics.pose().pushPose();
            for (Map.Entry<ResourceLocation, LayeredDraw.Layer> layer : hudLayers.entrySet()) {
                if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(guiGraphics, deltaTracker, layer.getKey(),
                        layer.getValue())).isCanceled()) {
                    layer.getValue().render(guiGraphics, deltaTracker);
                    NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(guiGraphics, deltaTracker, layer.getKey(),
                            layer.getValue()));
                }
                guiGraphics.pose().translate(0.0F, 0.0F, 200.0F);
            }
            guiGraphics.pose().popPose();
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(guiGraphics, deltaTracker));
    }
}

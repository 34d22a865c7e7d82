// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.LayeredDraw: only what Skyfront uses.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

/**
 * Only Layer exists here; the game's class also collects layers and renders them.
 */
public class LayeredDraw {
    public interface Layer {
        void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker);
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.narration.NarratableEntry: only what Skyfront uses.
package net.minecraft.client.gui.narration;

/** Narration is left out; this only keeps the real bound of Screen.addRenderableWidget. */
public interface NarratableEntry {
}

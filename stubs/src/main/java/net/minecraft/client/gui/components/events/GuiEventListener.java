// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.events.GuiEventListener: only what Skyfront uses.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}

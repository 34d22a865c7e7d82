// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.AbstractWidget: only what Skyfront uses.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.GuiEventListener;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
}

// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.Screen: only what Skyfront uses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Renderable;

public abstract class Screen implements Renderable, GuiEventListener {
}

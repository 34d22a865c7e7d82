// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Gui: only what Skyfront uses.
package net.minecraft.client.gui;

public class Gui {
}

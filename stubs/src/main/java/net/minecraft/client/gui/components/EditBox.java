// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.EditBox: only what Skyfront uses.
package net.minecraft.client.gui.components;

public class EditBox extends AbstractWidget {
}

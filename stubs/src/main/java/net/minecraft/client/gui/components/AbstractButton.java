// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.AbstractButton: only what Skyfront uses.
package net.minecraft.client.gui.components;

public abstract class AbstractButton extends AbstractWidget {
}

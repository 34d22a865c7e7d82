// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.Button: only what Skyfront uses.
package net.minecraft.client.gui.components;

public class Button extends AbstractButton {
    public interface OnPress { void onPress(Button button); }
}

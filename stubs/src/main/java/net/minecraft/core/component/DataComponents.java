// Stand-in for Minecraft 1.21.1's net.minecraft.core.component.DataComponents: only what Skyfront uses.
package net.minecraft.core.component;

public class DataComponents {
}

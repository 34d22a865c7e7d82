// Stand-in for Minecraft 1.21.1's net.minecraft.core.registries.Registries: only what Skyfront uses.
package net.minecraft.core.registries;

public class Registries {
}

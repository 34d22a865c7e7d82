// Stand-in for Minecraft 1.21.1's net.minecraft.client.OptionInstance: only what Skyfront uses.
package net.minecraft.client;

public final class OptionInstance<T> {
}

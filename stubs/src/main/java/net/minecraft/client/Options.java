// Stand-in for Minecraft 1.21.1's net.minecraft.client.Options: only what Skyfront uses.
package net.minecraft.client;

public class Options {
}

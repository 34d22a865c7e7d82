// Stand-in for Minecraft 1.21.1's net.minecraft.network.RegistryFriendlyByteBuf: only what Skyfront uses.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}

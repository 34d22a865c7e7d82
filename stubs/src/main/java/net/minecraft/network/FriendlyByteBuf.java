// Stand-in for Minecraft 1.21.1's net.minecraft.network.FriendlyByteBuf: only what Skyfront uses.
package net.minecraft.network;

public class FriendlyByteBuf extends io.netty.buffer.ByteBuf {
}

// Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.StreamCodec: only what Skyfront uses.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
}

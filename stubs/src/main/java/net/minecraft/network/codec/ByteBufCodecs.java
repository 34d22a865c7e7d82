// Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.ByteBufCodecs: only what Skyfront uses.
package net.minecraft.network.codec;

public interface ByteBufCodecs {
}

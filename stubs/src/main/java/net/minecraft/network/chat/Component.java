// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Component: only what Skyfront uses.
package net.minecraft.network.chat;

public interface Component {
}

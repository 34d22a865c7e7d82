// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Style: only what Skyfront uses.
package net.minecraft.network.chat;

public class Style {
}

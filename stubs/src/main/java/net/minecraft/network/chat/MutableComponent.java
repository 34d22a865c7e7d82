// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.MutableComponent: only what Skyfront uses.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
}

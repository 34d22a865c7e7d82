// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.ChatScreen: only what Skyfront uses.
package net.minecraft.client.gui.screens;

public class ChatScreen extends Screen {
}

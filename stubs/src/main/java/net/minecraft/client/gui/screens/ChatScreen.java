// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.ChatScreen: only what Skyfront uses.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The chat input screen (sending is not stood in). */
public class ChatScreen extends Screen {
    public ChatScreen(String initial) {
        // The initial text is dropped here; the game puts it in the input box.
        super(Component.translatable("chat_screen.title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

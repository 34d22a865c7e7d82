// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.ChatComponent: only what Skyfront uses.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The chat lines on the HUD, newest first: each shows for 200 ticks after it arrives (no chat screen history). */
public class ChatComponent {
    private final Minecraft minecraft;
    private final List<Line> messages = new ArrayList<>();

    private record Line(Component content, int addedTime) {}

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(GuiGraphics guiGraphics, int tickCount, int mouseX, int mouseY, boolean focused) {
        int bottom = guiGraphics.guiHeight() - 40;
        for (int i = 0; i < Math.min(messages.size(), 10); i++) {
            Line line = messages.get(i);
            // Lines are never wrapped and vanish all at once after 200 ticks, where the game wraps
            // them and fades them out.
            if (focused || tickCount - line.addedTime() < 200) guiGraphics.drawString(minecraft.font, line.content(), 4, bottom - i * 9, 0xFFFFFF);
        }
    }

    public void addMessage(Component chatComponent) {
        messages.add(0, new Line(chatComponent, minecraft.gui.getGuiTicks()));
        if (messages.size() > 100) messages.remove(messages.size() - 1);
    }
}

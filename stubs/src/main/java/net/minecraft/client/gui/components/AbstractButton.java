// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.AbstractButton: only what Skyfront uses.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Only the label is drawn here; the game first draws the button sprite behind it.
        renderScrollingString(guiGraphics, Minecraft.getInstance().font, getMessage(), getX() + 2, getY(),
                getX() + getWidth() - 2, getY() + getHeight(), active ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }
}

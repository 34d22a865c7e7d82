// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.EditBox: only what Skyfront uses.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** The text, its filter, length limit and responder, the cursor and its selection end; no typing keys, no clipboard. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            moveCursorTo(value.length(), false);
            highlightPos = cursorPos;
            onValueChange(text);
        }
    }

    public String getValue() {
        return value;
    }

    public void setFilter(Predicate<String> validator) {
        this.filter = validator;
    }

    private void onValueChange(String newText) {
        if (responder != null) {
            responder.accept(newText);
        }
    }

    public void moveCursorTo(int pos, boolean extendSelection) {
        cursorPos = Mth.clamp(pos, 0, value.length());
        if (!extendSelection) {
            highlightPos = cursorPos;
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = Mth.floor(mouseX) - getX() - (bordered ? 4 : 0);
        // Each glyph is taken as Font.ADVANCE wide and the text as unscrolled, and the selection
        // is never extended; the game measures the shown text and extends the selection while
        // shift is held.
        moveCursorTo(offset / Font.ADVANCE, false);
    }

    @Override
    public void playDownSound(net.minecraft.client.sounds.SoundManager handler) {
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = bordered ? getX() + 4 : getX();
        int y = bordered ? getY() + (height - 8) / 2 : getY();
        // Only the value is drawn, always in textColor; the game also draws the border, cursor and
        // selection, and draws uneditable text in another colour.
        guiGraphics.drawString(font, value, x, y, textColor);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void setBordered(boolean enableBackgroundDrawing) {
        this.bordered = enableBackgroundDrawing;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setEditable(boolean enabled) {
        this.isEditable = enabled;
    }
}

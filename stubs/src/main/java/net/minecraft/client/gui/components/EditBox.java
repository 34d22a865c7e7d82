// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.EditBox: only what Skyfront uses.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** The real text editing (typing, deleting, cursor and selection keys, filter, length limit); no clipboard. */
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

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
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

    public void insertText(String textToWrite) {
        int from = Math.min(cursorPos, highlightPos);
        int to = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (to - from);
        if (room > 0) {
            String text = textToWrite.chars().filter(c -> c != 167 && c >= ' ' && c != 127)
                    .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
            if (room < text.length()) {
                text = text.substring(0, room);
            }
            String next = new StringBuilder(value).replace(from, to, text).toString();
            if (filter.test(next)) {
                value = next;
                moveCursorTo(from + text.length(), false);
                highlightPos = cursorPos;
                onValueChange(value);
            }
        }
    }

    private void onValueChange(String newText) {
        if (responder != null) {
            responder.accept(newText);
        }
    }

    private void deleteText(int count) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int pos = Mth.clamp(cursorPos + count, 0, value.length());
        int from = Math.min(pos, cursorPos);
        int to = Math.max(pos, cursorPos);
        if (from != to) {
            String next = new StringBuilder(value).delete(from, to).toString();
            if (filter.test(next)) {
                value = next;
                moveCursorTo(from, false);
                onValueChange(value);
            }
        }
    }

    public void moveCursorTo(int pos, boolean extendSelection) {
        cursorPos = Mth.clamp(pos, 0, value.length());
        if (!extendSelection) {
            highlightPos = cursorPos;
        }
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        boolean shift = (modifiers & 1) != 0;
        switch (keyCode) {
            case InputConstants.KEY_BACKSPACE -> {
                if (isEditable) {
                    deleteText(-1);
                }
                return true;
            }
            case InputConstants.KEY_DELETE -> {
                if (isEditable) {
                    deleteText(1);
                }
                return true;
            }
            case InputConstants.KEY_RIGHT -> moveCursorTo(cursorPos + 1, shift);
            case InputConstants.KEY_LEFT -> moveCursorTo(cursorPos - 1, shift);
            case InputConstants.KEY_HOME -> moveCursorTo(0, shift);
            case InputConstants.KEY_END -> moveCursorTo(value.length(), shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && isEditable;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (codePoint != 167 && codePoint >= ' ' && codePoint != 127) {
            if (isEditable) {
                insertText(Character.toString(codePoint));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = Mth.floor(mouseX) - getX() - (bordered ? 4 : 0);
        moveCursorTo(offset / Font.ADVANCE, false);
    }

    @Override
    public void playDownSound(net.minecraft.client.sounds.SoundManager handler) {
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = bordered ? getX() + 4 : getX();
        int y = bordered ? getY() + (height - 8) / 2 : getY();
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

// Stand-in for Minecraft 1.21.1's net.minecraft.ChatFormatting: only what Skyfront uses.
package net.minecraft;

import javax.annotation.Nullable;

/**
 * Has only some of the game's codes, so ordinal() and values() differ from the game's.
 */
public enum ChatFormatting {
    DARK_RED('4', 0xAA0000), GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555), GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555), YELLOW('e', 0xFFFF55),
    OBFUSCATED('k', null), BOLD('l', null), STRIKETHROUGH('m', null), UNDERLINE('n', null), ITALIC('o', null), RESET('r', null);

    public static final char PREFIX_CODE = '\u00a7';
    private final char code;
    @Nullable
    private final Integer color;

    ChatFormatting(char code, @Nullable Integer color) {
        this.code = code;
        this.color = color;
    }

    @Nullable
    public Integer getColor() {
        return color;
    }

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String toString() {
        return "" + PREFIX_CODE + code;
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.commands.arguments.coordinates.WorldCoordinate: only what Skyfront uses.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

/** One coordinate: a number, or "~" with an optional offset from the source's position. */
public class WorldCoordinate {
    /**
     * Minecraft builds these two messages from the translation keys alone; this stub adds English
     * fallback text, which shows when a key has no translation.
     */
    public static final SimpleCommandExceptionType ERROR_EXPECTED_DOUBLE = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.pos.missing.double", "Expected a coordinate"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_INT = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.pos.missing.int", "Expected a block position"));
    private final boolean relative;
    private final double value;

    /**
     * Unlike Minecraft's class, this stub defines no equals or hashCode, so two equal coordinates
     * compare by identity.
     */
    public WorldCoordinate(boolean relative, double value) {
        this.relative = relative;
        this.value = value;
    }

    public double get(double coord) {
        return relative ? value + coord : value;
    }

    public static WorldCoordinate parseDouble(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') throw Vec3Argument.ERROR_MIXED_TYPE.createWithContext(reader);
        if (!reader.canRead()) throw ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        boolean relative = isRelative(reader);
        int start = reader.getCursor();
        double value = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
        String text = reader.getString().substring(start, reader.getCursor());
        if (relative && text.isEmpty()) return new WorldCoordinate(true, 0.0);
        if (!text.contains(".") && !relative && centerCorrect) value += 0.5;
        return new WorldCoordinate(relative, value);
    }

    public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') throw Vec3Argument.ERROR_MIXED_TYPE.createWithContext(reader);
        if (!reader.canRead()) throw ERROR_EXPECTED_INT.createWithContext(reader);
        boolean relative = isRelative(reader);
        double value;
        if (reader.canRead() && reader.peek() != ' ') value = relative ? reader.readDouble() : reader.readInt();
        else value = 0.0;
        return new WorldCoordinate(relative, value);
    }

    public static boolean isRelative(StringReader reader) {
        if (reader.peek() == '~') {
            reader.skip();
            return true;
        }
        return false;
    }
}

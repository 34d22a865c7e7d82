// Stand-in for Minecraft 1.21.1's net.minecraft.commands.arguments.coordinates.Vec3Argument: only what Skyfront uses.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** x y z: numbers ("~" relative to the source); a whole number x or z is centred (+0.5). */
public class Vec3Argument implements ArgumentType<Coordinates> {
    public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.pos3d.incomplete", "Incomplete (expected 3 coordinates)"));
    public static final SimpleCommandExceptionType ERROR_MIXED_TYPE = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.pos.mixed", "Cannot mix world & local coordinates (everything must either use ^ or not)"));
    private final boolean centerCorrect;

    public Vec3Argument(boolean centerCorrect) {
        this.centerCorrect = centerCorrect;
    }

    public static Vec3Argument vec3() {
        return new Vec3Argument(true);
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getPosition(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        // A leading "^" fails as mixed coordinates here, unlike the game, which parses local
        // coordinates relative to the source's facing.
        return WorldCoordinates.parseDouble(reader, centerCorrect);
    }
}

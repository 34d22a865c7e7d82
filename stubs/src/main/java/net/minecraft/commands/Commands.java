// Stand-in for Minecraft 1.21.1's net.minecraft.commands.Commands: only what Skyfront uses.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The server's command dispatcher; building it posts RegisterCommandsEvent on the NeoForge bus, as NeoForge does. */
public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandSelection selection, @Nullable CommandBuildContext context) {
        // No vanilla command is registered, so the dispatcher holds only what handlers of this
        // event add.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, selection, context));
    }

    /** Runs a command line (a leading "/" is dropped); errors go to the source as failure replies. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(command, source), command);
    }

    public void performCommand(ParseResults<CommandSourceStack> parseResults, String command) {
        CommandSourceStack source = parseResults.getContext().getSource();
        try {
            // No CommandEvent is posted first, unlike NeoForge, where a handler can cancel or
            // change the parsed command.
            dispatcher.execute(parseResults);
        } catch (CommandSyntaxException e) {
            source.sendFailure(e.getRawMessage() instanceof Component c ? c : Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                Component context = Component.empty().withStyle(ChatFormatting.GRAY)
                        .append((cursor > 10 ? "..." : "") + e.getInput().substring(Math.max(0, cursor - 10), cursor))
                        .append(Component.literal(e.getInput().substring(cursor)).withStyle(ChatFormatting.RED, ChatFormatting.UNDERLINE))
                        .append(Component.translatableWithFallback("command.context.here", "<--[HERE]").withStyle(ChatFormatting.RED, ChatFormatting.ITALIC));
                source.sendFailure(context);
            }
        } catch (Exception e) {
            LOGGER.error("Command exception: /{}", command, e);
            // The error text is appended to the reply, where the game shows it only as hover text.
            source.sendFailure(Component.translatableWithFallback("command.failed", "An unexpected error occurred trying to execute that command")
                    .append(": " + (e.getMessage() == null ? e.getClass().getName() : e.getMessage())));
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public enum CommandSelection {
        INTEGRATED(true, false);

        final boolean includeIntegrated;
        final boolean includeDedicated;

        CommandSelection(boolean includeIntegrated, boolean includeDedicated) {
            this.includeIntegrated = includeIntegrated;
            this.includeDedicated = includeDedicated;
        }
    }
}

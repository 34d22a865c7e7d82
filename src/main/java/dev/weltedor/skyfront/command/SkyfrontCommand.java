/*
 * Builds the Brigadier tree for /skyfront, reached only through register, which hangs attack,
 * config and map branches under the root. Attack branches read a start vector, a target block and
 * a low or high mode, keep the start chunk ticking, then add a ShahedEntity to the source's level.
 * Config branches are assembled from the toggle and change helpers, which call SkyfrontConfig
 * getters and setters and confirm in colour. Battery drain changes and reloads also broadcast
 * drone tuning to connected clients. Map branches clear and restart the world map scan or report
 * its progress.
 */
package dev.weltedor.skyfront.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.drone.DroneTuningSync;
import dev.weltedor.skyfront.entity.ShahedEntity;
import dev.weltedor.skyfront.item.ShahedItem;
import dev.weltedor.skyfront.util.ChunkLoadHelper;
import dev.weltedor.skyfront.worldmap.WorldMapData;
import dev.weltedor.skyfront.worldmap.WorldMapScanner;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Registers /skyfront with attack launches, config viewing and editing, and map rescan and status.
 * The root's hasPermission(2) check covers every subcommand below it.
 */
public class SkyfrontCommand {
    // Reply colours.
    private static final int TITLE = 0xFFFF55;
    /**
     * These are 0xRRGGBB ints for Style.withColor: LABEL greys the text of each reply line and the
     * zone count, VALUE marks plain values, and GOOD and BAD colour on/off states and
     * confirmations.
     */
    private static final int LABEL = 0xAAAAAA;
    private static final int VALUE = 0x55FFFF;
    private static final int GOOD  = 0x55FF55;
    private static final int BAD   = 0xFF5555;

    /**
     * A new translatable component is built on every call, so zoneState can append its count to
     * the result without altering any other reply.
     */
    private static MutableComponent onOff(boolean on) {
        return on ? Component.translatable("command.skyfront.config.on").withStyle(s -> s.withColor(GOOD))
                : Component.translatable("command.skyfront.config.off").withStyle(s -> s.withColor(BAD));
    }

    /**
     * The server settings, shown and changed in game.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> configCommand() {
        // A bare /skyfront config runs showConfig. Each sub-branch typed without a further word
        // prints just its own current values, and the words beneath it change them.
        return Commands.literal("config")
                .executes(SkyfrontCommand::showConfig)
                // /skyfront config reload — re-read the config file and push the tuning
                // out to connected clients.
                .then(Commands.literal("reload").executes(SkyfrontCommand::reloadConfig))
                .then(Commands.literal("particles")
                        .executes(ctx -> { say(ctx, line("command.skyfront.config.particles", onOff(SkyfrontConfig.areExplosionParticlesEnabled()))); say(ctx, line("command.skyfront.config.particle_mult", value(SkyfrontConfig.getParticleMultiplier()))); return 1; })
                        .then(change("enable", () -> SkyfrontConfig.setExplosionParticlesEnabled(true), "command.skyfront.config.particles.enabled", GOOD))
                        .then(change("disable", () -> SkyfrontConfig.setExplosionParticlesEnabled(false), "command.skyfront.config.particles.disabled", BAD))
                        .then(Commands.literal("multiplier")
                                .then(Commands.argument("value", IntegerArgumentType.integer(0, 500))
                                        .executes(ctx -> {
                                            // Brigadier rejects any value outside 0 to 500 before
                                            // this lambda runs, so v is always in range. For
                                            // example, /skyfront config particles multiplier 150
                                            // stores 150 and echoes it through the set message's
                                            // argument.
                                            int v = IntegerArgumentType.getInteger(ctx, "value");
                                            SkyfrontConfig.setParticleMultiplier(v);
                                            ctx.getSource().sendSuccess(() -> Component.translatable("command.skyfront.config.particle_mult.set", new Object[]{v}).withStyle(s -> s.withColor(GOOD)), true);
                                            return 1;
                                        }))))
                .then(Commands.literal("blockDamage")
                        .executes(ctx -> { say(ctx, line("command.skyfront.config.block_damage.strike", onOff(SkyfrontConfig.doStrikeDronesBreakBlocks()))); say(ctx, line("command.skyfront.config.block_damage.piloted", onOff(SkyfrontConfig.doPilotedDronesBreakBlocks()))); return 1; })
                        .then(toggle("strike", "command.skyfront.config.block_damage.strike", SkyfrontConfig::doStrikeDronesBreakBlocks, SkyfrontConfig::setStrikeDronesBreakBlocks))
                        .then(toggle("piloted", "command.skyfront.config.block_damage.piloted", SkyfrontConfig::doPilotedDronesBreakBlocks, SkyfrontConfig::setPilotedDronesBreakBlocks)))
                .then(toggle("sounds", "command.skyfront.config.sounds", SkyfrontConfig::areCustomExplosionSoundsEnabled, SkyfrontConfig::setCustomExplosionSoundsEnabled))
                .then(toggle("batteryDrain", "command.skyfront.config.battery_drain", SkyfrontConfig::doBatteriesDrain, drain -> { SkyfrontConfig.setBatteriesDrain(drain); DroneTuningSync.broadcast(ServerLifecycleHooks.getCurrentServer()); }))
                .then(Commands.literal("zone")
                        .executes(ctx -> { say(ctx, line("command.skyfront.config.blacklist", blacklistState())); say(ctx, line("command.skyfront.config.whitelist", whitelistState())); return 1; })
                        .then(toggle("blacklist", "command.skyfront.config.blacklist", SkyfrontConfig::isBlacklistEnabled, SkyfrontConfig::setBlacklistEnabled))
                        .then(toggle("whitelist", "command.skyfront.config.whitelist", SkyfrontConfig::isWhitelistEnabled, SkyfrontConfig::setWhitelistEnabled)));
    }

    // /skyfront config reload — pulls in the edited file without a restart. A missing
    // file is refused.
    private static int reloadConfig(CommandContext<CommandSourceStack> ctx) {
        // The result carries whether the file was found, how many entries changed and the names of
        // any rejected entries.
        SkyfrontConfig.ReloadResult result = SkyfrontConfig.reloadFromFile();
        if (!result.fileFound()) {
            // This failure path returns 0 and skips the broadcast, so clients keep the tuning they
            // already had.
            ctx.getSource().sendFailure(Component.translatable("command.skyfront.config.reload.missing", new Object[]{"config/" + SkyfrontConfig.FILE_NAME}));
            return 0;
        }
        // Push the reloaded tuning to connected clients.
        DroneTuningSync.broadcast(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(() -> Component.translatable("command.skyfront.config.reload.done", new Object[]{result.changed()}).withStyle(s -> s.withColor(GOOD)), true);
        // Rejected names are joined with commas and sent as a failure line, yet the command still
        // returns 1, because the accepted changes have already been applied and broadcast.
        if (!result.rejected().isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable("command.skyfront.config.reload.rejected", new Object[]{String.join(", ", result.rejected())}));
        }
        return 1;
    }

    /**
     * The title is sent with logging off, like every say line, so a plain view reaches only the
     * caller. The settings follow in a fixed order that matches the sub-branches.
     */
    private static int showConfig(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSuccess(() -> Component.translatable("command.skyfront.config.title").withStyle(s -> s.withColor(TITLE)), false);
        say(ctx, line("command.skyfront.config.particles", onOff(SkyfrontConfig.areExplosionParticlesEnabled())));
        say(ctx, line("command.skyfront.config.particle_mult", value(SkyfrontConfig.getParticleMultiplier())));
        say(ctx, line("command.skyfront.config.block_damage.strike", onOff(SkyfrontConfig.doStrikeDronesBreakBlocks())));
        say(ctx, line("command.skyfront.config.block_damage.piloted", onOff(SkyfrontConfig.doPilotedDronesBreakBlocks())));
        say(ctx, line("command.skyfront.config.sounds", onOff(SkyfrontConfig.areCustomExplosionSoundsEnabled())));
        say(ctx, line("command.skyfront.config.battery_drain", onOff(SkyfrontConfig.doBatteriesDrain())));
        say(ctx, line("command.skyfront.config.blacklist", blacklistState()));
        say(ctx, line("command.skyfront.config.whitelist", whitelistState()));
        // Show where the config file lives.
        say(ctx, line("command.skyfront.config.file", Component.literal("config/" + SkyfrontConfig.FILE_NAME).withStyle(s -> s.withColor(VALUE))));
        return 1;
    }

    /** A show/enable/disable triple for a plain server boolean. */
    private static LiteralArgumentBuilder<CommandSourceStack> toggle(String name, String key, java.util.function.BooleanSupplier current, Consumer<Boolean> set) {
        // The enable and disable keys are derived by suffix. For example, key
        // command.skyfront.config.sounds yields command.skyfront.config.sounds.enabled and
        // command.skyfront.config.sounds.disabled. The same key labels the bare status line.
        return Commands.literal(name)
                .executes(ctx -> { say(ctx, line(key, onOff(current.getAsBoolean()))); return 1; })
                .then(change("enable", () -> set.accept(true), key + ".enabled", GOOD))
                .then(change("disable", () -> set.accept(false), key + ".disabled", BAD));
    }

    /** A literal that applies a change and confirms it. */
    private static LiteralArgumentBuilder<CommandSourceStack> change(String name, Runnable apply, String doneKey, int color) {
        // The change is applied before the confirmation is built. Passing true to sendSuccess lets
        // the confirmation be logged to other operators, unlike the status lines sent through say.
        return Commands.literal(name).executes(ctx -> {
            apply.run();
            ctx.getSource().sendSuccess(() -> Component.translatable(doneKey).withStyle(s -> s.withColor(color)), true);
            return 1;
        });
    }

    private static net.minecraft.network.chat.MutableComponent blacklistState() {
        return zoneState(SkyfrontConfig.isBlacklistEnabled(), SkyfrontConfig.FORBIDDEN_ZONES.get());
    }

    private static net.minecraft.network.chat.MutableComponent whitelistState() {
        return zoneState(SkyfrontConfig.isWhitelistEnabled(), SkyfrontConfig.ALLOWED_ZONES.get());
    }

    /** {@code on (3 zones)} — the gate, then how many zones are defined. */
    private static net.minecraft.network.chat.MutableComponent zoneState(boolean enabled, List<? extends String> zones) {
        // packZones returns four values per zone, so dividing the length by four gives the zone
        // count. A list packing to 12 values shows 3 zones. The count is shown whether or not the
        // gate is on.
        int count = SkyfrontConfig.packZones(zones).length / 4;
        return onOff(enabled).append(
                Component.translatable("command.skyfront.config.zone_count", new Object[]{count}).withStyle(s -> s.withColor(LABEL)));
    }

    /** A plain value, highlighted in the value colour. */
    private static net.minecraft.network.chat.MutableComponent value(Object v) {
        // Because the value goes through String.valueOf, a null prints as the text null instead of
        // throwing.
        return Component.literal(String.valueOf(v)).withStyle(s -> s.withColor(VALUE));
    }

    /** A {@code label: value} line; the value arrives already coloured. */
    private static net.minecraft.network.chat.MutableComponent line(String key, Component v) {
        // The coloured value becomes a translation argument, so it keeps its own colour inside the
        // grey label text.
        return Component.translatable(key, new Object[]{v}).withStyle(s -> s.withColor(LABEL));
    }

    private static void say(CommandContext<CommandSourceStack> ctx, Component line) {
        // Passing false to sendSuccess keeps status lines out of the operator log. The supplier
        // hands back the component already built.
        ctx.getSource().sendSuccess(() -> line, false);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> attack(String name, ShahedItem.Airframe airframe) {
        // Only the low and high literals have an executes, so a launch needs start, target and
        // mode. A shorter command is reported as incomplete by Brigadier.
        return Commands.literal(name)
                .then(Commands.argument("start", Vec3Argument.vec3())
                        .then(Commands.argument("target", BlockPosArgument.blockPos())
                                .then(Commands.literal("low").executes(ctx -> launch(ctx, airframe, "low")))
                                .then(Commands.literal("high").executes(ctx -> launch(ctx, airframe, "high")))));
    }

    private static int launch(CommandContext<CommandSourceStack> ctx, ShahedItem.Airframe airframe, String mode) {
        // Vec3Argument and BlockPosArgument resolve relative and local coordinates against the
        // command source's position and rotation.
        Vec3 start = Vec3Argument.getVec3(ctx, "start");
        BlockPos target = BlockPosArgument.getBlockPos(ctx, "target");
        ServerLevel level = ctx.getSource().getLevel();
        // This runs before addFreshEntity, so the chunk is already held when the drone is added
        // to the level.
        preloadChunks(level, start, Vec3.atCenterOf(target));
        // The mode string chosen by the literal goes to the drone unchanged. The same string also
        // selects the confirmation key, command.skyfront.shahed.low or
        // command.skyfront.shahed.high.
        ShahedEntity drone = new ShahedEntity(airframe.entityType(), level, start, target, mode);
        level.addFreshEntity(drone);
        ctx.getSource().sendSuccess(() -> Component.translatable("command.skyfront.shahed." + mode).withStyle(s -> s.withColor(GOOD)), true);
        return 1;
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Children attached with then inherit the requires check on this root.
        dispatcher.register(Commands.literal("skyfront")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("attack")
                        .then(attack("shahed", ShahedItem.Airframe.PROPELLER))
                        .then(attack("jet_shahed", ShahedItem.Airframe.JET)))
                .then(configCommand())
                .then(Commands.literal("map")
                        .then(Commands.literal("rescan")
                                .executes(ctx -> {
                                    // The stored map for the command source's level is cleared
                                    // first, then the scanner singleton starts a fresh scan of
                                    // that level.
                                    ServerLevel level = ctx.getSource().getLevel();
                                    WorldMapData data = WorldMapData.get(level);
                                    data.clear();
                                    WorldMapScanner.getInstance().startScan(level);
                                    ctx.getSource().sendSuccess(() -> Component.literal("Map rescan started").withStyle(s -> s.withColor(GOOD)), true);
                                    return 1;
                                }))
                        .then(Commands.literal("status")
                                .executes(ctx -> {
                                    // The branches are checked in order. A running scan is
                                    // reported with its progress even if the stored data says
                                    // complete, and the not-scanned message appears only when
                                    // neither holds.
                                    WorldMapScanner scanner = WorldMapScanner.getInstance();
                                    ServerLevel level = ctx.getSource().getLevel();
                                    WorldMapData data = WorldMapData.get(level);
                                    if (scanner.isScanning()) {
                                        ctx.getSource().sendSuccess(() -> Component.literal(String.format("Scanning: %d/%d chunks", scanner.getProgress(), scanner.getTotalChunks())).withStyle(s -> s.withColor(TITLE)), false);
                                    } else if (data.isScanComplete()) {
                                        ctx.getSource().sendSuccess(() -> Component.literal(String.format("Scan complete: %d chunk colors", data.getColorCount())).withStyle(s -> s.withColor(GOOD)), false);
                                    } else {
                                        ctx.getSource().sendSuccess(() -> Component.literal("Map not scanned").withStyle(s -> s.withColor(BAD)), false);
                                    }
                                    return 1;
                                })))
        );
    }

    /**
     * Keeps the chunk at the launch point loaded and ticking so the drone simulates
     * from its first tick.
     */
    private static void preloadChunks(ServerLevel level, Vec3 start, Vec3 end) {
        // chunkAt maps the start's x and z to the chunk that contains them, and keepTicking is
        // applied to that chunk in this level.
        ChunkLoadHelper.keepTicking(level, ChunkLoadHelper.chunkAt(start.x, start.z));
    }
}

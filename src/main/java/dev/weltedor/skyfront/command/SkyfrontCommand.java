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
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Registers /skyfront with attack launches, config viewing and editing, and map rescan and status.
 * The root's m_6761_(2) check covers every subcommand below it.
 */
public class SkyfrontCommand {
    // Reply colours.
    private static final int TITLE = 0xFFFF55;
    private static final int LABEL = 0xAAAAAA;
    private static final int VALUE = 0x55FFFF;
    private static final int GOOD  = 0x55FF55;
    private static final int BAD   = 0xFF5555;

    private static MutableComponent onOff(boolean on) {
        return on ? Component.m_237115_("command.skyfront.config.on").m_130938_(s -> s.m_178520_(GOOD))
                : Component.m_237115_("command.skyfront.config.off").m_130938_(s -> s.m_178520_(BAD));
    }

    /**
     * The server settings, shown and changed in game.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> configCommand() {
        // Bare literals print the current values, and the enable, disable and value children
        // change them. Only batteryDrain and reload call DroneTuningSync.broadcast here.
        return Commands.m_82127_("config")
                .executes(SkyfrontCommand::showConfig)
                // /skyfront config reload — re-read the config file and push the tuning
                // out to connected clients.
                .then(Commands.m_82127_("reload").executes(SkyfrontCommand::reloadConfig))
                .then(Commands.m_82127_("particles")
                        .executes(ctx -> { say(ctx, line("command.skyfront.config.particles", onOff(SkyfrontConfig.areExplosionParticlesEnabled()))); say(ctx, line("command.skyfront.config.particle_mult", value(SkyfrontConfig.getParticleMultiplier()))); return 1; })
                        .then(change("enable", () -> SkyfrontConfig.setExplosionParticlesEnabled(true), "command.skyfront.config.particles.enabled", GOOD))
                        .then(change("disable", () -> SkyfrontConfig.setExplosionParticlesEnabled(false), "command.skyfront.config.particles.disabled", BAD))
                        .then(Commands.m_82127_("multiplier")
                                .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 500))
                                        .executes(ctx -> {
                                            // Brigadier rejects anything outside 0 to 500 before
                                            // this runs, so v is always within that inclusive
                                            // range.
                                            int v = IntegerArgumentType.getInteger(ctx, "value");
                                            SkyfrontConfig.setParticleMultiplier(v);
                                            ctx.getSource().m_288197_(() -> Component.m_237110_("command.skyfront.config.particle_mult.set", new Object[]{v}).m_130938_(s -> s.m_178520_(GOOD)), true);
                                            return 1;
                                        }))))
                .then(Commands.m_82127_("blockDamage")
                        .executes(ctx -> { say(ctx, line("command.skyfront.config.block_damage.strike", onOff(SkyfrontConfig.doStrikeDronesBreakBlocks()))); say(ctx, line("command.skyfront.config.block_damage.piloted", onOff(SkyfrontConfig.doPilotedDronesBreakBlocks()))); return 1; })
                        .then(toggle("strike", "command.skyfront.config.block_damage.strike", SkyfrontConfig::doStrikeDronesBreakBlocks, SkyfrontConfig::setStrikeDronesBreakBlocks))
                        .then(toggle("piloted", "command.skyfront.config.block_damage.piloted", SkyfrontConfig::doPilotedDronesBreakBlocks, SkyfrontConfig::setPilotedDronesBreakBlocks)))
                .then(toggle("sounds", "command.skyfront.config.sounds", SkyfrontConfig::areCustomExplosionSoundsEnabled, SkyfrontConfig::setCustomExplosionSoundsEnabled))
                .then(toggle("batteryDrain", "command.skyfront.config.battery_drain", SkyfrontConfig::doBatteriesDrain, drain -> { SkyfrontConfig.setBatteriesDrain(drain); DroneTuningSync.broadcast(ServerLifecycleHooks.getCurrentServer()); }))
                .then(Commands.m_82127_("zone")
                        .executes(ctx -> { say(ctx, line("command.skyfront.config.blacklist", blacklistState())); say(ctx, line("command.skyfront.config.whitelist", whitelistState())); return 1; })
                        .then(toggle("blacklist", "command.skyfront.config.blacklist", SkyfrontConfig::isBlacklistEnabled, SkyfrontConfig::setBlacklistEnabled))
                        .then(toggle("whitelist", "command.skyfront.config.whitelist", SkyfrontConfig::isWhitelistEnabled, SkyfrontConfig::setWhitelistEnabled)));
    }

    // /skyfront config reload — pulls in the edited file without a restart. A missing
    // file is refused.
    private static int reloadConfig(CommandContext<CommandSourceStack> ctx) {
        SkyfrontConfig.ReloadResult result = SkyfrontConfig.reloadFromFile();
        // A missing file returns 0 and skips the broadcast, so clients keep the tuning they
        // already had.
        if (!result.fileFound()) {
            ctx.getSource().m_81352_(Component.m_237110_("command.skyfront.config.reload.missing", new Object[]{"config/skyfront-common.toml"}));
            return 0;
        }
        // Push the reloaded tuning to connected clients.
        DroneTuningSync.broadcast(ctx.getSource().m_81377_());
        // This is sent after the broadcast, and it is sent even when result.changed() is zero.
        ctx.getSource().m_288197_(() -> Component.m_237110_("command.skyfront.config.reload.done", new Object[]{result.changed()}).m_130938_(s -> s.m_178520_(GOOD)), true);
        // Rejected names go out as a separate line, joined with commas, for example "a, b". When
        // nothing is rejected, no extra line is sent.
        if (!result.rejected().isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237110_("command.skyfront.config.reload.rejected", new Object[]{String.join(", ", result.rejected())}));
        }
        return 1;
    }

    private static int showConfig(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().m_288197_(() -> Component.m_237115_("command.skyfront.config.title").m_130938_(s -> s.m_178520_(TITLE)), false);
        say(ctx, line("command.skyfront.config.particles", onOff(SkyfrontConfig.areExplosionParticlesEnabled())));
        say(ctx, line("command.skyfront.config.particle_mult", value(SkyfrontConfig.getParticleMultiplier())));
        say(ctx, line("command.skyfront.config.block_damage.strike", onOff(SkyfrontConfig.doStrikeDronesBreakBlocks())));
        say(ctx, line("command.skyfront.config.block_damage.piloted", onOff(SkyfrontConfig.doPilotedDronesBreakBlocks())));
        say(ctx, line("command.skyfront.config.sounds", onOff(SkyfrontConfig.areCustomExplosionSoundsEnabled())));
        say(ctx, line("command.skyfront.config.battery_drain", onOff(SkyfrontConfig.doBatteriesDrain())));
        say(ctx, line("command.skyfront.config.blacklist", blacklistState()));
        say(ctx, line("command.skyfront.config.whitelist", whitelistState()));
        // Show where the config file lives.
        say(ctx, line("command.skyfront.config.file", Component.m_237113_("config/skyfront-common.toml").m_130938_(s -> s.m_178520_(VALUE))));
        return 1;
    }

    /** A show/enable/disable triple for a plain server boolean. */
    private static LiteralArgumentBuilder<CommandSourceStack> toggle(String name, String key, java.util.function.BooleanSupplier current, Consumer<Boolean> set) {
        return Commands.m_82127_(name)
                .executes(ctx -> { say(ctx, line(key, onOff(current.getAsBoolean()))); return 1; })
                .then(change("enable", () -> set.accept(true), key + ".enabled", GOOD))
                .then(change("disable", () -> set.accept(false), key + ".disabled", BAD));
    }

    /** A literal that applies a change and confirms it. */
    private static LiteralArgumentBuilder<CommandSourceStack> change(String name, Runnable apply, String doneKey, int color) {
        // The change runs before the confirmation, so an apply that throws sends no confirmation.
        return Commands.m_82127_(name).executes(ctx -> {
            apply.run();
            ctx.getSource().m_288197_(() -> Component.m_237115_(doneKey).m_130938_(s -> s.m_178520_(color)), true);
            return 1;
        });
    }

    private static net.minecraft.network.chat.MutableComponent blacklistState() {
        // The unchecked cast assumes the config list holds only strings.
        return zoneState(SkyfrontConfig.isBlacklistEnabled(), (List<? extends String>) SkyfrontConfig.FORBIDDEN_ZONES.get());
    }

    private static net.minecraft.network.chat.MutableComponent whitelistState() {
        return zoneState(SkyfrontConfig.isWhitelistEnabled(), (List<? extends String>) SkyfrontConfig.ALLOWED_ZONES.get());
    }

    /** {@code on (3 zones)} — the gate, then how many zones are defined. */
    private static net.minecraft.network.chat.MutableComponent zoneState(boolean enabled, List<? extends String> zones) {
        // Each zone takes four entries of the packed array, so 12 entries give 3 zones. Integer
        // division drops any incomplete trailing group.
        int count = SkyfrontConfig.packZones(zones).length / 4;
        return onOff(enabled).m_7220_(
                Component.m_237110_("command.skyfront.config.zone_count", new Object[]{count}).m_130938_(s -> s.m_178520_(LABEL)));
    }

    /** A plain value, highlighted in the value colour. */
    private static net.minecraft.network.chat.MutableComponent value(Object v) {
        // String.valueOf prints a null value as "null" rather than failing.
        return Component.m_237113_(String.valueOf(v)).m_130938_(s -> s.m_178520_(VALUE));
    }

    /** A {@code label: value} line; the value arrives already coloured. */
    private static net.minecraft.network.chat.MutableComponent line(String key, Component v) {
        // The value keeps its own colour, and LABEL applies to the surrounding translated text.
        return Component.m_237110_(key, new Object[]{v}).m_130938_(s -> s.m_178520_(LABEL));
    }

    private static void say(CommandContext<CommandSourceStack> ctx, Component line) {
        ctx.getSource().m_288197_(() -> line, false);
    }

    /**
     * The syntax is <name> <start> <target> low|high. The mode word is passed to the entity and
     * also selects the reply key.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> attack(String name, ShahedItem.Airframe airframe) {
        return Commands.m_82127_(name)
                .then(Commands.m_82129_("start", Vec3Argument.m_120841_())
                        .then(Commands.m_82129_("target", BlockPosArgument.m_118239_())
                                .then(Commands.m_82127_("low").executes(ctx -> launch(ctx, airframe, "low")))
                                .then(Commands.m_82127_("high").executes(ctx -> launch(ctx, airframe, "high")))));
    }

    private static int launch(CommandContext<CommandSourceStack> ctx, ShahedItem.Airframe airframe, String mode) {
        Vec3 start = Vec3Argument.m_120844_(ctx, "start");
        BlockPos target = BlockPosArgument.m_264582_(ctx, "target");
        ServerLevel level = ctx.getSource().m_81372_();
        // This runs before m_7967_, so the chunk is already held when the drone is added to the
        // level.
        preloadChunks(level, start, Vec3.m_82512_(target));
        ShahedEntity drone = new ShahedEntity(airframe.entityType(), level, start, target, mode);
        level.m_7967_(drone);
        // For mode "high" the key is "command.skyfront.shahed.high", so each mode needs its own
        // translation entry.
        ctx.getSource().m_288197_(() -> Component.m_237115_("command.skyfront.shahed." + mode).m_130938_(s -> s.m_178520_(GOOD)), true);
        return 1;
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("skyfront")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("attack")
                        .then(attack("shahed", ShahedItem.Airframe.PROPELLER))
                        .then(attack("jet_shahed", ShahedItem.Airframe.JET)))
                .then(configCommand())
                .then(Commands.m_82127_("map")
                        .then(Commands.m_82127_("rescan")
                                .executes(ctx -> {
                                    ServerLevel level = ctx.getSource().m_81372_();
                                    WorldMapData data = WorldMapData.get(level);
                                    // The clear comes before startScan, so the new scan begins on
                                    // an emptied store rather than on the previous results.
                                    data.clear();
                                    WorldMapScanner.getInstance().startScan(level);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Map rescan started").m_130938_(s -> s.m_178520_(GOOD)), true);
                                    return 1;
                                }))
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> {
                                    WorldMapScanner scanner = WorldMapScanner.getInstance();
                                    ServerLevel level = ctx.getSource().m_81372_();
                                    WorldMapData data = WorldMapData.get(level);
                                    // An active scan is reported ahead of any completed result.
                                    // These replies are plain English text rather than translation
                                    // keys.
                                    if (scanner.isScanning()) {
                                        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format("Scanning: %d/%d chunks", scanner.getProgress(), scanner.getTotalChunks())).m_130938_(s -> s.m_178520_(TITLE)), false);
                                    } else if (data.isScanComplete()) {
                                        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format("Scan complete: %d chunk colors", data.getColorCount())).m_130938_(s -> s.m_178520_(GOOD)), false);
                                    } else {
                                        ctx.getSource().m_288197_(() -> Component.m_237113_("Map not scanned").m_130938_(s -> s.m_178520_(BAD)), false);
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
        ChunkLoadHelper.keepTicking(level, ChunkLoadHelper.chunkAt(start.f_82479_, start.f_82481_));
    }
}

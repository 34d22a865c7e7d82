// Stand-in for Minecraft 1.21.1's net.minecraft.server.MinecraftServer: only what Skyfront uses.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import com.mojang.serialization.Lifecycle;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * The integrated server of a singleplayer game, ticked by the start on the game thread. It has one
 * level, the overworld, and is its own console: what commands send it is printed and kept.
 */
public abstract class MinecraftServer implements CommandSource, AutoCloseable {
    /** Ticks between autosaves (the game's default: five minutes). */
    private static final int AUTOSAVE_PERIOD = 6000;
    private final Path worldDirectory;
    private final RegistryAccess.Frozen registries = createRegistries();
    private final PlayerList playerList;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final List<Component> consoleReplies = new ArrayList<>();
    @Nullable
    private Commands commands;
    private int tickCount;
    private boolean running;

    /** Stand-in constructor: a world in {@code worldDirectory} whose overworld is generated flat with these layers (bottom up). */
    protected MinecraftServer(Path worldDirectory, List<BlockState> flatLayers) {
        this.worldDirectory = worldDirectory;
        this.playerList = new PlayerList(this) {};
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD, flatLayers));
    }

    /** The built-in registries and the world's own: the biomes (plains, as the game's data defines it). */
    @SuppressWarnings("unchecked")
    private static RegistryAccess.Frozen createRegistries() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME, Lifecycle.stable());
        Registry.register(biomes, Biomes.PLAINS, new Biome(0.8F, 7907327, 12638463, 4159204, 9551193, 7842607));
        RegistryAccess builtIn = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        return new RegistryAccess.Frozen() {
            @Override
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                return key.equals(Registries.BIOME) ? Optional.of((Registry<E>) (Registry<?>) biomes) : builtIn.registry(key);
            }
        };
    }

    /** Starts the server: ServerAboutToStart, the command tree (RegisterCommandsEvent), ServerStartedEvent. */
    public boolean initServer() {
        ServerLifecycleHooks.handleServerAboutToStart(this);
        this.commands = new Commands(Commands.CommandSelection.INTEGRATED, null);
        this.running = true;
        ServerLifecycleHooks.handleServerStarted(this);
        return true;
    }

    /**
     * One server tick: ServerTickEvent.Pre, the server-bound packets, each level's tick between
     * LevelTickEvents, the players' connections, ServerTickEvent.Post.
     */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        tickCount++;
        standin.Net.flushServerBound();
        for (ServerLevel level : getAllLevels()) {
            if (tickCount % 20 == 0) {
                // The last argument is always true here; the game passes the level's
                // daylight-cycle game rule.
                playerList.broadcastAll(new ClientboundSetTimePacket(level.getGameTime(), level.getDayTime(), true), level.dimension());
            }
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, level));
            level.tick(hasTimeLeft);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, level));
        }
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) player.connection.tick();
        // Only chunks are saved here; the game's autosave also saves the players and the world
        // data.
        if (tickCount % AUTOSAVE_PERIOD == 0) saveAllChunks(true, false, false);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    /** Saves the chunks of every level into its region files: at each autosave and when the server stops. */
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean forced) {
        // suppressLog and forced are ignored and no world data is written, while the game logs
        // each level's save unless suppressLog and also saves the world data.
        for (ServerLevel level : getAllLevels()) level.getChunkSource().save(flush);
        return true;
    }

    /** Logs every player out, saves the chunks, unloads the levels (LevelEvent.Unload) and posts ServerStoppedEvent. */
    public void stopServer() {
        running = false;
        // Unlike the game, which saves every player first, players are removed without being
        // saved.
        playerList.removeAll();
        saveAllChunks(false, true, false);
        for (ServerLevel level : getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            level.close();
        }
        ServerLifecycleHooks.handleServerStopped(this);
    }

    @Override
    public void close() {
        if (running) stopServer();
    }

    public int getTickCount() {
        return tickCount;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public final ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registries;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.getId()).normalize();
    }

    public Commands getCommands() {
        if (commands == null) throw new IllegalStateException("The server has not started");
        return commands;
    }

    /** The console: all permissions, at the overworld's spawn. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        return new CommandSourceStack(this, Vec3.atLowerCornerOf(overworld.getSharedSpawnPos()), Vec2.ZERO, overworld, 4,
                "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component component) {
        consoleReplies.add(component);
        // Printed to standard output, where the game logs it instead.
        System.out.println(component.getString());
    }

    /** Stand-in: every message the console received, oldest first. */
    public List<Component> getConsoleReplies() {
        return consoleReplies;
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return false;
    }
}

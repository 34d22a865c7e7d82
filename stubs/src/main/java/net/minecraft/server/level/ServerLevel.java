// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel: only what Skyfront uses.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The server's level: chunks through its {@link ServerChunkCache}, the entities it ticks, and what
 * it sends to its players (chunks, entities, block changes, sounds, particles, explosions).
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final List<BlockState> flatLayers;

    /**
     * Stand-in constructor. New chunks are generated flat: {@code flatLayers} from the bottom of the
     * level up (as the superflat preset's layers), air above; an empty list makes a void level.
     */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType, List<BlockState> flatLayers) {
        super(dimension, dimensionType, server.registryAccess(), false);
        this.server = server;
        this.flatLayers = List.copyOf(flatLayers);
        this.chunkSource = new ServerChunkCache(this);
        this.chunkSource.chunkMap.setServerViewDistance(server.getPlayerList().getViewDistance());
        updateSkyBrightness();
    }

    /** Lays the flat layers into a new chunk (no block hooks run, as in world generation). */
    void generate(LevelChunk chunk) {
        for (int i = 0; i < flatLayers.size(); i++) {
            int y = getMinBuildHeight() + i;
            if (y >= getMaxBuildHeight()) break;
            LevelChunkSection section = chunk.getSection(getSectionIndex(y));
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) section.setBlockState(x, y & 15, z, flatLayers.get(i));
            }
        }
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    /**
     * One level tick: time, chunks (tickets, loading, streaming to players), the entities in
     * entity-ticking chunks, removed entities dropped, entity tracking, block changes sent.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Rain and thunder are only carried over to their old values; Minecraft's level tick also
        // advances the weather cycle, which never happens here.
        oRainLevel = rainLevel;
        oThunderLevel = thunderLevel;
        updateSkyBrightness();
        gameTime++;
        // Day time always advances here; Minecraft advances it only while the doDaylightCycle game
        // rule is on.
        dayTime++;
        chunkSource.tick(hasTimeLeft, true);
        for (Entity entity : storedEntities()) {
            // Passengers are skipped and tickNonPassenger does not tick riders, so passengers
            // never tick here; Minecraft ticks them after their vehicle.
            if (entity.isRemoved() || entity.isPassenger()) continue;
            if (!chunkSource.isEntityTickingChunk(entity.chunkPosition().toLong())) continue;
            guardEntityTick(this::tickNonPassenger, entity);
        }
        for (Entity entity : storedEntities()) {
            if (entity.isRemoved()) removeEntity(entity);
        }
        chunkSource.chunkMap.tick();
        chunkSource.broadcastChanges();
    }

    public void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        entity.tickCount++;
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return chunkSource.isEntityTickingChunk(ChunkPos.asLong(pos));
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity);
    }

    /** Puts a joining player into the level (PlayerList does this when the player logs in). */
    public void addNewPlayer(ServerPlayer player) {
        addEntity(player);
    }

    private boolean addEntity(Entity entity) {
        if (entity.isRemoved() || getEntityByUuid(entity.getUUID()) != null) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        if (!addEntityToStorage(entity)) return false;
        if (entity instanceof ServerPlayer player) players.add(player);
        getChunk(entity.chunkPosition().x, entity.chunkPosition().z);
        chunkSource.addEntity(entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Drops an entity from the level at once (a player logging out, for instance). */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        removeEntity(player);
    }

    private void removeEntity(Entity entity) {
        if (removeEntityFromStorage(entity.getId()) == null) return;
        if (entity instanceof ServerPlayer player) players.remove(player);
        chunkSource.removeEntity(entity);
        entity.onRemovedFromLevel();
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        return getEntityByUuid(uuid);
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : storedEntities()) {
            T cast = test.tryCast(entity);
            if (cast != null && !entity.isRemoved() && predicate.test(cast)) found.add(cast);
        }
        return found;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Only the client update is queued; Minecraft also makes navigating mobs recompute paths
        // that cross the changed block.
        chunkSource.blockChanged(pos);
    }

    @Override
    public void playSeededSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
                                float volume, float pitch, long seed) {
        // No NeoForge sound event is posted before the broadcast, unlike NeoForge's ServerLevel,
        // where listeners can cancel or change the sound.
        server.getPlayerList().broadcast(player, x, y, z, sound.value().getRange(volume), dimension(),
                new ClientboundSoundPacket(sound, source, x, y, z, volume, pitch, seed));
    }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double xOffset,
                                                         double yOffset, double zOffset, double speed) {
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(type, false, x, y, z,
                (float) xOffset, (float) yOffset, (float) zOffset, (float) speed, count);
        int sent = 0;
        for (ServerPlayer player : players) {
            if (sendParticles(player, false, x, y, z, packet)) sent++;
        }
        return sent;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance, double x, double y,
                                                             double z, int count, double xDist, double yDist, double zDist,
                                                             double speed) {
        return sendParticles(player, longDistance, x, y, z, new ClientboundLevelParticlesPacket(type, longDistance, x, y, z,
                (float) xDist, (float) yDist, (float) zDist, (float) speed, count));
    }

    /** Within 32 blocks (512 with long distance) of a player in this level. */
    private boolean sendParticles(ServerPlayer player, boolean longDistance, double x, double y, double z,
                                  ClientboundLevelParticlesPacket packet) {
        if (player.level() != this) return false;
        if (!player.blockPosition().closerToCenterThan(new Vec3(x, y, z), longDistance ? 512.0 : 32.0)) return false;
        player.connection.send(packet);
        return true;
    }

    /** The explosion happens here; the players within 64 blocks get it to show (and their knockback). */
    @Override
    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator,
                             double x, double y, double z, float radius, boolean fire, Level.ExplosionInteraction interaction,
                             ParticleOptions small, ParticleOptions large, Holder<SoundEvent> sound) {
        Explosion explosion = explode(source, damageSource, calculator, x, y, z, radius, fire, interaction, false, small, large, sound);
        if (!explosion.interactsWithBlocks()) explosion.clearToBlow();
        for (ServerPlayer player : players) {
            if (player.distanceToSqr(x, y, z) < 4096.0) {
                player.connection.send(new ClientboundExplodePacket(x, y, z, radius, explosion.getToBlow(),
                        explosion.getHitPlayers().get(player), explosion.getBlockInteraction(), small, large, sound));
            }
        }
        return explosion;
    }
}

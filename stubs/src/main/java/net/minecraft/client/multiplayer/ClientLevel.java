// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientLevel: only what Skyfront uses.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The client's level: the chunks the server sent, the entities it paired (and client-only ones),
 * ticked when their chunk is held. Sounds play nowhere; particles go to the particle engine.
 */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ClientChunkCache chunkSource;
    private final LevelRenderer levelRenderer;
    private final Minecraft minecraft = Minecraft.getInstance();
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    /** Stand-in constructor (the real one also takes the level data, profiler and seed). */
    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, DimensionType dimensionType, int viewDistance,
                       LevelRenderer levelRenderer) {
        super(dimension, dimensionType, connection.registryAccess(), true);
        this.connection = connection;
        this.levelRenderer = levelRenderer;
        this.chunkSource = new ClientChunkCache(this, viewDistance);
        updateSkyBrightness();
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Ticks every entity that is not a passenger and whose chunk the client holds; drops the removed ones. */
    public void tickEntities() {
        for (Entity entity : storedEntities()) {
            if (entity.isRemoved()) {
                forget(entity);
            } else if (!entity.isPassenger() && chunkSource.hasChunk(entity.chunkPosition().x, entity.chunkPosition().z)) {
                guardEntityTick(this::tickNonPassenger, entity);
            }
        }
        for (Entity entity : storedEntities()) {
            if (entity.isRemoved()) forget(entity);
        }
    }

    /**
     * Passengers are never ticked in this stub; the game's tickNonPassenger goes on to tick each
     * passenger after its vehicle.
     */
    public void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        entity.tickCount++;
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
    }

    /** EntityJoinLevelEvent (cancellable), then any entity with the same id is removed and this one added. */
    public void addEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return;
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        if (!addEntityToStorage(entity)) return;
        if (entity instanceof AbstractClientPlayer player) players.add(player);
        entity.onAddedToLevel();
    }

    public void removeEntity(int entityId, Entity.RemovalReason reason) {
        Entity entity = getEntity(entityId);
        if (entity != null) {
            entity.setRemoved(reason);
            entity.onClientRemoval();
            forget(entity);
        }
    }

    private void forget(Entity entity) {
        if (getEntity(entity.getId()) != entity) return;
        removeEntityFromStorage(entity.getId());
        if (entity instanceof AbstractClientPlayer player) players.remove(player);
        entity.onRemovedFromLevel();
    }

    public Iterable<Entity> entitiesForRendering() {
        List<Entity> live = storedEntities();
        live.removeIf(Entity::isRemoved);
        return live;
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return players;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (levelRenderer != null) levelRenderer.blockChanged(this, pos, oldState, newState, flags);
    }

    public void setServerVerifiedBlockState(BlockPos pos, BlockState state, int flags) {
        // The block is always set here; in the game, a position with a pending client-side block
        // prediction only has its known server state recorded.
        setBlock(pos, state, flags, 512);
    }

    @Override
    public void playSeededSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
                                float volume, float pitch, long seed) {
        if (player == minecraft.player) playLocalSound(x, y, z, sound.value(), source, volume, pitch, false);
    }

    /** Sound playback is a no-op in the stand-in. */
    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        addParticle(particle, particle.getType().getOverrideLimiter(), x, y, z, xSpeed, ySpeed, zSpeed);
    }

    /** Into the particle engine, unless it is more than 32 blocks from the camera and not forced (as LevelRenderer decides). */
    @Override
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double xSpeed, double ySpeed,
                            double zSpeed) {
        if (minecraft.particleEngine == null) return;
        Vec3 camera = minecraft.gameRenderer != null && minecraft.gameRenderer.getMainCamera().isInitialized()
                ? minecraft.gameRenderer.getMainCamera().getPosition()
                : minecraft.getCameraEntity() != null ? minecraft.getCameraEntity().position() : null;
        // Here only `force` lifts the 32-block limit, and the particle setting is never consulted.
        // The game forces a particle when `force` or the type's override limiter is set, and drops
        // most unforced particles at the minimal particle setting.
        if (!force && camera != null && camera.distanceToSqr(x, y, z) > 1024.0) return;
        minecraft.particleEngine.createParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        // This stub always shades as in the overworld. In the game, a dimension whose effects use
        // constant ambient light, such as the Nether, gives 0.9 for unshaded, up and down faces.
        if (!shade) return 1.0F;
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    public float getSkyDarken(float partialTick) {
        float sun = 1.0F - ((float) Math.cos(getTimeOfDay(partialTick) * (float) (Math.PI * 2)) * 2.0F + 0.2F);
        sun = 1.0F - Math.max(0.0F, Math.min(1.0F, sun));
        sun *= 1.0F - getRainLevel(partialTick) * 5.0F / 16.0F;
        sun *= 1.0F - getThunderLevel(partialTick) * 5.0F / 16.0F;
        return sun * 0.8F + 0.2F;
    }

    /** The biome's sky colour, dimmed by the time of day, rain and thunder (the real one also blends neighbouring biomes). */
    public Vec3 getSkyColor(Vec3 pos, float partialTick) {
        int color = getBiome(BlockPos.containing(pos)).value().getSkyColor();
        float light = Math.max(0.0F, Math.min(1.0F, (float) Math.cos(getTimeOfDay(partialTick) * (float) (Math.PI * 2)) * 2.0F + 0.5F));
        float r = (color >> 16 & 255) / 255.0F * light, g = (color >> 8 & 255) / 255.0F * light, b = (color & 255) / 255.0F * light;
        float rain = getRainLevel(partialTick);
        if (rain > 0.0F) {
            float grey = (r * 0.3F + g * 0.59F + b * 0.11F) * 0.6F, keep = 1.0F - rain * 0.75F;
            r = r * keep + grey * (1.0F - keep);
            g = g * keep + grey * (1.0F - keep);
            b = b * keep + grey * (1.0F - keep);
        }
        float thunder = getThunderLevel(partialTick);
        if (thunder > 0.0F) {
            float grey = (r * 0.3F + g * 0.59F + b * 0.11F) * 0.2F, keep = 1.0F - thunder * 0.75F;
            r = r * keep + grey * (1.0F - keep);
            g = g * keep + grey * (1.0F - keep);
            b = b * keep + grey * (1.0F - keep);
        }
        // The game also whitens the sky during a lightning flash, which never happens in this
        // stub.
        return new Vec3(r, g, b);
    }
}

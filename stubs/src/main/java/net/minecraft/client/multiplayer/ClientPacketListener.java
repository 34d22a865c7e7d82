// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientPacketListener: only what Skyfront uses.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The client end of the in-process connection: applies the server's game packets to the client level. */
public class ClientPacketListener implements ClientGamePacketListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientPacketListener.class);
    private final Minecraft minecraft;
    private final GameProfile localGameProfile;
    private final RegistryAccess.Frozen registryAccess;
    private final Map<UUID, PlayerInfo> playerInfoMap = new HashMap<>();
    private final RandomSource random = RandomSource.create();
    @Nullable
    private ClientLevel level;

    /** Stand-in constructor: the connection of the local player with this profile, given the server's registries. */
    public ClientPacketListener(Minecraft minecraft, GameProfile localGameProfile, RegistryAccess.Frozen registryAccess) {
        this.minecraft = minecraft;
        this.localGameProfile = localGameProfile;
        this.registryAccess = registryAccess;
    }

    /**
     * What the login packet does: makes the client level and the local player (with the entity id
     * the server gave it), and adds the player to the level.
     */
    public void handleLogin(int playerId, ResourceKey<Level> dimension, DimensionType dimensionType, int viewDistance) {
        level = new ClientLevel(this, dimension, dimensionType, viewDistance, minecraft.levelRenderer);
        minecraft.level = level;
        if (minecraft.levelRenderer != null) minecraft.levelRenderer.setLevel(level);
        if (minecraft.particleEngine != null) minecraft.particleEngine.setLevel(level);
        LocalPlayer player = new LocalPlayer(minecraft, level, this);
        player.setId(playerId);
        minecraft.player = player;
        minecraft.gameMode = new MultiPlayerGameMode(minecraft, this);
        level.addEntity(player);
        playerInfoMap.put(localGameProfile.getId(), new PlayerInfo(localGameProfile, false));
    }

    /** Hands a packet from the server to its handler here, as the real connection's {@code packet.handle(listener)}. */
    public void handlePacket(Packet<?> packet) {
        try {
            packet.getClass().getMethod("handle", ClientGamePacketListener.class).invoke(packet, this);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            LOGGER.warn("No client handler for {}", packet.getClass().getName());
        }
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    /**
     * Only the local player's entry exists here, added at login, so other players' UUIDs give
     * null. The game fills this map from player-info update packets.
     */
    @Nullable
    public PlayerInfo getPlayerInfo(UUID uuid) {
        return playerInfoMap.get(uuid);
    }

    @Override
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        ClientboundLevelChunkPacketData data = packet.getChunkData();
        // The packet's light data is dropped here; the game queues it for the light engine and
        // then enables light for the chunk.
        level.getChunkSource().replaceWithPacketData(packet.getX(), packet.getZ(), data.getReadBuffer(), data.getHeightmaps(),
                data.getBlockEntitiesTagsConsumer(packet.getX(), packet.getZ()));
    }

    @Override
    public void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
        level.getChunkSource().drop(packet.pos());
    }

    @Override
    public void handleSetChunkCacheCenter(ClientboundSetChunkCacheCenterPacket packet) {
        level.getChunkSource().updateViewCenter(packet.getX(), packet.getZ());
    }

    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        level.setServerVerifiedBlockState(packet.getPos(), packet.getBlockState(), 19);
    }

    /** The client's own copy, made by the entity's type, with the server's id, UUID, position and rotation. */
    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        // This stub sets the fields one by one. The game hands the packet to the entity's
        // recreateFromPacket, which entity classes override. It also builds other players from
        // their player info rather than the type's factory, and plays some entities' spawn sounds.
        Entity entity = packet.getType().create(level);
        if (entity == null) {
            LOGGER.warn("Skipping entity with type {}", packet.getType());
            return;
        }
        entity.setId(packet.getId());
        entity.setUUID(packet.getUUID());
        entity.moveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        entity.setYHeadRot(packet.getYHeadRot());
        entity.setYBodyRot(packet.getYHeadRot());
        entity.setDeltaMovement(packet.getXa(), packet.getYa(), packet.getZa());
        level.addEntity(entity);
    }

    @Override
    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        packet.getEntityIds().forEach(id -> level.removeEntity(id, Entity.RemovalReason.DISCARDED));
    }

    @Override
    public void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
        Entity entity = level.getEntity(packet.getId());
        // The position codec is not synced in this stub; the game calls syncPacketPositionCodec
        // first, even for entities this client controls.
        if (entity != null && !entity.isControlledByLocalInstance()) {
            entity.lerpTo(packet.getX(), packet.getY(), packet.getZ(), packet.getyRot() * 360 / 256.0F,
                    packet.getxRot() * 360 / 256.0F, 3);
            entity.setOnGround(packet.isOnGround());
        }
    }

    @Override
    public void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {
        Entity entity = level.getEntity(packet.getId());
        if (entity != null) entity.lerpMotion(packet.getXa(), packet.getYa(), packet.getZa());
    }

    @Override
    public void handleRotateMob(ClientboundRotateHeadPacket packet) {
        Entity entity = level.getEntity(packet.getEntityId());
        if (entity != null) entity.lerpHeadTo(packet.getYHeadRot() * 360 / 256.0F, 3);
    }

    @Override
    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        Entity entity = level.getEntity(packet.id());
        if (entity != null) entity.getEntityData().assignValues(packet.packedItems());
    }

    @Override
    public void handleSoundEvent(ClientboundSoundPacket packet) {
        level.playSeededSound(minecraft.player, packet.getX(), packet.getY(), packet.getZ(), packet.getSound(), packet.getSource(),
                packet.getVolume(), packet.getPitch(), packet.getSeed());
    }

    @Override
    public void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
        if (packet.getCount() == 0) {
            double speed = packet.getMaxSpeed();
            level.addParticle(packet.getParticle(), packet.isOverrideLimiter(), packet.getX(), packet.getY(), packet.getZ(),
                    speed * packet.getXDist(), speed * packet.getYDist(), speed * packet.getZDist());
            return;
        }
        // A particle that fails to spawn throws out of this handler; the game catches it, logs a
        // warning and stops spawning the rest.
        for (int i = 0; i < packet.getCount(); i++) {
            level.addParticle(packet.getParticle(), packet.isOverrideLimiter(),
                    packet.getX() + random.nextGaussian() * packet.getXDist(),
                    packet.getY() + random.nextGaussian() * packet.getYDist(),
                    packet.getZ() + random.nextGaussian() * packet.getZDist(),
                    random.nextGaussian() * packet.getMaxSpeed(), random.nextGaussian() * packet.getMaxSpeed(),
                    random.nextGaussian() * packet.getMaxSpeed());
        }
    }

    @Override
    public void handleExplosion(ClientboundExplodePacket packet) {
        new Explosion(level, null, packet.getX(), packet.getY(), packet.getZ(), packet.getPower(), packet.getToBlow(),
                packet.getBlockInteraction(), packet.getSmallExplosionParticles(), packet.getLargeExplosionParticles(),
                packet.getExplosionSound()).finalizeExplosion(true);
        if (minecraft.player != null) {
            minecraft.player.setDeltaMovement(minecraft.player.getDeltaMovement()
                    .add(packet.getKnockbackX(), packet.getKnockbackY(), packet.getKnockbackZ()));
        }
    }

    /** System messages go where the player's own messages go: the action bar or the chat, and printed. */
    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        minecraft.player.displayClientMessage(packet.content(), packet.overlay());
    }

    @Override
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        // Every coordinate is taken as absolute here, and all motion is cleared. The game honours
        // the packet's relative-movement flags and keeps motion on the relative axes. After the
        // acceptance it also sends a position-and-rotation packet.
        player.moveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        player.setDeltaMovement(0.0, 0.0, 0.0);
        send(new ServerboundAcceptTeleportationPacket(packet.getId()));
    }

    /** Queued for the server, where the local player's connection handles it. */
    public void send(Packet<?> packet) {
        UUID id = localGameProfile.getId();
        standin.Net.toServer(() -> {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(id);
            if (player != null) player.connection.handlePacket(packet);
        });
    }

    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        openScreen(packet.type(), packet.containerId(), packet.title(), packet.extraData());
    }

    /** NeoForge's way: the menu type's factory reads the extra data, the registered screen shows the menu. */
    private <T extends AbstractContainerMenu> void openScreen(MenuType<T> type, int containerId, Component title, byte[] extraData) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        MenuScreens.getScreenFactory(type).ifPresent(factory -> {
            T menu = type.create(containerId, player.getInventory(),
                    new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(extraData), registryAccess));
            var screen = factory.create(menu, player.getInventory(), title);
            player.containerMenu = menu;
            minecraft.setScreen(screen);
        });
    }

    @Override
    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        AbstractContainerMenu menu = minecraft.player == null ? null : minecraft.player.containerMenu;
        // Only the open menu is updated here; the game also fills the player's inventory menu when
        // the id is 0, even while another menu is open.
        if (menu != null && menu.containerId == packet.containerId()) {
            menu.initializeContents(packet.stateId(), packet.items(), packet.carriedItem());
        }
    }

    @Override
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        AbstractContainerMenu menu = minecraft.player == null ? null : minecraft.player.containerMenu;
        if (menu == null) return;
        // Id -2 (a slot of the player's own inventory) is ignored here, as is id 0 while another
        // menu is open; the game applies both.
        if (packet.containerId() == -1) menu.setCarried(packet.itemStack());
        else if (menu.containerId == packet.containerId()) menu.setItem(packet.slot(), packet.stateId(), packet.itemStack());
    }

    @Override
    public void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
        AbstractContainerMenu menu = minecraft.player == null ? null : minecraft.player.containerMenu;
        if (menu != null && menu.containerId == packet.containerId()) menu.setData(packet.id(), packet.value());
    }

    /** The server closed the menu: the screen goes, nothing is sent back. */
    @Override
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        LocalPlayer player = minecraft.player;
        if (player != null) player.clientSideCloseContainer();
    }

    @Override
    public void handleSetTime(ClientboundSetTimePacket packet) {
        level.setGameTime(packet.gameTime());
        level.setDayTime(packet.dayTime());
    }
}

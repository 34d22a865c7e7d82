// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerPlayer: only what Skyfront uses.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private int requestedViewDistance;
    private boolean disconnected;
    private int containerCounter;
    private ChunkTrackingView chunkTrackingView = ChunkTrackingView.EMPTY;

    /** A player at the level's spawn; it joins the game through {@code PlayerList.placeNewPlayer}. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile, ClientInformation clientInformation) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), gameProfile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        updateOptions(clientInformation);
    }

    public void updateOptions(ClientInformation clientInformation) {
        this.requestedViewDistance = clientInformation.viewDistance();
    }

    public int requestedViewDistance() {
        return requestedViewDistance;
    }

    /** What changes on the server's side of a menu goes to the client's menu. */
    private final ContainerSynchronizer containerSynchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
            connection.send(new ClientboundContainerSetContentPacket(menu.containerId, menu.incrementStateId(), items, carried));
            for (int i = 0; i < data.length; i++) sendDataChange(menu, i, data[i]);
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            connection.send(new ClientboundContainerSetSlotPacket(menu.containerId, menu.incrementStateId(), slot, stack));
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            connection.send(new ClientboundContainerSetSlotPacket(-1, menu.incrementStateId(), -1, stack));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            connection.send(new ClientboundContainerSetDataPacket(menu.containerId, id, value));
        }
    };

    /** From joining on, the inventory's changes go to the client as an opened menu's do. */
    public void initInventoryMenu() {
        inventoryMenu.setSynchronizer(containerSynchronizer);
    }

    /**
     * The level's tick of a player: the open menu sends its changes (and closes when no longer
     * valid); the server does not move the player, its client does (see {@link #doTick()}).
     */
    @Override
    public void tick() {
        // ServerPlayerGameMode is not ticked here, so block-breaking progress does not advance;
        // Minecraft's player tick ticks it.
        if (containerMenu != null) {
            containerMenu.broadcastChanges();
            if (!containerMenu.stillValid(this)) closeContainer();
        }
    }

    /** The player's entity tick, run by its connection's tick. */
    public void doTick() {
        super.tick();
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        // Only the flag is set; Minecraft also ejects passengers and wakes a sleeping player on
        // disconnect.
        this.disconnected = true;
    }

    public ChunkTrackingView getChunkTrackingView() {
        return chunkTrackingView;
    }

    public void setChunkTrackingView(ChunkTrackingView chunkTrackingView) {
        this.chunkTrackingView = chunkTrackingView;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public boolean setGameMode(GameType gameMode) {
        return this.gameMode.changeGameModeForPlayer(gameMode);
    }

    /** Moves the player on the server and tells its client where it is now. */
    public void teleportTo(double x, double y, double z) {
        connection.teleport(x, y, z, getYRot(), getXRot());
    }

    @Override
    public void sendSystemMessage(Component component) {
        sendSystemMessage(component, false);
    }

    public void sendSystemMessage(Component component, boolean overlay) {
        // The message is always sent; Minecraft first checks the client's chat visibility setting.
        connection.send(new ClientboundSystemChatPacket(component, overlay));
    }

    @Override
    public void displayClientMessage(Component component, boolean actionBar) {
        sendSystemMessage(component, actionBar);
    }

    /** Makes the menu here and opens its screen on the client with the extra data written here (NeoForge's way). */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        // A null menu returns silently; Minecraft tells a spectator that the container cannot be
        // opened.
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
        extraDataWriter.accept(buf);
        byte[] extraData = new byte[buf.readableBytes()];
        buf.readBytes(extraData);
        connection.send(new ClientboundOpenScreenPacket(containerCounter, menu.getType(), provider.getDisplayName(), extraData));
        // No PlayerContainerEvent.Open is posted, unlike NeoForge's openMenu.
        containerMenu = menu;
        menu.setSynchronizer(containerSynchronizer);
        return OptionalInt.of(containerCounter);
    }

    /** The server closes the menu: the client's screen closes too. */
    @Override
    public void closeContainer() {
        if (containerMenu != null) connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    /** The menu is closed here (the client closed it, or the server did). */
    public void doCloseContainer() {
        // No PlayerContainerEvent.Close is posted here, unlike NeoForge's doCloseContainer.
        if (containerMenu != null) containerMenu.removed(this);
        super.closeContainer();
    }
}

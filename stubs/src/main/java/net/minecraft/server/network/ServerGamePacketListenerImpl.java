// Stand-in for Minecraft 1.21.1's net.minecraft.server.network.ServerGamePacketListenerImpl: only what Skyfront uses.
package net.minecraft.server.network;

import java.lang.reflect.InvocationTargetException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server end of the in-process connection with the local client ({@link standin.Net} carries
 * the packets). The player stands where its client last said it is: the server does not move it.
 */
public class ServerGamePacketListenerImpl implements ServerPlayerConnection, ServerGamePacketListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerGamePacketListenerImpl.class);
    public ServerPlayer player;
    private final MinecraftServer server;
    private double firstGoodX;
    private double firstGoodY;
    private double firstGoodZ;
    private int awaitingTeleport;
    private boolean awaitingPositionFromClient;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
        resetPosition();
    }

    private void resetPosition() {
        firstGoodX = player.getX();
        firstGoodY = player.getY();
        firstGoodZ = player.getZ();
    }

    @Override
    public ServerPlayer getPlayer() {
        return player;
    }

    /** Queued for the client (when this is the local player) and handled by its ClientPacketListener. */
    @Override
    public void send(Packet<?> packet) {
        standin.Net.toClient(player, () -> {
            ClientPacketListener listener = Minecraft.getInstance().getConnection();
            if (listener != null) listener.handlePacket(packet);
        });
    }

    /** Hands a packet from the client to its handler here, as the real connection's {@code packet.handle(listener)}. */
    public void handlePacket(Packet<?> packet) {
        try {
            packet.getClass().getMethod("handle", ServerGamePacketListener.class).invoke(packet, this);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            LOGGER.warn("No server handler for {}", packet.getClass().getName());
        }
    }

    /** NeoForge: whether the client registered a handler for this payload. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return standin.Net.registered(type);
    }

    /** The connection's tick: the player's own tick, then back where its client put it. */
    public void tick() {
        player.xo = player.getX();
        player.yo = player.getY();
        player.zo = player.getZ();
        player.doTick();
        player.setPos(firstGoodX, firstGoodY, firstGoodZ);
    }

    /** Moves the player and waits for its client to take the new position before accepting its moves again. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        resetPosition();
        if (++awaitingTeleport == Integer.MAX_VALUE) awaitingTeleport = 0;
        awaitingPositionFromClient = true;
        send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot, awaitingTeleport));
    }

    @Override
    public void handleAcceptTeleportPacket(ServerboundAcceptTeleportationPacket packet) {
        // Minecraft also moves the player to the awaited position and disconnects a client that
        // confirms when nothing is awaited; this stub only clears the flag and ignores a wrong id.
        if (awaitingPositionFromClient && packet.getId() == awaitingTeleport) awaitingPositionFromClient = false;
    }

    @Override
    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        AbstractContainerMenu menu = player.containerMenu;
        // Unlike Minecraft, spectators are not refused here.
        if (menu != null && menu.containerId == packet.containerId() && menu.stillValid(player)
                && menu.clickMenuButton(player, packet.buttonId())) {
            menu.broadcastChanges();
        }
    }

    @Override
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        AbstractContainerMenu menu = player.containerMenu;
        // Unlike Minecraft, this stub does not refuse spectators, check that the slot index is
        // valid, or compare the packet's state id to resend the whole menu on a mismatch.
        if (menu == null || menu.containerId != packet.containerId()) return;
        if (!menu.stillValid(player)) return;
        menu.clicked(packet.slotNum(), packet.buttonNum(), packet.clickType(), player);
        menu.broadcastChanges();
    }

    @Override
    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        if (player.containerMenu != null && player.containerMenu.containerId == packet.containerId()) player.doCloseContainer();
    }

    /** The client used the item in a hand on the air: the server's game mode uses it too. */
    @Override
    public void handleUseItem(ServerboundUseItemPacket packet) {
        ItemStack stack = player.getItemInHand(packet.getHand());
        if (stack.isEmpty()) return;
        InteractionResult result = player.gameMode.useItem(player, player.serverLevel(), stack, packet.getHand());
        if (result.shouldSwing()) player.swing(packet.getHand());
    }
}

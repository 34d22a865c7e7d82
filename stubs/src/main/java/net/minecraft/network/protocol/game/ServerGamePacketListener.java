// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ServerGamePacketListener: only what Skyfront uses.
package net.minecraft.network.protocol.game;

/** The server's handlers of the vanilla game packets the stand-in client sends. */
public interface ServerGamePacketListener {
    void handleAcceptTeleportPacket(ServerboundAcceptTeleportationPacket packet);

    void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet);

    void handleContainerClick(ServerboundContainerClickPacket packet);

    void handleContainerClose(ServerboundContainerClosePacket packet);

    void handleUseItem(ServerboundUseItemPacket packet);
}

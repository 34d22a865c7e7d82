// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ServerboundUseItemPacket: only what Skyfront uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/** A right click on the air with the item in a hand; the rotation already reached the server with the moves. */
public class ServerboundUseItemPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;

    /**
     * Sequence and rotation are dropped; the game's packet stores and exposes them.
     */
    public ServerboundUseItemPacket(InteractionHand hand, int sequence, float yRot, float xRot) {
        this.hand = hand;
    }

    public void handle(ServerGamePacketListener handler) {
        handler.handleUseItem(this);
    }

    public InteractionHand getHand() {
        return hand;
    }
}

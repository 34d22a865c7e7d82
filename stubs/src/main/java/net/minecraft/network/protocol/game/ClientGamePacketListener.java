// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientGamePacketListener: only what Skyfront uses.
package net.minecraft.network.protocol.game;

/** The client's handlers of the vanilla game packets the stand-in server sends. */
public interface ClientGamePacketListener {
    /**
     * Only these handlers exist; Minecraft's listener declares many more and extends further
     * listener interfaces.
     */
    void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet);

    void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet);

    void handleSetChunkCacheCenter(ClientboundSetChunkCacheCenterPacket packet);

    void handleBlockUpdate(ClientboundBlockUpdatePacket packet);

    void handleAddEntity(ClientboundAddEntityPacket packet);

    void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet);

    void handleTeleportEntity(ClientboundTeleportEntityPacket packet);

    void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet);

    void handleRotateMob(ClientboundRotateHeadPacket packet);

    void handleSetEntityData(ClientboundSetEntityDataPacket packet);

    void handleSoundEvent(ClientboundSoundPacket packet);

    void handleParticleEvent(ClientboundLevelParticlesPacket packet);

    void handleExplosion(ClientboundExplodePacket packet);

    void handleSystemChat(ClientboundSystemChatPacket packet);

    void handleMovePlayer(ClientboundPlayerPositionPacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleSetTime(ClientboundSetTimePacket packet);

    void handleContainerContent(ClientboundContainerSetContentPacket packet);

    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);

    void handleContainerSetData(ClientboundContainerSetDataPacket packet);

    void handleContainerClose(ClientboundContainerClosePacket packet);
}

// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.AbstractClientPlayer: only what Skyfront uses.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(ClientLevel clientLevel, GameProfile gameProfile) {
        super(clientLevel, clientLevel.getSharedSpawnPos(), clientLevel.getSharedSpawnAngle(), gameProfile);
    }

    /** Game mode as the server's abilities show it: spectators are invulnerable flyers that may not build. */
    @Override
    public boolean isSpectator() {
        return getAbilities().invulnerable && getAbilities().mayfly && !getAbilities().mayBuild;
    }

    /**
     * The game reads both modes from the player-list entry, not from abilities.
     */
    @Override
    public boolean isCreative() { return getAbilities().instabuild; }
}

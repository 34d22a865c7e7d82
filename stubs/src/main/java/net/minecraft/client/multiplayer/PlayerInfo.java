// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.PlayerInfo: only what Skyfront uses.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/** A player in the client's player list, with the latency the server reports (nothing, in one process). */
public class PlayerInfo {
    private final GameProfile profile;
    private int latency;

    public PlayerInfo(GameProfile profile, boolean enforceSecureChat) {
        this.profile = profile;
    }

    /**
     * Never set in this stub, so always 0.
     */
    public int getLatency() {
        return latency;
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.GameType: only what Skyfront uses.
package net.minecraft.world.level;

public enum GameType {
    /**
     * The game's ADVENTURE mode is absent here.
     */
    SURVIVAL, CREATIVE, SPECTATOR;

    public boolean isCreative() {
        return this == CREATIVE;
    }
}

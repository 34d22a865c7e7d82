// Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.SynchedEntityData: only what Skyfront uses.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder {}
}

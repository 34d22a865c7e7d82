// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.HitResult: only what Skyfront uses.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public abstract HitResult.Type getType();

    public Vec3 getLocation() {
        return location;
    }

    public static enum Type { MISS, BLOCK, ENTITY }
}

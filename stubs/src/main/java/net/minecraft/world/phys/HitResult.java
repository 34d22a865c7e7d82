// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.HitResult: only what Skyfront uses.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public double distanceTo(Entity entity) {
        double dx = location.x - entity.getX(), dy = location.y - entity.getY(), dz = location.z - entity.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public abstract HitResult.Type getType();

    public Vec3 getLocation() {
        return location;
    }

    public static enum Type { MISS, BLOCK, ENTITY }
}

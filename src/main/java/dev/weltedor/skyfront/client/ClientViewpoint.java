package dev.weltedor.skyfront.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Where "the player" is for client-side visual culling: the camera entity if there is one, otherwise
 * the player. Returns {@link Vec3#ZERO} when there's no camera or player.
 */
public final class ClientViewpoint {

    public static Vec3 position() {
        Minecraft minecraft = Minecraft.getInstance();
        Entity camera = minecraft.getCameraEntity();
        // While spectating, the camera entity differs from the player, and culling follows the
        // camera.
        if (camera != null) {
            return camera.position();
        }
        // Vec3.ZERO makes distances measure from the world origin.
        return minecraft.player != null ? minecraft.player.position() : Vec3.ZERO;
    }

    private ClientViewpoint() {
    }
}

/*
 * Hooks client entity removal and addition so DroneControl can keep a piloted drone on the client.
 * Removals of protected ids are deferred and cancelled. Each addEntity call is bracketed by a
 * begin call before vanilla runs and a finish call after it.
 */
package dev.weltedor.skyfront.drone.mixin;

import dev.weltedor.skyfront.drone.client.DroneControl;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public class ClientLevelDroneMixin {
    /**
     * Injected at HEAD so a protected entity is never removed here; DroneControl keeps the id and
     * reason for later.
     */
    @Inject(method = "removeEntity", at = @At("HEAD"), cancellable = true)
    private void skyfront$keepPilotedDrone(final int entityId, final Entity.RemovalReason reason, final CallbackInfo ci) {
        if (DroneControl.isProtectedEntity(entityId)) {
            DroneControl.deferRemoval(entityId, reason);
            ci.cancel();
        }
    }

    /**
     * Paired with the TAIL hook below, so DroneControl sees both the start and the end of each
     * add.
     */
    @Inject(method = "addEntity", at = @At("HEAD"))
    private void skyfront$beginTrackerReplacement(final Entity entity, final CallbackInfo ci) {
        DroneControl.beginTrackerReplacement(entity);
    }

    @Inject(method = "addEntity", at = @At("TAIL"))
    private void skyfront$finishTrackerReplacement(final Entity entity, final CallbackInfo ci) {
        DroneControl.finishTrackerReplacement(entity);
    }
}

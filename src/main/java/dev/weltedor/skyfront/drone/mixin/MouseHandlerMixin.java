/*
 * Sends mouse input to DroneControl while it holds the screen. A left press becomes the drone
 * release button, and in the FPV static view the right button ends a held picture. Mouse movement
 * steers the drone instead of turning the player. When DroneControl does not hold the screen,
 * vanilla handling runs as usual.
 */
package dev.weltedor.skyfront.drone.mixin;

import dev.weltedor.skyfront.drone.client.DroneControl;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class MouseHandlerMixin {
    /**
     * GLFW codes: button 0 is left, button 1 is right, and action 1 is a press.
     */
    private static final int LEFT_BUTTON = 0;
    private static final int RIGHT_BUTTON = 1;
    private static final int PRESSED = 1;

    @Shadow
    private double accumulatedDX;
    @Shadow
    private double accumulatedDY;

    @Inject(method = "onPress(JIII)V", at = @At("HEAD"), cancellable = true)
    private void skyfront$droneMouseButton(
            final long windowPointer, final int button, final int action, final int modifiers, final CallbackInfo ci) {
        // Any left action that is not a press clears the release flag, even when the drone does
        // not hold the screen, so the flag cannot stay set.
        if (button == LEFT_BUTTON && action != PRESSED) {
            DroneControl.setReleaseButton(false);
        }
        if (action != PRESSED || !DroneControl.holdsTheScreen()) {
            return;
        }
        // Presses on another window, or while a screen is open, go to vanilla.
        if (windowPointer != Minecraft.getInstance().getWindow().getWindow() || Minecraft.getInstance().screen != null) {
            return; // another window or an open screen keeps the click
        }
        // In the static view every press is swallowed, and only the right button has an effect.
        if (DroneControl.isFpvStatic()) {
            if (button == RIGHT_BUTTON) {
                DroneControl.endHeldPicture();
            }
            ci.cancel();
            return;
        }
        if (button != LEFT_BUTTON) {
            return;
        }
        // A left press sets the flag and is cancelled, so vanilla never sees the click.
        DroneControl.setReleaseButton(true);
        ci.cancel();
    }

    @Inject(method = "turnPlayer(D)V", at = @At("HEAD"), cancellable = true)
    private void skyfront$steerDrone(final double movementTime, final CallbackInfo ci) {
        if (!DroneControl.holdsTheScreen()) {
            return;
        }
        if (!DroneControl.isActive()) {
            ci.cancel(); // drone not active: mouse movement turns nothing
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Uses vanilla's cubic sensitivity curve; for example, sensitivity 0.5 gives 0.5*0.6+0.2 =
        // 0.5, and scale = 0.5³*8*0.15 = 0.15.
        double sensitivity = minecraft.options.sensitivity().get() * 0.6 + 0.2;
        double scale = sensitivity * sensitivity * sensitivity * 8.0 * 0.15;
        double invertY = minecraft.options.invertYMouse().get() ? -1.0 : 1.0;
        // Passes both the scaled deltas and the raw accumulated deltas, each with Y flipped when
        // the invert option is on, along with the frame time.
        DroneControl.steer(
                accumulatedDX * scale,
                accumulatedDY * scale * invertY,
                accumulatedDX,
                accumulatedDY * invertY,
                movementTime);
        ci.cancel(); // vanilla would turn the player instead
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.Input: only what Skyfront uses.
package net.minecraft.client.player;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    /** Reads the movement keys; the plain input has none (KeyboardInput reads the options' keys). */
    public void tick(boolean isSneaking, float sneakingSpeedMultiplier) {}
}

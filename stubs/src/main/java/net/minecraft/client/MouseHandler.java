// Stand-in for Minecraft 1.21.1's net.minecraft.client.MouseHandler: only what Skyfront uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The real mouse logic fed by hand: no GLFW, so the start calls {@link #onPress}, {@link #onScroll} and
 * {@link #onMove} (private in the real class, public here so input can be fed) with window handle 0.
 */
public class MouseHandler {
    private final Minecraft minecraft;
    private boolean isLeftPressed;
    private boolean isMiddlePressed;
    private boolean isRightPressed;
    private double xpos;
    private double ypos;
    private int activeButton = -1;
    private boolean ignoreFirstMove = true;
    private double accumulatedDX;
    private double accumulatedDY;
    private double accumulatedScrollX;
    private double accumulatedScrollY;
    private double lastHandleMovementTime = Double.MIN_VALUE;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Unlike the real handler, no NeoForge mouse button events are posted here, so listeners for
     * them never see a click.
     */
    public void onPress(long windowPointer, int button, int action, int modifiers) {
        if (windowPointer != minecraft.getWindow().getWindow()) {
            return;
        }
        boolean pressed = action == 1;
        if (pressed) {
            activeButton = button;
        } else if (activeButton != -1) {
            activeButton = -1;
        }
        boolean handled = false;
        Screen screen = minecraft.screen;
        if (screen == null) {
            if (!mouseGrabbed && pressed) {
                grabMouse();
            }
        } else {
            double x = xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
            double y = ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
            handled = pressed ? screen.mouseClicked(x, y, button) : screen.mouseReleased(x, y, button);
        }
        if (!handled && minecraft.screen == null) {
            if (button == 0) {
                isLeftPressed = pressed;
            } else if (button == 2) {
                isMiddlePressed = pressed;
            } else if (button == 1) {
                isRightPressed = pressed;
            }
            KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), pressed);
            if (pressed) {
                KeyMapping.click(InputConstants.Type.MOUSE.getOrCreate(button));
            }
        }
    }

    public void onScroll(long windowPointer, double xOffset, double yOffset) {
        if (windowPointer != minecraft.getWindow().getWindow()) {
            return;
        }
        if (minecraft.screen != null) {
            double x = xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
            double y = ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
            minecraft.screen.mouseScrolled(x, y, xOffset, yOffset);
        } else if (minecraft.player != null) {
            if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(xOffset, yOffset, xpos, ypos,
                    isLeftPressed, isMiddlePressed, isRightPressed)).isCanceled()) {
                return;
            }
            // The real game turns the whole scroll steps into a change of the selected hotbar
            // slot; here they are only stripped off below, so only the fraction is kept and the
            // selected slot never changes.
            if (accumulatedScrollX != 0.0 && Math.signum(xOffset) != Math.signum(accumulatedScrollX)) {
                accumulatedScrollX = 0.0;
            }
            if (accumulatedScrollY != 0.0 && Math.signum(yOffset) != Math.signum(accumulatedScrollY)) {
                accumulatedScrollY = 0.0;
            }
            accumulatedScrollX += xOffset;
            accumulatedScrollY += yOffset;
            accumulatedScrollX -= (int) accumulatedScrollX;
            accumulatedScrollY -= (int) accumulatedScrollY;
        }
    }

    public void onMove(long windowPointer, double xpos, double ypos) {
        if (windowPointer != minecraft.getWindow().getWindow()) {
            return;
        }
        if (ignoreFirstMove) {
            this.xpos = xpos;
            this.ypos = ypos;
            ignoreFirstMove = false;
            return;
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            double scaleX = (double) minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
            double scaleY = (double) minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
            double x = xpos * scaleX;
            double y = ypos * scaleY;
            screen.mouseMoved(x, y);
            if (activeButton != -1) {
                screen.mouseDragged(x, y, activeButton, (xpos - this.xpos) * scaleX, (ypos - this.ypos) * scaleY);
            }
        }
        if (isMouseGrabbed()) {
            accumulatedDX += xpos - this.xpos;
            accumulatedDY += ypos - this.ypos;
        }
        this.xpos = xpos;
        this.ypos = ypos;
    }

    /** Turns the player by the movement gathered since the last call (the real game does this every frame). */
    public void handleAccumulatedMovement() {
        // Timed with System.nanoTime rather than the window's GLFW clock, as the real handler is.
        double now = System.nanoTime() / 1.0E9;
        double movementTime = now - lastHandleMovementTime;
        lastHandleMovementTime = now;
        if (isMouseGrabbed() && minecraft.player != null) {
            turnPlayer(movementTime);
        }
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
    }

    private void turnPlayer(double movementTime) {
        // Only sensitivity and inverted Y apply here; the real method also handles smooth camera
        // and spyglass scoping.
        double sensitivity = minecraft.options.sensitivity().get() * 0.6F + 0.2F;
        double scale = sensitivity * sensitivity * sensitivity * 8.0;
        double dx = accumulatedDX * scale;
        double dy = accumulatedDY * scale;
        int invert = minecraft.options.invertYMouse().get() ? -1 : 1;
        minecraft.player.turn(dx, dy * invert);
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        if (!mouseGrabbed) {
            mouseGrabbed = true;
            xpos = minecraft.getWindow().getScreenWidth() / 2.0;
            ypos = minecraft.getWindow().getScreenHeight() / 2.0;
            // Only these fields change; the real method also hides and captures the cursor in the
            // window.
            minecraft.setScreen(null);
            ignoreFirstMove = true;
        }
    }

    public void releaseMouse() {
        if (mouseGrabbed) {
            mouseGrabbed = false;
            xpos = minecraft.getWindow().getScreenWidth() / 2.0;
            ypos = minecraft.getWindow().getScreenHeight() / 2.0;
        }
    }
}

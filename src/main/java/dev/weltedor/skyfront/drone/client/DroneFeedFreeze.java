package dev.weltedor.skyfront.drone.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import dev.weltedor.skyfront.drone.DroneMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the last image of the camera feed on screen while the signal is lost, or while
 * the picture is held over a takeover.
 */
@OnlyIn(Dist.CLIENT)
public final class DroneFeedFreeze {
    /**
     * Both textures are registered together in captureIfRequested and released together in
     * release.
     */
    private static final ResourceLocation FROZEN_FRAME = DroneMod.id("frozen_feed");
    private static final ResourceLocation GREY_FRAME = DroneMod.id("frozen_feed_grey");

    private static boolean captureRequested;
    private static boolean frameReady;
    /** Set when the hold is a takeover rather than a failure. */
    private static boolean heldForFpv;
    private static int frameWidth;
    private static int frameHeight;

    /** The telemetry reading kept with the frozen frame. */
    @Nullable
    private static DroneTelemetry frozenTelemetry;

    /** A copy of the last frame that had the drone's feed on it. */
    @Nullable
    private static RenderTarget lastFrame;
    /** Whether {@link #lastFrame} holds a usable copy. */
    private static boolean lastFrameTaken;
    /** The next capture asks for the copy rather than the live screen. */
    private static boolean fromFrameBefore;

    /** Counts frames, so a frame is never copied twice. */
    private static long frameCount;

    /** Arms a capture of the next frame, keeping the given reading with it. */
    public static void arm(@Nullable DroneTelemetry lastReading) {
        // This is a failure capture: heldForFpv is false, so the capture is dropped if the signal
        // loss has already run too long.
        frozenTelemetry = lastReading;
        captureRequested = true;
        frameReady = false;
        heldForFpv = false;
        fromFrameBefore = false;
    }

    /** Arms a capture that is held over the screen without a signal loss. */
    public static void armHold() {
        // No reading is kept for a hold, and frozenTelemetry returns null until the next arm.
        frozenTelemetry = null;
        captureRequested = true;
        frameReady = false;
        heldForFpv = true;
        fromFrameBefore = false;
    }

    /** The frame most recently copied. */
    private static long copiedFrame = -1;

    /** Marks a new frame. */
    public static void newFrame() {
        // keepFrame copies at most once per value, so this must run once per rendered frame for
        // the copy to follow the feed.
        frameCount++;
    }

    /** The next capture takes the drone's own last frame rather than what is on screen now. */
    public static void useFrameBefore() {
        fromFrameBefore = true;
    }

    /** Keeps a copy of this frame while a live drone feed is on it. */
    private static void keepFrame() {
        // Copying stops once the picture is held or the signal is lost, so the copy stays on the
        // last live frame.
        if (!DroneControl.isActive() || DroneControl.isPictureHeld() || DroneSignalLoss.isActive()) {
            return;
        }
        if (copiedFrame == frameCount) {
            return;
        }
        copiedFrame = frameCount;
        var main = Minecraft.getInstance().getMainRenderTarget();
        // The copy follows the main target's size.
        if (lastFrame == null || lastFrame.width != main.width || lastFrame.height != main.height) {
            // The old buffers are freed before they are replaced. A fresh copy is unusable until
            // the blit below succeeds.
            if (lastFrame != null) {
                lastFrame.destroyBuffers();
            }
            lastFrame = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
            lastFrameTaken = false;
        }
        // Colour only, read from the main target and drawn into the copy.
        GlStateManager._glBindFramebuffer(36008, main.frameBufferId);
        GlStateManager._glBindFramebuffer(36009, lastFrame.frameBufferId);
        GlStateManager._glBlitFrameBuffer(0, 0, main.width, main.height,
                0, 0, lastFrame.width, lastFrame.height,
                16384, 9728);
        // The blit leaves the copy bound for drawing. Rebinding the main target keeps later
        // rendering on screen.
        main.bindWrite(false);
        lastFrameTaken = true;
    }

    /** The reading captured with the frame, for telemetry that keeps drawing after the cut. */
    @Nullable
    public static DroneTelemetry frozenTelemetry() {
        return frozenTelemetry;
    }

    public static boolean isFrameReady() {
        return frameReady;
    }

    /**
     * Drops the held state. The textures are only released if a frame was registered, and a
     * pending capture request is cleared too.
     */
    public static void release() {
        // Clearing the request stops a pending capture from firing after the freeze has ended.
        captureRequested = false;
        frozenTelemetry = null;
        heldForFpv = false;
        // The buffer is kept, but its copy no longer counts.
        lastFrameTaken = false;
        fromFrameBefore = false;
        if (frameReady) {
            frameReady = false;
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.getTextureManager().release(FROZEN_FRAME);
            minecraft.getTextureManager().release(GREY_FRAME);
        }
    }

    /**
     * Takes the requested capture, or otherwise keeps a copy of the current frame. Errors
     * are logged and the capture is dropped.
     */
    public static void captureIfRequested() {
        if (!captureRequested) {
            keepFrame();
            return;
        }
        // This is cleared first, so a skipped or failed capture is not retried on the next frame.
        captureRequested = false;
        // A held picture is always captured; a loss capture is skipped once it is too late.
        if (!heldForFpv && DroneSignalLoss.elapsed() > 12) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        try {
            // Falls back to the live screen when no valid copy exists, as after a resize or a
            // release.
            boolean fromBefore = fromFrameBefore && lastFrame != null && lastFrameTaken;
            fromFrameBefore = false;
            NativeImage colour = Screenshot.takeScreenshot(
                    fromBefore ? lastFrame : minecraft.getMainRenderTarget());
            NativeImage grey = desaturate(colour);
            // The image size sets the UVs in blitFrame, so the whole capture is stretched over the
            // GUI.
            frameWidth = colour.getWidth();
            frameHeight = colour.getHeight();
            // Both ids are fixed, so each capture takes the place of the previous one.
            minecraft.getTextureManager().register(FROZEN_FRAME, new DynamicTexture(colour));
            minecraft.getTextureManager().register(GREY_FRAME, new DynamicTexture(grey));
            frameReady = true;
        } catch (Exception exception) {
            DroneMod.LOGGER.error("Could not capture the drone feed's last frame", exception);
        }
    }

    /**
     * Draws the frozen frame over the world, colour or grey according to the signal loss
     * state. A no-op outside a freeze, so it can sit unconditionally in the HUD.
     */
    public static void render(GuiGraphics graphics) {
        if (!DroneSignalLoss.isActive() || !frameReady) {
            return;
        }
        // The colour frame is shown until the loss state blanks, then the grey copy of the same
        // frame.
        ResourceLocation frame = DroneSignalLoss.isBlanked() ? GREY_FRAME : FROZEN_FRAME;
        blitFrame(graphics, frame);
    }

    /** Draws the held picture during a takeover hold. */
    public static void renderHold(GuiGraphics graphics) {
        if (!heldForFpv || !frameReady) {
            return;
        }
        blitFrame(graphics, FROZEN_FRAME);
    }

    private static void blitFrame(GuiGraphics graphics, ResourceLocation frame) {
        // The full frameWidth by frameHeight texture is scaled to the GUI size, whatever the
        // window's aspect.
        graphics.blit(frame, 0, 0, graphics.guiWidth(), graphics.guiHeight(),
                0.0F, 0.0F, frameWidth, frameHeight, frameWidth, frameHeight);
    }

    /** Rec. 601 luma; the alpha is kept from the source. */
    private static NativeImage desaturate(NativeImage source) {
        NativeImage grey = new NativeImage(source.getWidth(), source.getHeight(), false);
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                int abgr = source.getPixelRGBA(x, y);
                // The weights sum to 1 and the cast truncates. Pure red (255, 0, 0) gives 76.245,
                // which is stored as 76.
                int luma = (int) (0.299 * FastColor.ABGR32.red(abgr)
                        + 0.587 * FastColor.ABGR32.green(abgr)
                        + 0.114 * FastColor.ABGR32.blue(abgr));
                grey.setPixelRGBA(x, y, FastColor.ABGR32.color(
                        FastColor.ABGR32.alpha(abgr), luma, luma, luma));
            }
        }
        return grey;
    }

    private DroneFeedFreeze() {
    }
}

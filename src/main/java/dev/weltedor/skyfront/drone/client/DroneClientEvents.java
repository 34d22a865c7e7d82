package dev.weltedor.skyfront.drone.client;

import dev.weltedor.skyfront.drone.DroneTuning;
import dev.weltedor.skyfront.drone.RateModeFlight;
import dev.weltedor.skyfront.drone.client.radio.RadioInput;
import dev.weltedor.skyfront.drone.client.radio.RadioSettingsScreen;
import dev.weltedor.skyfront.drone.client.render.DigitalFeedPass;
import dev.weltedor.skyfront.drone.client.render.FpvCockpitView;
import dev.weltedor.skyfront.drone.client.render.IrisCompat;
import dev.weltedor.skyfront.drone.client.render.ThermalHeatRenderer;
import dev.weltedor.skyfront.drone.client.render.ThermalPackPass;
import dev.weltedor.skyfront.drone.client.render.ThermalScreenPass;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.InterceptorDroneEntity;

import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.Input;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Client dist only, so these handlers are never registered on a dedicated server.
 */
@EventBusSubscriber(modid = "skyfront", value = Dist.CLIENT)
public final class DroneClientEvents {
    
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Reading a key mapping always consumes its presses; only act on them while piloting.
        boolean piloting = DroneControl.isActive();
        // Each loop drains every queued press, so presses made while not piloting are dropped
        // instead of firing once piloting starts.
        while (DroneKeys.ARM.consumeClick()) {
            if (piloting) {
                DroneControl.toggleArm();
            }
        }
        while (DroneKeys.THERMAL.consumeClick()) {
            if (piloting) {
                DroneControl.toggleThermal();
            }
        }
        while (DroneKeys.SELF_DESTRUCT.consumeClick()) {
            if (piloting) {
                DroneControl.selfDestruct();
            }
        }
        // The radio settings open from anywhere, but never on top of another open screen.
        while (DroneKeys.RADIO_SETTINGS.consumeClick()) {
            Minecraft client = Minecraft.getInstance();
            // A press while another screen is open is consumed and lost.
            if (client.screen == null) {
                client.setScreen(new RadioSettingsScreen(null));
            }
        }
        // This runs after the key handling, so this tick already sees the toggles.
        DroneControl.tick();
    }
    
    /** A fresh render frame: re-arms the freeze capture and, while flying, samples the radio. */
    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        // Re-arms the capture before this frame's GUI pass, where a requested capture is taken.
        DroneFeedFreeze.newFrame();
        // The sticks are sampled every render frame, not every tick.
        if (DroneControl.isActive()) {
            RadioInput.sampleFrame();
            DroneControl.radioFrame();
        }
    }
    
    /** Swallows the drop key while the drone holds the screen, and keeps first person while flying. */
    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        // Drained at the start of the tick, before the vanilla key handling can read a drop press.
        if (DroneControl.holdsTheScreen()) {
            Minecraft client = Minecraft.getInstance();
            while (client.options.keyDrop.consumeClick()) {
                // swallowed: no item drops while the drone holds the screen
            }
        }
        if (!DroneControl.isActive()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        while (client.options.keyTogglePerspective.consumeClick()) {
            // Swallow the press rather than only correcting it after the vanilla camera cycle.
        }
        // This also covers a third-person view already set when the flight started.
        if (client.options.getCameraType() != CameraType.FIRST_PERSON) {
            client.options.setCameraType(CameraType.FIRST_PERSON);
        }
    }
    
    /** While the drone holds the screen, chat and inventory screens are not opened. */
    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (!DroneControl.holdsTheScreen()) {
            return;
        }
        Screen next = event.getNewScreen();
        // Only these three are blocked; other screens, such as the pause menu, still open.
        if (next instanceof ChatScreen || next instanceof InventoryScreen || next instanceof CreativeModeInventoryScreen) {
            event.setCanceled(true);
        }
    }
    
    /** Stops the player's movement input while the drone holds the screen. */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!DroneControl.holdsTheScreen()) {
            return;
        }
        Input input = event.getInput();
        // Every field is cleared, so the player neither walks, jumps nor sneaks while piloting.
        input.forwardImpulse = 0.0F;
        input.leftImpulse = 0.0F;
        input.up = false;
        input.down = false;
        input.left = false;
        input.right = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }
    
    /** While the drone holds the screen, attack and use clicks never reach the world; a use click ends the held picture
     * or requests the flight to stop. */
    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (!DroneControl.holdsTheScreen()) {
            return;
        }
        // Cancelling stops the vanilla action, and turning the swing off keeps the arm still as
        // well.
        event.setSwingHand(false);
        event.setCanceled(true);
        // During the held picture a use click only ends it; attack clicks do nothing and no stop
        // is requested.
        if (DroneControl.isFpvStatic()) {
            // a use click ends the held picture
            if (event.isUseItem()) {
                DroneControl.endHeldPicture();
            }
            return;
        }
        if (event.isUseItem()) {
            DroneControl.requestStop();
        }
    }
    
    /** The wheel tilts the camera on a drone without zoom and zooms otherwise; the hotbar does not scroll while flying. */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        if (!DroneControl.isActive()) {
            return;
        }
        DroneEntity drone = DroneControl.drone();
        // With no drone, the wheel falls through to zoom.
        if (drone != null && !drone.hasCameraZoom()) {
            DroneControl.scrollCameraPitch(event.getScrollDeltaY());
        } else {
            DroneControl.addZoom(event.getScrollDeltaY());
        }
        // Cancelled on either branch, so the hotbar never scrolls while flying.
        event.setCanceled(true);
    }
    
    /** Locks the view angles to the drone every frame while flying. */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        DroneEntity drone = DroneControl.drone();
        if (drone == null) {
            return;
        }
        float partial = (float) event.getPartialTick();
        // A piloted interceptor sets yaw, pitch and roll from its camera; every other case sets
        // only the roll.
        if (DroneControl.onSticks() && drone instanceof InterceptorDroneEntity interceptor) {
            float[] angles = interceptor.cameraAngles(partial, DroneControl.cameraTilt());
            event.setYaw(angles[0]);
            event.setPitch(angles[1]);
            event.setRoll(angles[2]);
        } else {
            // Otherwise the view rolls by a share of the body's bank.
            float bank = drone.bodyRoll(partial);
            // A zero bank leaves the roll as computed.
            if (bank != 0.0F) {
                // Half the rolled bank: if cameraRoll gives 30 degrees, the view rolls 15.
                event.setRoll(RateModeFlight.cameraRoll(bank) * CAMERA_ROLL_SHARE);
            }
        }
    }
    
    /** The share of the body's bank the camera rolls by. */
    private static final float CAMERA_ROLL_SHARE = 0.5F;
    
    /** Divides the FOV by the drone's zoom while flying. */
    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (DroneControl.isActive()) {
            double zoom = DroneControl.zoom();
            // The zoom eases only in the configured-FOV pass. Other passes divide by the zoom as
            // it stood, without easing or the CAMERA factor.
            if (event.usedConfiguredFov()) {
                DroneControl.easeZoom();
                zoom = DroneControl.zoom();
                DroneEntity drone = DroneControl.drone();
                if (drone != null && drone.osdStyle() == DroneEntity.Osd.CAMERA) {
                    // The CAMERA style narrows the view further: at zoom 1 a 70 degree FOV becomes
                    // about 63.6.
                    zoom *= 1.1F;
                }
            }
            event.setFOV(event.getFOV() / zoom);
        }
    }
    
    /** The player's hand is not drawn while the drone holds the screen. */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (DroneControl.holdsTheScreen()) {
            event.setCanceled(true);
        }
    }
    
    /** The camera OSD. */
    private static final DroneOsd CAMERA_OSD = new DroneOsd();
    
    /** The Betaflight OSD, likewise. */
    private static final BetaflightOsd FPV_OSD = new BetaflightOsd();
    
    /** Paints the feed passes before the GUI is drawn. */
    @SubscribeEvent
    public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        FpvCockpitView.render(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        // Under an Iris shader pack the thermal view is drawn from the captured pass here.
        if (DroneControl.isActive() && IrisCompat.shaderPackInUse()) {
            ThermalPackPass.render(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }
        
        DigitalFeedPass.render();
    }
    
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // The OSDs are drawn while flying and over the held picture after signal loss.
        if (!DroneControl.isActive() && !DroneControl.isFpvStatic()) {
            return;
        }
        // The Betaflight layer draws after the camera OSD, so its output lands on top.
        CAMERA_OSD.render(event.getGuiGraphics(), event.getPartialTick());
        FPV_OSD.render(event.getGuiGraphics(), event.getPartialTick());
    }
    
    /** The vanilla HUD layers hidden while flying. */
    private static final Set<ResourceLocation> HIDDEN_WHILE_FLYING = Set.of(VanillaGuiLayers.CROSSHAIR,
            VanillaGuiLayers.HOTBAR, VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.EXPERIENCE_LEVEL,
            VanillaGuiLayers.JUMP_METER, VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.ARMOR_LEVEL,
            VanillaGuiLayers.FOOD_LEVEL, VanillaGuiLayers.AIR_LEVEL, VanillaGuiLayers.SELECTED_ITEM_NAME,
            VanillaGuiLayers.TAB_LIST, VanillaGuiLayers.SCOREBOARD_SIDEBAR);
    
    /** While flying or showing the held picture, the vanilla HUD layers are not drawn. */
    @SubscribeEvent
    public static void onRenderGuiLayer(RenderGuiLayerEvent.Pre event) {
        // Only the listed layers are hidden; chat and other layers still draw.
        if ((DroneControl.isActive() || DroneControl.isFpvStatic()) && HIDDEN_WHILE_FLYING.contains(event.getName())) {
            event.setCanceled(true);
        }
    }
    
    /** The thermal view after the weather stage: captured for the shader pack pass under Iris, drawn directly otherwise. */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Both branches run only at AFTER_WEATHER; every other stage is ignored.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER && IrisCompat.shaderPackInUse()) {
            ThermalPackPass.capture(event);
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            ThermalHeatRenderer.render(event.getPoseStack(), event.getCamera(), partial);
            ThermalScreenPass.render(partial);
        }
    }
    
    /** Starts the motor sound of each drone with one that joins the client world. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Client-side joins only, so the server-side copy never starts a sound.
        if (event.getLevel().isClientSide && event.getEntity() instanceof DroneEntity drone && drone.hasEngineSound()) {
            DroneMotorLoop.start(drone);
        }
    }
    
    /** Logging out stops the flight, clears the tuning table and stops the motor sounds. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // All three run on every logout, whether or not a flight was active.
        DroneControl.stop();
        DroneTuning.clear();
        DroneMotorLoop.clear();
    }
    
    private DroneClientEvents() {
    }
}

package dev.weltedor.skyfront.drone.client;

import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.DroneTuning;
import dev.weltedor.skyfront.drone.GrenadeAttachments;
import dev.weltedor.skyfront.drone.RateModeFlight;
import dev.weltedor.skyfront.drone.client.radio.MavicPad;
import dev.weltedor.skyfront.drone.client.radio.RadioInput;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.DroneFlightState;
import dev.weltedor.skyfront.drone.entity.InterceptorDroneEntity;
import dev.weltedor.skyfront.drone.entity.PilotInput;
import dev.weltedor.skyfront.drone.network.DroneCameraTiltPayload;
import dev.weltedor.skyfront.drone.network.DroneDropPayload;
import dev.weltedor.skyfront.drone.network.DroneInputPayload;
import dev.weltedor.skyfront.drone.network.DroneLinkPayload;
import dev.weltedor.skyfront.drone.network.DroneRamPayload;
import dev.weltedor.skyfront.drone.network.DroneSelfDestructPayload;
import dev.weltedor.skyfront.drone.network.DroneThermalPayload;
import dev.weltedor.skyfront.drone.network.StartControlPayload;
import dev.weltedor.skyfront.drone.network.StopControlRequestPayload;
import dev.weltedor.skyfront.drone.radio.RadioProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class DroneControl {
    public static final float MIN_ZOOM = 1f;
    /// Deepest the lens will zoom, in {@link DroneTuning}.
    public static float maxZoom() {
        return (float) DroneTuning.get(DroneTuning.Value.MAVIC_MAX_ZOOM);
    }

    @Nullable
    private static DroneEntity drone;
    private static float zoom = MIN_ZOOM;
    private static float zoomTarget = MIN_ZOOM;
    private static long zoomClock;
    private static final double ZOOM_EASE = 12.0;

    /// How wide a real camera lens is, in screen-heights.
    public static final float CAMERA_LENS = 1.1f;

    // Entity ids are small positive integers. -1 means no drone
    private static int flyingId = -1;

    private static int missingTicks;
    // How long a removed drone may go without a link update before the flight ends.
    private static final int MISSING_GRACE_TICKS = 200;

    private static double pendingYaw;
    private static double pendingPitch;
    private static final double GIMBAL_EASING = 0.35;
    private static int inputSeq;

    private static final DronePrediction PREDICTION = new DronePrediction();
    /* Server corrections to our prediction. Nonzero means our simulation disagrees with the server's. */
    public static int predictionCorrections() { return PREDICTION.corrections(); }
    private static int flightTicks;

    // Divides the configured mouse gain.
    private static final double STICK_FULL_SCALE = 47.0;
    private static final double STICK_EXPO = 0.45;

    /// The frame time the mouse gain was tuned at.
    private static final double STICK_REFERENCE_FRAME = 1.0 / 60.0;

    // How fast the stick answers.
    private static final double STICK_SMOOTHING = 32.0;

    // Integrated so the stick can be sampled at whatever the client framerate does, without
    // losing a mouse move to a frame boundary.
    private static double stickRollNow;
    private static double stickPitchNow;
    private static double stickRollIntegral;
    private static double stickPitchIntegral;
    private static double stickSampleTime;
    private static double stickYaw;
    private static double stickThrottle;
    private static final double YAW_RISE = 4.0;
    private static final double YAW_FALL = 5.5;
    private static final double THROTTLE_RISE = 8.5;
    private static final double THROTTLE_FALL = 4.0;
    // Held-down throttle sheds this many times faster than a let-go one
    private static final double THROTTLE_CUT = 2.5;

    private static float cameraTilt = 25f;
    private static final float MAX_CAMERA_TILT = 90f;
    private static float sentCameraTilt = Float.NaN;
    private static boolean tiltUnsaved;

    private static final double MAVIC_YAW_RATE = 90.0;
    private static final double MAVIC_YAW_EXPO = 0.4;
    private static final double MAVIC_GIMBAL_RATE = 45.0;
    private static final double MAVIC_ZOOM_RATE = 3.0;
    private static long radioFrameClock;

    public static boolean onSticks() {
        return drone instanceof InterceptorDroneEntity interceptor && interceptor.rateMode();
    }

    /* A Mavic flown handheld, with the camera screen showing. */
    private static boolean mavicInHand() {
        var current = drone;
        return current != null && !onSticks() && current.osdStyle() == DroneEntity.Osd.CAMERA;
    }

    private static boolean mavicOnRadio() {
        // The `&&` binds first: this is an active radio Mavic mode, or a profile marked for the
        // Mavic with the pad connected.
        return mavicInHand() && (RadioInput.mavicActive() || RadioInput.profile().mavic && MavicPad.connected());
    }

    /* The Mavic's handheld controls, once per frame. Yaw, gimbal and zoom are rates, all scaled by the frame time. */
    public static void radioFrame() {
        var now = System.nanoTime();
        var dt = radioFrameClock == 0
                ? 0.0
                : Math.min((now - radioFrameClock) / 1e9, 0.1); // A paused game must not be handed one enormous frame
        radioFrameClock = now;

        var current = drone;
        if (current == null || !mavicInHand()) return;
        var radio = RadioInput.mavicActive();
        // The pad is polled here only when the radio is not carrying the Mavic controls. Polling
        // happens before the early return, so the pad state stays current.
        if (!radio) MavicPad.poll();

        // Nothing to apply on the first frame or without a Mavic controller
        if (dt <= 0 || !mavicOnRadio()) return;
        // The drone can't be steered through interference or once wrecked
        if (DroneSignalLoss.isActive() || current.isWrecked()) return;

        var mapping = RadioInput.profile();
        // Zoom slows the controls so a deep zoom doesn't whip the gimbal.
        var narrowing = Math.max(MIN_ZOOM, zoom);

        var yaw = radio ? (double) RadioInput.yawNow() : MavicPad.yaw();
        // Expo blends 60% linear with 40% cubic, so full deflection stays at 1 while the centre
        // softens. Half stick gives 0.3 + 0.05 = 0.35.
        yaw = yaw * 0.6 + yaw * yaw * yaw * 0.4;
        // At 4x zoom, full yaw turns 90 / 4 = 22.5 degrees per second, so the image sweeps at the
        // same screen speed as at 1x.
        pendingYaw += yaw * MAVIC_YAW_RATE * dt / narrowing;

        var up = radio ? RadioInput.held(mapping.gimbalUp) : MavicPad.gimbalUp();
        var down = radio ? RadioInput.held(mapping.gimbalDown) : MavicPad.gimbalDown();
        var pitch = (down ? 1 : 0) - (up ? 1 : 0);
        pendingPitch += pitch * MAVIC_GIMBAL_RATE * dt / narrowing;

        var in = radio ? RadioInput.held(mapping.zoomIn) : MavicPad.zoomIn();
        var out = radio ? RadioInput.held(mapping.zoomOut) : MavicPad.zoomOut();
        var zooming = (in ? 1 : 0) - (out ? 1 : 0);
        if (zooming != 0) {
            // Holding zoom multiplies the target by 3 per second whatever the frame rate. A 0.05 s
            // frame gives 3^0.05, about 1.056, and a zoom-out frame divides by the same amount.
            // The clamp keeps it within MIN_ZOOM and maxZoom().
            zoomTarget = Mth.clamp(zoomTarget * (float) Math.pow(MAVIC_ZOOM_RATE, zooming * dt), MIN_ZOOM, maxZoom());
        }

        easeGimbal(current, dt);
    }

    public static float cameraTilt() { return cameraTilt; }

    /* One frame's mouse motion as stick deflection: scaled by the gain and the frame time, bent by expo, smoothed,
        and integrated for the tick's average. */
    private static void feedSticks(double dx, double dy, double frameSeconds) {
        var dt = Mth.clamp(frameSeconds, 1.0 / 480.0, 0.2);
        // This rescales per-frame mouse counts to the 60 fps reference. At 120 fps, dt is 1/120
        // and the scale is 0.5, because the same hand speed gives half the counts per frame. The
        // 1/480 floor on dt makes 8 the largest scale. The 0.1 floor applies only at frames of 1/6
        // s or longer.
        var frameScale = Mth.clamp(STICK_REFERENCE_FRAME / dt, 0.1, 8.0);
        var gain = SkyfrontConfig.INTERCEPTOR_MOUSE_GAIN.get() / STICK_FULL_SCALE;

        var x = dx * frameScale * gain;
        var y = dy * frameScale * gain;
        var magnitude = Math.min(Math.sqrt(x * x + y * y), 1.0);
        // The threshold keeps curved / magnitude from dividing by zero when the mouse is still.
        if (magnitude > 1.0e-6) {
            // Expo on the magnitude; anything past full deflection is clamped below
            var curved = magnitude * (1 - STICK_EXPO) + magnitude * magnitude * magnitude * STICK_EXPO;
            var scale = curved / magnitude;
            x *= scale;
            y *= scale;
        }

        stickRollNow = RateModeFlight.approach(stickRollNow, Mth.clamp(x, -1.0, 1.0), STICK_SMOOTHING, dt);
        stickPitchNow = RateModeFlight.approach(stickPitchNow, Mth.clamp(-y, -1.0, 1.0), STICK_SMOOTHING, dt);
        // Deflection is integrated over time, so tick() sends the tick's time-weighted average
        // rather than whichever frame came last. A stick held at 1.0 for half the tick and 0 for
        // the rest averages to 0.5.
        stickRollIntegral += stickRollNow * dt;
        stickPitchIntegral += stickPitchNow * dt;
        stickSampleTime += dt;
    }

    private static void tickStickKeys(Minecraft minecraft) {
        // Keys are read once per game tick, so the step is a fixed 1/20 s rather than the frame
        // time.
        var dt = 1.0 / 20.0;
        var yawLeft = minecraft.options.keyLeft.isDown();
        var yawRight = minecraft.options.keyRight.isDown();
        var up = minecraft.options.keyUp.isDown() || minecraft.options.keyJump.isDown();
        var down = minecraft.options.keyDown.isDown() || minecraft.options.keyShift.isDown();
        var yawInput = (yawRight ? 1.0 : 0.0) - (yawLeft ? 1.0 : 0.0);
        // Moving away from centre, or reversing direction, uses the slower rise rate. Easing back
        // toward centre uses the faster fall rate, so yaw stops sooner than it starts.
        var yawRate = Math.abs(yawInput) > Math.abs(stickYaw) ? YAW_RISE : YAW_FALL;
        stickYaw = RateModeFlight.approach(stickYaw, yawInput, yawRate, dt);
        var throttleRate = up ? THROTTLE_RISE : (down ? THROTTLE_FALL * THROTTLE_CUT : THROTTLE_FALL); // Down drops the throttle faster than letting go
        // The throttle is held between 0 and 1. Only up has a target of 1; down and let-go both
        // head to 0, at different rates.
        stickThrottle = Mth.clamp(RateModeFlight.approach(stickThrottle, up ? 1.0 : 0.0, throttleRate, dt), 0.0, 1.0);
    }

    private static void clearSticks() {
        stickRollNow = 0;
        stickPitchNow = 0;
        stickRollIntegral = 0;
        stickPitchIntegral = 0;
        stickSampleTime = 0;
        stickYaw = 0;
        stickThrottle = 0;
    }

    // GUI isn't needed while flying
    private static boolean hudHiddenByUs;
    private static boolean savedHideGui;

    private static void updateHudHiding(Minecraft minecraft) {
        var wanted = drone != null || isFpvStatic() || DroneSignalLoss.isActive();
        // This acts only on a change. The player's own hideGui setting is saved on the way in and
        // put back on the way out, so it is never lost to ours.
        if (wanted == hudHiddenByUs) return;
        if (wanted) {
            savedHideGui = minecraft.options.hideGui;
            minecraft.options.hideGui = true;
        } else {
            minecraft.options.hideGui = savedHideGui;
        }
        hudHiddenByUs = wanted;
    }

    private static void restoreHud() {
        if (!hudHiddenByUs) return;
        Minecraft.getInstance().options.hideGui = savedHideGui;
        hudHiddenByUs = false;
    }

    private static int fpvStaticTicks = -1;
    private static final int FPV_HOLD_DURATION_TICKS = 100;
    public static boolean isFpvStatic() {
        return fpvStaticTicks >= 0;
    }

    /// Flight-controller drones: ticks since a predicted impact, or -1
    private static int impactPredictedTicks = -1;
    /// Camera drones: ticks since a predicted crash, or -1
    private static int cameraImpactTicks = -1;
    private static final int IMPACT_CONFIRM_TICKS = 20;

    public static boolean isPictureHeld() { return fpvStaticTicks >= 0 || impactPredictedTicks >= 0; }

    // Set while a tracker replacement of the flown drone is under way
    private static boolean replacingEntity;

    public static float fpvStaticProgress() {
        return fpvStaticTicks >= 0
                ? Mth.clamp(fpvStaticTicks / (float) FPV_HOLD_DURATION_TICKS, 0f, 1f)
                : 0f;
    }

    /* The viewer giving the frame back. Ends the held picture and the flight. */
    public static void endHeldPicture() {
        if (fpvStaticTicks < 0) return;
        fpvStaticTicks = -1;
        sendStopRequest();
        stop();
    }

    public static boolean isActive() {
        return drone != null;
    }

    /* Whether a flight or its held picture owns the screen. */
    public static boolean holdsTheScreen() {
        return isActive() || isFpvStatic();
    }

    public static boolean isProtectedEntity(int entityId) {
        // This returns true only for the flown drone's id, and never while a tracker replacement
        // is moving it. Once the held picture starts, the body is no longer shielded.
        return !replacingEntity && drone != null && flyingId == entityId
                // during signal loss only an unconfirmed camera crash keeps the drone protected
                && (!DroneSignalLoss.isActive() || cameraImpactTicks >= 0)
                // the held picture no longer protects the body
                && !isFpvStatic();
    }

    // Deferred removal of the piloted entity
    private static int deferredRemovalId = -1;
    @Nullable
    private static Entity.RemovalReason deferredRemovalReason;
    /* Control range announced by the server; zero until it arrives. */
    private static double serverControlRange;

    public static void deferRemoval(int entityId, Entity.RemovalReason reason) {
        deferredRemovalId = entityId;
        deferredRemovalReason = reason;
    }

    private static void applyDeferredRemoval() {
        // While the drone is protected, the removal stays queued. It is retried from stop() and
        // from beginSignalLoss, after protection has lapsed.
        if (deferredRemovalId < 0 || isProtectedEntity(deferredRemovalId)) return;
        var id = deferredRemovalId;
        // With no reason recorded, the removal falls back to DISCARDED.
        var reason = deferredRemovalReason != null ? deferredRemovalReason : Entity.RemovalReason.DISCARDED;
        deferredRemovalId = -1;
        deferredRemovalReason = null;
        var minecraft = Minecraft.getInstance();
        // The entity may already be gone from the level, so it is removed only if still present.
        if (minecraft.level != null && minecraft.level.getEntity(id) != null) {
            minecraft.level.removeEntity(id, reason);
        }
    }

    /* A tracked entity arriving under the flown drone's id replaces it: a pending removal of that id is dropped,
        and the flight is carried over to the new instance.
    */
    public static void beginTrackerReplacement(Entity incoming) {
        // A pending removal of this id is dropped even when it is not the flown drone, because the
        // new arrival now owns the id.
        if (incoming.getId() == deferredRemovalId) {
            deferredRemovalId = -1;
            deferredRemovalReason = null;
        }
        var current = drone;
        if (current == null || incoming == current || incoming.getId() != flyingId) return;
        if (!(incoming instanceof DroneEntity fresh)) return;
        // This is a move, not a kill: between the two calls `current` is stale and the new one isn't bound
        replacingEntity = true;
        var state = new DroneFlightState();
        current.captureFlightState(state);
        fresh.restoreFlightState(state);
        // Position, rotation and motion follow the old instance
        fresh.setPos(current.getX(), current.getY(), current.getZ());
        // The previous-position and previous-rotation fields are set too, so the first rendered
        // frame does not interpolate from where the new instance spawned.
        fresh.xo = current.getX();
        fresh.yo = current.getY();
        fresh.zo = current.getZ();
        fresh.setYRot(current.getYRot());
        fresh.setXRot(current.getXRot());
        fresh.yRotO = current.getYRot();
        fresh.xRotO = current.getXRot();
        fresh.setDeltaMovement(current.getDeltaMovement());
        if (fresh instanceof InterceptorDroneEntity freshAirframe && current instanceof InterceptorDroneEntity oldAirframe) {
            freshAirframe.adoptAttitudeFrom(oldAirframe);
        }
    }

    /// Settles a move started by {@link #beginTrackerReplacement}, or does nothing if no move was in progress.
    public static void finishTrackerReplacement(Entity incoming) {
        if (!replacingEntity) return;
        replacingEntity = false;
        if (incoming instanceof DroneEntity fresh && incoming.getId() == flyingId) {
            // `drone` still holds the old instance here, so rebind hands locallyControlled over
            // from it to the fresh one.
            rebind(fresh, drone);
        }
    }

    @Nullable
    public static DroneEntity drone() {
        return drone;
    }

    public static boolean isFlying(Entity entity) {
        return drone != null && drone == entity;
    }

    public static float zoom() {
        return zoom;
    }

    public static int flightSeconds() {
        return flightTicks / 20;
    }

    /* How far the drone answers: the server's announced range, or the airframe's own until it arrives. */
    public static double controlRange() {
        // A range of zero means the server has not announced one yet. With no drone at all, the
        // fallback is 1.0.
        if (serverControlRange > 0) return serverControlRange;
        var current = drone;
        return current != null ? current.controlRange() : 1.0;
    }

    public static void start(StartControlPayload payload) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        var entity = minecraft.level.getEntity(payload.entityId());
        // A drone outside this client's tracked entities is built locally from the payload's type
        // and id.
        var target = entity instanceof DroneEntity present ? present : placeFarDrone(minecraft, payload);
        if (target == null) return;
        // stop() runs before the new drone is bound, because it clears `drone`, `flyingId` and the
        // prediction that the lines below set again.
        stop();
        drone = target;
        flyingId = payload.entityId();
        if (target instanceof InterceptorDroneEntity interceptor) {
            // The pilot's saved tilt for this camera mount
            cameraTilt = RadioInput.profile().tiltFor(interceptor.cameraMount());
            // NaN forces the next tick to push it to the server
            sentCameraTilt = Float.NaN;
        }
        missingTicks = 0;
        // Start from a clean prediction
        target.clearPilotPrediction();

        target.setArmed(payload.armed());
        target.setCharge(payload.charge()); // The drone's charge as the server holds it.
        target.locallyControlled = true;
        // Arming state as the server has it, with no change requested yet.
        armWanted = payload.armed();
        armRequested = false;
        // The server's control range for this drone.
        serverControlRange = payload.controlRange();

        DroneJam.clear();
        zoom = MIN_ZOOM;
        zoomTarget = MIN_ZOOM;
        // Setting both the current and previous position and rotation from the payload stops
        // interpolation from a stale spot.
        target.setPos(payload.x(), payload.y(), payload.z());
        target.xo = payload.x();
        target.yo = payload.y();
        target.zo = payload.z();
        target.setYRot(payload.yRot());
        target.setXRot(payload.xRot());
        target.yRotO = payload.yRot();
        target.xRotO = payload.xRot();
        // The prediction is cleared, and the next server state is forced to be taken whole.
        PREDICTION.reset();
        PREDICTION.forceResync();
        armedFlashTicks = 0;
        // This matches wasArmed to the starting state, so the first tick sees no arming change and
        // shows no flash.
        wasArmed = target.isArmed();
        if (target.osdStyle().isFlightController()) {
            // Home is where the flight starts.
            BetaflightOsd.setHome(target);
            // Start the battery meter from the current arming state.
            if (target.isArmed()) FpvBattery.arm(target);
            else FpvBattery.disarm(target);
        }
        minecraft.setCameraEntity(target);
        // The body's momentum is zeroed before it is pinned, so it doesn't drift while the camera
        // is away.
        minecraft.player.setDeltaMovement(Vec3.ZERO);
        // Where the pilot's body stands while flying.
        pilotFooting = minecraft.player.position();
        footingOf = minecraft.player;
        pinPilot(minecraft.player);
        /* The press that started this flight may still be down; it must not count as a fresh press of the release button.
         */
        releaseWasHeld = true;
        clearSticks();
        RadioInput.beginFlight();
        armRefusedTicks = 0;
    }

    public static void stop() {
        var minecraft = Minecraft.getInstance();
        // A tilt changed during the flight is written to the radio profile once, here, not on
        // every change.
        if (tiltUnsaved) {
            tiltUnsaved = false;
            RadioInput.save();
        }
        sentCameraTilt = Float.NaN;
        if (drone != null) {
            drone.locallyControlled = false;
            drone.clearPilotPrediction();
            drone = null;
        }
        PREDICTION.reset();
        replacingEntity = false;
        armRequested = false;
        pendingYaw = 0;
        pendingPitch = 0;
        clearSticks();
        serverControlRange = 0;
        DroneJam.clear();
        fpvStaticTicks = -1;
        impactPredictedTicks = -1;
        cameraImpactTicks = -1;
        flyingId = -1;
        missingTicks = 0;
        DroneSignalLoss.clear();
        DroneFeedFreeze.release();
        ThermalVision.clear();
        FpvBattery.reset();
        BetaflightOsd.clearHome();
        zoom = MIN_ZOOM;
        zoomTarget = MIN_ZOOM;
        dropCharge = 0;
        dropFlashTicks = 0;
        releaseButtonDown = false;
        armedFlashTicks = 0;
        wasArmed = false;
        if (minecraft.player != null) {
            minecraft.setCameraEntity(minecraft.player);
        }
        // Protection lapses once `drone` is null, so a removal deferred during the flight can now
        // run.
        restoreHud();
        applyDeferredRemoval();
    }

    @Nullable
    private static DroneEntity placeFarDrone(Minecraft minecraft, StartControlPayload payload) {
        var type = BuiltInRegistries.ENTITY_TYPE.byId(payload.typeId());
        if (type == null || !(type.create(minecraft.level) instanceof DroneEntity created)) return null;
        created.setId(payload.entityId());
        created.setPos(payload.x(), payload.y(), payload.z());
        created.setYRot(payload.yRot());
        created.setXRot(payload.xRot());
        minecraft.level.addEntity(created);
        return created;
    }

    /* The pilot's side of letting go. During signal loss this ends the loss instead.
    */
    public static void requestStop() {
        if (DroneSignalLoss.isActive()) {
            endSignalLoss();
            return;
        }
        sendStopRequest();
        stop();
    }

    private static void sendStopRequest() {
        // Nothing to send without a flight or a connection.
        if (flyingId < 0 || Minecraft.getInstance().getConnection() == null) return;
        PacketDistributor.sendToServer(new StopControlRequestPayload(flyingId));
    }

    public static void acceptLink(DroneLinkPayload payload) {
        var minecraft = Minecraft.getInstance();
        // Links for any other entity, or arriving when no flight is active, are ignored.
        if (minecraft.level == null || flyingId != payload.entityId()) return;
        var state = payload.state();
        // An entity already present keeps its own state; only a different instance needs binding
        if (minecraft.level.getEntity(payload.entityId()) instanceof DroneEntity present) {
            if (present != drone) {
                rebind(present, drone);
                // A new instance means the old prediction history no longer matches, so the next
                // server state is taken whole.
                PREDICTION.forceResync();
            }
        } else {
            // Otherwise rebuild the drone from its type and seed its flight state
            var type = BuiltInRegistries.ENTITY_TYPE.byId(payload.typeId());
            if (type == null || !(type.create(minecraft.level) instanceof DroneEntity restored)) return;
            restored.setId(payload.entityId());
            // Carry the previous instance's flight state over, or take the link's when there is none.
            var previous = drone;
            // The old instance's flight state takes priority over the link's. The
            // acceptServerState call below then reconciles it with the server.
            if (previous != null) {
                var carried = new DroneFlightState();
                previous.captureFlightState(carried);
                restored.restoreFlightState(carried);
                if (restored instanceof InterceptorDroneEntity freshAirframe && previous instanceof InterceptorDroneEntity oldAirframe) {
                    freshAirframe.adoptAttitudeFrom(oldAirframe);
                }
            } else {
                restored.restoreFlightState(state);
            }
            // Previous positions are set equal to the current ones, so the rebuilt drone doesn't
            // interpolate in from the origin.
            restored.xo = restored.getX();
            restored.yo = restored.getY();
            restored.zo = restored.getZ();
            restored.yRotO = restored.getYRot();
            restored.xRotO = restored.getXRot();
            minecraft.level.addEntity(restored);
            rebind(restored, previous);
            PREDICTION.forceResync();
        }
        // This runs for every accepted link, whichever branch bound the entity.
        PREDICTION.acceptServerState(payload.ackSeq(), state);
    }

    private static void rebind(DroneEntity restored, @Nullable DroneEntity previous) {
        // Only one instance at a time may be locallyControlled.
        if (previous != null) previous.locallyControlled = false;
        drone = restored;
        restored.locallyControlled = true;
        missingTicks = 0;
        Minecraft.getInstance().setCameraEntity(restored);
    }

    // Mouse look: stick input on rate-mode drones, gimbal turns otherwise
    public static void steer(double yawDegrees, double pitchDegrees, double rawX, double rawY, double frameSeconds) {
        var current = drone;
        // On sticks, mouse motion is raw stick deflection and the gimbal is not eased here.
        if (onSticks()) {
            if (current != null && !DroneSignalLoss.isActive() && !current.isWrecked()) {
                feedSticks(rawX, rawY, frameSeconds);
            }
            return;
        }
        if (current != null && !DroneSignalLoss.isActive() && !current.isWrecked()) {
            // Mouse look is geared down by zoom: at 4x, the same mouse move turns a quarter as
            // far.
            var gearing = current.lookGearing() / zoom;
            pendingYaw += yawDegrees * gearing;
            pendingPitch += pitchDegrees * gearing;
        }
        // Called even without new input, so a pending turn keeps easing in or is dropped.
        easeGimbal(current, frameSeconds);
    }

    /**
     * Eases the pending gimbal turn into the drone, at the drone's gimbal lag, or a fixed share
     * without one. Pending turns are dropped when the drone can't be steered.
     */
    private static void easeGimbal(@Nullable DroneEntity current, double frameSeconds) {
        if (current == null || DroneSignalLoss.isActive() || current.isWrecked()) {
            pendingYaw = 0;
            pendingPitch = 0;
            return;
        }
        // Tiny leftovers are zeroed so the gimbal isn't nudged forever by ever-smaller steps.
        if (Math.abs(pendingYaw) < 1.0e-4 && Math.abs(pendingPitch) < 1.0e-4) {
            pendingYaw = 0;
            pendingPitch = 0;
            return;
        }
        var lag = current.gimbalLag();
        // With a lag, the share depends on time and not frame rate. At lag 0.1 s and a 1/60 s
        // frame, the share is 1 − e^(−0.167) ≈ 0.15. Without a lag, a fixed 35% is taken on every
        // call.
        var share = lag > 0.0 ? 1.0 - Math.exp(-Math.max(frameSeconds, 0.0) / lag) : GIMBAL_EASING;
        var yawStep = pendingYaw * share;
        var pitchStep = pendingPitch * share;
        pendingYaw -= yawStep;
        pendingPitch -= pitchStep;
        current.turnGimbal(yawStep, pitchStep);
    }

    public static void addZoom(double scrollDelta) {
        if (DroneSignalLoss.isActive()) return;
        // Each scroll detent multiplies the target by 1.12, and a negative delta divides by it.
        zoomTarget = Mth.clamp(zoomTarget * (float) Math.pow(1.12, scrollDelta), MIN_ZOOM, maxZoom());
    }

    /* Called every frame; eases the zoom toward its target by wall-clock time.
     */
    public static void easeZoom() {
        var now = System.nanoTime();
        var dt = zoomClock == 0 ? 0.0 : Math.min(0.1, (now - zoomClock) / 1e9); // A pause in a menu must not ease all at once afterwards
        zoomClock = now;

        // Easing the logarithm gives every step the same length on screen: one detent from 1x to 2x moves the image as far as
        // one detent from 6x to 12x
        var k = 1 - Math.exp(-dt * ZOOM_EASE);
        var eased = Mth.lerp(k, Math.log(zoom), Math.log(zoomTarget));
        // Within 0.001 of the target, zoom snaps onto it, so it ends exactly at the target rather
        // than approaching forever.
        zoom = Math.abs(zoomTarget - (float) Math.exp(eased)) < 0.001f ? zoomTarget : (float) Math.exp(eased);
    }

    // How long the arming flash lasts, one second at 20 tps.
    private static final int ARMED_FLASH_TICKS = 20;
    private static int armedFlashTicks;
    private static boolean wasArmed;

    /* Whether the just-armed flash is showing. */
    public static boolean isArmedFlash() { return armedFlashTicks > 0; }

    public static void toggleArm() {
        var current = drone;
        if (current == null) return;
        setArmed(current, !current.isArmed());
    }

    private static void setArmed(DroneEntity current, boolean wanted) {
        // There is no request when the state already matches, while the picture is held or the
        // signal is lost, when the drone is wrecked, or when it needs no arming.
        if (wanted == current.isArmed() || isFpvStatic()
                || DroneSignalLoss.isActive() || current.isWrecked() || !current.requiresArming())
            return;
        /* Arming while the radio's throttle is up would spool the motors at once, so it is refused. */
        if (wanted && RadioInput.active() && !RadioInput.throttleLow()) {
            // The refusal notice lasts ARM_REFUSED_TICKS, 40 ticks or two seconds at 20 tps.
            armRefusedTicks = ARM_REFUSED_TICKS;
            return;
        }
        armWanted = wanted;
        armRequested = true;
    }

    /// The arming state the next input packet asks for.
    private static boolean armWanted;
    private static boolean armRequested;

    private static final int ARM_REFUSED_TICKS = 40;
    private static int armRefusedTicks;

    /* Whether the refused-arming notice is showing. */
    public static boolean isArmRefused() { return armRefusedTicks > 0; }

    /* The radio's aux switches: arm, self-destruct, thermal and the camera tilt axis. A switch sets the state to
        its position; a button toggles it on the press.
    */
    private static void tickRadioSwitches(DroneEntity current) {
        var profile = RadioInput.profile();
        var arm = RadioInput.armEdge();
        // The edge is signed. A positive edge is the switch going on or the button being pressed,
        // and a negative edge the switch going off.
        if (arm != 0) {
            if (profile.arm.mode == RadioProfile.AuxMode.SWITCH) setArmed(current, arm > 0);
            else if (arm > 0) setArmed(current, !current.isArmed());
        }
        if (RadioInput.selfDestructEdge() > 0) {
            selfDestruct();
        }
        // Same switch-or-button choice as arming
        var thermal = RadioInput.thermalEdge();
        if (thermal != 0) {
            if (profile.thermal.mode == RadioProfile.AuxMode.SWITCH) {
                // A switch toggles only when its position differs from the current thermal state.
                if ((thermal > 0) != ThermalVision.isOn()) toggleThermal();
            } else if (thermal > 0) {
                toggleThermal();
            }
        }
        // A camera axis on the radio sets the tilt directly
        var move = RadioInput.cameraMove();
        // NaN means no camera axis is mapped. The tilt follows the axis only on rate-mode drones
        // with a movable camera.
        if (!Float.isNaN(move) && onSticks() && tiltableCamera(drone)) {
            cameraTilt = move * MAX_CAMERA_TILT;
            rememberTilt(drone);
        }
    }

    public static void selfDestruct() {
        var current = drone;
        if (!(current instanceof InterceptorDroneEntity) || current.isWrecked() || DroneSignalLoss.isActive()) return;
        // The request carries the latest input sequence number sent.
        PacketDistributor.sendToServer(new DroneSelfDestructPayload(current.getId(), inputSeq));
        // Hold the picture unless it is already held
        if (impactPredictedTicks < 0 && fpvStaticTicks < 0) {
            current.settleInterpolation();
            BetaflightOsd.captureSignalLoss(current);
            DroneFeedFreeze.armHold();
            impactPredictedTicks = 0;
        }
    }

    /* Toggles the thermal camera locally and tells the server.
    */
    public static void toggleThermal() {
        var current = drone;
        if (current == null || DroneSignalLoss.isActive()) return;
        // Airframes without a thermal camera ignore the request
        if (!ThermalVision.isAvailable(current)) {
            DroneMod.LOGGER.info("Thermal asked for on {}, which has no thermal camera", current.getType());
            return;
        }

        ThermalVision.toggle(current);
        DroneMod.LOGGER.info("Thermal camera {}", ThermalVision.isOn() ? "on" : "off");

        PacketDistributor.sendToServer(new DroneThermalPayload(current.getId(), ThermalVision.isOn()));
    }

    /* Whether the camera tilt can be changed. Only interceptors can have a fixed camera.
    */
    private static boolean tiltableCamera(@Nullable DroneEntity current) {
        // Anything that is not an interceptor counts as tiltable.
        return !(current instanceof InterceptorDroneEntity interceptor) || interceptor.tiltableCamera();
    }

    /// Remembers an interceptor's tilt on the radio profile for its camera mount, so the next flight starts where this one ended.
    private static void rememberTilt(@Nullable DroneEntity current) {
        if (current instanceof InterceptorDroneEntity interceptor) {
            RadioInput.profile().setTilt(interceptor.cameraMount(), cameraTilt);
            tiltUnsaved = true;
        }
    }

    private static void sendCameraTilt(DroneEntity current) {
        if (!(current instanceof InterceptorDroneEntity)) return;
        // The tilt is re-sent only after it moves more than 0.25 degrees, or when sentCameraTilt
        // is NaN after start or stop.
        if (!Float.isNaN(sentCameraTilt) && !(Math.abs(cameraTilt - sentCameraTilt) > 0.25f)) return;
        sentCameraTilt = cameraTilt;
        PacketDistributor.sendToServer(new DroneCameraTiltPayload(current.getId(), cameraTilt));
    }

    public static void scrollCameraPitch(double scrollDelta) {
        var current = drone;
        if (current == null || DroneSignalLoss.isActive() || current.isWrecked()) return;
        // Rate-mode drones tilt their camera mount; others turn the gimbal.
        if (onSticks()) {
            if (!tiltableCamera(current)) return;
            // Each detent moves the mount CAMERA_PITCH_STEP degrees, within 0 to MAX_CAMERA_TILT.
            cameraTilt = Mth.clamp(cameraTilt + (float) (scrollDelta * CAMERA_PITCH_STEP), 0f, MAX_CAMERA_TILT);
            rememberTilt(current);
        } else {
            // The sign is flipped because positive pending pitch turns the gimbal down, as the
            // gimbal-down button does. Scrolling up therefore looks up.
            pendingPitch += -scrollDelta * CAMERA_PITCH_STEP;
            // A scroll has no frame time of its own, so the gimbal eases as if over one 1/60 s
            // frame.
            easeGimbal(current, 1.0 / 60.0);
        }
    }

    private static final double CAMERA_PITCH_STEP = 8.0;

    public static void tick() {
        var minecraft = Minecraft.getInstance();
        updateHudHiding(minecraft);
        settleBody(minecraft);
        // A replacement not finished by now is over.
        replacingEntity = false;
        // The held picture and signal loss each run their own tick and skip normal flight
        // entirely.
        if (fpvStaticTicks >= 0) {
            tickHeldPicture(minecraft);
            return;
        }
        if (DroneSignalLoss.isActive()) {
            tickSignalLoss(minecraft);
            return;
        }
        var current = drone;
        if (current == null) return;
        // A drone left behind in another level ends the flight.
        if (minecraft.level == null || minecraft.player == null || current.level() != minecraft.level) {
            stop();
            return;
        }
        if (current.isRemoved()) {
            // The entity left our world; wait a while for a link update to bring it back.
            if (++missingTicks > MISSING_GRACE_TICKS) {
                DroneMod.LOGGER.warn("Long-range drone {} was gone for {} ticks with no link update — ending the flight",
                        current.getId(), missingTicks);
                sendStopRequest();
                stop();
            }
            return;
        }
        missingTicks = 0;
        if (!minecraft.player.isAlive()) {
            requestStop();
            return;
        }
        // While paused, no input is sent and no flight time counts.
        if (minecraft.isPaused()) return;
        flightTicks++;
        var armed = current.isArmed();
        if (armed != wasArmed) {
            if (armed) {
                armedFlashTicks = ARMED_FLASH_TICKS;
                FpvBattery.armedNow(current);
            } else {
                FpvBattery.disarm(current);
            }
            wasArmed = armed;
        }
        if (armedFlashTicks > 0) armedFlashTicks--;
        // Flight-controller drones run the battery meter.
        if (current.osdStyle().isFlightController()) {
            if (armed) FpvBattery.tick(current); else FpvBattery.rest(current);
        }

        // Keep the yaw wrapped, shifting the previous yaw with it so interpolation doesn't spin.
        var sticks = onSticks();
        // Rate-mode drones keep their yaw unwrapped. Example: a yaw of 370 becomes 10, and a
        // previous yaw of 365 becomes 5, so the step stays 5 degrees.
        if (!sticks) {
            var wrapped = Mth.wrapDegrees(current.getYRot());
            current.yRotO += wrapped - current.getYRot();
            current.setYRot(wrapped);
        }

        var keys = DroneInputPayload.pack(
                minecraft.options.keyUp.isDown(),
                minecraft.options.keyDown.isDown(),
                minecraft.options.keyLeft.isDown(),
                minecraft.options.keyRight.isDown(),
                minecraft.options.keyJump.isDown(),
                minecraft.options.keyShift.isDown());

        /* Stick axes for the packet: from the radio, from the mouse and keys, or from the Mavic controller.
        */
        float roll = 0, pitch = 0, yaw = 0, throttle = 0;
        if (sticks && RadioInput.active()) {
            RadioInput.latchTick();
            roll = RadioInput.roll();
            // Radio pitch is negated for rate mode only. The Mavic branch below sends it as read.
            pitch = -RadioInput.pitch();
            yaw = RadioInput.yaw();
            throttle = RadioInput.throttle();
            // Mouse stick state doesn't carry over to the radio.
            clearSticks();
        } else if (sticks) {
            tickStickKeys(minecraft);
            if (stickSampleTime > 1e-6) {
                // The average is taken only if frames were sampled this tick. With no frames, roll
                // and pitch stay 0 instead of dividing by zero.
                roll = (float) Mth.clamp(stickRollIntegral / stickSampleTime, -1.0, 1.0);
                pitch = (float) Mth.clamp(stickPitchIntegral / stickSampleTime, -1.0, 1.0);
            }
            // The integrals are cleared on every tick so each tick averages only its own frames.
            stickRollIntegral = 0;
            stickPitchIntegral = 0;
            stickSampleTime = 0;
            yaw = (float) stickYaw;
            throttle = (float) stickThrottle;
        } else if (mavicOnRadio()) {
            // Same sampling rule as the rate mode: once per tick, the axes that were true at this instant.
            if (RadioInput.mavicActive()) {
                RadioInput.latchTick();
                roll = RadioInput.roll();
                pitch = RadioInput.pitch();
                // For the Mavic, the yaw slot of the packet carries climb.
                yaw = RadioInput.climb();
            } else {
                MavicPad.poll();
                roll = MavicPad.right();
                pitch = MavicPad.forward();
                yaw = MavicPad.climb();
            }
        }

        // This must run before tickPredictedImpact, because the prediction step is what flags an
        // impact.
        sendAndFly(current, keys, sticks, roll, pitch, yaw, throttle);

        tickPredictedImpact(current);
        if (RadioInput.active()) tickRadioSwitches(current);
        sendCameraTilt(current);
        if (armRefusedTicks > 0) armRefusedTicks--;
        tickGrenadeDrop(minecraft, current);
        pinPilot(minecraft.player);
    }

    /* Sends this tick's input to the server and steps the local prediction with it.
    */
    private static void sendAndFly(DroneEntity current, byte keys, boolean sticks,
                                   float roll, float pitch, float yaw, float throttle) {
        // 0x40 marks an arming request, 0x80 the state asked for
        var flags = keys;
        // The packed key byte must leave bits 0x40 and 0x80 free for the arming request.
        if (armRequested) flags |= DroneInputPayload.ARM_SET | (armWanted ? DroneInputPayload.ARM_ON : 0);
        var input = new PilotInput(
                ++inputSeq,
                flags,
                sticks ? Float.NaN : current.getYRot(),
                sticks ? Float.NaN : current.getXRot(),
                roll, pitch, yaw, throttle);
        PacketDistributor.sendToServer(new DroneInputPayload(current.getId(), input));

        // Predict locally while we control a drone that is still flying
        if (current.locallyControlled && !current.isWrecked()) {
            PREDICTION.step(current, input);
        }
    }

    /**
     * Acts on an impact the local prediction saw. Camera drones start signal loss with the
     * feed frozen; flight-controller drones hold the OSD and picture, and give the hold up
     * if nothing confirms it within {@link #IMPACT_CONFIRM_TICKS}.
     */
    private static void tickPredictedImpact(DroneEntity current) {
        if (current.osdStyle() == DroneEntity.Osd.CAMERA) {
            if (current.consumePredictedImpact()) {
                current.settleInterpolation();
                DroneSignalLoss.begin(DroneSignalLoss.Cause.CRASH);
                clearGrenadeDrop();

                var minecraft = Minecraft.getInstance();
                DroneFeedFreeze.arm(minecraft.player != null
                        ? DroneTelemetry.read(minecraft, current, minecraft.player) : null);

                // This starts the confirmation window that tickSignalLoss counts.
                cameraImpactTicks = 0;
                reportPredictedRam(current);
            }
            return;
        }
        if (impactPredictedTicks < 0) {
            if (current.consumePredictedImpact()) {
                current.settleInterpolation();
                BetaflightOsd.captureSignalLoss(current);
                DroneFeedFreeze.armHold();
                impactPredictedTicks = 0;
                reportPredictedRam(current);
            }
            return;
        }
        // While the hold waits for confirmation, further predictions are swallowed
        current.consumePredictedImpact();
        // Without confirmation within IMPACT_CONFIRM_TICKS, 20 ticks or one second, the hold is
        // dropped and the live feed resumes.
        if (++impactPredictedTicks > IMPACT_CONFIRM_TICKS) {
            impactPredictedTicks = -1;
            DroneFeedFreeze.release();
        }
    }

    /* Tells the server which entity the predicted impact rammed, if any.
    */
    private static void reportPredictedRam(DroneEntity current) {
        if (current.predictedRamId() < 0) return;
        PacketDistributor.sendToServer(new DroneRamPayload(current.getId(), current.predictedRamId()));
    }

    private static void tickHeldPicture(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null || !minecraft.player.isAlive()) {
            // No world left to render the effect in; close the flight instead.
            endHeldPicture();
            return;
        }
        if (minecraft.isPaused()) return;
        pinPilot(minecraft.player);
        // Once the frozen frame is ready, the camera goes back to the player.
        if (DroneFeedFreeze.isFrameReady() && minecraft.getCameraEntity() != minecraft.player) {
            minecraft.setCameraEntity(minecraft.player);
        }
        letGoOfTheCopy();
        // The picture is held for FPV_HOLD_DURATION_TICKS, 100 ticks or five seconds, then the
        // flight ends.
        if (++fpvStaticTicks >= FPV_HOLD_DURATION_TICKS) endHeldPicture();
    }

    /* Signal loss, each tick. A predicted camera crash that isn't confirmed within IMPACT_CONFIRM_TICKS gives the
        flight back.
       */
    private static void tickSignalLoss(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null || !minecraft.player.isAlive()) {
            endSignalLoss();
            return;
        }
        if (minecraft.isPaused()) return;
        if (cameraImpactTicks >= 0) {
            if (++cameraImpactTicks > IMPACT_CONFIRM_TICKS) {
                // No confirmation arrived: the drone survived, so the flight resumes.
                cameraImpactTicks = -1;
                DroneSignalLoss.clear();
                DroneFeedFreeze.release();
                var current = drone;
                if (current != null && !current.isRemoved()) {
                    minecraft.setCameraEntity(current);
                    // Resync the prediction after the coast.
                    PREDICTION.forceResync();
                }
                return;
            }
            // Until the crash is confirmed or dismissed, keep sending neutral input.
            var current = drone;
            if (current != null && current.locallyControlled && !current.isRemoved()) {
                // Neutral input keeps the sequence and prediction moving while the crash is
                // unconfirmed. Impacts predicted during this time are discarded.
                sendAndFly(current, (byte) 0, false, 0, 0, 0, 0);
                current.consumePredictedImpact();
            }
        }
        DroneSignalLoss.tick();
        pinPilot(minecraft.player);
        if (DroneFeedFreeze.isFrameReady() && minecraft.getCameraEntity() != minecraft.player) {
            minecraft.setCameraEntity(minecraft.player);
        }
        letGoOfTheCopy();
    }

    /* Once the frozen frame is ready, stop simulating the drone locally, unless a camera crash is still unconfirmed.
    */
    private static void letGoOfTheCopy() {
        var current = drone;
        // While a camera crash is unconfirmed, the copy stays live in case the flight resumes.
        if (current != null && current.locallyControlled && DroneFeedFreeze.isFrameReady() && cameraImpactTicks < 0) {
            current.locallyControlled = false;
        }
    }

    public static void beginSignalLoss(DroneSignalLoss.Cause cause) {
        var current = drone;
        // A signal loss with no drone bound just ends the flight.
        if (current == null) {
            stop();
            return;
        }
        clearGrenadeDrop();
        // A held picture is already ending the flight
        if (fpvStaticTicks >= 0) {
            return;
        }
        // Flight-controller drones hold the last picture
        if (current.osdStyle() != DroneEntity.Osd.CAMERA) {
            // A predicted impact already captured the picture
            if (impactPredictedTicks >= 0) {
                // The picture was already captured on the predicted impact. The confirm countdown
                // stops, and the held picture takes over.
                impactPredictedTicks = -1;
            } else {
                BetaflightOsd.captureSignalLoss(current);
                /* Hold the frame before the loss */
                DroneFeedFreeze.armHold();
                DroneFeedFreeze.useFrameBefore();
            }
            fpvStaticTicks = 0;
            // isFpvStatic() has just lifted protection, so a deferred removal can run now.
            applyDeferredRemoval();
            return;
        }

        if (cameraImpactTicks >= 0 && DroneSignalLoss.isActive()) {
            // The predicted crash turned out real: its signal loss carries on
            cameraImpactTicks = -1;
        } else {
            // If signal loss does not begin, the feed is left as it is.
            if (!DroneSignalLoss.begin(cause)) return;

            // Freeze the feed on the frame before the loss
            var minecraft = Minecraft.getInstance();
            DroneFeedFreeze.arm(minecraft.player != null
                    ? DroneTelemetry.read(minecraft, current, minecraft.player) : null);
            DroneFeedFreeze.useFrameBefore();
        }
        applyDeferredRemoval();
    }

    /// Ends signal loss and the flight; asks the server to stop only while a camera crash is unconfirmed.
    private static void endSignalLoss() {
        // With a camera crash unconfirmed, the server has not ended the flight, so it is asked to.
        if (cameraImpactTicks >= 0) sendStopRequest();
        DroneSignalLoss.clear();
        DroneFeedFreeze.release();
        stop();
    }


    /**
     * Whether the release button is held, as reported through {@link #setReleaseButton}.
     */
    private static boolean releaseButtonDown;
    /// Last tick's held state, for the press edge in `tickGrenadeDrop`.
    private static boolean releaseWasHeld;

    private static int dropCharge;
    private static int dropFlashTicks;
    /// How long the input has to stay held before it is acted on.
    private static final int DROP_CHARGE_TICKS = 20;
    private static final int DROP_FLASH_TICKS = 70;
    private static final int DROP_FLASH_IN_TICKS = 4;
    private static final int DROP_FLASH_OUT_TICKS = 12;

    public static void setReleaseButton(boolean down) {
        releaseButtonDown = down;
    }

    /* Drops the attached grenade: on the press for camera drones, after a held charge for the others.
    */
    private static void tickGrenadeDrop(Minecraft minecraft, DroneEntity current) {
        if (dropFlashTicks > 0) dropFlashTicks--;
        // The release button or the attack key, while no screen is open.
        var held = minecraft.screen == null
                && (releaseButtonDown || minecraft.options.keyAttack.isDown());
        // Once per press rather than once per tick
        var pressed = held && !releaseWasHeld;
        // The held state is recorded before the early return, so a press made while nothing is
        // droppable doesn't fire once a grenade becomes droppable.
        releaseWasHeld = held;
        if (!held || !GrenadeAttachments.isDroppable(current.getAttachment())) {
            dropCharge = 0;
            return;
        }

        var instant = current.osdStyle() == DroneEntity.Osd.CAMERA;
        // Camera drones drop on the press edge. The others need the input held for
        // DROP_CHARGE_TICKS, 20 ticks or one second.
        if (instant ? !pressed : ++dropCharge < DROP_CHARGE_TICKS) return;
        PacketDistributor.sendToServer(new DroneDropPayload(current.getId(), inputSeq));
        dropCharge = 0;
        dropFlashTicks = DROP_FLASH_TICKS;
    }

    private static void clearGrenadeDrop() {
        dropCharge = 0;
        dropFlashTicks = 0;
    }

    /// How full the drop charge is, from 0 to 1
    public static float dropProgress() {
        return dropCharge > 0 ? Math.min(1, dropCharge / (float) DROP_CHARGE_TICKS) : 0;
    }

    public static float dropFlashAlpha() {
        if (dropFlashTicks <= 0) return 0;
        // Over DROP_FLASH_TICKS, the flash fades in for the first 4 ticks, holds at full, and
        // fades out over the last 12. With 6 ticks left, alpha is 0.5.
        var age = DROP_FLASH_TICKS - dropFlashTicks;
        if (age < DROP_FLASH_IN_TICKS) return age / (float) DROP_FLASH_IN_TICKS;
        return dropFlashTicks < DROP_FLASH_OUT_TICKS ? dropFlashTicks / (float) DROP_FLASH_OUT_TICKS : 1;
    }

    // Keeps the pilot's body in place, with its movement inputs cleared, while flying.
    private static void pinPilot(LocalPlayer player) {
        footingOf = player;
        // On loaded ground the body's real position becomes the new footing and gravity stays on.
        if (groundAround(player)) {
            pilotFooting = player.position();
            holdInAir(player, false);
        } else if (pilotFooting != null) {
            // The ground isn't loaded: hold the body where it last stood.
            player.setPos(pilotFooting.x, pilotFooting.y, pilotFooting.z);
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0;
            holdInAir(player, true);
        }
        /* Clear both the movement axes and the inputs, so the body neither walks nor strafes.
        */
        player.xxa = 0;
        player.yya = 0;
        player.zza = 0;
        player.setSprinting(false);
        player.setJumping(false);
        player.input.up = false;
        player.input.down = false;
        player.input.left = false;
        player.input.right = false;
        player.input.jumping = false;
        player.input.shiftKeyDown = false;
        player.input.forwardImpulse = 0;
        player.input.leftImpulse = 0;
    }

    /* Where the pilot's body last stood on loaded ground.
    */
    @Nullable
    private static Vec3 pilotFooting;

    // The player pilotFooting belongs to
    @Nullable
    private static LocalPlayer footingOf;

    private static boolean heldInAir;

    // After a flight, holds the body in place until the chunks around it have loaded.
    private static void settleBody(Minecraft minecraft) {
        // This runs only between flights, while a footing from the last flight is still waiting.
        if (pilotFooting == null || drone != null || isFpvStatic() || DroneSignalLoss.isActive()) return;
        var player = minecraft.player;
        // The world was left or a new one entered, either way `pilotFooting` was read in some other game
        if (player == null || player != footingOf) {
            pilotFooting = null;
            footingOf = null;
            heldInAir = false;
            return;
        }
        // Once the ground has loaded, gravity comes back and the footing is forgotten.
        if (groundAround(player)) {
            holdInAir(player, false);
            pilotFooting = null;
            footingOf = null;
            return;
        }
        player.setPos(pilotFooting.x, pilotFooting.y, pilotFooting.z);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        holdInAir(player, true);
    }

    /* Turns the body's gravity off while it is held, and back on after; acts only on a change.
    */
    private static void holdInAir(LocalPlayer player, boolean hold) {
        // This acts only on a change, so gravity is switched once per hold rather than on every
        // tick.
        if (hold == heldInAir) return;
        heldInAir = hold;
        player.setNoGravity(hold);
    }

    // Whether the chunks around the player, three by three, are loaded
    private static boolean groundAround(LocalPlayer player) {
        // This checks the player's own chunk and the eight around it.
        var cx = SectionPos.blockToSectionCoord(player.getBlockX());
        var cz = SectionPos.blockToSectionCoord(player.getBlockZ());
        for (var x = -1; x <= 1; x++) {
            for (var z = -1; z <= 1; z++) {
                if (!player.level().getChunkSource().hasChunk(cx + x, cz + z)) return false;
            }
        }
        return true;
    }

    private DroneControl() {
    }
}

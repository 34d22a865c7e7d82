package dev.weltedor.skyfront.drone.client;

import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.DroneFlightState;
import dev.weltedor.skyfront.drone.entity.InterceptorDroneEntity;
import dev.weltedor.skyfront.drone.entity.PilotInput;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Client-side prediction for the piloted drone. Every control tick the
 * controlled drone is stepped locally with the sampled pilot input. The inputs
 * and the predicted states sit in a one hundred twenty-eight slot ring buffer.
 * When a server snapshot arrives it is checked against the predicted state
 * recorded for the snapshot's acknowledged input sequence, and only a mismatch
 * (or a forced resync) rolls back and replays up to the newest input; on
 * agreement nothing is done.
 *
 * The visible difference a correction causes is carried as a decaying position
 * offset and, for the interceptor, a decaying turn, so corrections fade in over
 * a few ticks instead of snapping.
 */
final class DronePrediction {

    /** Input retention, a power of two so slots mask by index. */
    private static final int HISTORY = 128;
    /**
     * Masking works because HISTORY is a power of two, and it also maps negative sequence numbers
     * into 0..127; for example, seq 130 lands in slot 2.
     */
    private static final int MASK = HISTORY - 1;
    /** Render-offset decay per predicted tick; the correction melts out over a few ticks, not snapping. */
    private static final double OFFSET_KEEP = 0.70;
    /** Fraction of the rendered turn correction bled per predicted tick. */
    private static final float TURN_BLEED = 0.30F;
    /** Position correction large enough to snap instead of gliding. */
    private static final double SNAP_DISTANCE = 8.0;
    /** Same, for the turn; past 90 degrees the carried turn is dropped. */
    private static final float SNAP_ANGLE = (float) Math.toRadians(90.0);
    /** Below this the carry offset is clamped to zero instead of decaying forever. */
    private static final double OFFSET_FLOOR = 1.0E-4;

    /**
     * The stored sequence tells a live slot from one overwritten 128 ticks later;
     * Integer.MIN_VALUE marks a slot never written since reset.
     */
    private final int[] seqs = new int[HISTORY];
    private final PilotInput[] inputs = new PilotInput[HISTORY];
    private final DroneFlightState[] states = new DroneFlightState[HISTORY];
    /**
     * Integer.MIN_VALUE means nothing has been recorded, and reconcile then replays nothing.
     */
    private int newestSeq = Integer.MIN_VALUE;

    /** The flown (predicted) position and the smoothed offset drawn on top of it. */
    @Nullable
    private Vec3 flown;
    private Vec3 offset = Vec3.ZERO;
    /** Decaying carry of the drone's turn, applied to the live attitude when presented. */
    private final Quaternionf turn = new Quaternionf();
    /**
     * The angles the last predicted step ended on. {@link #flownAngles} is true
     * once they are set; an interceptor flown on sticks then steps from these
     * instead of the smoothed angles shown on screen.
     */
    private float flownYaw;
    private float flownPitch;
    private boolean flownAngles;

    /** Latest server state awaiting comparison, and the ack it answers. */
    @Nullable
    private DroneFlightState pendingState;
    private int pendingAck;
    /** When set, the next reconcile replays unconditionally. */
    private boolean forceResync;

    private int corrections;

    /**
     * The state objects are allocated once and refilled in place by captureFlightState, so reset
     * leaves them alone; the seqs guard keeps stale contents unread.
     */
    DronePrediction() {
        for (int i = 0; i < HISTORY; i++) {
            this.states[i] = new DroneFlightState();
        }
        reset();
    }

    void reset() {
        Arrays.fill(this.seqs, Integer.MIN_VALUE);
        Arrays.fill(this.inputs, null);
        this.newestSeq = Integer.MIN_VALUE;
        this.flown = null;
        this.offset = Vec3.ZERO;
        this.turn.identity();
        this.flownAngles = false;
        this.pendingState = null;
        this.forceResync = false;
        this.corrections = 0;
    }

    /** How many wrong predictions were rolled back and replayed since the last reset. */
    int corrections() {
        return this.corrections;
    }

    /** A server state arrived; it is compared against the prediction on the next step. */
    void acceptServerState(final int ackSeq, final DroneFlightState state) {
        // Only the latest server state is kept; an earlier one not yet reconciled is dropped
        // unseen.
        this.pendingAck = ackSeq;
        this.pendingState = state;
    }

    /**
     * Replays everything unacked against the next server state regardless of
     * agreement.
     */
    void forceResync() {
        this.forceResync = true;
    }

    /**
     * Steps the controlled drone one predicted tick from the freshly sampled
     * pilot input: reconcile against a pending server state, then advance and
     * record the new state. The live drone ends the method at the flown position
     * plus the decaying render offset, with its previous position set to where
     * it was shown before, so render interpolation draws the move.
     */
    void step(final DroneEntity drone, final PilotInput input) {
        // This position still includes last tick's render offset, unlike flown.
        final Vec3 shownBefore = drone.position();
        // The shown angles are captured too, so they can be restored after the step.
        final float shownYaw = drone.getYRot();
        final float shownPitch = drone.getXRot();
        final float shownYawO = drone.yRotO;
        final float shownPitchO = drone.xRotO;
        // On the first step there is no prediction yet, so it starts from where the drone is
        // shown.
        if (this.flown == null) {
            this.flown = shownBefore;
        }

        final boolean sticks = drone instanceof InterceptorDroneEntity && drone.flownOnSticks();
        // Pre-step: a stick-flown interceptor advances from its own predicted
        // angles, never the shown ones.
        if (sticks && this.flownAngles) {
            drone.setYRot(this.flownYaw);
            drone.setXRot(this.flownPitch);
        }

        // Reconcile must run before setPos, because a replay replaces flown.
        reconcile(drone);
        // The physics step starts from the pure prediction, with the render offset stripped.
        drone.setPos(this.flown.x, this.flown.y, this.flown.z);
        drone.flyPilotStep(input);
        drone.notePredictedImpact();
        record(drone, input);

        this.flown = drone.position();
        this.flownYaw = drone.getYRot();
        this.flownPitch = drone.getXRot();
        this.flownAngles = true;
        // An offset of 1 block shrinks to 0.7, then 0.49, and so on, reaching the floor after
        // about 26 ticks.
        this.offset = this.offset.scale(OFFSET_KEEP);
        if (this.offset.lengthSqr() < OFFSET_FLOOR * OFFSET_FLOOR) {
            this.offset = Vec3.ZERO;
        }
        // Each tick the carried turn moves 30% of the way back toward no rotation.
        this.turn.slerp(new Quaternionf(), TURN_BLEED).normalize();

        // Present: draw the flown position plus the carry. The interceptor on
        // sticks presents its attitude with the carried turn; otherwise the shown
        // angles are put back.
        final Vec3 shown = this.flown.add(this.offset);
        drone.setPos(shown.x, shown.y, shown.z);
        // The previous position is the old shown spot, so interpolation glides from what was drawn
        // instead of jumping.
        drone.xo = shownBefore.x;
        drone.yo = shownBefore.y;
        drone.zo = shownBefore.z;
        if (sticks) {
            ((InterceptorDroneEntity) drone).presentPredictedAttitude(this.turn, shownYaw, shownPitch);
        } else {
            drone.setYRot(shownYaw);
            drone.setXRot(shownPitch);
            drone.yRotO = shownYawO;
            drone.xRotO = shownPitchO;
        }
    }

    /** Stores a freshly predicted tick's input and resulting state in the ring. */
    private void record(final DroneEntity drone, final PilotInput input) {
        // This overwrites whatever was stored 128 inputs earlier.
        final int slot = input.seq() & MASK;
        this.seqs[slot] = input.seq();
        this.inputs[slot] = input;
        drone.captureFlightState(this.states[slot]);
        this.newestSeq = input.seq();
    }

    @Nullable
    private DroneFlightState predictedFor(final int seq) {
        final int slot = seq & MASK;
        // Null covers both a never-recorded and an overwritten sequence, and either one forces a
        // replay.
        return this.seqs[slot] == seq ? this.states[slot] : null;
    }

    @Nullable
    private PilotInput inputFor(final int seq) {
        final int slot = seq & MASK;
        return this.seqs[slot] == seq ? this.inputs[slot] : null;
    }

    /**
     * Imports a pending server state and decides whether prediction diverged.
     * If the state recorded for the acknowledged tick agrees with the server's,
     * nothing is replayed. Otherwise (or when a resync was forced) the server
     * state is restored, the unacked inputs are replayed, and the jump between
     * the old and new flown position and attitude is carried into the render
     * offset and turn.
     */
    private void reconcile(final DroneEntity drone) {
        final DroneFlightState server = this.pendingState;
        if (server == null) {
            return;
        }
        // The pending state is consumed here, so each server state is compared at most once.
        this.pendingState = null;
        final int ack = this.pendingAck;

        final DroneFlightState predicted = predictedFor(ack);
        // An ack too old for the ring has no prediction and always replays.
        if (!this.forceResync && predicted != null && predicted.matches(server)) {
            return; // prediction was exact: no replay, no visible difference
        }
        this.forceResync = false;
        this.corrections++;
        final Vec3 flownBefore = this.flown;
        // The attitude is copied before restore and replay change the drone.
        final Quaternionf attitudeBefore = drone instanceof InterceptorDroneEntity airframe
                ? new Quaternionf(airframe.flightAttitude()) : null;

        drone.restoreFlightState(server);
        if (predicted != null) {
            // The acked slot now holds the server's state, so a repeat of the same ack compares
            // equal.
            predicted.copyFrom(server);
        }
        // The finally block clears the replay flag even if a step throws.
        drone.setReplaying(true);
        try {
            if (this.newestSeq != Integer.MIN_VALUE) {
                // Replay starts after the ack but no earlier than the ring reaches; with newest
                // 300 and ack 100 it starts at 173.
                final int from = Math.max(ack + 1, this.newestSeq - HISTORY + 1);
                // If the ack is at or past the newest input, nothing replays and the drone stays
                // at the server state.
                for (int seq = from; seq <= this.newestSeq; seq++) {
                    final PilotInput input = inputFor(seq);
                    if (input != null) {
                        drone.flyPilotStep(input);
                        // Replayed states overwrite the old predictions, so later acks are
                        // compared against corrected values.
                        drone.captureFlightState(this.states[seq & MASK]);
                    }
                }
            }
        } finally {
            drone.setReplaying(false);
        }
        this.flown = drone.position();
        // Carry the visual discrepancy forward; clamp anything grossly large to a
        // hard snap instead of gliding across the map.
        if (flownBefore != null) {
            // The offset keeps the drone drawn where it was; if the old flown x was 10 and the new
            // one is 12, the offset adds -2 and then decays.
            this.offset = this.offset.add(flownBefore.subtract(this.flown));
            if (this.offset.lengthSqr() > SNAP_DISTANCE * SNAP_DISTANCE) {
                this.offset = Vec3.ZERO;
            }
        }
        if (attitudeBefore != null && drone instanceof InterceptorDroneEntity airframe) {
            // Fold before * inv(after) into the carried turn.
            final Quaternionf after = new Quaternionf(airframe.flightAttitude()).conjugate();
            // The conjugate serves as the inverse of the unit attitude quaternion.
            this.turn.mul(attitudeBefore).mul(after).normalize();
            // Taking the absolute value of w gives the shorter rotation, and the min keeps acos
            // from a NaN when rounding pushes |w| past 1; w = 0.707 gives 90 degrees.
            final float angle = 2f * (float) Math.acos(Math.min(1f, Math.abs(this.turn.w)));
            if (angle > SNAP_ANGLE) {
                this.turn.identity();
            }
        }
    }
}

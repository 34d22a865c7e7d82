package dev.weltedor.skyfront.client.sound;

import dev.weltedor.skyfront.client.ClientViewpoint;
import dev.weltedor.skyfront.drone.mixin.ChannelAccessor;
import dev.weltedor.skyfront.entity.ShahedEntity;
import dev.weltedor.skyfront.sound.ModSounds;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/**
 * The engine sound of a Shahed drone. Each tick the emitter's position, level and
 * pitch are recorded, and the ear hears the sample whose sound has had time to
 * travel to it, with Doppler shift, directivity and distance applied here.
 */
@OnlyIn(Dist.CLIENT)
public class ShahedEngineSoundClient extends AbstractTickableSoundInstance implements LoudSound {
    private final int entityId;
    private BlockPos targetPos;
    private boolean shouldStop = false;
    private boolean stopped = false;

    /** Whether this is the jet variant. */
    private final boolean jet;

    // Visual Motion
    private float currentPitch = 1.0f;
    private float windUp = 0.0f;
    private Vec3 currentDronePos;
    private Vec3 lastDirection = new Vec3(1, 0, 0);
    private float localDiveProgress = 0.0f;

    // Damage state (at or below 25% health)
    private int soundTick = 0;
    private final Random damageRandom = new Random();
    private float damagePitch = 0.0f;
    private float damagePitchTarget = 0.0f;
    private int surgeRetargetIn = 0;
    private float sputterVol = 1.0f;
    private int sputterPhaseTicks = 0;
    private int sputterCooldown = 60;

    private float smoothedPitch = 1.0f;
    /** Gain multiplier on the whole motion loop, independent of pitch. */
    private float loudFactor = 1.0f;
    private int fallingTicks = 0;

    // Launch sequence
    /** Launch spool level; -1 until the drone is first seen launching. */
    private float spool = -1.0f;

    // Packet-synced state, used when the entity isn't loaded on the client.
    private float packetHealthFract = 1.0f;
    private boolean packetFalling = false;
    private float packetDiveProgress = 0.0f;
    private boolean packetFinalLeg = true;

    /** Full-throttle flying level. */
    private static final float CRUISE_LEVEL = 0.7f;
    /** The jet's full-throttle flying level. */
    private static final float JET_CRUISE_LEVEL = 1.4f;

    /** Upper clamp for the played volume. */
    private static final float HEARD_CEILING = 1.7f;
    /** Upper clamp for the recorded level. */
    private static final float PEAK_LEVEL = 2.0f;

    /** Pitch rise at full dive wind-up. */
    private static final float DIVE_REVS = 0.4f;
    /** The jet's pitch rise at full dive wind-up. */
    private static final float JET_DIVE_REVS = 0.08f;

    // Power shares of the engine, propeller and airflow components (see noise).
    private static final float ENGINE_SHARE = 0.4f;
    private static final float PROPELLER_SHARE = 0.6f;
    private static final float AIRFLOW_SHARE = 0.03f;
    private static final float JET_ENGINE_SHARE = 1.0f;
    private static final float JET_AIRFLOW_SHARE = 0.05f;

    /** Directivity at the nose, tail and broadside, in dB. */
    private static final float NOSE_ON_DB = -3.0f;
    private static final float TAIL_ON_DB = 2.0f;
    private static final float BROADSIDE_DB = 1.0f;
    /** The jet's directivity: quieter at the nose, louder behind. */
    private static final float JET_NOSE_ON_DB = -6.0f;
    private static final float JET_TAIL_ON_DB = 3.0f;
    private static final float JET_BROADSIDE_DB = 0.0f;
    /** Closest-approach distance within which a flyby sound is started. */
    private static final double FLYBY_RANGE = 150.0;
    /** Closest-approach distance counted as a close pass. */
    private static final double CLOSE_PASS = 80.0;

    /** The jet's current flyby sound, if any. */
    @Nullable
    private JetFlybySound flyby;

    /** How far the engine is turned down while the jet goes over. */
    private float duck = 1.0f;

    /** The drone's brightness at the newest sample (see {@link #noise}). */
    private float brightness = 1.0f;

    // Per-tick rates at which windUp follows the dive drive.
    private static final float WIND_UP_RATE = 0.08f;
    private static final float WIND_DOWN_RATE = 0.04f;

    /** Ticks the drone may hold at the target before it is treated as exploded. */
    private static final int IMPACT_WAIT = 40;
    private int atTargetTicks = 0;

    /** Where it holds once it has reached the target on its final leg. */
    @Nullable
    private Vec3 heldAt;

    // Ring buffer of recent emitter samples (position, level, pitch, brightness,
    // velocity), so the ear hears each sample only once sound could travel to it.
    private static final int HISTORY = 440;
    private final double[] histX = new double[HISTORY], histY = new double[HISTORY], histZ = new double[HISTORY];
    private final float[] histLevel = new float[HISTORY], histPitch = new float[HISTORY], histBright = new float[HISTORY];
    private final double[] histVX = new double[HISTORY], histVY = new double[HISTORY], histVZ = new double[HISTORY];
    private int clock = 0;
    private int firstSample = Integer.MIN_VALUE;
    private int newestSample = Integer.MIN_VALUE;

    /** The tick the drone exploded, or -1 while it is flying. */
    private int explodedAt = -1;
    /** The blast that killed it, if known. */
    @Nullable
    private BlastSounds.Blast blast;
    /** Set once the blast's wave has reached us — after that the engine is gone, not quiet. */
    private int cutAt = -1;

    /** Last ear position, for the listener's own Doppler motion. */
    @Nullable
    private Vec3 lastEar;
    /** Smoothed flight velocity. */
    private Vec3 flightVelocity = Vec3.ZERO;
    /** The Doppler factor as last played; slewed toward the current one so the pitch doesn't jump. */
    private double dopplerShown = 1.0;

    /** Extra per-tick speed allowed for the source before its Doppler speed is scaled down. */
    private static final double FLIGHT_STEP_SLACK = 2.0;

    /** Fade-in factor. */
    private float onset = 0.0f;
    /** Volume used while nothing of the drone has reached the ear yet. */
    private static final float QUIET = 0.0001f;
    /** Whether start() has been called; safe to (re)play */
    private boolean started = false;
    /** Clock tick of the last server sync; silence past the limit means it is gone. */
    private int lastSync = 0;
    private static final int SILENCE_LIMIT = 200;

    /** Slow random level wander that grows with distance. */
    private float shimmer = 0;
    private float shimmerTarget = 0;
    private int shimmerIn = 0;
    private final Random shimmerRandom = new Random();

    public ShahedEngineSoundClient(int entityId, Vec3 currentPos, BlockPos targetPos, boolean jet) {
        super((jet ? ModSounds.JET_SHAHED_ENGINE : ModSounds.SHAHED_ENGINE).get(), SoundSource.HOSTILE,
                SoundInstance.createUnseededRandom());
        this.jet = jet;
        this.entityId = entityId;
        this.currentDronePos = currentPos;
        this.targetPos = targetPos;
        this.looping = true;
        this.delay = 0;
        // The volume starts at zero and fades in through onset. canStartSilent lets the instance
        // tick before any sound has arrived.
        this.volume = 0.0f;
        this.pitch = 1.0f;
        // Distance loss, Doppler and directivity are all applied in straight(). The instance's own
        // position only reflects the heard sample.
        this.attenuation = SoundInstance.Attenuation.NONE; // We calculate all math manually!
        this.x = currentPos.x;
        this.y = currentPos.y;
        this.z = currentPos.z;

        Vec3 targetVec = Vec3.atCenterOf(targetPos);
        Vec3 dir = targetVec.subtract(currentPos);
        // With the target under 0.1 blocks away, the default heading along +x is kept.
        if (dir.lengthSqr() > 0.01) {
            this.lastDirection = dir.normalize();
        }
    }

    /**
     * Updates the drone's position from the server: snaps on a large jump, eases
     * toward it on a medium one and ignores small differences.
     */
    public void updateDronePosition(Vec3 serverPos) {
        // Gaps of 3 blocks or less are left to local prediction. Gaps of 3 to 10 blocks close 30%
        // per update, and anything larger snaps.
        double dist = currentDronePos.distanceTo(serverPos);
        if (dist > 10.0) {
            this.currentDronePos = serverPos;
        } else if (dist > 3.0) {
            // Smoother glide between server updates
            this.currentDronePos = this.currentDronePos.lerp(serverPos, 0.3);
        }
    }

    /** Updates the drone's target position. */
    public void updateTarget(BlockPos targetPos) {
        this.targetPos = targetPos;
    }

    public void updateDamageState(float healthFract, boolean falling, float diveProgress, boolean finalLeg) {
        this.packetHealthFract = healthFract;
        this.packetFalling = falling;
        this.packetDiveProgress = diveProgress;
        this.packetFinalLeg = finalLeg;
        this.lastSync = this.clock;
    }

    public void start() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.getSoundManager() != null) {
            this.started = true;
            mc.getSoundManager().play(this);
        }
    }

    /**
     * Plays the instance again if its channel was dropped, unless it has stopped,
     * was never started, has been cut by the blast, or the hostile category is muted.
     */
    public void restartIfDropped() {
        if (stopped || !started) return;
        // Once the blast has cut it there is no engine to bring back.
        if (cutAt >= 0) return;
        Minecraft mc = Minecraft.getInstance();
        // The sound manager is only asked to play again when it no longer holds this instance.
        if (mc.getSoundManager().isActive(this)) return;
        // A muted category leaves no channel to hold.
        if (mc.options.getSoundSourceVolume(SoundSource.HOSTILE) <= 0.0f) return;
        mc.getSoundManager().play(this);
    }

    public int getEntityId() {
        return entityId;
    }

    // Flight speeds as the entity itself simulates them.
    private double cruiseSpeed() {
        return ShahedEntity.cruiseSpeed(jet);
    }

    private double diveBoost() {
        return ShahedEntity.diveBoost(jet);
    }

    // Length of the engine loop in seconds, used to start playback at a random offset.
    float loopSeconds() {
        return jet ? 1.8f : 15.0f;
    }

    /** Gain multiplier lowered while the jet's flyby plays — see {@link #tickFlyby}. */
    public float flybyDuck() {
        return duck;
    }

    public boolean isExploded() {
        return explodedAt >= 0;
    }

    /** Where the drone last was. */
    public Vec3 emitterPosition() {
        return currentDronePos;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }

    @Override
    public void tick() {
        if (stopped) return;
        clock++;

        // No server sync for too long: treat it as gone.
        if (explodedAt < 0 && clock - lastSync > SILENCE_LIMIT) {
            // This runs before the shouldStop check, so the fade-out begins on the same tick.
            stopSound();
        }

        // The fade falls 0.1 per tick, so even the 1.7 ceiling reaches silence within 17 ticks. An
        // exploded drone is left for the blast to cut instead.
        if (shouldStop && explodedAt < 0) {
            volume = Math.max(0.0f, volume - 0.1f);
            if (volume <= 0.0f) stopSoundCompletely();
            return;
        }

        if (cutAt >= 0) {
            // The wave has reached us: the engine is gone, not quiet.
            stopSoundCompletely();
            return;
        }

        if (explodedAt < 0) {
            updateFlight();
        }
        hear();
    }

    private void stopSoundCompletely() {
        this.stopped = true;
        this.volume = 0;
        endFlyby();
        OutdoorAcoustics.forget(this);
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.getSoundManager() != null) {
            mc.getSoundManager().stop(this);
        }
    }

    private void updateFlight() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            stopSound();
            return;
        }

        // Synced state, overridden by the entity when it is loaded
        float healthFract = packetHealthFract;
        boolean falling = packetFalling;
        int launchState = 0;
        double actualSpeed = -1.0;
        boolean finalLeg = this.packetFinalLeg;
        float realDive = this.packetDiveProgress;

        Entity entity = mc.level != null ? mc.level.getEntity(entityId) : null;
        if (entity instanceof ShahedEntity shahed) {
            // Server-authoritative pos
            currentDronePos = shahed.position();
            healthFract = shahed.getHealthFraction();
            falling = shahed.getIsFalling();
            launchState = shahed.getLaunchState();
            actualSpeed = shahed.getDeltaMovement().length();
            finalLeg = shahed.isFinalLeg();
            realDive = shahed.getSyncedDiveProgress();
        }

        Vec3 targetVec = Vec3.atCenterOf(targetPos);
        localDiveProgress = realDive;

        Vec3 toTarget = targetVec.subtract(currentDronePos);

        // Within 2 blocks of the target the heading is left unchanged, since normalising a
        // near-zero offset would swing it wildly.
        if (toTarget.lengthSqr() < 4.0) {
            // Close to target, maintain direction.
        } else {
            if (localDiveProgress < 0.01f) {
                // Pure Cruise
                Vec3 horizontalTarget = new Vec3(targetVec.x, currentDronePos.y, targetVec.z);
                Vec3 diff = horizontalTarget.subtract(currentDronePos);
                if (diff.lengthSqr() > 0.01) {
                    lastDirection = diff.normalize();
                } else {
                    lastDirection = toTarget.normalize();
                }
            } else {
                // Dive: arc toward target smoothly
                Vec3 horizontalTarget = new Vec3(targetVec.x, currentDronePos.y, targetVec.z);
                Vec3 horizontalDiff = horizontalTarget.subtract(currentDronePos);
                Vec3 horizontalDir = (horizontalDiff.lengthSqr() > 0.01)
                        ? horizontalDiff.normalize()
                        : lastDirection;

                Vec3 directDir = (toTarget.lengthSqr() > 0.01)
                        ? toTarget.normalize()
                        : lastDirection;

                // In a dive the heading blends from level flight at diveProgress 0 to straight at
                // the target at 1.
                Vec3 newDir = new Vec3(
                        horizontalDir.x + (directDir.x - horizontalDir.x) * localDiveProgress,
                        horizontalDir.y + (directDir.y - horizontalDir.y) * localDiveProgress,
                        horizontalDir.z + (directDir.z - horizontalDir.z) * localDiveProgress
                );

                if (newDir.lengthSqr() > 0.01) {
                    lastDirection = newDir.normalize();
                }
            }
        }

        // The target has moved away from where it is held: resume flight.
        if (heldAt != null && heldAt.distanceTo(targetVec) > 4.0) {
            heldAt = null;
            atTargetTicks = 0;
        }
        // Holding starts within 2 blocks of the target, but it is only released when the target
        // moves more than 4 blocks away. This gap keeps the hold from flickering.
        if (heldAt == null && finalLeg && currentDronePos.distanceTo(targetVec) < 2.0) {
            // Reached the target on the final leg: hold there.
            heldAt = currentDronePos;
        }

        Vec3 motion;
        if (entity instanceof ShahedEntity shahed) {
            // The real velocity when the entity is loaded.
            motion = shahed.getDeltaMovement();
        } else if (heldAt != null) {
            // Held at the target: keep the current velocity.
            motion = flightVelocity;
        } else {
            motion = lastDirection.scale(cruiseSpeed() + diveBoost() * localDiveProgress);
        }
        flightVelocity = flightVelocity.lerp(motion, 0.3);

        // Update current graphical world position manually
        if (heldAt != null) {
            currentDronePos = heldAt;
        } else {
            double speed = cruiseSpeed() + diveBoost() * localDiveProgress;
            currentDronePos = currentDronePos.add(lastDirection.scale(speed));
        }

        // Only the final leg winds the engine up for the dive.
        float drive = finalLeg ? realDive : 0.0f;
        // windUp follows the drive by 8% of the gap per tick when rising and by 4% when falling,
        // so the engine spins down more slowly than it winds up.
        windUp += (drive - windUp) * (drive > windUp ? WIND_UP_RATE : WIND_DOWN_RATE);

        // The dive spins the same engine up.
        currentPitch = approach(currentPitch, 1.0f + (jet ? JET_DIVE_REVS : DIVE_REVS) * windUp, 0.025f);
        soundTick++;

        float aggression = noise((float) (flightVelocity.length() / cruiseSpeed()));
        float leveler = aggression;
        brightness = aggression;
        float pitchTarget;

        if (falling) {
            fallingTicks++;
            float ramp = Math.min(fallingTicks / 100f, 1.0f); // 5 s to the ceiling
            float tremble = (float) Math.sin(soundTick * 0.45) * 0.03f;
            // The falling pitch climbs from 1.05 to 1.45 over 100 ticks, with a ±0.03 tremble on
            // top.
            pitchTarget = 1.05f + ramp * 0.4f + tremble;
        } else if (healthFract <= 0.25f) {
            // Badly damaged: slow random pitch surges.
            if (--surgeRetargetIn <= 0) {
                surgeRetargetIn = 15 + damageRandom.nextInt(20);
                // Surge targets lie in [-0.195, 0.105), biased toward lower pitch.
                damagePitchTarget = (damageRandom.nextFloat() - 0.65f) * 0.30f;
            }
            damagePitch = approach(damagePitch, damagePitchTarget, 0.008f);

            // Sputters: short stretches where the level and pitch sag, then recover.
            if (sputterPhaseTicks > 0) {
                sputterPhaseTicks--;
                if (sputterPhaseTicks == 0) sputterCooldown = 40 + damageRandom.nextInt(80);
            } else if (--sputterCooldown <= 0) {
                sputterPhaseTicks = 5 + damageRandom.nextInt(8);
            }
            float sputterTarget = sputterPhaseTicks > 0 ? 0.45f : 1.0f; // ~-6.9 dB at the deepest
            // Falls faster than it recovers.
            sputterVol = approach(sputterVol, sputterTarget, sputterPhaseTicks > 0 ? 0.1f : 0.05f);
            pitchTarget = currentPitch + damagePitch - (1.0f - sputterVol) * 0.20f;
            leveler *= sputterVol;
        } else if (launchState == ShahedEntity.STATE_TAKEOFF || launchState == ShahedEntity.STATE_CLIMB || launchState == ShahedEntity.STATE_TURN) {
            // Launch: spool up with the actual speed.
            float expected = actualSpeed >= 0 ? (float) Math.min(actualSpeed / cruiseSpeed(), 1.0) : 1.0f;
            if (spool < 0) {
                // First sighting: start cold so the pitch glides up the spool.
                spool = 0.12f;
                smoothedPitch = 0.55f;
            }
            // The spool never aims below 0.25, so a stalled launch still hums. At 0.015 per tick,
            // a full spool from 0.12 takes about 59 ticks.
            spool = approach(spool, Math.max(0.25f, expected), 0.015f);
            // The pitch spans 0.55 at rest to 1.05 at full spool, and the level spans 0.22 to 1.0.
            pitchTarget = 0.55f + 0.5f * spool;
            leveler = 0.22f + 0.78f * spool;
        } else {
            pitchTarget = currentPitch;
        }

        // Louder while falling, rising with the falling ramp.
        loudFactor = approach(loudFactor, falling ? 1.8f + Math.min(fallingTicks / 100f, 1.0f) * 0.6f : 1.0f, 0.02f);
        // While falling, loudFactor rises toward 1.8 to 2.4. The propeller at cruise then peaks
        // near 0.7 × 2.4 = 1.68, while the jet's 1.4 × 2.4 is capped at PEAK_LEVEL.
        smoothedPitch = approach(smoothedPitch, pitchTarget, 0.025f);
        float level = Math.min(PEAK_LEVEL, cruiseLevel() * leveler * loudFactor);

        record(currentDronePos, level, smoothedPitch, flightVelocity, brightness);

        tickFlyby(ClientViewpoint.position(), falling);

        // Held at the target long enough: treat it as exploded there.
        if (heldAt != null && ++atTargetTicks > IMPACT_WAIT) {
            markExploded(currentDronePos, null);
        }
    }

    private void tickFlyby(Vec3 listener, boolean falling) {
        // Only the jet gets a flyby sound.
        if (!jet) return;

        Vec3 velocity = flightVelocity;
        Vec3 offset = currentDronePos.subtract(listener);
        double vv = velocity.lengthSqr();

        // Ticks to and distance of the closest approach along the current velocity; none while falling.
        double ahead = vv > 1e-6 && !falling ? -offset.dot(velocity) / vv : -1;
        // ahead is the number of ticks until the closest approach along the current velocity,
        // found by projecting the offset onto it. miss is the distance at that point, or the
        // current distance when no approach lies ahead.
        double miss = ahead > 0 ? offset.add(velocity.scale(ahead)).length() : offset.length();

        boolean idle = flyby == null || flyby.finished();
        JetFlybySound.Variant variant = idle && ahead > 0 && miss < FLYBY_RANGE
                ? JetFlybySound.Variant.startingAt(ahead)
                : null;

        // A new flyby starts only when none is playing. One that has not yet reached its lead is
        // faded out if the course now misses by more than 375 blocks.
        if (variant != null) {
            // A miss of 60 blocks or less plays at full loudness. Farther passes fall off as 60 /
            // miss, down to the 0.55 floor at about 109 blocks.
            float loudness = (float) Mth.clamp(60.0 / Math.max(miss, 1), 0.55, 1.0);
            flyby = new JetFlybySound(variant, () -> currentDronePos, loudness, miss < CLOSE_PASS);
            JetFlybySound.startSoon(flyby);
        } else if (!idle && flyby.age() < flyby.lead() && miss > 2.5 * FLYBY_RANGE) {
            // The course turned away before the pass started: nothing is coming.
            flyby.fadeOut();
        }

        // Duck the engine while the flyby plays.
        boolean passing = flyby != null && flyby.playing();
        // The duck drops to 0.1 within 18 ticks and takes 45 ticks to recover fully.
        duck = approach(duck, passing ? 0.1f : 1.0f, passing ? 0.05f : 0.02f);
    }

    private void endFlyby() {
        if (flyby != null) flyby.fadeOut();
    }

    private static float approach(float value, float target, float step) {
        return value < target ? Math.min(value + step, target) : Math.max(value - step, target);
    }

    private void record(Vec3 at, float level, float pitch, Vec3 velocity, float bright) {
        int i = Math.floorMod(clock, HISTORY);
        histX[i] = at.x;
        histY[i] = at.y;
        histZ[i] = at.z;
        histLevel[i] = level;
        histPitch[i] = pitch;
        histBright[i] = bright;
        histVX[i] = velocity.x;
        histVY[i] = velocity.y;
        histVZ[i] = velocity.z;
        if (firstSample == Integer.MIN_VALUE) firstSample = clock;
        newestSample = clock;
    }

    /** An emitter sample as it reaches the ear. */
    record Heard(double x, double y, double z, float level, float pitch,
                 float bright, double vx, double vy, double vz) {
        Vec3 position() {
            return new Vec3(x, y, z);
        }
    }

    private void hear() {
        Vec3 ear = ClientViewpoint.position();
        Vec3 earMotion = lastEar != null ? ear.subtract(lastEar) : Vec3.ZERO;
        lastEar = ear;
        // More than 5 blocks in one tick is counted as a teleport, so it adds no Doppler shift.
        if (earMotion.lengthSqr() > 25.0) earMotion = Vec3.ZERO; // a jump is a teleport, not motion

        // The blast's wave has reached the ear: cut the engine.
        if (explodedAt >= 0 && (blast != null ? blast.arrived() : blastPassed(ear))) {
            // The volume drops to 30% for this tick only. On the next tick cutAt makes tick() stop
            // the sound for good, and restartIfDropped will not bring it back.
            cutAt = clock;
            volume *= 0.3f;
            endFlyby();

            return;
        }

        Heard heard = heardAlong(ear);
        if (heard == null) {
            // Nothing of the drone has reached the ear yet.
            volume = QUIET;
            return;
        }

        straight(heard, ear, earMotion);
    }

    /** Plays the heard sample: its position, Doppler-shifted pitch and volume. */
    private void straight(Heard heard, Vec3 ear, Vec3 earMotion) {
        this.x = heard.x;
        this.y = heard.y;
        this.z = heard.z;

        double distance = heard.position().distanceTo(ear);
        double doppler = doppler(heard, ear, earMotion, cruiseSpeed() + diveBoost() + FLIGHT_STEP_SLACK);
        // Slewed so the pitch doesn't jump.
        dopplerShown += (doppler - dopplerShown) * 0.35;
        // The Doppler factor moves 35% of the way toward the new value each tick.
        this.pitch = Mth.clamp((float) (heard.pitch * dopplerShown), 0.5f, 2.0f);
        // Fade in over 20 ticks.
        onset = Math.min(1.0f, onset + 0.05f);
        // onset rises by 0.05 per tick, reaching full volume after 20 heard ticks.
        float level = heard.level * OutdoorAcoustics.volumeAt(distance)
                * onset * shimmer(distance) * directivity(heard, ear) * duck;
        // The lower bound keeps the volume just above zero, matching QUIET.
        this.volume = Mth.clamp(level, QUIET, HEARD_CEILING);

        OutdoorAcoustics.mix(this, OutdoorAcoustics.travelled(distance, 1.0f, heard.bright));
    }

    /** Loudness factor from the engine revs and the airspeed (relative to cruise). */
    private float noise(float airspeed) {
        float revs = currentPitch;
        float revs2 = revs * revs;
        float air = (float) Math.pow(Math.max(0, airspeed), 5.5);
        if (jet) {
            // The jet is normalised the same way: sqrt((1.0 + 0.05) / 1.05) = 1 at cruise.
            return (float) Math.sqrt((JET_ENGINE_SHARE * revs2 + JET_AIRFLOW_SHARE * air) / 1.05f);
        }
        // Normalised so that cruise revs (1.0) at cruise airspeed (1.0) give exactly 1: sqrt((0.4
        // + 0.6 + 0.03) / 1.03). The propeller term grows with revs to the sixth.
        float source = ENGINE_SHARE * revs2 + PROPELLER_SHARE * revs2 * revs2 * revs2 + AIRFLOW_SHARE * air;
        return (float) Math.sqrt(source / 1.03f);
    }

    /** The full-throttle flying level of this variant. */
    private float cruiseLevel() {
        return jet ? JET_CRUISE_LEVEL : CRUISE_LEVEL;
    }

    /**
     * Directional gain toward the ear, from the heard velocity: quadratic in dB
     * over the cosine between the flight direction and the ear.
     */
    private float directivity(Heard heard, Vec3 ear) {
        double speed = Math.sqrt(heard.vx * heard.vx + heard.vy * heard.vy + heard.vz * heard.vz);
        Vec3 toEar = ear.subtract(heard.position());
        double distance = toEar.length();
        // Below 0.05 blocks per tick the flight direction is not meaningful, and at zero distance
        // the cosine is undefined, so the gain is neutral.
        if (speed < 0.05 || distance < 0.001) return 1.0f;
        float c = (float) ((heard.vx * toEar.x + heard.vy * toEar.y + heard.vz * toEar.z) / (speed * distance));
        float nose = jet ? JET_NOSE_ON_DB : NOSE_ON_DB;
        float tail = jet ? JET_TAIL_ON_DB : TAIL_ON_DB;
        float broadside = jet ? JET_BROADSIDE_DB : BROADSIDE_DB;
        // The quadratic is chosen so that c = 1 (flying straight at the ear) gives nose, c = -1
        // gives tail and c = 0 gives broadside. For the propeller that is ×0.71 head-on and ×1.26
        // from behind.
        float db = broadside + 0.5f * (nose - tail) * c + 0.5f * (nose + tail - 2f * broadside) * c * c;
        return (float) Math.pow(10, db / 20.0);
    }

    /**
     * Slow random level wander: a walk toward a new random target every 40-120
     * ticks, with a depth of 0 dB up to 500 blocks rising to at most 4 dB.
     */
    private float shimmer(double distance) {
        if (--shimmerIn <= 0) {
            shimmerIn = 40 + shimmerRandom.nextInt(80);
            shimmerTarget = shimmerRandom.nextFloat() * 2.0f - 1.0f;
        }
        shimmer += (shimmerTarget - shimmer) * 0.03f;
        // The depth is 0 dB up to 500 blocks and 1.5 dB at 1500 blocks, and reaches the 4 dB cap
        // near 3167 blocks. Because shimmer stays within [-1, 1], the gain ranges from about ×0.63
        // to ×1.58 at most.
        float depthDb = Mth.clamp((float) (1.5 * (distance / 1000.0 - 0.5)), 0.0f, 4.0f);
        return (float) Math.pow(10, shimmer * depthDb / 20.0);
    }

    /**
     * The Doppler factor for the heard sample and the ear's motion, with the
     * source's speed scaled down to at most {@code maxStep}.
     */
    private static double doppler(Heard heard, Vec3 ear, Vec3 earMotion, double maxStep) {
        Vec3 toEar = ear.subtract(heard.position());
        double distance = toEar.length();
        if (distance < 0.001) return 1.0;
        double c = OutdoorAcoustics.SOUND_SPEED;
        double speed = Math.sqrt(heard.vx * heard.vx + heard.vy * heard.vy + heard.vz * heard.vz);
        // Source speeds above maxStep are scaled down so their direction is kept. For example, a
        // speed twice maxStep counts at half.
        double scale = speed > maxStep ? maxStep / speed : 1.0;
        double source = Mth.clamp(
                (heard.vx * toEar.x + heard.vy * toEar.y + heard.vz * toEar.z) / distance * scale,
                -0.7 * c, 0.7 * c);
        double listener = Mth.clamp(-(earMotion.x * toEar.x + earMotion.y * toEar.y + earMotion.z * toEar.z) / distance,
                -0.7 * c, 0.7 * c);
        // source is the source's speed toward the ear and listener is the ear's speed toward the
        // source, so either one approaching raises the pitch. Clamping both to ±0.7c keeps the
        // denominator at 0.3c or more. The factor therefore stays within about 0.18 to 5.67,
        // before the pitch clamp to 0.5..2.0.
        return (c + listener) / (c - source);
    }

    /** Has the blast's wave travelled from the explosion point to the ear? */
    private boolean blastPassed(Vec3 ear) {
        if (explodedAt < 0) return false;
        int i = Math.floorMod(explodedAt, HISTORY);
        Vec3 at = new Vec3(histX[i], histY[i], histZ[i]);

        // No samples are recorded after the explosion, because updateFlight stops. This slot
        // therefore still holds the explosion point.
        return OutdoorAcoustics.SOUND_SPEED * (clock - explodedAt) >= at.distanceTo(ear);
    }

    /**
     * The newest sample whose sound has reached the ear, interpolated toward the
     * next one by how far past it the wave is, or null if none has arrived yet.
     */
    @Nullable
    private Heard heardAlong(Vec3 ear) {
        if (newestSample == Integer.MIN_VALUE) return null;

        // Only the last HISTORY - 1 ticks are searched, and never before the first recorded
        // sample. A sample 438 ticks old has carried about 438 * 17.15 ≈ 7512 blocks, so nothing
        // farther off than that is ever heard.
        int oldest = Math.max(firstSample, newestSample - HISTORY + 2);
        // laterGap is only read once a newer sample has been found not yet arrived, so it is never
        // NaN at the division. The newest sample returns before any division is reached.
        double laterGap = Double.NaN;
        // 17.15 blocks per tick is 343 m/s at 20 ticks per second. The search runs from newest to
        // oldest, so the first sample that has arrived is the newest one heard.
        for (int t = newestSample; t >= oldest; t--) {
            int i = Math.floorMod(t, HISTORY);
            double dx = histX[i] - ear.x, dy = histY[i] - ear.y, dz = histZ[i] - ear.z;
            // How far the sound of this sample has travelled past the ear.
            double gap = OutdoorAcoustics.SOUND_SPEED * (clock - t) - Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (gap >= 0) {
                if (t == newestSample) return sample(t, 0);

                // The wave crossed the ear between this sample and the later one.
                double fraction = gap / (gap - laterGap);
                // Here gap >= 0 and laterGap < 0, so the fraction stays in [0, 1]. For example,
                // gap 5 and laterGap -12 give 5 / 17 ≈ 0.29 of the way toward the later sample.
                return sample(t, fraction);
            }

            laterGap = gap;
        }
        return null;
    }

    /** Interpolates sample t toward the next one by f. */
    private Heard sample(int t, double f) {
        int i = Math.floorMod(t, HISTORY);
        // For the newest sample there is no later one, so n equals i and the lerp returns the
        // sample unchanged.
        int n = t < newestSample ? Math.floorMod(t + 1, HISTORY) : i;
        float g = (float) f;
        return new Heard(
                Mth.lerp(f, histX[i], histX[n]), Mth.lerp(f, histY[i], histY[n]), Mth.lerp(f, histZ[i], histZ[n]),
                Mth.lerp(g, histLevel[i], histLevel[n]), Mth.lerp(g, histPitch[i], histPitch[n]),
                Mth.lerp(g, histBright[i], histBright[n]),
                Mth.lerp(f, histVX[i], histVX[n]), Mth.lerp(f, histVY[i], histVY[n]), Mth.lerp(f, histVZ[i], histVZ[n]));
    }

    /**
     * Marks the drone exploded at {@code position}. The engine keeps sounding at
     * whatever has reached the ear until the blast's wave arrives.
     */
    public void markExploded(Vec3 position, @Nullable BlastSounds.Blast blast) {
        if (stopped) return;
        // A second explosion report keeps the first point and tick. It can only supply a missing
        // blast before the cut.
        if (explodedAt >= 0) {
            // Already exploded: only take a blast if none is known and the engine hasn't been cut.
            if (this.blast == null && cutAt < 0) this.blast = blast;
            return;
        }

        // Record the explosion point at the last recorded level and pitch.
        boolean fresh = newestSample == Integer.MIN_VALUE;
        int i = Math.floorMod(newestSample, HISTORY);
        // When fresh is true, i is computed but not read. Without any history, the cruise level
        // and the current smoothed pitch are used.
        float level = fresh ? cruiseLevel() : histLevel[i];
        float pitch = fresh ? smoothedPitch : histPitch[i];
        float bright = fresh ? 1.0f : histBright[i];
        this.currentDronePos = position;
        // The sample goes into the slot for the current clock, so a sample already recorded this
        // tick is replaced by the explosion point.
        record(position, level, pitch, flightVelocity, bright);

        // From here on tick() no longer calls updateFlight, and stopSound no longer sets
        // shouldStop. The engine keeps sounding until the blast is heard.
        explodedAt = clock;
        this.blast = blast;
    }

    @Override
    public boolean canStartSilent() {
        // Yes, we want the sound to tick even if the volume is technically 0.
        return true;
    }

    public void stopSound() {
        endFlyby();
        if (explodedAt < 0) {
            this.shouldStop = true;
        }
    }

    @Override
    public boolean isStopped() {
        return this.stopped;
    }

    // Starts each engine loop at a random offset when its source is created, so
    // several drones don't play in phase.
    @EventBusSubscriber(modid = "skyfront", value = Dist.CLIENT)
    public static final class Phases {
        private static final Random RANDOM = new Random();

        private Phases() {}

        @SubscribeEvent
        public static void onPlay(PlaySoundSourceEvent event) {
            if (!(event.getSound() instanceof ShahedEngineSoundClient engine)) return;
            int source = ((ChannelAccessor) event.getChannel()).skyfront$source();
            // The offset is uniform over [0, loopSeconds): up to 1.8 s for the jet and 15 s for
            // the propeller loop.
            AL10.alSourcef(source, AL11.AL_SEC_OFFSET, RANDOM.nextFloat() * engine.loopSeconds());
            // OpenAL errors stay set until they are read, so clearing them here keeps a rejected
            // offset from showing up in a later, unrelated check.
            AL10.alGetError(); // clear
        }
    }
}

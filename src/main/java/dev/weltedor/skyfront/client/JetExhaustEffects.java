package dev.weltedor.skyfront.client;

import dev.weltedor.skyfront.client.sound.BoosterSound;
import dev.weltedor.skyfront.entity.ShahedEntity;
import dev.weltedor.skyfront.particle.BoosterSmokeParticle;
import dev.weltedor.skyfront.particle.JetExhaustParticle;
import dev.weltedor.skyfront.particle.ModParticles;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side exhaust effects of a shahed: the jet engine haze, the booster's
 * ignition, burn and burn-out smoke with its sound, and the fire and smoke
 * trail of a damaged or falling airframe.
 *
 * <p>Sustained trails are stamped at a fixed spacing along the path the
 * nozzle moved since the previous tick, carrying the leftover distance over
 * to the next tick so the trail stays even.
 */
@OnlyIn(Dist.CLIENT)
public final class JetExhaustEffects {

    /** Engine nozzle offset behind the origin and along the roof (blocks). */
    private static final double ENGINE_BACK = 2.05;
    private static final double ENGINE_UP = 0.19;
    /** Booster nozzle offset behind the origin and along the roof (blocks). */
    private static final double BOOSTER_BACK = 1.4;
    private static final double BOOSTER_UP = -0.32;
    /** The booster blast is tilted down from straight aft by this much (radians). */
    private static final double BOOSTER_CANT = Math.toRadians(14.0);
    /** Haze spacing along the path (blocks) at full density. */
    private static final double HAZE_SPACING = 1.2;
    /** Booster smoke spacing along the path (blocks) at full density. */
    private static final double SMOKE_SPACING = 0.7;
    /** Peak opacity of the engine haze at full density. */
    private static final float HAZE_PEAK = 0.38f;
    /** At or below this fraction of max health a live shahed trails smoke. */
    private static final float DAMAGED_HEALTH = 0.25f;
    /** Camera distances beyond which each effect is skipped. */
    private static final double HAZE_RANGE = 400.0;
    private static final double BOOSTER_RANGE = 512.0;
    private static final double BURNING_RANGE = 512.0;
    /** Longest jump of a source between two ticks that is still joined into a trail. */
    private static final double MAX_STEP = 40.0;
    /** How far along the booster blast the ground is looked for (blocks). */
    private static final double BLAST_REACH = 9.0;

    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Weak keys let an airframe's state drop out once nothing else holds the entity, so no
     * explicit removal is needed here.
     */
    private static final Map<ShahedEntity, State> STATES = new WeakHashMap<>();

    /** Per-airframe effect state. */
    private static final class State {
        /** Last engine, booster and burning positions. */
        Vec3 engine, booster, burning;
        /** Ticks since the booster lit, -1 while it has never lit. */
        int boosterAge = -1;
        /** Set once the burn-out puffs have been emitted. */
        boolean burntOut;
        /** The booster's sound, if one was started. */
        BoosterSound roar;
        /** Leftover distance of the haze and smoke trails. */
        double haze, smoke;
    }

    private JetExhaustEffects() {
    }

    /** The airframe's nose direction from its yaw and pitch in degrees. */
    public static Vec3 nose(float yawDeg, float pitchDeg) {
        // Unit vector: yaw 0 and pitch 0 give (0, 0, 1), and pitch 90 gives straight up (0, 1, 0).
        double yaw = Math.toRadians(yawDeg);
        double pitch = Math.toRadians(pitchDeg);
        return new Vec3(
                Math.sin(yaw) * Math.cos(pitch),
                Math.sin(pitch),
                Math.cos(yaw) * Math.cos(pitch));
    }

    /** The airframe's roof direction, perpendicular to the nose. */
    public static Vec3 top(float yaw, float pitch) {
        // Unit vector whose dot product with nose() cancels to zero for any yaw and pitch; at
        // pitch 0 it is (0, 1, 0).
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        return new Vec3(-Math.sin(y) * Math.sin(p), Math.cos(p), -Math.cos(y) * Math.sin(p));
    }

    /** The engine nozzle's offset from the airframe origin. */
    public static Vec3 engineNozzle(Vec3 nose, Vec3 top) {
        // The offset is in world axes, so it follows yaw and pitch; in level flight the nozzle
        // sits 2.05 aft and 0.19 up.
        return nose.scale(-ENGINE_BACK).add(top.scale(ENGINE_UP));
    }

    /** The booster nozzle's offset from the airframe origin. */
    public static Vec3 boosterNozzle(Vec3 nose, Vec3 top) {
        return nose.scale(-BOOSTER_BACK).add(top.scale(BOOSTER_UP));
    }

    /** The booster blast axis in world space. */
    public static Vec3 boosterBlast(Vec3 nose, Vec3 top) {
        // Nose and top are orthonormal, so this stays a unit vector, about 0.970 aft and 0.242
        // against the roof direction.
        return nose.scale(-Math.cos(BOOSTER_CANT)).add(top.scale(-Math.sin(BOOSTER_CANT)));
    }

    /** Ticks since the booster lit for this airframe, {@code -1} while it has never burned. */
    public static int boosterAge(ShahedEntity shahed) {
        State s = STATES.get(shahed);
        // An airframe that was never ticked reports -1, the same as one whose booster never lit.
        return s == null ? -1 : s.boosterAge;
    }

    /**
     * Positions are stored before any early return, so after a skipped state the next trail starts
     * from where the airframe is now rather than bridging the gap.
     */
    public static void tick(ShahedEntity shahed) {
        State s = STATES.computeIfAbsent(shahed, sh -> new State());
        Vec3 nose = nose(shahed.getYRot(), shahed.getXRot());
        Vec3 top = top(shahed.getYRot(), shahed.getXRot());
        Vec3 engine = shahed.position().add(engineNozzle(nose, top));
        Vec3 booster = shahed.position().add(boosterNozzle(nose, top));
        Vec3 burning = shahed.enginePosition();
        Vec3 prevEngine = s.engine;
        Vec3 prevBooster = s.booster;
        Vec3 prevBurning = s.burning;
        s.engine = engine;
        s.booster = booster;
        s.burning = burning;
        int launch = shahed.getLaunchState();
        if (launch == ShahedEntity.STATE_PARKED) {
            // no exhaust at all in this launch state
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        double dist = mc.gameRenderer.getMainCamera().getPosition().distanceTo(shahed.position());

        // scale particle counts with the particle setting
        var levelSetting = mc.options.particles().get();
        // ALL gives 1.0, DECREASED 0.5, anything else 0.25. Density divides trail spacing and
        // scales counts, and it is never zero.
        double density = levelSetting == ParticleStatus.ALL
                ? 1.0 : levelSetting == ParticleStatus.DECREASED ? 0.5 : 0.25;

        if (shahed.getIsFalling()) {
            // a falling airframe only trails fire and smoke
            if (dist < BURNING_RANGE) {
                burningTrail(mc, s, prevBurning, burning, density, dist, true);
            }
            return;
        }

        // A damaged airframe that is still flying smokes in addition to its booster or haze, not
        // instead of them.
        if (shahed.getHealthFraction() <= DAMAGED_HEALTH && dist < BURNING_RANGE) {
            burningTrail(mc, s, prevBurning, burning, density, dist, false);
        }

        if (shahed.boosterLit()) {
            boolean rendered = dist < BOOSTER_RANGE;
            // boosterAge starts at -1, so this runs on the first lit tick only; the increment
            // below then makes it 0.
            if (s.boosterAge < 0) {
                // First lit tick: ignition burst while launching, and the booster sound starts.
                boolean started = launch == ShahedEntity.STATE_RAIL || launch == ShahedEntity.STATE_TAKEOFF;
                if (started && rendered) {
                    ignition(mc, booster, boosterBlast(nose, top), density);
                }
                // The sound starts even beyond particle range.
                s.roar = BoosterSound.lit(booster, started);
            } else if (s.roar != null) {
                s.roar.burning(booster);
            }
            s.boosterAge++;
            if (rendered) {
                boosterBurn(mc, shahed, s, prevBooster, booster, boosterBlast(nose, top), density, dist);
            }
            // No jet haze is drawn while the booster burns.
            return;
        } else if (s.boosterAge >= 0 && !s.burntOut) {
            s.burntOut = true;
            if (s.roar != null) {
                s.roar.burntOut();
            }
            if (dist < BOOSTER_RANGE) {
                // a few puffs from the nozzle as the booster burns out
                for (int i = 0; i < Math.max(2, (int) (6.0 * density)); i++) {
                    smoke(mc, booster,
                            RANDOM.nextGaussian() * 0.03, RANDOM.nextGaussian() * 0.03,
                            RANDOM.nextGaussian() * 0.03,
                            0.6f, 2.6f, 90, 260 + RANDOM.nextInt(80), 0);
                }
            }
        }

        // Haze is skipped at MINIMAL, so its density is only ever 1.0 or 0.5.
        if (shahed.isJet() && levelSetting != ParticleStatus.MINIMAL && dist < HAZE_RANGE) {
            haze(mc, s, prevEngine, engine, nose.scale(-1.0), density, dist);
        }
    }

    /** The ignition burst: a ring of smoke thrown out around the blast, and embers. */
    private static void ignition(Minecraft mc, Vec3 booster, Vec3 blast, double density) {
        // Gives 40, 20 or 10 puffs by setting, never fewer than 8. Every third one is spawned with
        // heat 4.
        for (int i = 0, n = Math.max(8, (int) (40.0 * density)); i < n; i++) {
            double around = RANDOM.nextDouble() * Math.PI * 2.0;
            double speed = 0.15 + RANDOM.nextDouble() * 0.35;
            double aft = RANDOM.nextDouble() * 0.3;
            Vec3 origin = booster.add(blast.scale(0.5 + RANDOM.nextDouble() * 2.0));
            // A level ring of radius speed around the blast plus a small aft push. The blast's y
            // is not used, so the ring stays horizontal.
            smoke(mc, origin,
                    blast.x * aft + Math.cos(around) * speed,
                    0.02 + RANDOM.nextDouble() * 0.06,
                    blast.z * aft + Math.sin(around) * speed,
                    1.2f + RANDOM.nextFloat(), 3.8f + RANDOM.nextFloat() * 2.2f,
                    100, 300 + RANDOM.nextInt(180), i % 3 == 0 ? 4 : 0);
        }
        // embers flung along the blast
        for (int i = 0, n = (int) (12.0 * density); i < n; i++) {
            // Gives 12, 6 or 3 embers by setting.
            Vec3 velocity = blast.scale(0.3 + RANDOM.nextDouble() * 0.4).add(
                    RANDOM.nextGaussian() * 0.2,
                    0.15 + RANDOM.nextDouble() * 0.2,
                    RANDOM.nextGaussian() * 0.2);
            spawn(mc, ModParticles.EMBER.get(), booster,
                    velocity.x, velocity.y, velocity.z);
        }
    }

    /** A burning booster's smoke trail, plume, ground dust and embers. */
    private static void boosterBurn(Minecraft mc, ShahedEntity shahed, State s, Vec3 prevBooster, Vec3 booster,
                                    Vec3 blast, double density, double dist) {
        // For example, DECREASED at 256 blocks gives 0.7 / 0.5 * 2 = 2.8 blocks between puffs.
        // Within 128 blocks only the density matters.
        double stride = SMOKE_SPACING / density * Math.max(1.0, dist / 128.0);
        // A jump longer than MAX_STEP between ticks, or no previous position, gets no trail this
        // tick.
        boolean streaming = prevBooster != null && prevBooster.distanceToSqr(booster) < MAX_STEP * MAX_STEP;

        if (streaming) {
            // the smoke trail along the path the nozzle moved
            s.smoke = along(prevBooster, booster, stride, s.smoke, (at, u) -> {
                BoosterSmokeParticle puff = smoke(mc, at,
                        blast.x * 0.06 + RANDOM.nextGaussian() * 0.015,
                        blast.y * 0.06 + RANDOM.nextGaussian() * 0.015,
                        blast.z * 0.06 + RANDOM.nextGaussian() * 0.015,
                        0.7f + RANDOM.nextFloat() * 0.4f, 2.6f + RANDOM.nextFloat() * 1.4f,
                        120, 320 + RANDOM.nextInt(140), 3);
                if (puff != null) {
                    // Passes the stamp's fraction along this tick's path to the particle.
                    puff.appearAt(u);
                }
            });
        }

        // plume puffs born further out along the blast
        for (int i = 0, bursts = Math.max(1, (int) (2.0 * density)); i < bursts; i++) {
            Vec3 birth = booster.add(blast.scale(1.5 + RANDOM.nextDouble() * 2.5));
            BoosterSmokeParticle puff = smoke(mc, birth,
                    blast.x * 0.15, blast.y * 0.15, blast.z * 0.15,
                    0.8f, 2.8f + RANDOM.nextFloat(), 100, 260 + RANDOM.nextInt(120), 3);
            if (puff != null && streaming) {
                // Puffs born off the path take the fraction of the path they are abreast of, the
                // same as trail stamps.
                puff.appearAt(passing(prevBooster, booster, birth));
            }
        }

        // Looks up to BLAST_REACH blocks along the blast, and any fluid also counts as a surface.
        BlockHitResult ground = shahed.level().clip(new ClipContext(booster,
                booster.add(blast.scale(BLAST_REACH)), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, shahed));
        if (ground.getType() == HitResult.Type.BLOCK) {
            // proximity is 1 at the nozzle and 0 at BLAST_REACH; ground 3 blocks away gives 1 -
            // 3/9 ≈ 0.67.
            double proximity = 1.0 - ground.getLocation().distanceTo(booster) / BLAST_REACH;
            // the closer the ground, the more dust it kicks up
            int patches = (int) Math.round(3.0 * proximity * density + RANDOM.nextDouble() * 0.5);
            // At proximity 0.67 and full density, round(2.0 + under 0.5) gives 2 patches. Near the
            // end of the reach this rounds to 0. Dust starts 0.3 above the hit.
            Vec3 strike = ground.getLocation().add(0.0, 0.3, 0.0);
            for (int i = 0; i < patches; i++) {
                double ang = RANDOM.nextDouble() * Math.PI * 2.0;
                double mag = (0.25 + RANDOM.nextDouble() * 0.3) * (0.5 + proximity);
                smoke(mc, strike,
                        Math.cos(ang) * mag,
                        0.02 + RANDOM.nextDouble() * 0.03,
                        Math.sin(ang) * mag,
                        1.2f + RANDOM.nextFloat() * 0.6f, 4.0f + RANDOM.nextFloat() * 2.0f,
                        110, 260 + RANDOM.nextInt(160), 2);
            }
        }

        // embers thrown from the nozzle, partly carrying the airframe's motion
        if (RANDOM.nextDouble() < 0.6 * density && prevBooster != null) {
            // Embers need last tick's position, so none appear on the first tick. The chance per
            // tick is 60%, 30% or 15% by setting, and 30% of the nozzle's per-tick motion is
            // inherited.
            Vec3 inherit = booster.subtract(prevBooster).scale(0.3);
            Vec3 velocity = inherit.add(blast.scale(0.4 + RANDOM.nextDouble() * 0.4)).add(
                    RANDOM.nextGaussian() * 0.08,
                    RANDOM.nextGaussian() * 0.08,
                    RANDOM.nextGaussian() * 0.08);
            spawn(mc, ModParticles.EMBER.get(), booster,
                    velocity.x, velocity.y, velocity.z);
        }
    }

    /** The engine haze trail, drifting slowly aft along {@code exit}. */
    private static void haze(Minecraft mc, State s, Vec3 prevEngine, Vec3 engine, Vec3 exit, double density, double dist) {
        // Resets the leftover so a trail broken by a jump over 40 blocks, or by a first tick,
        // restarts evenly.
        if (prevEngine == null || prevEngine.distanceToSqr(engine) > MAX_STEP * MAX_STEP) {
            s.haze = 0.0;
            return;
        }
        // Spacing grows beyond 96 blocks; at 192 blocks and full density the stamps are 2.4 blocks
        // apart.
        double stride = HAZE_SPACING / density * Math.max(1.0, dist / 96.0);
        // lower particle settings thin the haze a little
        float albedo = (float) (HAZE_PEAK * Math.min(1.0, 0.5 + 0.5 * density));
        s.haze = along(prevEngine, engine, stride, s.haze, (at, u) -> {
            Particle fog = spawn(mc, ModParticles.JET_EXHAUST.get(), at,
                    exit.x * 0.04 + RANDOM.nextGaussian() * 0.006,
                    exit.y * 0.04 + RANDOM.nextGaussian() * 0.006,
                    exit.z * 0.04 + RANDOM.nextGaussian() * 0.006);
            // Only a JetExhaustParticle gets the peak and fraction; a null result is skipped.
            if (fog instanceof JetExhaustParticle puff) {
                puff.peak(albedo).appearAt(u);
            }
        });
    }

    /** Smoke from a damaged airframe, or smoke, fire and lava sparks from a falling one. */
    private static void burningTrail(Minecraft mc, State s, Vec3 prevBurning, Vec3 burning, double density, double dist, boolean crashed) {
        // These particles go straight into the level, so nothing is spawned without one.
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        // Starts from last tick's position when that is within 40 blocks, otherwise from the
        // current one, so a first tick or a long jump smokes in place.
        Vec3 start = prevBurning != null && prevBurning.distanceToSqr(burning) < MAX_STEP * MAX_STEP
                ? prevBurning : burning;
        if (!crashed) {
            // Damaged: two small puffs every tick and a large one about one tick in four, all at
            // the start point.
            burst(level, ParticleTypes.SMOKE, start, 2, 0.15, 0.1, 0.15, 0.01);
            if (RANDOM.nextInt(4) == 0) {
                burst(level, ParticleTypes.LARGE_SMOKE, start, 1, 0.1, 0.1, 0.1, 0.01);
            }
            return;
        }
        // Three stations at 0, 1/3 and 2/3 of the way to the current position; the last third is
        // covered next tick, which starts from here.
        for (int i = 0; i < 3; i++) {
            Vec3 at = start.lerp(burning, i / 3.0);
            burst(level, ParticleTypes.LARGE_SMOKE, at, 2, 0.2, 0.2, 0.2, 0.01);
            if (i == 0) {
                burst(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, at, 1, 0.1, 0.1, 0.1, 0.005);
            }
            if (RANDOM.nextInt(3) == 0) {
                burst(level, ParticleTypes.FLAME, at.add(0.0, -0.1, 0.0), 1, 0.1, 0.05, 0.1, 0.02);
            }
            if (RANDOM.nextInt(6) == 0) {
                burst(level, ParticleTypes.LAVA, at, 1, 0.05, 0.05, 0.05, 0.05);
            }
        }
    }

    /**
     * Gaussian scatter of sx, sy, sz around at, and Gaussian velocity scaled by speed. The true
     * flag makes the level skip its distance and particle-setting checks.
     */
    private static void burst(ClientLevel level, ParticleOptions options, Vec3 at, int count,
                              double sx, double sy, double sz, double speed) {
        for (int i = 0; i < count; i++) {
            level.addParticle(options, true,
                    at.x + RANDOM.nextGaussian() * sx,
                    at.y + RANDOM.nextGaussian() * sy,
                    at.z + RANDOM.nextGaussian() * sz,
                    RANDOM.nextGaussian() * speed,
                    RANDOM.nextGaussian() * speed,
                    RANDOM.nextGaussian() * speed);
        }
    }

    /** Calls {@code stamp} every {@code stride} blocks from {@code source} to
     *  {@code end}, continuing from the distance {@code offset} left over last
     *  time, and returns the new leftover distance. */
    private static double along(Vec3 source, Vec3 end, double stride, double offset, Puff stamp) {
        // Example: stride 1.2, offset 0.5, length 3 stamps at 0.7 and 1.9 and returns 1.1, so the
        // next call's first stamp is 0.1 along.
        double length = source.distanceTo(end);
        if (length < 1e-6) {
            // A near-zero move stamps nothing and keeps the leftover as it was.
            return offset;
        }
        // A leftover of a full stride or more puts the first stamp right at source.
        double pos = Math.max(0.0, stride - offset);
        while (pos <= length) {
            stamp.at(source.lerp(end, pos / length), (float) (pos / length));
            pos += stride;
        }
        // The leftover is the distance from the last stamp to the end of the segment.
        return length - (pos - stride);
    }

    /** Where {@code at} projects onto the segment from {@code from} to {@code to},
     *  as a fraction clamped to 0..1. */
    private static float passing(Vec3 from, Vec3 to, Vec3 at) {
        Vec3 ride = to.subtract(from);
        double span = ride.lengthSqr();
        // A segment under 0.001 blocks long gives 0 rather than dividing by almost nothing.
        return span < 1.0E-6 ? 0.0F
                : (float) Mth.clamp(at.subtract(from).dot(ride) / span, 0.0, 1.0);
    }

    /** One stamp of a trail: its position and its fraction along the segment. */
    @FunctionalInterface
    private interface Puff {
        void at(Vec3 at, float age01);
    }

    /**
     * Null when the particle engine makes no BoosterSmokeParticle. a, b, grow and life go to
     * shape(), and hot goes to hot().
     */
    @Nullable
    private static BoosterSmokeParticle smoke(Minecraft mc, Vec3 at, double vx, double vy, double vz,
                                              float a, float b, int grow, int life, int hot) {
        Particle particle = spawn(mc, ModParticles.BOOSTER_SMOKE.get(), at, vx, vy, vz);
        if (particle instanceof BoosterSmokeParticle smoke) {
            smoke.shape(a, b, grow, life).hot(hot);
            return smoke;
        }
        return null;
    }

    private static Particle spawn(Minecraft mc, SimpleParticleType type, Vec3 at, double vx, double vy, double vz) {
        // createParticle may return null; callers check with instanceof or a null test.
        return mc.particleEngine.createParticle(type, at.x, at.y, at.z, vx, vy, vz);
    }
}

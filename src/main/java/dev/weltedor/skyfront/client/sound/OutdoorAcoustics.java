package dev.weltedor.skyfront.client.sound;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.logging.LogUtils;

import dev.weltedor.skyfront.drone.mixin.ChannelAccessor;
import dev.weltedor.skyfront.drone.mixin.SoundEngineAccessor;
import dev.weltedor.skyfront.drone.mixin.SoundManagerAccessor;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;
import org.lwjgl.openal.EXTSourceRadius;
import org.slf4j.Logger;

/**
 * Outdoor air: spreading loss, excess attenuation by night and rain, the
 * hearing limit and the way air takes HF with distance. Where OpenAL EFX is
 * available, {@link Mix}es registered through {@link #mix}/{@link #mixOnce}
 * are applied to the sound's source as direct and reverb-send low-pass
 * filters; otherwise those sounds play untreated.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "skyfront", value = Dist.CLIENT)
public final class OutdoorAcoustics {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Speed of sound in blocks per tick. */
    public static final double SOUND_SPEED = 17.15;

    /** Reference distance: spreading is measured relative to it; {@link #CLOSEST} caps the near-field rise. */
    private static final double REFERENCE = 100;
    private static final double CLOSEST = 12;
    /** Near-field power: {@code (REFERENCE/d)^NEAR_RISE} inside {@link #REFERENCE}. */
    private static final double NEAR_RISE = 0.75;
    /** Far-field power of the direct sound past {@link #REFERENCE}. */
    private static final double DIRECT_FALL = 0.6;
    /** Far-field power of the whole field (direct plus surroundings) past {@link #REFERENCE}. */
    private static final double FIELD_FALL = 0.5;
    /** Excess attenuation in dB per block beyond {@link #REFERENCE} in dry daytime air. */
    private static final double EXCESS_DB_PER_BLOCK = 0.007;
    /** Added to the excess rate, scaled by night strength. */
    private static final double EXCESS_NIGHT = -0.004;
    /** Added to the excess rate, scaled by rain strength. */
    private static final double EXCESS_RAIN = 0.006;

    /** Distance where the fade towards silence begins, and where it reaches zero. */
    private static final double FADE_FROM = 3500;
    private static final double AUDIBLE = 5000;

    /** Added to {@link #FADE_FROM}/{@link #AUDIBLE} at full night. */
    private static final double FADE_FROM_NIGHT = 1500;
    private static final double AUDIBLE_NIGHT = 2000;

    /** HF air absorption in dB per square root of a kilometre. */
    private static final double AIR_DB_PER_ROOT_KM = 25;

    /** Lowest HF gain the air filter goes down to. */
    private static final float MIN_HF = 0.001f;

    /** HF gain and overall gain when fully indoors. */
    private static final float INDOOR_HF = 0.08f;
    private static final float INDOOR_GAIN = 0.45f;

    /** Distance from which the source radius starts growing with distance. */
    private static final double SPREAD_FROM = 500;
    /** Distance within which a source engulfs the listener. */
    private static final double ENGULFING = 40;

    /**
     * The treatment for one source: direct gain and HF, near and far reverb
     * sends, the sends' HF and the apparent source radius.
     */
    public record Mix(
        float directGain,
        float directHF,
        float nearSend,
        float farSend,
        float sendHF,
        float radius) {
    }

    /** The measurement around the listener: enclosing rays, reflecting rays and whether it is indoors. */
    private record Surroundings(float enclosure, float reflectors, float indoor) {
        /**
         * The starting value: nothing enclosing or reflecting, and outdoors.
         */
        static final Surroundings OPEN = new Surroundings(0, 0, 0);
    }

    /**
     * Current mix per sound: written by {@link #mix}/{@link #mixOnce},
     * removed by {@link #forget}, when a one-shot starts or expires, or when
     * the sound is no longer playing.
     */
    private static final Map<SoundInstance, Mix> MIXES = new ConcurrentHashMap<>();

    /** One-shot mixes and the client tick they were registered at. */
    private static final Map<SoundInstance, Long> ONE_SHOTS = new ConcurrentHashMap<>();

    /** Smoothed measurement of the listener's surroundings. */
    private static volatile Surroundings surrounded = Surroundings.OPEN;
    /** Bumped on every sound engine load so the EFX objects are set up again. */
    private static volatile int generation;
    /**
     * Only ever set to true, after which everything stays off.
     */
    private static volatile boolean failed;
    @Nullable
    private static Boolean soundPhysics;
    /** Night strength, 0..1, eased towards the day cycle. */
    private static volatile float night;
    /** Rain strength, 0..1, eased towards the level's rain. */
    private static volatile float rain;
    /**
     * Starts at -1 so the first ready() always sets up.
     */
    private static int readyGeneration = -1;
    private static boolean usable;
    private static boolean twoSends;
    private static int directFilter;
    private static int sendFilter;
    private static int nearReverb;
    private static int farReverb;
    private static int nearSlot;
    private static int farSlot;
    private static boolean spreadable;
    private static boolean warnedApply;
    private static long clientTicks;

    /** Rays per ring. */
    private static final int DIRECTIONS = 16;

    private OutdoorAcoustics() {
    }

    /** Off when EFX failed or when Sound Physics Remastered handles acoustics. */
    public static boolean active() {
        if (failed) {
            return false;
        }
        // Checked once and cached.
        if (soundPhysics == null) {
            soundPhysics = ModList.get().isLoaded("sound_physics_remastered");
        }
        return !soundPhysics;
    }

    /** Level of the direct sound at distance {@code metres}. */
    public static float directLevel(double metres) {
        return fade(metres) * spread(metres, DIRECT_FALL) * excess(metres);
    }

    /** Level of the whole field at distance {@code metres}: never below the direct sound. */
    public static float fieldLevel(double metres) {
        // Inside REFERENCE both curves are the same, so the field equals the direct sound there.
        return Math.max(directLevel(metres),
            fade(metres) * spread(metres, FIELD_FALL) * excess(metres));
    }

    /** Spreading loss: the near-field rise inside {@link #REFERENCE}, then the given far-field power. */
    private static float spread(double metres, double far) {
        // Both branches give 1 at exactly REFERENCE. Below it the gain exceeds 1: at 50 blocks
        // 2^0.75 ≈ 1.68, and the CLOSEST cap stops the rise at (100/12)^0.75 ≈ 4.9.
        return metres < REFERENCE
            ? (float) Math.pow(REFERENCE / Math.max(metres, CLOSEST), NEAR_RISE)
            : (float) Math.pow(REFERENCE / metres, far);
    }

    /** Excess attenuation beyond spreading, per block over {@link #REFERENCE}, adjusted for night and rain. */
    private static float excess(double metres) {
        double perBlock = EXCESS_DB_PER_BLOCK
            + EXCESS_NIGHT * night
            + EXCESS_RAIN * rain;
        // The rate is always positive, from 0.003 dB per block at full night in dry air up to
        // 0.013 with full rain by day. Dry day at 1100 blocks: 7 dB, a gain of about 0.45.
        return (float) Math.pow(10, -perBlock * Math.max(0, metres - REFERENCE) / 20);
    }

    public static float night() {
        return night;
    }

    /** {@link #fieldLevel} while these acoustics are active, otherwise {@link #directLevel}. */
    public static float volumeAt(double metres) {
        return active() ? fieldLevel(metres) : directLevel(metres);
    }

    /** HF gain left by air absorption over {@code metres}, not below {@link #MIN_HF}. */
    public static float airHF(double metres) {
        double db = AIR_DB_PER_ROOT_KM
            * Math.sqrt(Math.max(0, metres) / 1000);
        // At 1000 blocks this is 25 dB, an HF gain of about 0.056. At 4000 blocks it is 50 dB,
        // about 0.003. The MIN_HF floor of -60 dB is reached near 5760 blocks.
        return (float) Math.max(MIN_HF, Math.pow(10, -db / 20));
    }

    /** Quadratic fade from {@link #FADE_FROM} to silence at {@link #AUDIBLE}, both pushed out at night. */
    private static float fade(double metres) {
        double audible = AUDIBLE + AUDIBLE_NIGHT * night;
        double fadeFrom = FADE_FROM + FADE_FROM_NIGHT * night;
        if (metres >= audible) {
            return 0;
        }
        if (metres <= fadeFrom) {
            return 1f;
        }
        // By day the fade runs from 3500 to 5000 blocks, and at 4250 the level is 0.25. At full
        // night it runs from 5000 to 7000.
        float t = (float) ((metres - fadeFrom) / (audible - fadeFrom));
        return (1f - t) * (1f - t);
    }

    /** Apparent source radius: large when engulfing the listener, growing again with distance in the sky. */
    private static float spreadRadius(double metres) {
        float engulfing = 8 * Mth.clamp((float) ((ENGULFING - metres) / 28), 0, 1);
        float sky = (float) (metres * Mth.clamp((metres - SPREAD_FROM) / 5000, 0, 0.6));
        // The radius is the larger of the engulfing size and the growing sky spread.
        return Math.max(engulfing, sky);
    }

    public static Mix travelled(double metres, float wet) {
        return travelled(metres, wet, 1f);
    }

    /** Mix for a sound whose volume already follows {@link #fieldLevel}: the direct part is scaled back to {@link #directLevel}. */
    public static Mix travelled(double metres, float wet, float bright) {
        float field = fieldLevel(metres);
        // The ratio undoes the field curve already in the sound's volume. Fade and excess cancel,
        // leaving the spreading powers: at 2000 blocks the direct level is 0.05^0.6 ≈ 0.166 and
        // the field is 0.05^0.5 ≈ 0.224, so direct ≈ 0.74. Inside REFERENCE both are equal and
        // direct is 1. A field of zero past the audible limit gives 0 instead of dividing.
        float direct = field > 0.0001f ? Math.min(1, directLevel(metres) / field) : 0;
        return continuous(metres, direct, wet, bright);
    }

    /** Mix with the full direct sound. */
    public static Mix heard(double metres, float wet) {
        return continuous(metres, 1, wet, 1);
    }

    private static Mix continuous(double metres, float direct, float wet, float bright) {
        Surroundings around = surrounded;
        float far = (float) Math.min(1, metres / 1500);
        // The near send ranges from 0.06 to 0.46 times wet as the enclosure goes from 0 to 1. The
        // far send grows with distance until 1500 blocks, reaching 0.16 times wet when every ray
        // reflects.
        float near = wet * (0.06f + 0.4f * around.enclosure());
        float roll = wet * (0.04f + 0.12f * far) * (0.5f + 0.5f * around.reflectors());
        // A negative brightness is clamped to 0; otherwise its square root below would be NaN.
        // With bright 0 the send HF becomes 0 despite the 0.05 floor, because the floor is applied
        // before the sqrt(top) factor.
        float top = Math.max(0, bright);
        return new Mix(
            direct * indoorGain(around),
            Math.min(1, airHF(metres) * indoorHF(around) * top),
            near,
            roll,
            Math.min(1, Math.max(0.05f, (float) Math.sqrt(airHF(metres)) * 0.8f) * (float) Math.sqrt(top)),
            spreadRadius(metres));
    }

    /** Mix for an explosion: air and indoor filtering, no reverb sends. */
    public static Mix explosion(double metres) {
        Surroundings around = surrounded;
        float hf = airHF(metres) * indoorHF(around);
        // No sends, so an explosion reaches the listener only by the direct path.
        return new Mix(indoorGain(around), hf, 0, 0, 0, spreadRadius(metres));
    }

    private static float indoorHF(Surroundings around) {
        return Mth.lerp(around.indoor(), 1, INDOOR_HF);
    }

    private static float indoorGain(Surroundings around) {
        return Mth.lerp(around.indoor(), 1, INDOOR_GAIN);
    }

    /** Registers the mix for a sound and, if it already has a channel, applies it right away. */
    public static void mix(SoundInstance sound, Mix mix) {
        // When inactive nothing is registered, so started() finds no mix and the sound plays
        // untreated.
        if (!active()) {
            return;
        }
        MIXES.put(sound, mix);
        ChannelAccess.ChannelHandle handle = channelOf(sound);
        // A sound that is already playing is treated now; one that has not started yet picks the
        // mix up in started().
        if (handle != null) {
            handle.execute(channel -> conduct(channel, mix));
        }
    }

    /** Registers a mix applied once when the sound starts; it expires if the sound never starts. */
    public static void mixOnce(SoundInstance sound, Mix mix) {
        if (!active()) {
            return;
        }
        MIXES.put(sound, mix);
        // The tick stamp lets onClientTick expire one-shots that never start.
        ONE_SHOTS.put(sound, clientTicks);
    }

    public static void forget(SoundInstance sound) {
        MIXES.remove(sound);
        ONE_SHOTS.remove(sound);
    }

    @Nullable
    private static ChannelAccess.ChannelHandle channelOf(SoundInstance instance) {
        SoundManagerAccessor manager = (SoundManagerAccessor) Minecraft.getInstance().getSoundManager();
        return ((SoundEngineAccessor) manager.skyfront$soundEngine()).skyfront$instanceToChannel().get(instance);
    }

    @SubscribeEvent
    public static void onPlay(PlaySoundSourceEvent event) {
        started(event.getSound(), event.getChannel());
    }

    @SubscribeEvent
    public static void onPlayStreaming(PlayStreamingSourceEvent event) {
        started(event.getSound(), event.getChannel());
    }

    private static void started(SoundInstance sound, Channel channel) {
        Mix mix = MIXES.get(sound);
        // The mix is read before the one-shot entry is removed, so a one-shot is still applied
        // this once and then forgotten; a later start of the same instance plays untreated.
        if (ONE_SHOTS.remove(sound) != null) {
            MIXES.remove(sound);
        }
        if (mix != null) {
            conduct(channel, mix);
        }
    }

    /** Sets the source's radius, direct filter and reverb sends; false if EFX is unusable or OpenAL reported an error. */
    private static boolean conduct(Channel channel, Mix mix) {
        if (!ready()) {
            return false;
        }
        // The pending error is cleared first so only errors from the calls below are judged.
        try {
            AL10.alGetError();
            int source = ((ChannelAccessor) channel).skyfront$source();
            if (spreadable) {
                // The radius is only set where the source radius extension is present.
                AL10.alSourcef(source, EXTSourceRadius.AL_SOURCE_RADIUS, Math.max(0, mix.radius()));
            }
            EXTEfx.alFilterf(directFilter, EXTEfx.AL_LOWPASS_GAIN, clamp01(mix.directGain()));
            EXTEfx.alFilterf(directFilter, EXTEfx.AL_LOWPASS_GAINHF, clamp01(mix.directHF()));
            // The direct filter is shared by every source for the same reason: each source holds
            // the settings it had when attached, so conduct must run again to change a playing
            // sound.
            AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, directFilter);
            EXTEfx.alFilterf(sendFilter, EXTEfx.AL_LOWPASS_GAINHF, clamp01(mix.sendHF()));
            if (twoSends) {
                EXTEfx.alFilterf(sendFilter, EXTEfx.AL_LOWPASS_GAIN, clamp01(mix.nearSend()));
                AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, nearSlot, 0, sendFilter);
                // Reusing one send filter for both sends works because an EFX source keeps its own
                // copy of a filter's settings when the filter is attached. Changing the gain after
                // the first alSource3i does not alter the near send already set.
                EXTEfx.alFilterf(sendFilter, EXTEfx.AL_LOWPASS_GAIN, clamp01(mix.farSend()));
                AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, farSlot, 1, sendFilter);
            } else {
                // One send only: the far reverb is folded into the near one at half level.
                EXTEfx.alFilterf(sendFilter, EXTEfx.AL_LOWPASS_GAIN, clamp01(mix.nearSend() + 0.5f * mix.farSend()));
                AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, nearSlot, 0, sendFilter);
            }
            int error = AL10.alGetError();
            if (error == AL10.AL_NO_ERROR) {
                return true;
            }
            // An OpenAL error only leaves this one sound untreated and is logged once. Any thrown
            // Throwable switches the acoustics off for the rest of the session.
            if (!warnedApply) {
                warnedApply = true;
                LOGGER.warn("[Skyfront] OpenAL error {} setting a sound's filters; that sound plays untreated", error);
            }
            return false;
        } catch (Throwable t) {
            disable(t);
            return false;
        }
    }

    /** Sets up filters, reverbs and slots once per sound engine generation; false if EFX is unusable. */
    private static boolean ready() {
        if (failed) {
            return false;
        }
        // The generation is read once, so a bump from a sound engine load during setup is handled
        // on the next call.
        int want = generation;
        if (readyGeneration == want) {
            return usable;
        }
        // The generation is marked before trying, so a failed setup is not retried on every sound;
        // disable or failed then keeps it off.
        readyGeneration = want;
        usable = false;
        try {
            long device = ALC10.alcGetContextsDevice(ALC10.alcGetCurrentContext());
            // Without EFX, failed is set for good and every later call returns false at once.
            if (device == 0
                || !ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX")
                || AL.getCapabilities().alGenEffects == 0) {
                failed = true;
                LOGGER.info("[Skyfront] OpenAL EFX is not available: the Shahed is heard without reverb or air");
                return false;
            }
            // With fewer than two sends, conduct folds the far reverb into the near slot.
            twoSends = ALC10.alcGetInteger(device, EXTEfx.ALC_MAX_AUXILIARY_SENDS) >= 2;
            spreadable = AL.getCapabilities().AL_EXT_SOURCE_RADIUS;
            // Clear any pending error so only errors from the setup below are reported.
            AL10.alGetError();
            directFilter = EXTEfx.alGenFilters();
            EXTEfx.alFilteri(directFilter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
            sendFilter = EXTEfx.alGenFilters();
            EXTEfx.alFilteri(sendFilter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
            nearReverb = EXTEfx.alGenEffects();
            EXTEfx.alEffecti(nearReverb, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_EAXREVERB);
            reverb(nearReverb, 0.32f, 0.6f, 1f, 1.4f, 0.6f, 1f, 0.3f, 0.025f, 1f, 0.035f, 0.25f, 0f);
            nearSlot = slot(nearReverb);
            farReverb = EXTEfx.alGenEffects();
            EXTEfx.alEffecti(farReverb, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_EAXREVERB);
            reverb(farReverb, 0.32f, 0.25f, 1f, 4.8f, 0.3f, 1.4f, 0.03f, 0.12f, 1.6f, 0.1f, 2.5f, 0.2f);
            farSlot = slot(farReverb);
            int error = AL10.alGetError();
            if (error != AL10.AL_NO_ERROR) {
                throw new IllegalStateException("OpenAL error " + error + " setting up EFX");
            }
            usable = true;
            LOGGER.info("[Skyfront] Outdoor acoustics on: air absorption and {} through OpenAL EFX",
                twoSends ? "near and far reverb" : "one reverb");
        } catch (Throwable t) {
            disable(t);
        }
        return usable;
    }

    private static void reverb(int effect, float gain, float gainHF, float gainLF, float decay, float decayHF,
            float decayLF, float reflections, float reflectionsDelay, float late, float lateDelay,
            float modulationTime, float modulationDepth) {
        EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_DENSITY, 1f);
        EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_DIFFUSION, 1f);
        EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_GAIN, gain);
        EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_GAINHF, gainHF);
        EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_GAINLF, gainLF);
        EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_DECAY_TIME, decay);
        EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_DECAY_HFRATIO, decayHF);
        EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_DECAY_LFRATIO, decayLF);
        EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_REFLECTIONS_GAIN, reflections);
        EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_REFLECTIONS_DELAY, reflectionsDelay);
        EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_LATE_REVERB_GAIN, late);
        EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_LATE_REVERB_DELAY, lateDelay);
        EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_ECHO_DEPTH, 0f);
        EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_MODULATION_TIME, modulationTime);
        EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_MODULATION_DEPTH, modulationDepth);
        EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_AIR_ABSORPTION_GAINHF, 0.994f);
        // A room rolloff of 0 keeps OpenAL from attenuating the reverb with distance, so the send
        // gains alone set its level.
        EXTEfx.alEffectf(effect, EXTEfx.AL_EAXREVERB_ROOM_ROLLOFF_FACTOR, 0f);
        EXTEfx.alEffecti(effect, EXTEfx.AL_EAXREVERB_DECAY_HFLIMIT, 1);
    }

    private static int slot(int effect) {
        int slot = EXTEfx.alGenAuxiliaryEffectSlots();
        EXTEfx.alAuxiliaryEffectSloti(slot, EXTEfx.AL_EFFECTSLOT_AUXILIARY_SEND_AUTO, 1);
        EXTEfx.alAuxiliaryEffectSloti(slot, EXTEfx.AL_EFFECTSLOT_EFFECT, effect);
        return slot;
    }

    private static void disable(Throwable error) {
        if (!failed) {
            failed = true;
            LOGGER.warn("[Skyfront] Outdoor acoustics switched off: OpenAL EFX failed", error);
        }
    }

    private static float clamp01(float value) {
        return Mth.clamp(value, 0, 1);
    }

    /** Elevations of the probe rings in degrees; the first ring also detects walls. */
    private static final float[] RINGS = {4f, 22f};
    private static final double RANGE = 160;
    /** Hits closer than this count as enclosing. */
    private static final double NEAR = 48;
    /** Reach of the ceiling rays. */
    private static final double OVER_RANGE = 12;
    /** Hits on the lowest ring closer than this count as walls. */
    private static final double WALL = 16;
    /** Fraction of the lowest ring's rays that must hit walls to count as indoors. */
    private static final float WALLED_IN = 0.75f;
    /** Elevation of the slanted ceiling rays, degrees. */
    private static final float OVER_ANGLE = 65;
    /** Share of a new measurement blended into {@link #surrounded}. */
    private static final float ENCLOSURE_LERP = 0.25f;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Only the Post event is handled, so clientTicks advances once per tick.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.isPaused()) {
            return;
        }
        clientTicks++;
        if (minecraft.level != null) {
            weather(minecraft.level);
        }
        // One-shots that never started within 200 ticks are dropped.
        if (!ONE_SHOTS.isEmpty()) {
            ONE_SHOTS.entrySet().removeIf(entry -> {
                // Expiring a one-shot also drops its mix.
                if (clientTicks - entry.getValue() <= 200) {
                    return false;
                }
                MIXES.remove(entry.getKey());
                return true;
            });
        }
        // The probe casts up to 37 rays, so it runs only every 10 ticks and only while some mix is
        // tracked. The weather still eases every tick.
        if (MIXES.isEmpty() || !active() || clientTicks % 10 != 0 || minecraft.level == null) {
            return;
        }
        purge(minecraft);
        lookRound(minecraft);
    }

    /** Eases night strength towards the day cycle and rain strength towards the level's rain. */
    private static void weather(Level level) {
        float dark = 0;
        if (!level.dimensionType().hasFixedTime()) {
            long cycle = Math.floorMod(level.getDayTime(), 24000L);
            // Darkness ramps from 0 to 1 over cycle 12500 to 13500, stays full until 22500 and
            // falls back to 0 by 23500.
            if (cycle >= 12500 && cycle < 13500) {
                dark = (cycle - 12500) / 1000f;
            } else if (cycle >= 13500 && cycle < 22500) {
                dark = 1;
            } else if (cycle >= 22500 && cycle < 23500) {
                dark = 1 - (cycle - 22500) / 1000f;
            }
        }
        // Each tick closes 2% of the gap, so about 34 ticks halve it.
        night += (dark - night) * 0.02f;
        rain += (level.getRainLevel(1) - rain) * 0.02f;
    }

    private static void lookRound(Minecraft minecraft) {
        Surroundings field = probe(minecraft.level, minecraft.gameRenderer.getMainCamera().getPosition(), minecraft.getCameraEntity());
        Surroundings last = surrounded;
        // Each measurement moves the smoothed values a quarter of the way, and measurements come
        // every 10 ticks.
        surrounded = new Surroundings(
            Mth.lerp(ENCLOSURE_LERP, last.enclosure(), field.enclosure()),
            Mth.lerp(ENCLOSURE_LERP, last.reflectors(), field.reflectors()),
            Mth.lerp(ENCLOSURE_LERP, last.indoor(), field.indoor()));
    }

    /** Drops mixes of sounds that no longer have a channel, except one-shots still waiting to start. */
    private static void purge(Minecraft minecraft) {
        Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel =
            ((SoundEngineAccessor) ((SoundManagerAccessor) minecraft.getSoundManager()).skyfront$soundEngine()).skyfront$instanceToChannel();
        Iterator<SoundInstance> tracked = MIXES.keySet().iterator();
        while (tracked.hasNext()) {
            SoundInstance instance = tracked.next();
            // One-shots are kept because they have no channel until they start; they expire by age
            // instead.
            if (!ONE_SHOTS.containsKey(instance) && !instanceToChannel.containsKey(instance)) {
                // Removing through the key set's iterator removes the mapping from MIXES itself.
                tracked.remove();
            }
        }
    }

    /** Casts rings of rays around the eye to measure how enclosed and reflective the surroundings are. */
    private static Surroundings probe(Level level, Vec3 eye, @Nullable Entity exempt) {
        int rays = 0;
        int reflected = 0;
        int enclosed = 0;
        int walled = 0;
        for (float elevation : RINGS) {
            double c = Math.cos(Math.toRadians(elevation));
            double s = Math.sin(Math.toRadians(elevation));
            for (int i = 0; i < DIRECTIONS; i++) {
                double a = 2 * Math.PI * i / DIRECTIONS;
                // The direction has unit length, so hit distances are in blocks.
                double hit = probe(level, eye, new Vec3(Math.cos(a) * c, s, Math.sin(a) * c), RANGE, exempt);
                rays++;
                if (hit < RANGE) {
                    reflected++;
                }
                if (hit < NEAR) {
                    enclosed++;
                }
                // Exact float comparison is sound here because elevation is the same array
                // element.
                if (elevation == RINGS[0] && hit < WALL) {
                    walled++;
                }
            }
        }
        float reflectors = (float) reflected / rays;
        float enclosure = (float) enclosed / rays;
        // Indoors needs at least 12 of the 16 lowest-ring rays within WALL, and a ceiling. Each
        // measurement is 0 or 1; only the blend in lookRound makes it gradual.
        boolean indoors = walled >= WALLED_IN * DIRECTIONS && ceiling(level, eye, exempt);
        return new Surroundings(enclosure, reflectors, indoors ? 1 : 0);
    }

    /** True if a ray straight up and four slanted ones all hit something within {@link #OVER_RANGE} of height. */
    private static boolean ceiling(Level level, Vec3 eye, @Nullable Entity exempt) {
        // The vertical ray is tried first so open sky ends the check after one ray.
        if (probe(level, eye, new Vec3(0, 1, 0), OVER_RANGE, exempt) >= OVER_RANGE) {
            return false;
        }
        double c = Math.cos(Math.toRadians(OVER_ANGLE));
        double s = Math.sin(Math.toRadians(OVER_ANGLE));
        for (int i = 0; i < 4; i++) {
            double a = Math.PI / 2 * i + Math.PI / 4;
            // Dividing by the sine makes the slanted rays reach the same 12-block height as the
            // vertical one, about 13.2 blocks along the ray at 65 degrees.
            double hit = probe(level, eye, new Vec3(Math.cos(a) * c, s, Math.sin(a) * c), OVER_RANGE / s, exempt);
            if (hit >= OVER_RANGE / s) {
                return false;
            }
        }
        return true;
    }

    /** Distance to the first block hit along {@code direction}, or {@code reach} on a miss. */
    private static double probe(Level level, Vec3 from, Vec3 direction, double reach, @Nullable Entity exempt) {
        Vec3 to = from.add(direction.scale(reach));
        ClipContext clip = exempt != null
            ? new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, exempt)
            : new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, (Entity) null);
        BlockHitResult hit = level.clip(clip);
        // A miss returns exactly reach, which is why callers test hit < RANGE and hit >= reach.
        return hit.getType() == HitResult.Type.MISS ? reach : hit.getLocation().distanceTo(from);
    }

    @EventBusSubscriber(modid = "skyfront", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Lifecycle {
        @SubscribeEvent
        public static void onSoundEngineLoad(SoundEngineLoadEvent event) {
            // ready() compares against this and builds new filters and slots for the new engine.
            OutdoorAcoustics.generation++;
        }

        private Lifecycle() {
        }
    }
}

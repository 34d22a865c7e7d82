package dev.weltedor.skyfront.client.sound;

import dev.weltedor.skyfront.sound.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The Shahed's flyby, played from one of several recordings that start at
 * different leads, and following the drone's position as it plays.
 */
@OnlyIn(Dist.CLIENT)
public class JetFlybySound extends AbstractTickableSoundInstance implements LoudSound {

    /** Extra gain for a loud pass. */
    private static final float CLOSE_PASS_GAIN = 1.6f;

    /** Share of the full volume dropped each tick while fading out. */
    private static final float FADE_STEP = 0.08f;

    /** The flyby recordings, each with the lead it starts at and its length in ticks. */
    public enum Variant {
        /**
         * Each length is its lead plus 166 (104 + 166 = 270), for every variant.
         */
        FROM_AFAR(104, 270),
        NEARER(60, 226),
        CLOSE(32, 198),
        ALMOST_HERE(14, 180);

        /** The lead at which this recording starts. */
        public final int lead;
        public final int length;

        Variant(int lead, int length) {
            this.lead = lead;
            this.length = length;
        }

        SoundEvent sound() {
            return switch (this) {
                case FROM_AFAR -> ModSounds.JET_SHAHED_FLYBY.get();
                case NEARER -> ModSounds.JET_SHAHED_FLYBY_60.get();
                case CLOSE -> ModSounds.JET_SHAHED_FLYBY_32.get();
                case ALMOST_HERE -> ModSounds.JET_SHAHED_FLYBY_14.get();
            };
        }

        /** The recording whose lead is within three below or at {@code ahead}, if any. */
        public static Variant startingAt(double ahead) {
            for (Variant v : values()) {
                // The window is (lead - 3, lead]: ahead 103 picks FROM_AFAR, 101 and 99 pick
                // nothing. Leads are more than 3 apart, so windows never overlap.
                if (ahead <= v.lead && ahead > v.lead - 3) {
                    return v;
                }
            }
            return null;
        }
    }

    /** Sounds waiting to be started at the end of the client tick. */
    private static final List<JetFlybySound> PENDING = new ArrayList<>();

    private final Supplier<Vec3> position;
    private final Variant variant;

    /** The volume it plays at before any fade. */
    private final float fullVolume;
    private int age;
    private boolean fading;

    /** Whether it has been handed to the sound manager. */
    private boolean started;

    public JetFlybySound(Variant variant, Supplier<Vec3> position, float loudness) {
        this(variant, position, loudness, false);
    }

    /**
     * @param close whether to play it with {@link #CLOSE_PASS_GAIN} on top
     */
    public JetFlybySound(Variant variant, Supplier<Vec3> position, float loudness, boolean close) {
        super(variant.sound(), SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
        this.variant = variant;
        this.position = position;
        // A close pass at loudness 1.5 plays at 2.4. Anything above 1.0 is raised by LoudSound up
        // to its ceiling.
        this.fullVolume = close ? loudness * CLOSE_PASS_GAIN : loudness;

        looping = false;
        delay = 0;
        volume = fullVolume;
        pitch = 1f;
        attenuation = SoundInstance.Attenuation.NONE;

        // The position is read once here so the sound starts where the drone is, before its first
        // tick.
        Vec3 at = position.get();
        x = at.x;
        y = at.y;
        z = at.z;
    }

    /**
     * Queues the sound to start at the end of the current client tick.
     */
    public static void startSoon(JetFlybySound sound) {
        PENDING.add(sound);
    }

    private static void startPending() {
        if (PENDING.isEmpty()) {
            return;
        }
        // Working from a copy lets startSoon calls made while starting land in the next tick's
        // batch without disturbing this loop.
        List<JetFlybySound> now = new ArrayList<>(PENDING);
        PENDING.clear();
        for (JetFlybySound sound : now) {
            // A sound faded before it started is never played. finished() then reports it done
            // through fading.
            if (!sound.fading) {
                sound.started = true;
                Minecraft.getInstance().getSoundManager().play(sound);
            }
        }
    }

    @EventBusSubscriber(modid = "skyfront", value = Dist.CLIENT)
    public static final class Starter {
        private Starter() {
        }

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            startPending();
        }
    }

    public int age() {
        return age;
    }

    public int lead() {
        return variant.lead;
    }

    /** Whether it has stopped, played out, or been faded out before it started. */
    public boolean finished() {
        if (isStopped()) {
            return true;
        }
        if (!started) {
            // Unstarted and not faded means still waiting in PENDING, so not finished.
            return fading; // faded out before it started
        }
        // Once started, it ends when its recording length is reached or the sound manager has
        // dropped it.
        return age >= variant.length || !Minecraft.getInstance().getSoundManager().isActive(this);
    }

    /** Whether it is still playing its recording and not fading out. */
    public boolean playing() {
        return !finished() && !fading && age < variant.length;
    }

    public void fadeOut() {
        fading = true;
    }

    @Override
    public void tick() {
        age++;
        Vec3 at = position.get();
        x = at.x;
        y = at.y;
        z = at.z;

        if (fading) {
            // Each step takes 8% of the full volume, so a fade from full takes 13 ticks, whatever
            // the volume.
            volume = Math.max(0f, volume - FADE_STEP * fullVolume);
            if (volume <= 0f) {
                stop();
            }
            return;
        }
        // Twenty ticks of grace past the recording length before it is cut.
        if (age > variant.length + 20) {
            stop(); // stop in case it outlives its recording
        }
    }
}

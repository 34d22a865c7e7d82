package dev.weltedor.skyfront.client.sound;

import dev.weltedor.skyfront.client.ClientViewpoint;
import dev.weltedor.skyfront.sound.ModSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A booster's burn, started after the sound's flight time from the nozzle.
 *
 * <p>It replays the path the booster took, one point per tick, so each part
 * of the burn is heard from where the booster was when it made it.
 */
@OnlyIn(Dist.CLIENT)
public final class BoosterSound extends AbstractTickableSoundInstance implements LoudSound {

    /** Gain at a distance before the loud-sound ceiling caps it. */
    private static final float LEVEL = 2.5f;
    private static final float PITCH = 0.8f;

    /** Ticks to fade out over once the burn is over. */
    private static final int FADE_TICKS = 5;

    /** Most points kept in the track, and most ticks the sound plays. */
    private static final int LONGEST = 52;

    /** Ticks without a new point before the burn counts as over. */
    private static final int STALE = 2;

    /** Lowest volume while it plays. */
    private static final float QUIET = 1e-4f;

    /** Nozzle positions, one per tick. */
    private final List<Vec3> track = new ArrayList<>();
    /** The age at which the last point came. */
    private int fedAt;
    private boolean spent;
    private int age;

    private BoosterSound(Vec3 nozzle, float volume) {
        super(ModSounds.BOOSTER_BURN.get(), SoundSource.HOSTILE, SoundInstance.createUnseededRandom());

        // The nozzle at ignition is the first point, so the track is never empty when tick reads
        // it.
        track.add(nozzle);

        looping = true;
        delay = 0;
        this.volume = volume;
        pitch = PITCH;
        attenuation = SoundInstance.Attenuation.NONE;
        x = nozzle.x;
        y = nozzle.y;
        z = nozzle.z;
    }

    /**
     * Starts a booster's burn at the nozzle, and with {@code ignition} its
     * ignition bang too, each delayed by the sound's flight time.
     *
     * @return the burn, to be fed through {@link #burning(Vec3)}, or
     *         {@code null} if there is no world or it is out of earshot
     */
    public static BoosterSound lit(Vec3 nozzle, boolean ignition) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return null;
        }

        double distance = ClientViewpoint.position().distanceTo(nozzle);
        // This is the starting volume only; tick works it out again from each track point.
        float level = loudness(distance);
        if (level < 0.01f) {
            return null; // it is out of earshot
        }
        // Rounded flight time in ticks: 343 blocks gives a 20-tick delay for both the bang and the
        // roar.
        int arrives = (int) Math.round(distance / OutdoorAcoustics.SOUND_SPEED);

        if (ignition) {
            BlastSounds.Boom bang = new BlastSounds.Boom(
                    ModSounds.BOOSTER_IGNITION.get().getLocation(), level, PITCH, nozzle);
            OutdoorAcoustics.mixOnce(bang, OutdoorAcoustics.travelled(distance, 1f));
            minecraft.getSoundManager().playDelayed(bang, arrives);
        }

        BoosterSound roar = new BoosterSound(nozzle, level);
        OutdoorAcoustics.mixOnce(roar, OutdoorAcoustics.travelled(distance, 1f));
        minecraft.getSoundManager().playDelayed(roar, arrives);
        return roar;
    }

    /**
     * Adds where the nozzle is now to the track, while the booster burns and
     * the track has room.
     */
    public void burning(Vec3 nozzle) {
        // Past LONGEST points further positions are dropped; the sound plays at most LONGEST ticks
        // anyway.
        if (spent || track.size() >= LONGEST) {
            return;
        }
        track.add(nozzle);
        fedAt = age;
    }

    /**
     * Marks the burn as over; it then fades out.
     */
    public void burntOut() {
        spent = true;
    }

    /** The volume a booster's roar is heard at, at a distance. */
    private static float loudness(double distance) {
        return Math.min(LoudSound.ceiling(), LEVEL * OutdoorAcoustics.volumeAt(distance));
    }

    @Override
    public void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            stopHere();
            return;
        }

        // Play from the point of the track for this tick, holding the last
        // one once the track runs out.
        int last = track.size() - 1;
        // Playback starts after the flight-time delay, so point n is heard on the nth tick of
        // play. This replays the path late by that delay.
        Vec3 at = track.get(Math.min(age, last));
        x = at.x;
        y = at.y;
        z = at.z;

        // Over when burnt out or no point has come for a while; then fade.
        boolean over = spent || age - fedAt > STALE;
        // age - last counts ticks past the end of the track: with last 10, age 12 gives 1 - 2/5 =
        // 0.6. Before the track runs out this is above 1.
        float envelope = over ? 1f - (age - last) / (float) FADE_TICKS : 1f;

        age++;
        // Stops at the LONGEST-tick limit, or once the fade has reached zero.
        if (age > LONGEST || envelope <= 0f) {
            stopHere();
            return;
        }

        double distance = ClientViewpoint.position().distanceTo(at);
        // The min with 1 keeps an envelope above 1, from a burn ending early, from raising the
        // volume.
        volume = Mth.clamp(loudness(distance) * Math.min(1f, envelope), QUIET, LoudSound.ceiling());
        OutdoorAcoustics.mix(this, OutdoorAcoustics.travelled(distance, 1f));
    }

    private void stopHere() {
        stop();
        OutdoorAcoustics.forget(this);
    }
}

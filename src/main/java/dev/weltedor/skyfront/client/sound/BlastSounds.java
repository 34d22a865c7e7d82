package dev.weltedor.skyfront.client.sound;

import dev.weltedor.skyfront.client.ClientViewpoint;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Explosion sounds that travel.
 *
 * <p>A far-off blast is heard at the speed of sound (17.15 blocks a tick):
 * {@link #schedule} keeps it back until the sound has crossed the gap to the
 * listener.
 *
 * <p><b>Loudness</b> is full up to {@link #BLAST_NEAR}, then falls off with
 * distance, and is faded to silence between {@link #BLAST_FADE_FROM} and
 * {@link #BLAST_HEARD_TO}, both pushed further out at night.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "skyfront", value = Dist.CLIENT)
public final class BlastSounds {

    /** Up to this distance a blast is at full loudness. */
    private static final double BLAST_NEAR = 48.0;
    /** The power the loudness falls off by beyond {@link #BLAST_NEAR}. */
    private static final double BLAST_FALL = 0.7;
    /** Extra attenuation, in dB per block beyond {@link #BLAST_NEAR}. */
    private static final double BLAST_EXCESS_DB_PER_BLOCK = 0.002;

    /** Where the fade to silence starts. */
    private static final double BLAST_FADE_FROM = 6000;

    /** Nothing is heard past this. */
    private static final double BLAST_HEARD_TO = 8000;

    /** How much further out the fade and the horizon move at full night. */
    private static final double BLAST_NIGHT_FURTHER = 2000;

    /** A pending blast: heard once the sound, starting at {@link #born},
     * has covered the distance to {@link #at}. */
    public static final class Blast {
        private final Vec3 at;
        private final net.minecraft.sounds.SoundEvent sound;
        private final float pitch;
        private final long born;
        private boolean arrived;

        private Blast(Vec3 at, net.minecraft.sounds.SoundEvent sound, float pitch, long born) {
            this.at = at;
            this.sound = sound;
            this.pitch = pitch;
            this.born = born;
        }

        /**
         * Whether its sound has been heard, or been thrown away.
         */
        public boolean arrived() {
            return arrived;
        }
    }

    /** Client ticks counted while the game is not paused; the clock blasts
     * are timed by. */
    private static long ticks;

    private static final java.util.List<Blast> PENDING = new java.util.ArrayList<>();

    private BlastSounds() {
    }

    /**
     * Queues a blast sound to play once its sound has had time to reach the
     * listener.
     *
     * @return the pending blast, to tell when it has been heard
     */
    public static Blast schedule(Vec3 at, net.minecraft.sounds.SoundEvent sound, float pitch) {
        // A blast is timed from the tick it was queued on.
        Blast blast = new Blast(at, sound, pitch, ticks);
        PENDING.add(blast);
        return blast;
    }

    /** Pending blasts are dropped, and marked arrived, when the client level
     * unloads. */
    @SubscribeEvent
    public static void onLevelUnload(net.neoforged.neoforge.event.level.LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) {
            // Setting arrived lets holders of a Blast stop waiting on one that will never play.
            PENDING.forEach(blast -> blast.arrived = true);
            PENDING.clear();
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.isPaused()) {
            return;
        }
        // The clock only advances while unpaused, so a pause holds blasts back. It counts even
        // with nothing pending.
        ticks++;
        if (PENDING.isEmpty()) {
            return;
        }
        if (minecraft.level == null) {
            // Not in a world: drop the pending blasts, marking them arrived.
            PENDING.forEach(blast -> blast.arrived = true);
            PENDING.clear();
            return;
        }
        Vec3 ears = ClientViewpoint.position();
        java.util.Iterator<Blast> blasts = PENDING.iterator();
        while (blasts.hasNext()) {
            Blast blast = blasts.next();
            double distance = ears.distanceTo(blast.at);
            // At 17.15 blocks a tick a blast 343 blocks off is heard after 20 ticks. The distance
            // is measured from where the listener is now, so moving toward the blast brings it
            // sooner.
            if (OutdoorAcoustics.SOUND_SPEED * (ticks - blast.born) < distance) {
                continue; // the sound has not reached the listener yet
            }
            // A blast counts as arrived even when bang finds it too quiet to play.
            blasts.remove();
            blast.arrived = true;
            bang(minecraft, blast, distance);
        }
    }

    private static void bang(Minecraft minecraft, Blast blast, double distance) {
        float level = loudness(distance);
        // Below 0.01 the sound is skipped outright rather than played near silent.
        if (level < 0.01f || minecraft.level == null) {
            return; // too quiet to hear, or no world
        }
        Boom boom = new Boom(blast.sound.getLocation(), level, blast.pitch, blast.at);
        OutdoorAcoustics.mixOnce(boom, OutdoorAcoustics.explosion(distance));
        minecraft.getSoundManager().play(boom);
    }

    /**
     * How loud a blast is at a distance: the ceiling up to {@link #BLAST_NEAR},
     * then scaled by (BLAST_NEAR / d)^{@link #BLAST_FALL} and a further
     * {@link #BLAST_EXCESS_DB_PER_BLOCK} dB per block, and faded to silence
     * between {@link #BLAST_FADE_FROM} and {@link #BLAST_HEARD_TO}, both moved
     * out by up to {@link #BLAST_NIGHT_FURTHER} at night.
     */
    static float loudness(double distance) {
        // With night() at 1, the fade runs from 8000 to 10000 instead of 6000 to 8000.
        double further = BLAST_NIGHT_FURTHER * OutdoorAcoustics.night();
        double heardTo = BLAST_HEARD_TO + further;
        double fadeFrom = BLAST_FADE_FROM + further;
        if (distance >= heardTo) {
            return 0f;
        }
        float peak = LoudSound.ceiling();
        // The floor keeps BLAST_NEAR / d finite when the listener stands on the blast.
        double d = Math.max(distance, 0.001);
        // At 96 blocks with a ceiling of 3: (48/96)^0.7 ≈ 0.616, the 48 extra blocks cost 0.096 dB
        // (×0.989), so about 1.83.
        float level = (float) (Math.min(peak, peak * Math.pow(BLAST_NEAR / d, BLAST_FALL))
                * Math.pow(10.0, -BLAST_EXCESS_DB_PER_BLOCK * Math.max(0.0, d - BLAST_NEAR) / 20.0));
        if (distance > fadeFrom) {
            // t runs from 0 at fadeFrom to 1 at heardTo. Squaring 1 - t makes it drop quickly at
            // first; by day, at 7000 blocks the level is cut to a quarter.
            float t = (float) ((distance - fadeFrom) / (heardTo - fadeFrom));
            level *= (1f - t) * (1f - t);
        }
        return level;
    }

    /**
     * A one-shot at a fixed point, with no vanilla attenuation; the caller
     * sets its volume by distance.
     */
    static class Boom extends net.minecraft.client.resources.sounds.SimpleSoundInstance implements LoudSound {
        Boom(net.minecraft.resources.ResourceLocation sound, float volume, float pitch, Vec3 at) {
            // Loudness comes only from the volume passed in. Being a LoudSound, a volume above 1.0
            // is raised on play up to the ceiling.
            super(sound, net.minecraft.sounds.SoundSource.HOSTILE, volume, pitch,
                    net.minecraft.client.resources.sounds.SoundInstance.createUnseededRandom(),
                    false, 0, net.minecraft.client.resources.sounds.SoundInstance.Attenuation.NONE,
                    at.x, at.y, at.z, false);
        }
    }
}

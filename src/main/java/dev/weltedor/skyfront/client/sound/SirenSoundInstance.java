/*
 * Plays one looping siren per siren block on the client and keeps a static map from block position
 * to the playing instance. playSiren and stopSiren add and remove entries. Each tick the instance
 * recomputes its volume from the viewer's distance, and it stops itself when the client leaves the
 * world.
 */
package dev.weltedor.skyfront.client.sound;

import dev.weltedor.skyfront.client.ClientViewpoint;
import dev.weltedor.skyfront.sound.ModSounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The air-raid siren of one siren block, looping at the block until the block is switched off.
 * Its volume falls linearly with distance and reaches zero at the siren's range.
 */
@OnlyIn(Dist.CLIENT)
public class SirenSoundInstance extends AbstractTickableSoundInstance {

    /** At most one siren per block position. */
    private static final Map<BlockPos, SirenSoundInstance> PLAYING = new HashMap<>();

    private final Vec3 centre;
    /** Distance in blocks at which the siren falls silent. */
    private final int range;

    private SirenSoundInstance(BlockPos pos, int range) {
        super(ModSounds.SIREN.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.centre = Vec3.atCenterOf(pos);
        this.range = range;

        // Looping with no delay keeps the siren going until stop is called.
        looping = true;
        delay = 0;
        pitch = 1f;
        // The falloff is worked out here from the range, not by the sound engine.
        attenuation = SoundInstance.Attenuation.NONE;
        x = centre.x;
        y = centre.y;
        z = centre.z;
        // The starting volume is set here, so the sound begins at the loudness for the current
        // viewer position.
        volume = loudness();
    }

    /**
     * Starts the siren at this block, heard within {@code range} blocks. A siren already sounding
     * at the block is kept; one that the sound engine has stopped is replaced.
     */
    public static void playSiren(BlockPos pos, int range) {
        SirenSoundInstance current = PLAYING.get(pos);
        // An entry can outlive its sound, for example after tick stopped it on leaving the world
        // without removing it. So the stopped check decides whether to replace it, not mere
        // presence in the map.
        if (current != null && !current.isStopped()) {
            return;
        }
        SirenSoundInstance siren = new SirenSoundInstance(pos, range);
        // The key is made immutable because the BlockPos passed in may be a mutable one that
        // changes later; lookups by an equal position still find it.
        PLAYING.put(pos.immutable(), siren);
        Minecraft.getInstance().getSoundManager().play(siren);
    }

    /** Stops the siren at this block, if one is sounding. */
    public static void stopSiren(BlockPos pos) {
        SirenSoundInstance siren = PLAYING.remove(pos);
        if (siren != null) {
            siren.stop();
        }
    }

    /**
     * A listener at the edge of the range starts it at zero volume, and it must still play, since
     * it grows louder as the listener comes closer.
     */
    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public void tick() {
        // Leaving the world drops every siren.
        if (Minecraft.getInstance().level == null) {
            stop();
            return;
        }
        volume = loudness();
    }

    /** Linear falloff: 1 at the block, 0.5 at half the range, 0 at the range and beyond. */
    private float loudness() {
        double distance = ClientViewpoint.position().distanceTo(centre);
        // For example, with a range of 64, a listener 16 blocks away hears 1 - 16/64 = 0.75.
        // Math.max keeps a range of 0 from dividing by zero.
        return (float) Mth.clamp(1.0 - distance / Math.max(1, range), 0.0, 1.0);
    }
}

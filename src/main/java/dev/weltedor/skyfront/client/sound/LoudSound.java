package dev.weltedor.skyfront.client.sound;

import com.mojang.blaze3d.audio.Channel;

import dev.weltedor.skyfront.drone.mixin.ChannelAccessor;
import dev.weltedor.skyfront.drone.mixin.SoundEngineAccessor;
import dev.weltedor.skyfront.drone.mixin.SoundManagerAccessor;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;

import org.lwjgl.openal.AL10;

/**
 * A sound whose gain may go past vanilla's cap of 1.0, up to
 * {@link #ceiling()}, by setting the OpenAL source's gain directly.
 *
 * @see PlaySoundSourceEvent
 * @see PlayStreamingSourceEvent
 */
@OnlyIn(Dist.CLIENT)
public interface LoudSound extends SoundInstance {

    /** The OpenAL maximum gain given to a loud sound's source, and the cap
     * without Sound Physics Remastered. */
    float MAX_GAIN = 3.0f;

    /**
     * The gain cap: 1.0 when Sound Physics Remastered is loaded, else
     * {@link #MAX_GAIN}.
     */
    static float ceiling() {
        // With Sound Physics Remastered loaded, loud sounds are held to vanilla's 1.0.
        return Sources.soundPhysics() ? 1.0f : MAX_GAIN;
    }

    /**
     * The sound's volume times its category's slider.
     *
     * @return that gain, clamped between 0 and {@link #ceiling()}
     */
    static float gain(SoundInstance sound) {
        SoundSource category = sound.getSource();
        // No category or MASTER means no slider: volume 2.5 with slider 0.8 gives 2.0 elsewhere,
        // 2.5 here.
        float slider = category == null || category == SoundSource.MASTER
                ? 1.0f : Minecraft.getInstance().options.getSoundSourceVolume(category);
        return Mth.clamp(sound.getVolume() * slider, 0f, ceiling());
    }

    @EventBusSubscriber(modid = "skyfront", value = Dist.CLIENT)
    final class Sources {

        /** Tickable loud sounds whose gain is set again every tick while they play. */
        private static final Set<SoundInstance> TICKED = ConcurrentHashMap.newKeySet();
        private static volatile Boolean soundPhysics;

        private Sources() {
        }

        /**
         * Whether Sound Physics Remastered is loaded, looked up once.
         */
        static boolean soundPhysics() {
            // The volatile is read into a local once; two threads may both look it up, but they
            // store the same answer.
            Boolean loaded = soundPhysics;
            if (loaded == null) {
                loaded = ModList.get().isLoaded("sound_physics_remastered");
                soundPhysics = loaded;
            }
            return loaded;
        }

        @SubscribeEvent
        public static void onPlay(PlaySoundSourceEvent event) {
            if (event.getSound() instanceof LoudSound) {
                raise(event.getSound(), event.getChannel());
            }
        }

        /**
         * Streamed sounds get the same raise.
         */
        @SubscribeEvent
        public static void onPlayStreaming(PlayStreamingSourceEvent event) {
            if (event.getSound() instanceof LoudSound) {
                raise(event.getSound(), event.getChannel());
            }
        }

        private static void raise(SoundInstance sound, Channel channel) {
            int source = ((ChannelAccessor) channel).skyfront$source();
            // AL_MAX_GAIN must be raised first. OpenAL clamps AL_GAIN to the source's maximum,
            // which is 1.0 by default.
            AL10.alSourcef(source, AL10.AL_MAX_GAIN, MAX_GAIN);
            AL10.alSourcef(source, AL10.AL_GAIN, gain(sound));
            // Clearing the error keeps a failure here from being reported against a later OpenAL
            // call.
            AL10.alGetError(); // clear any OpenAL error
            if (sound instanceof TickableSoundInstance) {
                // Vanilla sets a tickable's gain again as it plays, within 1.0, so these are put
                // back above 1.0 each tick.
                TICKED.add(sound);
            }
        }

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            if (TICKED.isEmpty()) {
                return;
            }
            var playing = ((SoundEngineAccessor) ((SoundManagerAccessor) Minecraft.getInstance()
                    .getSoundManager()).skyfront$soundEngine()).skyfront$instanceToChannel();

            var sounds = TICKED.iterator();
            while (sounds.hasNext()) {
                SoundInstance sound = sounds.next();
                ChannelAccess.ChannelHandle handle = playing.get(sound);
                // A sound the engine no longer maps to a channel has stopped, so it leaves the
                // set.
                if (handle == null) {
                    sounds.remove(); // no longer playing
                    continue;
                }
                float gain = gain(sound);
                // At or below 1.0 vanilla's own gain is already right, so only louder sounds are
                // rewritten.
                if (gain > 1.0F) {
                    handle.execute(channel -> {
                        // The gain is worked out on the tick thread; execute applies it on the
                        // channel's own thread.
                        AL10.alSourcef(((ChannelAccessor) channel).skyfront$source(), AL10.AL_GAIN, gain);
                        AL10.alGetError();
                    });
                }
            }
        }
    }
}

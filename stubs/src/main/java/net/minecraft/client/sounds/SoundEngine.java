// Stand-in for Minecraft 1.21.1's net.minecraft.client.sounds.SoundEngine: only what Skyfront uses.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.audio.Channel;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The real engine's bookkeeping on an OpenAL device, without decoding: a sound event resolves through the
 * {@code sounds.json} of its namespace on the class path, and the sound lasts as long as its OGG file (unknown files
 * last no time). Where no device opens, sound is off, as in the game.
 */
public class SoundEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoundEngine.class);
    private final SoundManager soundManager;
    private final Options options;
    private final ChannelAccess channelAccess = new ChannelAccess();
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();
    private final List<TickableSoundInstance> tickingSounds = new ArrayList<>();
    private final Map<SoundInstance, Integer> queuedSounds = new HashMap<>();
    private final Map<SoundInstance, Integer> soundDeleteTime = new HashMap<>();
    private final Map<String, JsonObject> soundsJson = new HashMap<>();
    private final Map<ResourceLocation, Resolved> resolved = new HashMap<>();
    private final Set<ResourceLocation> warned = new HashSet<>();
    private int tickCount;
    private final boolean loaded;

    public SoundEngine(SoundManager soundManager, Options options) {
        this.soundManager = soundManager;
        this.options = options;
        this.loaded = openDevice();
    }

    /** Opens the default OpenAL device and makes a context on it current, as the game's sound library does. */
    private static boolean openDevice() {
        try {
            // Always opens the default device with no context attributes, unlike the game, which
            // opens the output device chosen in the options, falls back to the default, and can
            // ask for directional audio.
            long device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device == 0L) {
                throw new IllegalStateException("Failed to open OpenAL device");
            }
            ALCCapabilities capabilities = ALC.createCapabilities(device);
            long context = ALC10.alcCreateContext(device, (IntBuffer) null);
            if (context == 0L || !ALC10.alcMakeContextCurrent(context)) {
                throw new IllegalStateException("Failed to make an OpenAL context current");
            }
            AL.createCapabilities(capabilities);
            return true;
        } catch (RuntimeException | LinkageError e) {
            LOGGER.error("Error starting SoundSystem. Turning off sounds & music", e);
            return false;
        }
    }

    private float getVolume(SoundSource source) {
        return source != null && source != SoundSource.MASTER ? options.getSoundSourceVolume(source) : 1.0F;
    }

    private float calculateVolume(SoundInstance sound) {
        return Mth.clamp(sound.getVolume() * getVolume(sound.getSource()), 0.0F, 1.0F);
    }

    private float calculatePitch(SoundInstance sound) {
        return Mth.clamp(sound.getPitch(), 0.5F, 2.0F);
    }

    /**
     * No PlaySoundEvent is posted and no sound event listeners are told here, unlike NeoForge's
     * engine, where a handler can swap or cancel the sound before anything else is checked.
     */
    public void play(SoundInstance sound) {
        if (!loaded || !sound.canPlaySound()) {
            return;
        }
        Resolved res = resolve(sound.getLocation());
        if (res == null) {
            if (warned.add(sound.getLocation())) {
                LOGGER.warn("Unable to play unknown soundEvent: {}", sound.getLocation());
            }
            return;
        }
        float volume = calculateVolume(sound);
        float pitch = calculatePitch(sound);
        if (volume == 0.0F && !sound.canStartSilent()) {
            LOGGER.debug("Skipped playing sound {}, volume was zero.", sound.getLocation());
            return;
        }
        if (options.getSoundSourceVolume(SoundSource.MASTER) <= 0.0F) {
            return;
        }
        Vec3 pos = new Vec3(sound.getX(), sound.getY(), sound.getZ());
        boolean loop = sound.isLooping() && sound.getDelay() == 0;
        boolean relative = sound.isRelative();
        // A handle is always made, from one unlimited set of channels, unlike the game, which
        // draws static and streaming sounds from separate limited pools and logs a failure when
        // none is free.
        ChannelAccess.ChannelHandle handle = channelAccess.createHandle();
        soundDeleteTime.put(sound, tickCount + 20);
        instanceToChannel.put(sound, handle);
        // No attenuation is set on the channel, unlike the game, which sets linear falloff over
        // the attenuation distance or turns it off for sounds without attenuation.
        handle.execute(channel -> {
            channel.setPitch(pitch);
            channel.setVolume(volume);
            channel.setLooping(loop);
            channel.setSelfPosition(pos);
            channel.setRelative(relative);
        });
        handle.execute(channel -> {
            channel.setLengthTicks(res.lengthTicks);
            channel.play();
            if (res.stream) {
                NeoForge.EVENT_BUS.post(new PlayStreamingSourceEvent(this, sound, channel));
            } else {
                NeoForge.EVENT_BUS.post(new PlaySoundSourceEvent(this, sound, channel));
            }
        });
        if (sound instanceof TickableSoundInstance tickable) {
            tickingSounds.add(tickable);
        }
    }

    public void tick(boolean isGamePaused) {
        if (!isGamePaused) {
            tickNonPaused();
        }
        channelAccess.scheduleTick();
    }

    private void tickNonPaused() {
        tickCount++;
        for (TickableSoundInstance sound : new ArrayList<>(tickingSounds)) {
            if (!sound.canPlaySound()) {
                stop(sound);
            }
            sound.tick();
            if (sound.isStopped()) {
                stop(sound);
            } else {
                float volume = calculateVolume(sound);
                float pitch = calculatePitch(sound);
                Vec3 pos = new Vec3(sound.getX(), sound.getY(), sound.getZ());
                ChannelAccess.ChannelHandle handle = instanceToChannel.get(sound);
                if (handle != null) {
                    handle.execute(channel -> {
                        channel.setVolume(volume);
                        channel.setPitch(pitch);
                        channel.setSelfPosition(pos);
                    });
                }
            }
        }
        Iterator<Map.Entry<SoundInstance, ChannelAccess.ChannelHandle>> it = instanceToChannel.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry = it.next();
            SoundInstance sound = entry.getKey();
            ChannelAccess.ChannelHandle handle = entry.getValue();
            if (options.getSoundSourceVolume(sound.getSource()) <= 0.0F) {
                handle.execute(Channel::stop);
                it.remove();
            } else if (handle.isStopped() && soundDeleteTime.get(sound) <= tickCount) {
                if (sound.isLooping() && sound.getDelay() > 0) {
                    queuedSounds.put(sound, tickCount + sound.getDelay());
                }
                it.remove();
                soundDeleteTime.remove(sound);
                if (sound instanceof TickableSoundInstance) {
                    tickingSounds.remove(sound);
                }
            }
        }
        Iterator<Map.Entry<SoundInstance, Integer>> queued = queuedSounds.entrySet().iterator();
        List<SoundInstance> due = new ArrayList<>();
        while (queued.hasNext()) {
            Map.Entry<SoundInstance, Integer> entry = queued.next();
            if (tickCount >= entry.getValue()) {
                due.add(entry.getKey());
                queued.remove();
            }
        }
        for (SoundInstance sound : due) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
            }
            play(sound);
        }
    }

    public boolean isActive(SoundInstance sound) {
        return soundDeleteTime.containsKey(sound) && soundDeleteTime.get(sound) <= tickCount
                || instanceToChannel.containsKey(sound);
    }

    public void playDelayed(SoundInstance sound, int delay) {
        queuedSounds.put(sound, tickCount + delay);
    }

    public void stop(SoundInstance sound) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.get(sound);
        if (handle != null) {
            handle.execute(Channel::stop);
        }
    }

    public void stopAll() {
        channelAccess.clear();
        instanceToChannel.clear();
        tickingSounds.clear();
        queuedSounds.clear();
        soundDeleteTime.clear();
    }

    private record Resolved(int lengthTicks, boolean stream) {
    }

    /** Null for an event missing from its namespace's sounds.json; a namespace without one plays silence. */
    private Resolved resolve(ResourceLocation event) {
        return resolved.computeIfAbsent(event, id -> {
            JsonObject json = soundsJson.computeIfAbsent(id.getNamespace(), ns -> {
                // Only the first sounds.json for the namespace on the class path is read, unlike
                // the game, which merges the sounds.json files of every resource pack.
                String text = read("assets/" + ns + "/sounds.json");
                return text == null ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            });
            if (json.size() == 0) {
                return new Resolved(0, false);
            }
            JsonObject entry = json.getAsJsonObject(id.getPath());
            if (entry == null || !entry.has("sounds") || entry.getAsJsonArray("sounds").isEmpty()) {
                return null;
            }
            // Always the first listed sound, cached for every later play, unlike the game, which
            // picks an entry at random by weight each time.
            JsonElement first = entry.getAsJsonArray("sounds").get(0);
            String name = first.isJsonObject() ? first.getAsJsonObject().get("name").getAsString() : first.getAsString();
            boolean stream = first.isJsonObject() && first.getAsJsonObject().has("stream")
                    && first.getAsJsonObject().get("stream").getAsBoolean();
            ResourceLocation file = ResourceLocation.parse(name);
            if (first.isJsonObject() && first.getAsJsonObject().has("type")
                    && "event".equals(first.getAsJsonObject().get("type").getAsString())) {
                return file.equals(id) ? null : resolve(file);
            }
            byte[] ogg = readBytes("assets/" + file.getNamespace() + "/sounds/" + file.getPath() + ".ogg");
            return new Resolved(ogg == null ? 0 : oggTicks(ogg), stream);
        });
    }

    private static String read(String path) {
        byte[] bytes = readBytes(path);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(String path) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** Length of an Ogg Vorbis file in ticks: the last page's granule position over the sample rate. */
    static int oggTicks(byte[] b) {
        int rate = 0;
        for (int i = 0; i + 16 < b.length; i++) {
            if (b[i] == 1 && b[i + 1] == 'v' && b[i + 2] == 'o' && b[i + 3] == 'r' && b[i + 4] == 'b') {
                rate = (b[i + 12] & 0xFF) | (b[i + 13] & 0xFF) << 8 | (b[i + 14] & 0xFF) << 16 | (b[i + 15] & 0xFF) << 24;
                break;
            }
        }
        for (int p = b.length - 14; p >= 0; p--) {
            if (b[p] == 'O' && b[p + 1] == 'g' && b[p + 2] == 'g' && b[p + 3] == 'S') {
                long granule = 0;
                for (int k = 7; k >= 0; k--) {
                    granule = granule << 8 | (b[p + 6 + k] & 0xFF);
                }
                return rate > 0 && granule > 0 ? (int) Math.ceil(granule * 20.0 / rate) : 0;
            }
        }
        return 0;
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.client.sounds.SoundManager: only what Skyfront uses.
package net.minecraft.client.sounds;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final SoundEngine soundEngine;

    public SoundManager(Options options) {
        this.soundEngine = new SoundEngine(this, options);
    }

    /** Stand-in accessor (the field is private in the real class): for the start, which posts SoundEngineLoadEvent. */
    public SoundEngine soundEngine() {
        return soundEngine;
    }

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    public void playDelayed(SoundInstance sound, int delay) {
        soundEngine.playDelayed(sound, delay);
    }

    public void stop(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    public void stop() {
        soundEngine.stopAll();
    }

    public boolean isActive(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }

    public void tick(boolean isGamePaused) {
        soundEngine.tick(isGamePaused);
    }
}

/*
 * Test helpers that read state back out of the running client. They cover a reflective getter for
 * private fields, a frame begun after setting a known clear colour, and a centre-texel read from
 * any 2D texture through glGetTexImage. They also reach the sound engine's sound-to-channel map
 * and OpenAL sources through accessor mixins.
 */
package dev.weltedor.skyfront;

import dev.weltedor.skyfront.drone.mixin.ChannelAccessor;
import dev.weltedor.skyfront.drone.mixin.SoundEngineAccessor;
import dev.weltedor.skyfront.drone.mixin.SoundManagerAccessor;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** What the mod's own OpenGL and OpenAL calls left in the context and on the device that the host opened. */
public final class Readback {
    private Readback() {}

    /** A field the mod keeps to itself, such as the id of a texture it copies frames into. */
    public static Object field(Class<?> owner, Object of, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(of);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The colour that {@link #clearedFrame()} clears the main target to. */
    public static final float[] CLEAR = {0.25f, 0.5f, 0.75f, 1f};

    /** A frame drawn over a main target cleared to {@link #CLEAR}. */
    public static GuiGraphics clearedFrame() {
        // Sets the colour for the next clear; the clear itself happens inside frame.
        RenderSystem.clearColor(CLEAR[0], CLEAR[1], CLEAR[2], CLEAR[3]);
        return TestGame.get().frame();
    }

    /** The RGBA of a texture's centre texel. */
    public static float[] centre(int texture) {
        return centre(texture, GL11.GL_RGBA, 4);
    }

    /** The depth at a depth texture's centre. */
    public static float centreDepth(int texture) {
        return centre(texture, GL11.GL_DEPTH_COMPONENT, 1)[0];
    }

    private static float[] centre(int texture, int format, int channels) {
        // The texture is left bound to GL_TEXTURE_2D afterwards.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        // Max with 1 keeps a zero-size texture from asking for an empty buffer.
        FloatBuffer texels = BufferUtils.createFloatBuffer(Math.max(1, width * height * channels));
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, format, GL11.GL_FLOAT, texels);
        float[] centre = new float[channels];
        // Row height/2 and column width/2, counted in floats. For a 4 by 2 RGBA texture, that is
        // texel 1×4+2 = 6, at offset 24.
        texels.position((height / 2 * width + width / 2) * channels).get(centre);
        return centre;
    }

    /** The sounds the client's sound engine has a channel for, with their channels. */
    public static Map<SoundInstance, ChannelAccess.ChannelHandle> channels() {
        var engine = ((SoundManagerAccessor) Minecraft.getInstance().getSoundManager()).skyfront$soundEngine();
        return ((SoundEngineAccessor) engine).skyfront$instanceToChannel();
    }

    /** The OpenAL source that the sound engine plays this sound on. */
    public static int source(SoundInstance sound) {
        // A one-element array lets the lambda store the source, which stays 0 if the lambda has
        // not run. The sound must have a channel, or get returns null.
        int[] source = {0};
        channels().get(sound).execute(channel -> source[0] = ((ChannelAccessor) channel).skyfront$source());
        return source[0];
    }
}

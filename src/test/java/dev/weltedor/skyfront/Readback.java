package dev.weltedor.skyfront;

import dev.weltedor.skyfront.drone.mixin.ChannelAccessor;
import dev.weltedor.skyfront.drone.mixin.SoundEngineAccessor;
import dev.weltedor.skyfront.drone.mixin.SoundManagerAccessor;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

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

    /** The RGBA of a texture's centre texel. */
    public static float[] centre(int texture) {
        return centre(texture, GL11.GL_RGBA, 4);
    }

    /** The depth at a depth texture's centre. */
    public static float centreDepth(int texture) {
        return centre(texture, GL11.GL_DEPTH_COMPONENT, 1)[0];
    }

    private static float[] centre(int texture, int format, int channels) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        FloatBuffer texels = BufferUtils.createFloatBuffer(Math.max(1, width * height * channels));
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, format, GL11.GL_FLOAT, texels);
        float[] centre = new float[channels];
        texels.position((height / 2 * width + width / 2) * channels).get(centre);
        return centre;
    }

    /** The OpenAL source that the sound engine plays this sound on. */
    public static int source(SoundInstance sound) {
        var engine = ((SoundManagerAccessor) Minecraft.getInstance().getSoundManager()).skyfront$soundEngine();
        int[] source = {0};
        ((SoundEngineAccessor) engine).skyfront$instanceToChannel().get(sound)
                .execute(channel -> source[0] = ((ChannelAccessor) channel).skyfront$source());
        return source[0];
    }
}

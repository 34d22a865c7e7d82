/*
 * Defines one render type for the fibre line. It is built on the leash shader with lightmap,
 * translucent blending, colour-only writes and no face culling, so its lit, coloured quads show
 * from both sides and blend over the scene.
 */
package dev.weltedor.skyfront.drone.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

/** The fibre line: the leash pipeline, translucent and without culling. */
public abstract class FibreRenderType extends RenderType {

    /**
     * Subclassing RenderType gives access to its protected create method and state constants; this
     * private constructor only forwards its arguments.
     */
    private FibreRenderType(String name, VertexFormat vertex, VertexFormat.Mode mode,
                            int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                            Runnable setup, Runnable clear) {
        super(name, vertex, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    /**
     * Colour-only writes leave depth untouched; 8192 is the buffer size, and the two false flags
     * turn off crumbling and sort-on-upload.
     */
    public static final RenderType FIBRE = create("skyfront_fibre",
            DefaultVertexFormat.POSITION_COLOR_LIGHTMAP, VertexFormat.Mode.QUADS, 8192, false, false,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_LEASH_SHADER)
                    .setLightmapState(LIGHTMAP)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setOutputState(MAIN_TARGET)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));
}

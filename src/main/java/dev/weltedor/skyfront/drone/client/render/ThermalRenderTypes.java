package dev.weltedor.skyfront.drone.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;

/**
 * The render types the thermal camera draws with: an opaque heat mask, per-type mask variants of other
 * render types, and a translucent heat type.
 */
public abstract class ThermalRenderTypes extends RenderType {

    /**
     * Extending RenderType lets the static fields reach its protected builder and state shards.
     * The constructor must call super, and the throw means no instance is ever made.
     */
    private ThermalRenderTypes() {
        super("thermal_holder", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, BUFFER_SIZE, false, false,
                () -> {}, () -> {});
        throw new UnsupportedOperationException("holder class");
    }

    /**
     * Same buffer size the holder constructor passes to super.
     */
    private static final int BUFFER_SIZE = 1536;

    /** Opaque position-colour quads, drawn without depth test or culling, writing colour only. */
    public static final RenderType HEAT_MASK = create("thermal_heat_mask",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, BUFFER_SIZE, false, false,
            CompositeState.builder()
                    .setShaderState(RenderType.POSITION_COLOR_SHADER)
                    .setTransparencyState(NO_TRANSPARENCY)
                    .setDepthTestState(NO_DEPTH_TEST)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    /** Mask variants of other render types, keyed by identity. */
    private static final Map<RenderType, RenderType> MASK_TYPES = new IdentityHashMap<>();

    /** The mask version of a type, cached per type: `maskTypeOf(type) == maskTypeOf(type)`. */
    public static RenderType maskTypeOf(RenderType original) {
        // Each original gets one variant, found by reference, so equal-looking types still get
        // separate entries. Every variant shares the name "thermal_mask". The trailing empty body
        // makes an anonymous subclass.
        return MASK_TYPES.computeIfAbsent(original, type -> new RenderType(
                "thermal_mask", type.format(), type.mode(), type.bufferSize(), false, false,
                () -> {
                    // The original's state is set first so the lines after it override its shader,
                    // blending, depth test, culling and colour mask.
                    type.setupRenderState();
                    RenderSystem.setShader(ThermalShaders::mask);
                    RenderSystem.disableBlend();
                    RenderSystem.disableDepthTest();
                    RenderSystem.disableCull();
                    RenderSystem.colorMask(true, true, true, true);
                },
                type::clearRenderState) { });
    }

    /** Forgets the cached mask types. */
    public static void clearMaskTypes() {
        // Later calls build new instances, so a type fetched before clearing is not identical to
        // one fetched after.
        MASK_TYPES.clear();
    }

    /** Translucent position-colour quads, drawn without depth test or culling, writing colour only. */
    public static final RenderType HEAT = create("thermal_heat",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, BUFFER_SIZE, false, true,
            CompositeState.builder()
                    .setShaderState(RenderType.POSITION_COLOR_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(NO_DEPTH_TEST)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));
}

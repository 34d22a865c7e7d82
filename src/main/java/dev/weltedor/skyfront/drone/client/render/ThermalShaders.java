package dev.weltedor.skyfront.drone.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.client.ThermalVision;

import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The thermal camera's core shaders. A shader that fails to compile is left null and its effect is skipped.
 */
@EventBusSubscriber(modid = "skyfront", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ThermalShaders {

    /** Block shaders for the solid, cutout and translucent layers. */
    @Nullable private static ShaderInstance solid;
    @Nullable private static ShaderInstance cutout;
    @Nullable private static ShaderInstance translucent;
    /** The solid entity shader. */
    @Nullable private static ShaderInstance entitySolid;
    /** The sky shader. */
    @Nullable private static ShaderInstance sky;
    /** The full-screen shader {@link ThermalScreenPass} draws the copied frame through. */
    @Nullable private static ShaderInstance screen;
    /** The shader the mask render types draw with. */
    @Nullable private static ShaderInstance mask;
    /** The analogue camera feed shader. */
    @Nullable private static ShaderInstance analog;
    /** The digital camera feed shader. */
    private static ShaderInstance digital;
    /** The particle shader. */
    @Nullable private static ShaderInstance particle;

    /** Whether a camera feed is currently being drawn in thermal. */
    private static boolean feed;

    /**
     * Runs on the mod bus, client only, whenever shaders are loaded or reloaded. Every field is
     * overwritten, or set to null when its shader fails.
     */
    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        register(event, "rendertype_solid_thermal", DefaultVertexFormat.BLOCK, s -> solid = s);
        register(event, "rendertype_cutout_thermal", DefaultVertexFormat.BLOCK, s -> cutout = s);
        register(event, "rendertype_translucent_thermal", DefaultVertexFormat.BLOCK, s -> translucent = s);
        register(event, "rendertype_entity_solid_thermal", DefaultVertexFormat.NEW_ENTITY, s -> entitySolid = s);
        register(event, "sky_thermal", DefaultVertexFormat.POSITION, s -> sky = s);
        // POSITION_TEX matches the quad ThermalScreenPass builds for this shader.
        register(event, "thermal_screen", DefaultVertexFormat.POSITION_TEX, s -> screen = s);
        register(event, "thermal_mask", DefaultVertexFormat.NEW_ENTITY, s -> mask = s);
        register(event, "analog_feed", DefaultVertexFormat.POSITION_TEX, s -> analog = s);
        register(event, "digital_feed", DefaultVertexFormat.POSITION_TEX, s -> digital = s);

        register(event, "particle_thermal", DefaultVertexFormat.PARTICLE, s -> particle = s);

        DroneMod.LOGGER.info("Registered the thermal camera's core shaders");
    }

    /** A shader that fails to load is stored as null and logged, so the others still register. */
    private static void register(RegisterShadersEvent event, String name, VertexFormat format,
            Consumer<ShaderInstance> store) {
        try {
            // store receives the instance once it is registered. Both IOException and any
            // RuntimeException from loading are caught per shader, so one failure leaves the rest
            // to register.
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), DroneMod.id(name), format), store);
        } catch (IOException | RuntimeException e) {
            // Setting null drops a shader kept from an earlier load, so a failed reload leaves no
            // stale instance behind.
            store.accept(null);
            DroneMod.LOGGER.error(
                    "Could not compile the {} shader on this graphics driver; that effect is off", name, e);
        }
    }

    /** Whether the solid block and solid entity shaders loaded. */
    public static boolean loaded() {
        // Only these two are checked; the others may still be null while this is true.
        return solid != null && entitySolid != null;
    }

    /** Whether thermal vision is on or a camera feed is being drawn in thermal. */
    public static boolean active() {
        // A feed drawn in thermal counts as active even when thermal vision itself is off.
        return ThermalVision.isOn() || feed;
    }

    /** Marks whether the frame being drawn now is a camera feed in thermal (see {@link #feed}). */
    public static void drawingFeedInHeat(boolean inHeat) {
        // The flag stays set until called with false, so the caller has to clear it once the feed
        // is drawn.
        feed = inHeat;
    }

    /**
     * These four getters refresh the uniforms on every call. The particle, sky, feed, mask and
     * screen getters return their shader unchanged.
     */
    @Nullable public static ShaderInstance solid() { return feed(solid); }
    @Nullable public static ShaderInstance cutout() { return feed(cutout); }
    @Nullable public static ShaderInstance translucent() { return feed(translucent); }
    @Nullable public static ShaderInstance entitySolid() { return feed(entitySolid); }

    @Nullable public static ShaderInstance particle() { return particle; }
    @Nullable public static ShaderInstance sky() { return sky; }

    @Nullable public static ShaderInstance analog() { return analog; }
    @Nullable public static ShaderInstance digital() { return digital; }

    /** The shader the mask render types draw with. */
    @Nullable public static ShaderInstance mask() { return mask; }
    /** The full-screen shader used by {@link ThermalScreenPass}. */
    @Nullable public static ShaderInstance screen() { return screen; }

    /**
     * Sets the biome, ambient, weather, time and entity temperature uniforms on a shader before it is
     * used; a missing shader stays null.
     */
    @Nullable
    private static ShaderInstance feed(@Nullable ShaderInstance shader) {
        if (shader == null) return null;
        var mc = Minecraft.getInstance();
        var level = mc.level;
        // Defaults used when there is no level or camera entity.
        float biomeTemp = 0.5f;
        float weatherMod = 1.0f;
        float baseTemp = 0.12f;
        if (level != null && mc.getCameraEntity() != null) {
            var pos = mc.getCameraEntity().blockPosition();
            biomeTemp = level.getBiome(pos).value().getBaseTemperature();
            // Rain level at partial tick 1 is 0..1, so weatherMod falls from 1.0 in clear weather
            // to 0.65 in full rain.
            weatherMod = 1.0f - level.getRainLevel(1.0f) * 0.35f;
            float climate = Math.max(0f, Math.min(1f, (biomeTemp + 0.5f) / 2.5f));
            // Same climate mapping as ThermalScreenPass but 0.04 lower. A biome at 0.8 gives 0.112
            // at night and 0.152 by day, and the full range is 0.06 to 0.20.
            baseTemp = 0.06f + climate * 0.10f + (level.isDay() ? 0.04f : 0f);
        }
        setFloat(shader, "biomeTemp", biomeTemp);
        setFloat(shader, "ambientTemp", baseTemp);
        setFloat(shader, "weatherMod", weatherMod);
        // Total game ticks folded into one 24000-tick cycle as 0..1, so tick 30000 gives 6000 /
        // 24000 = 0.25. The value is 0 with no level.
        setFloat(shader, "gameTime", level != null ? (level.getGameTime() % 24_000L) / 24_000.0f : 0.0f);
        // Wraps at 100000 ticks, so the cast to int cannot overflow.
        setInt(shader, "frameCount", level != null ? (int) (level.getGameTime() % 100_000L) : 0);
        // A fixed entity temperature, the same on every call.
        setFloat(shader, "entityTemp", 0.92f);
        return shader;
    }

    /**
     * A uniform the shader does not declare is skipped, so shaders lacking some of these still
     * work.
     */
    private static void setFloat(ShaderInstance shader, String name, float value) {
        var uniform = shader.getUniform(name);
        if (uniform != null) uniform.set(value);
    }

    private static void setInt(ShaderInstance shader, String name, int value) {
        var uniform = shader.getUniform(name);
        if (uniform != null) uniform.set(value);
    }

    private ThermalShaders() {}
}

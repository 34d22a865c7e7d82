/*
 * Resolves Iris' API on the first query and caches the instance and two Method handles in static
 * fields. Both public checks go through lookUp, which runs the reflective lookup at most once, and
 * then through ask, which invokes a cached method on that instance. A failed lookup is logged once
 * and leaves api null, so every later call answers false without retrying.
 */
package dev.weltedor.skyfront.drone.client.render;

import dev.weltedor.skyfront.drone.DroneMod;

import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * What an Iris shader pack is doing, asked through Iris' public API by reflection, so
 * nothing of Iris is linked or loaded when it is absent. Without Iris both answers are false.
 */
public final class IrisCompat {
    private IrisCompat() {}

    /** Iris' mod id. */
    private static final String MODID = "iris";
    /** The public API's entry point. */
    private static final String API = "net.irisshaders.iris.api.v0.IrisApi";

    /** The API instance, or null without Iris or when the API could not be reached. */
    @Nullable private static Object api;
    /**
     * These are resolved together with api and are used only once api is non-null.
     */
    @Nullable private static Method packInUse;
    @Nullable private static Method shadowPass;
    /** Set once the lookup has run, whatever it found. */
    private static boolean looked;

    /** Whether a shader pack is loaded and in use. */
    public static boolean shaderPackInUse() {
        return lookUp() && ask(packInUse);
    }

    /** Whether the frame being drawn now is the shader pack's shadow pass. */
    public static boolean renderingShadowPass() {
        return lookUp() && ask(shadowPass);
    }

    /** Finds the API once; true when it is there. */
    private static boolean lookUp() {
        // looked is set before the attempt, so a lookup that throws is never repeated.
        if (!looked) {
            looked = true;
            // Checking the mod list first keeps Class.forName from touching Iris classes when Iris
            // is not installed.
            if (ModList.get().isLoaded(MODID)) {
                try {
                    Class<?> type = Class.forName(API);
                    Object instance = type.getMethod("getInstance").invoke(null);
                    packInUse = type.getMethod("isShaderPackInUse");
                    shadowPass = type.getMethod("isRenderingShadowPass");
                    // api is assigned last. If either getMethod throws, api stays null and lookUp
                    // reports no Iris, even if packInUse was already set.
                    api = instance;
                } catch (ReflectiveOperationException | LinkageError e) {
                    // An Iris without this API counts as no Iris.
                    DroneMod.LOGGER.warn("Iris is loaded but its API could not be reached; treating it as absent", e);
                }
            }
        }
        return api != null;
    }

    /** Calls one of the API's yes-or-no questions; a failing call answers false. */
    private static boolean ask(Method question) {
        try {
            // InvocationTargetException is a ReflectiveOperationException, so an exception thrown
            // inside Iris also yields false.
            return (Boolean) question.invoke(api);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}

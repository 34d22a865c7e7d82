/*
 * Declares four drone key mappings in one controls category, each limited to the in-game conflict
 * context. Tab and T are the default bindings, and two mappings start unbound.
 */
package dev.weltedor.skyfront.drone.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * The drone's keybinds, registered on the mod bus from {@link DroneClientSetup}.
 */
public final class DroneKeys {
    /**
     * Translation key for the heading that groups these bindings in the controls screen.
     */
    public static final String CATEGORY = "key.categories.skyfront.drone";

    /**
     * Default is Tab; players can rebind it once DroneClientSetup has registered it.
     */
    public static final KeyMapping ARM = new KeyMapping("key.skyfront.drone_arm",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_TAB, CATEGORY);
    /**
     * Default is T.
     */
    public static final KeyMapping THERMAL = new KeyMapping("key.skyfront.drone_thermal",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_T, CATEGORY);
    /** Opens the radio settings. Unbound by default. */
    public static final KeyMapping RADIO_SETTINGS = new KeyMapping("key.skyfront.radio_settings",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY);

    /** Unbound by default. */
    public static final KeyMapping SELF_DESTRUCT = new KeyMapping("key.skyfront.drone_self_destruct",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY);

    /**
     * Holds only constants, so it is never instantiated.
     */
    private DroneKeys() {
    }
}

// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.InputConstants: only what Skyfront uses.
package com.mojang.blaze3d.platform;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

public class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_T = 84;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int KEY_NUMPADENTER = 335;
    public static final InputConstants.Key UNKNOWN = InputConstants.Type.KEYSYM.getOrCreate(-1);

    public static InputConstants.Key getKey(int keysym, int scancode) {
        return keysym == -1 ? InputConstants.Type.SCANCODE.getOrCreate(scancode) : InputConstants.Type.KEYSYM.getOrCreate(keysym);
    }

    /** No window here, so no key is held. */
    public static boolean isKeyDown(long window, int key) {
        return false;
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE;

        private final Int2ObjectMap<InputConstants.Key> map = new Int2ObjectOpenHashMap<>();

        public InputConstants.Key getOrCreate(int keyCode) {
            return map.computeIfAbsent(keyCode, code -> new InputConstants.Key(this, code));
        }
    }

    public static final class Key {
        private final InputConstants.Type type;
        private final int value;

        Key(InputConstants.Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public InputConstants.Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}

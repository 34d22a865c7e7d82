// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.InputConstants: only what Skyfront uses.
package com.mojang.blaze3d.platform;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

public class InputConstants {
    public static final int KEY_T = 84;
    public static final int KEY_TAB = 258;
    public static final InputConstants.Key UNKNOWN = InputConstants.Type.KEYSYM.getOrCreate(-1);

    /** No window here, so no key is held. */
    public static boolean isKeyDown(long window, int key) {
        return false;
    }

    public enum Type {
        KEYSYM,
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

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            // Gives the type and code, such as KEYSYM:84. Minecraft's key gives its name instead,
            // such as key.keyboard.t.
            return type + ":" + value;
        }
    }
}

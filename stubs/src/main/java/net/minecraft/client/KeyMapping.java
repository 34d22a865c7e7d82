// Stand-in for Minecraft 1.21.1's net.minecraft.client.KeyMapping: only what Skyfront uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private final String name;
    private final String category;
    private InputConstants.Key key;
    boolean isDown;
    private int clickCount;
    private IKeyConflictContext keyConflictContext = KeyConflictContext.UNIVERSAL;

    /** Counts a press on every mapping bound to the key. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.equals(key)) {
                mapping.clickCount++;
            }
        }
    }

    public static void set(InputConstants.Key key, boolean held) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.equals(key)) {
                mapping.setDown(held);
            }
        }
    }

    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.release();
        }
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
        ALL.put(name, this);
    }

    public KeyMapping(String description, IKeyConflictContext keyConflictContext, InputConstants.Type inputType,
            int keyCode, String category) {
        this(description, inputType, keyCode, category);
        this.keyConflictContext = keyConflictContext;
    }

    /** Held, and its conflict context is active. */
    public boolean isDown() {
        return isDown && keyConflictContext.isActive();
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    /** Binds the mapping to another key, as the controls screen does. */
    public void setKey(InputConstants.Key key) {
        // In this stub the new key takes effect at once, since click and set scan every mapping;
        // in Minecraft the key lookup follows only after KeyMapping.resetMapping() runs.
        this.key = key;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setDown(boolean value) {
        this.isDown = value;
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Compares raw strings; Minecraft compares translated names and orders categories by a
        // sort table rather than by name.
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }
}

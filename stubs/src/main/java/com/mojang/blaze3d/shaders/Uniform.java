// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.shaders.Uniform: only what Skyfront uses.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import org.joml.Matrix4f;

/** Keeps the values set, as the real one does before upload; upload is a no-op. */
public class Uniform implements AutoCloseable {
    public static final int UT_INT1 = 0;
    public static final int UT_INT4 = 3;
    public static final int UT_FLOAT1 = 4;
    public static final int UT_MAT2 = 8;
    public static final int UT_MAT3 = 9;
    public static final int UT_MAT4 = 10;
    private final String name;
    private final int type;
    private final int count;
    private final IntBuffer intValues;
    private final FloatBuffer floatValues;
    private final Shader parent;

    public Uniform(String name, int type, int count, Shader parent) {
        this.name = name;
        this.type = type;
        this.count = count;
        this.parent = parent;
        this.intValues = type <= UT_INT4 ? org.lwjgl.BufferUtils.createIntBuffer(count) : null;
        this.floatValues = type > UT_INT4 ? org.lwjgl.BufferUtils.createFloatBuffer(count) : null;
    }

    public static int getTypeFromString(String typeName) {
        return switch (typeName) {
            case "int" -> UT_INT1;
            case "float" -> UT_FLOAT1;
            default -> typeName.startsWith("matrix") ? (typeName.endsWith("2x2") ? UT_MAT2
                    : typeName.endsWith("3x3") ? UT_MAT3 : typeName.endsWith("4x4") ? UT_MAT4 : -1) : -1;
        };
    }

    public IntBuffer getIntBuffer() {
        return intValues;
    }

    public FloatBuffer getFloatBuffer() {
        return floatValues;
    }

    public void set(float x) {
        floats(x);
    }

    public void set(float x, float y) {
        floats(x, y);
    }

    public void set(float x, float y, float z) {
        floats(x, y, z);
    }

    public void set(float x, float y, float z, float w) {
        floats(x, y, z, w);
    }

    public void set(int x) {
        ints(x);
    }

    public void set(int x, int y) {
        ints(x, y);
    }

    public void set(Matrix4f matrix) {
        matrix.get(floatValues.position(0));
        markDirty();
    }

    /** Like the real one, a float set on an int uniform (or the reverse) fails: that buffer is absent. */
    private void floats(float... values) {
        for (int i = 0; i < values.length; i++) {
            floatValues.put(i, values[i]);
        }
        markDirty();
    }

    private void ints(int... values) {
        for (int i = 0; i < values.length; i++) {
            intValues.put(i, values[i]);
        }
        markDirty();
    }

    /**
     * Only passes the change on to the parent; the real one also marks this uniform dirty so that
     * its next upload sends the values.
     */
    private void markDirty() {
        if (parent != null) {
            parent.markDirty();
        }
    }

    public void upload() {
    }

    /**
     * Frees nothing, while the real one releases its native value buffers here; these direct
     * buffers are left to the garbage collector.
     */
    @Override
    public void close() {
    }
}

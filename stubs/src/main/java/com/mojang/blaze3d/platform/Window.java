// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.Window: only what Skyfront uses.
package com.mojang.blaze3d.platform;

import static org.lwjgl.egl.EGL10.*;
import static org.lwjgl.egl.EGL12.EGL_RENDERABLE_TYPE;
import static org.lwjgl.egl.EGL12.eglBindAPI;
import static org.lwjgl.egl.EGL14.EGL_DEFAULT_DISPLAY;
import static org.lwjgl.egl.EGL14.EGL_OPENGL_API;
import static org.lwjgl.egl.EGL14.EGL_OPENGL_BIT;

import java.nio.IntBuffer;
import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;

/**
 * A window of a fixed size with no GLFW behind it (handle 0). As the game's window does, it makes an OpenGL
 * context current on the thread that creates it: here an offscreen one, through EGL on Mesa's surfaceless platform.
 */
public final class Window implements AutoCloseable {
    private static final int EGL_PLATFORM_SURFACELESS_MESA = 0x31DD;
    private final long window = 0L;
    private int width;
    private int height;
    private double guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    /** Stand-in constructor: the framebuffer size in pixels; the GUI scale is chosen as "auto" does. */
    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(calculateScale(0, false));
        createContext();
    }

    private static void createContext() {
        // LWJGL's checked eglGetPlatformDisplay refuses the default (null) display that this platform takes.
        long display = JNI.callPPP(EGL_PLATFORM_SURFACELESS_MESA, EGL_DEFAULT_DISPLAY, 0L,
                EGL.getCapabilities().eglGetPlatformDisplay);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer major = stack.mallocInt(1);
            IntBuffer minor = stack.mallocInt(1);
            if (display == EGL_NO_DISPLAY || !eglInitialize(display, major, minor)) {
                throw new IllegalStateException("No EGL display for an OpenGL context");
            }
            EGL.createDisplayCapabilities(display, major.get(0), minor.get(0));
            eglBindAPI(EGL_OPENGL_API);
            PointerBuffer config = stack.mallocPointer(1);
            IntBuffer count = stack.mallocInt(1);
            IntBuffer wanted = stack.ints(EGL_SURFACE_TYPE, EGL_PBUFFER_BIT, EGL_RENDERABLE_TYPE, EGL_OPENGL_BIT, EGL_NONE);
            if (!eglChooseConfig(display, wanted, config, count) || count.get(0) == 0) {
                throw new IllegalStateException("No EGL config for an OpenGL context");
            }
            long context = eglCreateContext(display, config.get(0), EGL_NO_CONTEXT, (IntBuffer) null);
            if (context == EGL_NO_CONTEXT || !eglMakeCurrent(display, EGL_NO_SURFACE, EGL_NO_SURFACE, context)) {
                throw new IllegalStateException("Could not make an OpenGL context current");
            }
        }
        GL.createCapabilities();
    }

    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < width && scale < height && width / (scale + 1) >= 320
                && height / (scale + 1) >= 240) {
            scale++;
        }
        return forceUnicode && scale % 2 != 0 ? scale + 1 : scale;
    }

    public void setGuiScale(double scaleFactor) {
        this.guiScale = scaleFactor;
        int w = (int) (width / scaleFactor);
        this.guiScaledWidth = width / scaleFactor > w ? w + 1 : w;
        int h = (int) (height / scaleFactor);
        this.guiScaledHeight = height / scaleFactor > h ? h + 1 : h;
    }

    public long getWindow() {
        return window;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        // The same as getWidth here; the real one returns the window size, which can differ from
        // the framebuffer size on high-density displays.
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    /**
     * Does nothing: the EGL context made current in the constructor is never released, while the
     * real one destroys its GLFW window here.
     */
    @Override
    public void close() {
    }
}

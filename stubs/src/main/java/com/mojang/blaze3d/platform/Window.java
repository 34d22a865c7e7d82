// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.Window: only what Skyfront uses.
package com.mojang.blaze3d.platform;

/** A window of a fixed size with no GLFW behind it (handle 0). */
public final class Window implements AutoCloseable {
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

    @Override
    public void close() {
    }
}

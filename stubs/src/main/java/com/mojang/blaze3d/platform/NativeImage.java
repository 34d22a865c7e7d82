// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.NativeImage: only what Skyfront uses.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/** A real pixel buffer (ABGR ints, as NativeImage's RGBA bytes read little-endian); upload is a no-op. */
public final class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    @Nullable
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        // The array always starts zero-filled, whatever useCalloc says; the real image leaves its
        // native pixels uninitialised when useCalloc is false.
        this.pixels = new int[width * height];
    }

    /** Decodes a PNG (or any image ImageIO reads). */
    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) {
            throw new IOException("Could not load image: not a supported image");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = decoded.getRGB(x, y);
                image.pixels[x + y * image.width] = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        if (format != Format.RGBA) {
            throw new IllegalArgumentException(String.format(java.util.Locale.ROOT, "getPixelRGBA only works on RGBA images; have %s", format));
        }
        return pixels()[index(x, y)];
    }

    public void setPixelRGBA(int x, int y, int abgrColor) {
        if (format != Format.RGBA) {
            throw new IllegalArgumentException(String.format(java.util.Locale.ROOT, "setPixelRGBA only works on RGBA images; have %s", format));
        }
        pixels()[index(x, y)] = abgrColor;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format(java.util.Locale.ROOT, "(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return x + y * width;
    }

    private int[] pixels() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return pixels;
    }

    public void upload(int level, int xOffset, int yOffset, boolean mipmap) {
        pixels();
    }

    @Override
    public void close() {
        pixels = null;
    }

    public static enum Format { RGBA }
}

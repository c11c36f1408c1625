package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

/**
 * Stand-in for Mojang's {@code NativeImage}: RGBA pixels, 4 bytes each, rows top to bottom, in native memory
 * (so GL can read into or upload from {@link #getPointer()}). {@link #getPixel}/{@link #setPixel} take and
 * give 0xAARRGGBB, as the callers read them. Must be closed.
 */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private long pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Bad image size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        long size = (long) width * height * 4;
        pixels = useCalloc ? MemoryUtil.nmemCalloc(1, size) : MemoryUtil.nmemAlloc(size);
        if (pixels == 0) {
            throw new IllegalStateException("Out of native memory for a " + width + "x" + height + " image");
        }
    }

    /** Decodes an image in any format ImageIO reads; the stream is closed. */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded;
        try (in) {
            decoded = ImageIO.read(in);
        }
        if (decoded == null) {
            throw new IOException("Not a readable image");
        }
        int w = decoded.getWidth();
        int h = decoded.getHeight();
        NativeImage image = new NativeImage(w, h, false);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            decoded.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                image.setPixel(x, y, row[x]);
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

    public long getPointer() {
        if (pixels == 0) {
            throw new IllegalStateException("Image is closed");
        }
        return pixels;
    }

    private long address(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
        return getPointer() + 4L * ((long) y * width + x);
    }

    /** The pixel as 0xAARRGGBB. */
    public int getPixel(int x, int y) {
        return swapRedBlue(MemoryUtil.memGetInt(address(x, y)));
    }

    /** Sets the pixel from 0xAARRGGBB. */
    public void setPixel(int x, int y, int argb) {
        MemoryUtil.memPutInt(address(x, y), swapRedBlue(argb));
    }

    /** Converts between 0xAARRGGBB and the little-endian int of the bytes R, G, B, A (0xAABBGGRR). */
    private static int swapRedBlue(int color) {
        return (color & 0xFF00FF00) | ((color >> 16) & 0xFF) | ((color & 0xFF) << 16);
    }

    /**
     * Copies the width x height block at (srcX, srcY) of this image to (dstX, dstY) of {@code target}, mirrored
     * left-right and/or upside down inside the block when asked.
     */
    public void copyRect(NativeImage target, int srcX, int srcY, int dstX, int dstY, int width, int height,
                         boolean flipX, boolean flipY) {
        for (int row = 0; row < height; row++) {
            int toY = dstY + (flipY ? height - 1 - row : row);
            if (!flipX) {
                address(srcX + width - 1, srcY + row);
                target.address(dstX + width - 1, toY);
                MemoryUtil.memCopy(address(srcX, srcY + row), target.address(dstX, toY), 4L * width);
                continue;
            }
            for (int col = 0; col < width; col++) {
                target.setPixel(dstX + width - 1 - col, toY, getPixel(srcX + col, srcY + row));
            }
        }
    }

    @Override
    public void close() {
        if (pixels != 0) {
            MemoryUtil.nmemFree(pixels);
            pixels = 0;
        }
    }
}

package com.libyuv.util;

/**
 * Replacement for the libyuv wrapper (com.libyuv.util.YuvUtil, not served): the two NV21
 * conversions GestureTracker calls, in plain Java. Each halves a width x height NV21 frame and
 * turns it a quarter turn, so dst is a (height/2) x (width/2) NV21 frame of
 * width/2 * height/2 * 3/2 bytes. Width and height must be multiples of 4.
 */
public class YuvUtil {

    /**
     * Front camera: halved, turned 90 degrees clockwise and flipped top to bottom (a 270 degree
     * turn of the mirrored image), so the result matches the mirrored front preview.
     */
    public static void a(byte[] src, byte[] dst, int width, int height) {
        convert(src, dst, width, height, true);
    }

    /**
     * Back camera: halved and turned 90 degrees clockwise.
     */
    public static void b(byte[] src, byte[] dst, int width, int height) {
        convert(src, dst, width, height, false);
    }

    private static void convert(byte[] src, byte[] dst, int width, int height, boolean mirror) {
        int halfW = width / 2;
        int halfH = height / 2;
        // Luma: the output has halfH columns and halfW rows.
        int p = 0;
        for (int row = 0; row < halfW; row++) {
            int x = mirror ? halfW - 1 - row : row;
            for (int col = 0; col < halfH; col++) {
                int y = halfH - 1 - col;
                dst[p++] = src[(2 * y) * width + 2 * x];
            }
        }
        // Chroma: VU pairs, one per 2x2 pixels, width/4 by height/4 of them after halving.
        int chromaW = width / 4;
        int chromaH = height / 4;
        int base = width * height;
        for (int row = 0; row < chromaW; row++) {
            int cx = mirror ? chromaW - 1 - row : row;
            for (int col = 0; col < chromaH; col++) {
                int cy = chromaH - 1 - col;
                int s = base + (2 * cy) * width + 4 * cx;
                dst[p++] = src[s];
                dst[p++] = src[s + 1];
            }
        }
    }
}

// Stand-in for boofcv-android's ImplConvertBitmap (org.boofcv:boofcv-android is not served by any
// registry): own small Java replacement of the one conversion the tracker calls.
package boofcv.android;

import android.graphics.Bitmap;

import boofcv.struct.image.GrayU8;

public class ImplConvertBitmap {
    /** RGBA bytes (4 per pixel, row by row) to gray: the mean of red, green and blue. */
    public static void arrayToGray(byte[] input, Bitmap.Config config, GrayU8 output) {
        if (config != Bitmap.Config.ARGB_8888) throw new IllegalArgumentException("Unsupported config " + config);
        int i = 0;
        for (int y = 0; y < output.height; y++) {
            int index = output.startIndex + y * output.stride;
            for (int x = 0; x < output.width; x++) {
                int r = input[i++] & 0xFF;
                int g = input[i++] & 0xFF;
                int b = input[i++] & 0xFF;
                i++;
                output.data[index++] = (byte) ((r + g + b) / 3);
            }
        }
    }
}

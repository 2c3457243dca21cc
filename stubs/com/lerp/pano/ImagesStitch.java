package com.lerp.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the native panorama stitcher (com.lerp.pano, not served). It does no feature
 * matching: the shots are scaled to the height of the first one and laid side by side, left to
 * right, into one JPEG. The result is {0, 1} when the image was written and {0, 0} otherwise; the
 * caller reads [1] as the success flag.
 */
public class ImagesStitch {
    public static boolean initialized;

    public static void init(Context context) {
        initialized = true;
    }

    public static int[] stitchImages(String[] paths, String outPath, int mode, int flags, float overlapX,
                                     float overlapY, int quality, float scale, int reserved) {
        Bitmap[] shots = new Bitmap[paths.length];
        int height = 0;
        int width = 0;
        for (int i = 0; i < paths.length; i++) {
            shots[i] = BitmapFactory.decodeFile(paths[i]);
            if (shots[i] == null) {
                return new int[]{0, 0};
            }
            if (i == 0) {
                height = Math.max(1, (int) (shots[0].getHeight() * scale));
            }
            width += shots[i].getWidth() * height / shots[i].getHeight();
        }
        if (width == 0) {
            return new int[]{0, 0};
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        int left = 0;
        for (Bitmap shot : shots) {
            int w = shot.getWidth() * height / shot.getHeight();
            canvas.drawBitmap(shot, null, new Rect(left, 0, left + w, height), null);
            left += w;
        }
        try (FileOutputStream out = new FileOutputStream(outPath)) {
            result.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return new int[]{0, 0};
        }
        return new int[]{0, 1};
    }
}

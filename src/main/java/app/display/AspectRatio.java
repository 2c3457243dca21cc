/*
 * Represents a reduced width:height ratio and hands out one shared instance per reduced pair
 * through a two-level cache, so of(1920, 1080) and of(16, 9) return the same object. Parceling
 * writes width then height, and reading goes back through of, so restored ratios also come from
 * the cache. matches reduces a Size2 the same way and compares it with the stored pair.
 */
package app.display;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SparseArrayCompat;

public class AspectRatio implements Comparable<AspectRatio>, Parcelable {
    /**
     * Keyed by reduced width, then by reduced height. It must stay declared above FOUR_THREE and
     * SIXTEEN_NINE: static fields initialise in order, and of would find it null otherwise.
     */
    public static final SparseArrayCompat<SparseArrayCompat<AspectRatio>> cache = new SparseArrayCompat<>(16);

    public static final AspectRatio FOUR_THREE = of(4, 3);

    public static final AspectRatio SIXTEEN_NINE = of(16, 9);

    /**
     * Euclid's algorithm: gcd(1920, 1080) steps through remainders 840, 240 and 120, then returns
     * 120. gcd(0, 0) returns 0.
     */
    public static int gcd(int a, int b) {
        while (b != 0) {
            int r = a;
            a = b;
            b = r % b;
        }
        return a;
    }

    /**
     * Divides both sides by their gcd before the lookup, so width and height must not both be
     * zero, which would divide by zero.
     */
    public static AspectRatio of(int w, int h) {
        final int d = gcd(w, h);

        w = w / d;
        h = h / d;

        SparseArrayCompat<AspectRatio> ratios = cache.get(w);
        AspectRatio ar = null;
        if (ratios == null) {
            ar = new AspectRatio(w, h);
            ratios = new SparseArrayCompat<>();
            ratios.put(h, ar);
            cache.put(w, ratios);
        } else {
            ar = ratios.get(h);
            if (ar == null) {
                ar = new AspectRatio(w, h);
                ratios.put(h, ar);
            }
        }
        return ar;
    }

    public static final Parcelable.Creator<AspectRatio> CREATOR =
            new Creator<AspectRatio>() {

                @Override
                public AspectRatio createFromParcel(Parcel source) {
                    int w = source.readInt();
                    int h = source.readInt();
                    return AspectRatio.of(w, h);
                }

                @Override
                public AspectRatio[] newArray(int size) {
                    return new AspectRatio[size];
                }
            };

    public final int width;
    public final int height;

    public AspectRatio(int w, int h) {
        width = w;
        height = h;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int describeContents() {
        return 0;
    }

    public float getRatio() {
        return (float) width / (float) height;
    }

    /**
     * Orders by width/height as a float, so 4:3 (1.33) sorts before 16:9 (1.78).
     */
    public int compareTo(AspectRatio another) {
        if (equals(another)) {
            return 0;
        } else if (getRatio() - another.getRatio() > 0) {
            return 1;
        }
        return -1;
    }

    public boolean matches(Size2 size) {
        final int d = gcd(size.getWidth(), size.getHeight());
        int w = size.getWidth() / d;
        int h = size.getHeight() / d;
        return width == w && height == h;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (this == o) {
            return true;
        } else if (o instanceof AspectRatio) {
            AspectRatio another = (AspectRatio) o;
            return width == another.width && height == another.height;
        }
        return false;
    }

    public String toString() {
        return width + ":" + height;
    }

    /**
     * Swaps the 16-bit halves of width and XORs in height; for 16:9 that is (16 << 16) ^ 9 =
     * 1048585.
     */
    public int hashCode() {
        return height ^ ((width >>> (Integer.SIZE / 2)) | (width << (Integer.SIZE / 2)));
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
    }
}

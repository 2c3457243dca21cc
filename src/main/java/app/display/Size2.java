/*
 * Immutable width-height pair that orders by pixel area and round-trips through a Parcel as width
 * then height; equals and hashCode use both fields, with the same hash scheme as AspectRatio.
 */
package app.display;

import android.os.Parcel;
import android.os.Parcelable;

public class Size2 implements Comparable<Size2>, Parcelable {
    public final int width;

    public final int height;

    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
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

    public int hashCode() {
        return height ^ ((width >>> (Integer.SIZE / 2)) | (width << (Integer.SIZE / 2)));
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (this == o) {
            return true;
        } else if (o instanceof Size2) {
            Size2 another = (Size2) o;
            return width == another.width && height == another.height;
        }
        return false;
    }

    public String toString() {
        return width + "x" + height;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
    }

    /**
     * Orders by area: 1920x1080 (2073600) against 1280x720 (921600) gives a positive result. Sizes
     * with equal area, such as 4x3 and 3x4, compare as 0 even though equals is false, and a
     * TreeSet treats them as duplicates. The product must fit in an int.
     */
    public int compareTo(Size2 another) {
        return width * height - another.width * another.height;
    }

    public static final Parcelable.Creator<Size2> CREATOR =
            new Creator<Size2>() {

                @Override
                public Size2 createFromParcel(Parcel source) {
                    int width = source.readInt();
                    int height = source.readInt();
                    return new Size2(width, height);
                }

                @Override
                public Size2[] newArray(int size) {
                    return new Size2[size];
                }
            };
}

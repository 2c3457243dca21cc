package com.pelroria.publics.utils.exif;

import android.content.ContentResolver;
import android.location.Location;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes EXIF data into saved JPEG photos through androidx ExifInterface.
 */
public class ExifWriter {

    /**
     * Sets each tag to its value's text and saves the file.
     */
    public static void writeTags(File file, HashMap<ExifTag, Object> tags) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            for (Map.Entry<ExifTag, Object> entry : tags.entrySet()) {
                exif.setAttribute(entry.getKey().name, String.valueOf(entry.getValue()));
            }
            exif.saveAttributes();
        } catch (Exception e) {
            Log.e("ExifWriter", "Cannot write EXIF to " + file, e);
        }
    }

    /**
     * Writes the GPS position of location into the photo at uri; does nothing without a location.
     */
    public static void writeLocation(Uri uri, ContentResolver resolver, Location location) {
        if (uri == null || location == null) {
            return;
        }
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "rw")) {
            ExifInterface exif = new ExifInterface(pfd.getFileDescriptor());
            exif.setGpsInfo(location);
            exif.saveAttributes();
        } catch (Exception e) {
            Log.e("ExifWriter", "Cannot write location to " + uri, e);
        }
    }
}

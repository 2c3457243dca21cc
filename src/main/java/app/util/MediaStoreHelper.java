package app.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves the app's photos and videos in the public gallery folder DCIM/Capture through MediaStore,
 * and finds them again. Up to Android 9 (legacy storage) an item is placed by its file path,
 * from Android 10 by its relative path.
 */
public class MediaStoreHelper {

    public static final String RELATIVE_DIR = Environment.DIRECTORY_DCIM + "/Capture";

    /**
     * The descriptor of the video being recorded, held so it is not closed while MediaRecorder
     * still writes to it.
     */
    public static ParcelFileDescriptor videoOutput;

    /**
     * The descriptor of the media being read through readMedia, held while it is read.
     */
    public static ParcelFileDescriptor mediaInput;

    /**
     * Storage before scoped storage (API 28 and lower): files are read and written by path, which
     * needs the storage permissions.
     */
    public static boolean isLegacyStorage() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * "IMG_" or "VID_" and the time in milliseconds; videos end in ".mp4". Photos carry no
     * extension: MediaStore adds it from the MIME type, and the panorama stitch adds ".jpg".
     */
    public static String createFileName(boolean isPhoto) {
        if (isPhoto) {
            return "IMG_" + System.currentTimeMillis();
        }
        return "VID_" + System.currentTimeMillis() + ".mp4";
    }

    /**
     * A new video item in DCIM/Capture and a descriptor to record into. first is the Uri reported
     * when the recording ends, second the FileDescriptor; second is null when the item cannot be
     * opened.
     */
    public static Pair<Uri, FileDescriptor> createVideoOutput(ContentResolver resolver) {
        Uri uri = newItem(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, createFileName(false), "video/mp4");
        FileDescriptor fd = null;
        try {
            if (videoOutput != null) {
                videoOutput.close();
            }
            videoOutput = resolver.openFileDescriptor(uri, "rw");
            fd = videoOutput.getFileDescriptor();
        } catch (Exception e) {
            Log.e("MediaStoreHelper", "Cannot open video output " + uri, e);
        }
        return new Pair<>(uri, fd);
    }

    public static Uri insertVideoFile(ContentResolver resolver, String path) {
        return insertFile(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", path);
    }

    public static Uri insertImageFile(ContentResolver resolver, String path) {
        return insertFile(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", path);
    }

    /**
     * JPEG bytes as a new photo named name.
     */
    public static Uri insertImageBytes(ContentResolver resolver, byte[] data, String name) {
        Uri uri = newItem(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, "image/jpeg");
        try (OutputStream os = resolver.openOutputStream(uri)) {
            os.write(data);
        } catch (Exception e) {
            Log.e("MediaStoreHelper", "Cannot write photo " + uri, e);
            if (uri != null) {
                deleteMediaItem(resolver, uri);
            }
            return null;
        }
        return uri;
    }

    /**
     * The bitmap as a new JPEG photo (quality 100) named name.
     */
    public static Uri insertBitmap(ContentResolver resolver, Bitmap bitmap, String name) {
        Uri uri = newItem(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, "image/jpeg");
        try (OutputStream os = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (Exception e) {
            Log.e("MediaStoreHelper", "Cannot write photo " + uri, e);
            if (uri != null) {
                deleteMediaItem(resolver, uri);
            }
            return null;
        }
        return uri;
    }

    /**
     * Copies the video at uri into the file path.
     */
    public static void insertVideo(ContentResolver resolver, Uri uri, String path) {
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(path)) {
            copy(in, out);
        } catch (Exception e) {
            Log.e("MediaStoreHelper", "Cannot copy " + uri + " to " + path, e);
        }
    }

    /**
     * A descriptor to read the media at uri from, or null when it cannot be opened.
     */
    public static FileDescriptor readMedia(ContentResolver resolver, Uri uri) {
        try {
            if (mediaInput != null) {
                mediaInput.close();
            }
            mediaInput = resolver.openFileDescriptor(uri, "r");
            return mediaInput.getFileDescriptor();
        } catch (Exception e) {
            Log.e("MediaStoreHelper", "Cannot open " + uri, e);
            return null;
        }
    }

    public static void deleteMediaItem(ContentResolver resolver, Uri uri) {
        resolver.delete(uri, null, null);
    }

    /**
     * The file path of a MediaStore item, or null when it has none.
     */
    public static String getPathFromUri(Uri uri, ContentResolver resolver) {
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /**
     * The newest photo or video whose file lies in dir, or null.
     */
    public static Uri getLatestUri(ContentResolver resolver, String dir) {
        String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE};
        String selection = MediaStore.Files.FileColumns.DATA + " LIKE ? AND " + MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?,?)";
        String[] args = {dir + "/%", String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
        try (Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), projection, selection, args,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                Uri collection = cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                return ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
        }
        return null;
    }

    public static Uri newItem(ContentResolver resolver, Uri collection, String name, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (isLegacyStorage()) {
            File dir = new File(FileUtils.dcimCaptureDir);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        } else {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_DIR);
        }
        return resolver.insert(collection, values);
    }

    public static Uri insertFile(ContentResolver resolver, Uri collection, String mimeType, String path) {
        Uri uri = newItem(resolver, collection, new File(path).getName(), mimeType);
        try (InputStream in = new FileInputStream(path); OutputStream out = resolver.openOutputStream(uri)) {
            copy(in, out);
        } catch (Exception e) {
            Log.e("MediaStoreHelper", "Cannot copy " + path + " to " + uri, e);
            if (uri != null) {
                deleteMediaItem(resolver, uri);
            }
            return null;
        }
        return uri;
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}

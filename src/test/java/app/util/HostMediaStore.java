/*
 * A ContentProvider that keeps MediaStore rows in memory, in insertion order, and backs each row
 * with a file under ROOT. insert() builds the file path from RELATIVE_PATH and DISPLAY_NAME,
 * stores it as the DATA column and hands out ids counting up from 1. openFile() and file(uri)
 * resolve a row back to that file. query() either lists the image and video rows of a collection,
 * newest first, or returns the requested columns of one row. Tests register it under the
 * MediaStore authority and then inspect rows and file(uri) directly.
 */
package app.util;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's MediaStore: each inserted item is a row and a file under the storage root, placed
 * by its RELATIVE_PATH and DISPLAY_NAME.
 */
public class HostMediaStore extends ContentProvider {
    /**
     * Relative paths such as "DCIM/Capture" resolve beneath this directory in the JVM's temp dir.
     */
    public static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "host-storage");
    /**
     * A LinkedHashMap keeps insertion order, which lets query() list a collection newest first by
     * walking the keys backwards.
     */
    public final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    /**
     * Ids start at 1 and only grow; a deleted id is never handed out again.
     */
    public long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stored as a copy, so later changes the caller makes to values do not alter the row.
        ContentValues row = new ContentValues(values);
        // For example, RELATIVE_PATH "DCIM/Capture" and DISPLAY_NAME "a.jpg" give
        // ROOT/DCIM/Capture/a.jpg.
        File file = new File(new File(ROOT, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // Only the directories are made here; the file itself appears when a writer opens it
        // through openFile(), since a write mode from parseMode includes create.
        file.getParentFile().mkdirs();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        long id = nextId++;
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Looks up the row by the numeric id at the end of the uri and returns the path stored in its
     * DATA column.
     */
    public File file(Uri uri) {
        return new File(rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.DATA));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // With no projection, the DATA column alone is returned.
        if (projection == null) {
            projection = new String[]{MediaStore.MediaColumns.DATA};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        // A uri ending in digits names one item, as in .../media/3; any other ending is treated as
        // a collection.
        if (!uri.getLastPathSegment().matches("\\d+")) {
            // a collection: its photos and videos, newest first
            Long[] ids = rows.keySet().toArray(new Long[0]);
            for (int i = ids.length - 1; i >= 0; i--) {
                String mime = rows.get(ids[i]).getAsString(MediaStore.MediaColumns.MIME_TYPE);
                // A row is kept only if its MIME type starts with image/ or video/; a null or
                // other type maps to 0 and the row is skipped.
                int type = mime == null ? 0 : mime.startsWith("image/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        : mime.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : 0;
                // Id and media type fill the first two columns by position, whatever the
                // projection names them.
                if (type != 0) cursor.addRow(new Object[]{ids[i], type});
            }
            return cursor;
        }
        // An unknown id leaves the cursor empty rather than failing.
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // A requested column the row lacks comes back as null.
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Only the row is removed, and the count is 1 or 0; the file stays on disk.
        return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // update() stores nothing and reports zero changed rows, so each row keeps the values it
        // was inserted with.
        return 0;
    }
}

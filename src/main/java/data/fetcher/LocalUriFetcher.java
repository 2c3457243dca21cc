/*
 * Abstract Glide fetcher that opens a content Uri through a ContentResolver; subclasses fix the
 * data type by implementing openData and closeData. loadData opens and delivers the data on the
 * calling thread and keeps it in data, and cleanup later closes it.
 */
package data.fetcher;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class LocalUriFetcher<T> implements DataFetcher<T> {
    private static final String TAG = "LocalUriFetcher";

    public final Uri uri;
    public final ContentResolver resolver;
    /**
     * Last opened value, kept for cleanup; it stays null if openData threw.
     */
    public T data;

    public LocalUriFetcher(ContentResolver resolver, Uri uri) {
        this.resolver = resolver;
        this.uri = uri;
    }

    @Override
    public final void loadData(
            @NonNull Priority priority, @NonNull DataCallback<? super T> callback) {
        try {
            data = openData(uri, resolver);
            // Only FileNotFoundException becomes onLoadFailed; any other exception from openData
            // or the callback propagates to the caller.
            callback.onDataReady(data);
        } catch (FileNotFoundException e) {
            // Logs only when debug logging is enabled for this tag.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Failed to open Uri", e);
            }
            callback.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {
        if (data != null) {
            try {
                // Close errors are dropped, since cleanup declares no exception to report them
                // with.
                closeData(data);
            } catch (IOException e) {
                // Ignored.
            }
        }
    }

    @Override
    public void cancel() {
        // Do nothing.
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        // Marks the data as coming from the device itself.
        return DataSource.LOCAL;
    }

    public abstract T openData(Uri uri, ContentResolver contentResolver)
            throws FileNotFoundException;

    public abstract void closeData(T data) throws IOException;
}

/*
 * Groups a Glide MemoryCache, BitmapPool and DecodeFormat that are passed around together, in
 * final fields set once. It also holds a Handler bound to the main looper for posting work to the
 * UI thread.
 */
package app.wiring;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.cache.MemoryCache;

/**
 * Holder class for dependencies
 */

public final class Dependencies {

    public final MemoryCache store;
    public final BitmapPool decoder;
    public final DecodeFormat listener;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Dependencies(MemoryCache store, BitmapPool decoder, DecodeFormat listener) {
        this.store = store;
        this.decoder = decoder;
        this.listener = listener;
    }
}

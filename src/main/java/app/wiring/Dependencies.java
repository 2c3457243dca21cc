package app.wiring;

import android.os.Handler;
import android.os.Looper;

import app.decode.Decoder;

import app.store.Store;

import app.option.b_2;

/**
 * Holder class for dependencies
 */

public final class Dependencies {

    public final Store store;
    public final Decoder decoder;
    public final b_2 listener;

    /**
     * Posts through this handler always run on the main thread, whichever thread built the holder.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Dependencies(Store store, Decoder decoder, b_2 listener) {
        this.store = store;
        this.decoder = decoder;
        this.listener = listener;
    }
}

/*
 * Glide rewinder that lets decoders read the same InputStream more than once: the constructor
 * wraps it in a pooled buffered stream and marks the start, rewindAndGet resets to that mark, and
 * cleanup returns the buffer. The factory builds one rewinder per stream, all sharing its
 * ArrayPool.
 */
package data.fetcher;

import java.io.IOException;
import java.io.InputStream;

import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

public final class StreamFetcher implements DataRewinder<InputStream> {
    public final RecyclableBufferedInputStream stream;

    public StreamFetcher(InputStream stream, ArrayPool byteArrayPool) {
        this.stream = new RecyclableBufferedInputStream(stream, byteArrayPool);
        // 标记 5 MB，以便之后可以 reset 回读。
        this.stream.mark(5 * 1024 * 1024);
    }

    @Override
    public InputStream rewindAndGet() throws IOException {
        // Once a reader has gone more than 5 MB past the start, reset can no longer return there
        // and throws.
        stream.reset();
        return stream;
    }

    @Override
    public void cleanup() {
        // Gives the stream's buffer back to the ArrayPool.
        stream.release();
    }

    public static final class StreamFetcherFactory implements DataRewinder.Factory<InputStream> {
        public final ArrayPool pool;

        public StreamFetcherFactory(ArrayPool byteArrayPool) {
            this.pool = byteArrayPool;
        }

        @Override
        public Class<InputStream> getDataClass() {
            // Lets Glide pick this factory for InputStream data.
            return InputStream.class;
        }

        @Override
        public DataRewinder<InputStream> build(InputStream data) {
            return new StreamFetcher(data, pool);
        }
    }
}

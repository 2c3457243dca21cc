/*
 * Glide fetcher for bundled assets: AssetPathFetcher calls loadResource with the stored path to
 * open the stream, and calls close once the load finishes.
 */
package data.fetcher;

import android.content.res.AssetManager;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.data.AssetPathFetcher;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a bundled asset as a stream. close closes the stream that loadResource returned.
 */
public class AssetStreamFetcher extends AssetPathFetcher<InputStream> {

    public AssetStreamFetcher(AssetManager assetManager, String assetPath) {
        super(assetManager, assetPath);
    }

    @Override
    public InputStream loadResource(AssetManager assetManager, String assetPath) throws IOException {
        // AssetManager.open throws IOException when the path does not exist, and that reaches
        // Glide as a failed load.
        return assetManager.open(assetPath);
    }

    @Override
    public void close(InputStream data) throws IOException {
        data.close();
    }

    @Override
    public @NonNull Class<InputStream> getDataClass() {
        // Tells Glide the fetched type, so decoders for InputStream are picked.
        return InputStream.class;
    }
}

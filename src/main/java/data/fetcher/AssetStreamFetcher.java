package data.fetcher;

import android.content.res.AssetManager;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a bundled asset as a stream. closeData closes the stream that openData returned.
 */
public class AssetStreamFetcher extends AssetFetcher<InputStream> {

    public AssetStreamFetcher(AssetManager assetManager, String assetPath) {
        super(assetManager, assetPath);
    }

    @Override
    public InputStream openData(AssetManager assetManager, String assetPath) throws IOException {
        // Throws IOException when no asset exists at assetPath.
        return assetManager.open(assetPath);
    }

    @Override
    public void closeData(InputStream data) throws IOException {
        data.close();
    }

    @Override
    public @NonNull Class<InputStream> getDataClass() {
        return InputStream.class;
    }
}

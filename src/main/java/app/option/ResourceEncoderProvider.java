package app.option;

import androidx.annotation.NonNull;

import app.resource.Resource;

/**
 * The returned strategy depends on the given options and is never null.
 */
public interface ResourceEncoderProvider<T> extends ResourceProvider<Resource<T>> {

    @NonNull
    EncodeStrategy getEncodeStrategy(@NonNull Options options);
}

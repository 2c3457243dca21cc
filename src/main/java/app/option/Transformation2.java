/*
 * Turns a resource into one sized for the given output width and height; as a Glide Key it can
 * take part in a cache key.
 */
package app.option;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;

public interface Transformation2<T> extends Key {
    Resource<T> transform(Context context, @NonNull Resource<T> resource, int outToWidth, int outToHeight);
}

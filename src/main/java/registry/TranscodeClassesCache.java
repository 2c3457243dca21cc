/*
 * Caches the list of transcode classes for each pair of data class and resource class. Lookups
 * reuse one key held in keyRef and lock the map on every access, and put stores the list exactly
 * as given.
 */
package registry;

import com.bumptech.glide.util.MultiClassKey;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import androidx.collection.ArrayMap;

public class TranscodeClassesCache {
  public final AtomicReference<MultiClassKey> keyRef =
      new AtomicReference<>();
  public final ArrayMap<MultiClassKey, List<Class<?>>>
      cache = new ArrayMap<>();

  public List<Class<?>> get(Class<?> dataClass, Class<?> resourceClass) {
    MultiClassKey key = keyRef.getAndSet(null);
    if (key == null) {
      key = new MultiClassKey(dataClass, resourceClass);
    } else {
      key.set(dataClass, resourceClass);
    }
    List<Class<?>> result;
    synchronized (cache) {
      result = cache.get(key);
    }

    // Hands the key back for the next lookup. The map holds its own key instance made by put, so
    // later changes to this one leave the map intact.
    keyRef.set(key);
    return result;
  }

  public void put(
      Class<?> dataClass, Class<?> resourceClass, List<Class<?>> transcodeClasses) {
    synchronized (cache) {
      cache.put(
          new MultiClassKey(dataClass, resourceClass), transcodeClasses);
    }
  }
}

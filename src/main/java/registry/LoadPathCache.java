/*
 * Caches a LoadPath for each combination of data, resource and transcode classes and guards the
 * map with its own lock. put stores EMPTY_PATH in place of null, so a cached "no path" can be told
 * apart from a missing entry, which get returns as null. get builds its lookup key from a reusable
 * MultiClassKey held in keyRef, while put always stores a fresh key.
 */
package registry;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;
import com.bumptech.glide.util.MultiClassKey;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import androidx.collection.ArrayMap;

/**
 * A thread safe cache of load paths keyed by data, resource and transcode classes.
 */
public class LoadPathCache {
  /**
   * Stored in place of a null path; isEmptyPath compares a result against it.
   */
  public static final LoadPath<?, ?, ?> EMPTY_PATH =
      new LoadPath<>(Object.class, Object.class, Object.class,
         Collections.singletonList(
             new DecodePath<>(Object.class, Object.class, Object.class,
             Collections.emptyList(), new UnitTranscoder<>(), null)), null);
  public final ArrayMap<MultiClassKey, LoadPath<?, ?, ?>> cache =
      new ArrayMap<>();

  public final AtomicReference<MultiClassKey> keyRef =
      new AtomicReference<>();

  @SuppressWarnings("unchecked")
  public <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> get(
      Class<Data> dataClass, Class<TResource> resourceClass,
      Class<Transcode> transcodeClass) {
    LoadPath<Data, TResource, Transcode> result;
    MultiClassKey key = getKey(dataClass, resourceClass, transcodeClass);
    synchronized (cache) {
      result = (LoadPath<Data, TResource, Transcode>) cache.get(key);
    }
    keyRef.set(key);
    return result;
  }

  public final MultiClassKey getKey(Class<?> dataClass, Class<?> resourceClass,
      Class<?> transcodeClass) {
    // getAndSet takes the key out, so two threads never change the same key at once, and a thread
    // that finds none allocates a new one.
    MultiClassKey key = keyRef.getAndSet(null);
    if (key == null) {
      key = new MultiClassKey();
    }
    key.set(dataClass, resourceClass, transcodeClass);
    return key;
  }

  public void put(
      Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass,
      LoadPath<?, ?, ?> path) {
    synchronized (cache) {
      // A new key is required because the lookup key gets reused and changed, and a changed key
      // would corrupt the map entry.
      cache.put(new MultiClassKey(dataClass, resourceClass, transcodeClass),
          path == null ? EMPTY_PATH : path);
    }
  }

  public boolean isEmptyPath(LoadPath<?, ?, ?> path) {
    return EMPTY_PATH.equals(path);
  }
}

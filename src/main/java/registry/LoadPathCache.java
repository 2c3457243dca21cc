package registry;

import transcode.IdentityTranscoder;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import collection.KeyValueMap;
import key.ClassesKey;
import load.DataDecodePath;
import load.DataLoadPath;

/**
 * A thread safe cache of load paths keyed by data, resource and transcode classes.
 */
public class LoadPathCache {
  /**
   * Stored in place of a null path so a known "no path" result can be cached and then recognised
   * by isEmptyPath.
   */
  public static final DataLoadPath<?, ?, ?> EMPTY_PATH =
      new DataLoadPath<>(Object.class, Object.class, Object.class,
         Collections.singletonList(
             new DataDecodePath<>(Object.class, Object.class, Object.class,
             Collections.emptyList(), new IdentityTranscoder<>(), null)), null);
  public final KeyValueMap<ClassesKey, DataLoadPath<?, ?, ?>> cache =
      new KeyValueMap<>();

  /**
   * Single spare key reused across lookups to avoid allocating one per get.
   */
  public final AtomicReference<ClassesKey> keyRef =
      new AtomicReference<>();

  @SuppressWarnings("unchecked")
  public <Data, TResource, Transcode> DataLoadPath<Data, TResource, Transcode> get(
      Class<Data> dataClass, Class<TResource> resourceClass,
      Class<Transcode> transcodeClass) {
    DataLoadPath<Data, TResource, Transcode> result;
    ClassesKey key = getKey(dataClass, resourceClass, transcodeClass);
    synchronized (cache) {
      result = (DataLoadPath<Data, TResource, Transcode>) cache.get(key);
    }
    // Hands the key back for reuse. The cache never keeps this key because put builds its own.
    keyRef.set(key);
    return result;
  }

  public final ClassesKey getKey(Class<?> dataClass, Class<?> resourceClass,
      Class<?> transcodeClass) {
    // getAndSet(null) gives the spare key to one thread only; concurrent callers allocate their
    // own.
    ClassesKey key = keyRef.getAndSet(null);
    if (key == null) {
      key = new ClassesKey();
    }
    key.set(dataClass, resourceClass, transcodeClass);
    return key;
  }

  public void put(
      Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass,
      DataLoadPath<?, ?, ?> path) {
    synchronized (cache) {
      cache.put(new ClassesKey(dataClass, resourceClass, transcodeClass),
          path == null ? EMPTY_PATH : path);
    }
  }

  public boolean isEmptyPath(DataLoadPath<?, ?, ?> path) {
    return EMPTY_PATH.equals(path);
  }
}

/*
 * Keeps decoders grouped into named buckets and answers lookups by data class and resource class.
 * add2 appends an entry to a bucket and creates the bucket on first use, which also puts its name
 * at the end of the priority list. get and getResourceClasses walk the buckets in priority order
 * and, within each bucket, in insertion order. setBucketPriorityList reorders the buckets without
 * dropping any, and every method synchronizes on the registry.
 */
package registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.option.ResourceDecoder;

/**
 * Registers translation of one type of decoded data to another representation.
 */
public class CodecRegistry {

  /**
   * Maps each bucket name to its entries. A name given to setBucketPriorityList can have no entry
   * here, and lookups skip such names.
   */
  public final Map<String, List<TranscoderEntry<?, ?>>> transcoders = new HashMap<>();
  public final List<String> bucketPriorityList = new ArrayList<>();

  public synchronized <T, R> void add2(
      String bucket, ResourceDecoder<T, R> transcoder, Class<T> dataClass,
      Class<R> resourceClass) {
    getOrAddEntryList(bucket).add(new TranscoderEntry<>(dataClass, resourceClass, transcoder));
  }

  public synchronized <T, R> List<ResourceDecoder<T, R>> get(
      Class<T> dataClass, Class<R> resourceClass) {
    List<ResourceDecoder<T, R>> result = new ArrayList<>();
    // The result is ordered first by bucket priority and then by registration order within each
    // bucket.
    for (String bucket : bucketPriorityList) {
      List<TranscoderEntry<?, ?>> entries = transcoders.get(bucket);
      if (entries == null) {
        continue;
      }
      for (TranscoderEntry<?, ?> entry : entries) {
        // Matches when the requested data class is the entry's data class or a subclass of it, and
        // the entry's resource class is the requested one or a subclass of it.
        if (entry.handles(dataClass, resourceClass)) {
          result.add((ResourceDecoder<T, R>) entry.transcoder);
        }
      }
    }
    return result;
  }

  public final synchronized List<TranscoderEntry<?, ?>> getOrAddEntryList(String bucket) {
    if (!bucketPriorityList.contains(bucket)) {
      // Add the bucket to the end of the list
      bucketPriorityList.add(bucket);
    }
    List<TranscoderEntry<?, ?>> entries = transcoders.get(bucket);
    if (entries == null) {
      entries = new ArrayList<>();
      transcoders.put(bucket, entries);
    }
    return entries;
  }

  public synchronized <T, R> List<Class<R>> getResourceClasses(
      Class<T> dataClass, Class<R> resourceClass) {
    List<Class<R>> result = new ArrayList<>();
    for (String bucket : bucketPriorityList) {
      List<TranscoderEntry<?, ?>> entries = transcoders.get(bucket);
      if (entries == null) {
        continue;
      }
      for (TranscoderEntry<?, ?> entry : entries) {
        // A resource class that several entries produce is added only once, at the position of its
        // first match.
        if (entry.handles(dataClass, resourceClass) && !result.contains(
            (Class<R>) entry.resourceClass)) {
          result.add((Class<R>) entry.resourceClass);
        }
      }
    }
    return result;
  }

  /**
   * Example: with the current order [a, b, c] and the new list [c, x], the result is [c, x, a, b].
   */
  public synchronized void setBucketPriorityList(List<String> buckets) {
    // The new buckets come first; old buckets missing from the new list follow in their old order.
    List<String> previousBuckets = new ArrayList<>(bucketPriorityList);
    bucketPriorityList.clear();
    bucketPriorityList.addAll(buckets);
    for (String previousBucket : previousBuckets) {
      if (!buckets.contains(previousBucket)) {
        // Ensure buckets that weren't in the new list are still in the list.
        bucketPriorityList.add(previousBucket);
      }
    }
  }

  public static class TranscoderEntry<T, R> {
    public final Class<T> dataClass;
    public final Class<R> resourceClass;
    public final ResourceDecoder<T, R> transcoder;

    public TranscoderEntry(
        Class<T> dataClass, Class<R> resourceClass,
        ResourceDecoder<T, R> transcoder) {
      this.dataClass = dataClass;
      this.resourceClass = resourceClass;
      this.transcoder = transcoder;
    }

    /**
     * For example, an entry for (Object, String) handles a request for (Integer, CharSequence),
     * because Integer is an Object and String is a CharSequence.
     */
    public boolean handles(Class<?> dataClass, Class<?> resourceClass) {
      return this.dataClass.isAssignableFrom(dataClass) && resourceClass
          .isAssignableFrom(this.resourceClass);
    }
  }
}

/*
 * Stores encoders with their data classes in registration order. get returns the first encoder
 * whose class is the requested class or one of its supertypes, and null if none match.
 */
package registry;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.Encoder;

/**
 * Holds a {@link Encoder} per data class.
 */
public class EncoderRegistry {
  public final List<EncoderEntry<?>> encoders = new ArrayList<>();

  public synchronized <T> void add(Class<T> dataClass, Encoder<T> encoder) {
    encoders.add(new EncoderEntry<T>(dataClass, encoder));
  }

  public synchronized <T> Encoder<T> get(Class<T> dataClass) {
    // The scan stops at the first match, so an earlier entry for Object would be returned for
    // every class.
    for (EncoderEntry<?> entry : encoders) {
      if (entry.handles(dataClass)) {
        return (Encoder<T>) entry.encoder;
      }
    }
    return null;
  }

  public static final class EncoderEntry<T> {
    public final Class<T> dataClass;
    public final Encoder<T> encoder;

    public EncoderEntry(Class<T> dataClass, Encoder<T> encoder) {
      this.dataClass = dataClass;
      this.encoder = encoder;
    }

    public boolean handles(Class<?> dataClass) {
      return this.dataClass.isAssignableFrom(dataClass);
    }
  }
}

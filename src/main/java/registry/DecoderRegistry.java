/*
 * Holds decoder providers in registration order and returns the first one whose data class is the
 * requested class or one of its supertypes. It returns null when none match. Both methods
 * synchronize on the registry.
 */
package registry;

import java.util.ArrayList;
import java.util.List;

import app.option.ResourceEncoderProvider;

/**
 * Finds the {@link app.option.ResourceEncoderProvider} registered for a given data class.
 */
public class DecoderRegistry {

  public final List<DecoderEntry<?>> decoders = new ArrayList<>();

  public synchronized <Z> void add(Class<Z> dataClass, ResourceEncoderProvider<Z> decoder) {
    decoders.add(new DecoderEntry<>(dataClass, decoder));
  }

  @SuppressWarnings("unchecked")
  public synchronized <Z> ResourceEncoderProvider<Z> get(Class<Z> dataClass) {
    final int size = decoders.size();
    // The first match wins, so an entry for a supertype added earlier hides a more specific entry
    // added later.
    for (int i = 0; i < size; i++) {
      final DecoderEntry<?> decoderEntry = decoders.get(i);
      if (decoderEntry.handles(dataClass)) {
        return (ResourceEncoderProvider<Z>) decoderEntry.decoder;
      }
    }
    return null;
  }

  public static final class DecoderEntry<T> {
    public final Class<T> dataClass;
    public final ResourceEncoderProvider<T> decoder;

    public DecoderEntry(Class<T> dataClass, ResourceEncoderProvider<T> decoder) {
      this.dataClass = dataClass;
      this.decoder = decoder;
    }

    public boolean handles(Class<?> dataClass) {
      // For example, an entry for Number handles Integer, but an entry for Integer does not handle
      // Number.
      return this.dataClass.isAssignableFrom(dataClass);
    }
  }
}

/*
 * Names one typed setting by a string key with an optional default, and lets it write its key and
 * a value into a MessageDigest through a pluggable Updater. Equality and hashing use only the key,
 * so two options with the same key match in maps whatever their defaults or updaters. The factory
 * methods that take no updater share one Updater that writes nothing, so such options add nothing
 * to a digest.
 */
package app.option;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

public final class Option<T>{

    /** Writes the encoded key and a value into a digest. */
    public interface Updater<T> {
        void update(byte[] keyBytes, T value, MessageDigest messageDigest);
    }

    public static final Updater<Object> EMPTY_UPDATER =
            new Updater<Object>() {
                @Override
                public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {
                    // Do nothing.
                }
            };

    public final String key;

    public final Updater<T> updater;
    public final T defaultValue;
    /**
     * Filled lazily by getEncodedKeyBytes and volatile, so an array stored by one thread is seen
     * by others; concurrent first calls may each encode the key, storing equal bytes.
     */
    public volatile byte[] encodedKeyBytes;

    public Option(String key, T defaultValue, Updater<T> updater) {
        // A null or empty key, or a null updater, fails here at construction rather than later.
        this.key = Preconditions.checkNotEmpty(key);
        this.defaultValue = defaultValue;
        this.updater = Preconditions.checkNotNull(updater);
    }

    public static <T> Option<T> ofKeyAndUpdater(String key, T defaultValue, Updater<T> updater) {
        return new Option<>(key, defaultValue, updater);
    }

    /**
     * One no-op instance serves every type; the unchecked cast holds because that updater never
     * reads the value.
     */
    @SuppressWarnings("unchecked")
    public static <T> Updater<T> getEmptyUpdater() {
        return (Updater<T>) (Updater<?>) EMPTY_UPDATER;
    }

    public static <T> Option<T> ofKey(String key) {
        return ofKeyAndUpdater(key, null, Option.<T>getEmptyUpdater());
    }

    public static <T> Option<T> ofKeyAndValue(String key, T defaultValue) {
        return ofKeyAndUpdater(
                key, defaultValue, Option.<T>getEmptyUpdater());
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * The updater receives the key bytes along with the value, so equal values under different
     * keys can give different digests when the updater writes both.
     */
    public void updateDigest(T value, MessageDigest messageDigest) {
        updater.update(getEncodedKeyBytes(), value, messageDigest);
    }

    public final byte[] getEncodedKeyBytes(){
        if(encodedKeyBytes == null) {
            encodedKeyBytes = key.getBytes(Key.CHARSET);
        }
        return encodedKeyBytes;
    }

    @Override
    public int hashCode(){
        return key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        Option<?> other;
        if(obj instanceof Option) {
            other = (Option<?>) obj;
            return key.equals(other.key);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Option{" + "key='" + key + '\'' + '}';
    }
}

/*
 * Holds chosen values for Option keys and acts as a cache key: equality, hash and digest all come
 * from the map of option-to-value pairs. get falls back to an option's default when it has no
 * entry, and updateDigest hands each stored pair to that option's own updater.
 */
package app.option;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;

import androidx.collection.ArrayMap;
import app.common.KeyValueArrayMap;

public final class Options implements Key {

    public final ArrayMap<Option<?>, Object> values = new KeyValueArrayMap<>();

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Options){
            Options other = (Options) obj;
            return values.equals(other.values);
        }

        return false;
    }

    @Override
    public void updateDigest(@NonNull MessageDigest messageDigest) {
        // Pairs are fed in the map's index order; each option's updater decides what, if anything,
        // reaches the digest.
        for (int i = 0; i < values.size(); i++) {
            Option<?> key = values.keyAt(i);
            Object value = values.valueAt(i);
            applyKeyUpdate(key, value, messageDigest);
        }
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @SuppressWarnings("unchecked")
    public @Nullable
    <T> T get(@NonNull Option<T> option) {
        // containsKey is tested instead of checking get for null, so an entry stored as null
        // returns null rather than the default.
        return (!values.containsKey(option)) ? option.getDefaultValue() : (T) values.get(option);
    }

    public <T> Options set(@NonNull Option<T> option, @NonNull T value) {
        // An option equal by key to one already present replaces its value.
        values.put(option, value);
        return this;
    }

    /** Adds all mappings from the given {@link Options}. */
    public void putAll(Options other){
        // Entries from other overwrite same-key entries already held here.
        values.putAll(other.values);
    }

    @SuppressWarnings("unchecked")
    public static <T> void applyKeyUpdate(
            @NonNull Option<T> option,
            @NonNull Object value,
            @NonNull MessageDigest messageDigest) {
        option.updateDigest((T) value, messageDigest);
    }

    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }

}

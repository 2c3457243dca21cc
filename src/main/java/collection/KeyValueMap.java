package collection;

import androidx.collection.ArrayMap;

/**
 * The androidx ArrayMap under the name the tree uses.
 */
public class KeyValueMap<K, V> extends ArrayMap<K, V> {
}

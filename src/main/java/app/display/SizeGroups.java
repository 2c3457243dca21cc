/*
 * Buckets sizes by reduced aspect ratio, each bucket a TreeSet ordered by area.
 */
package app.display;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import androidx.collection.ArrayMap;

public class SizeGroups {
    public final ArrayMap<AspectRatio, SortedSet<Size2>> groups;

    public SizeGroups() {
        groups = new ArrayMap<>();
    }

    /**
     * Scans the keys linearly with matches and returns false only when the matching bucket already
     * holds the size. With no match, a new bucket is keyed by AspectRatio.of, so after 1920x1080
     * creates 16:9, a later 1280x720 joins that bucket.
     */
    public boolean add(Size2 size) {
        Set<AspectRatio> keys = groups.keySet();
        for (AspectRatio key : keys) {
            if (key.matches(size)) {
                SortedSet<Size2> list = groups.get(key);
                if (list.contains(size)) {
                    return false;
                }
                list.add(size);
                return true;
            }
        }

        SortedSet<Size2> list = new TreeSet<>();
        list.add(size);
        groups.put(AspectRatio.of(size.getWidth(), size.getHeight()), list);

        return true;
    }

    public void clear() {
        groups.clear();
    }

    public boolean isEmpty() {
        return groups.isEmpty();
    }

    public Set<AspectRatio> getRatios() {
        return groups.keySet();
    }

    /**
     * Returns null for a ratio that has no bucket.
     */
    public SortedSet<Size2> getSizes(AspectRatio ratio) {
        return groups.get(ratio);
    }
}

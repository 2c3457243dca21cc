/*
 * Holds ids of array resources from the generated R class under names for the rest of the code;
 * each field only copies the R value, so renaming a resource breaks compilation here rather than
 * at its uses.
 */
package res;

import com.dy.capture.google.R;

public final class ArrayIds {
    public static final int channelEntries = R.array.channelEntries;
    public static final int commandEntries = R.array.commandEntries;
    public static final int exposureEntries = R.array.exposureEntries;
    public static final int optionEntries = R.array.optionEntries;
    public static final int actionIcons = R.array.actionIcons;
    public static final int captureTypes = R.array.captureTypes;
    public static final int photoActionEntries = R.array.photoActionEntries;
    public static final int captureTypeEntries = R.array.captureTypeEntries;
    public static final int transitionEntries = R.array.transitionEntries;
}

package res;

import com.dy.capture.google.R;

public final class ArrayIds {
    public static final int channelEntries = R.array.channelEntries;
    public static final int commandEntries = R.array.commandEntries;
    public static final int exposureEntries = R.array.exposureEntries;
    public static final int optionEntries = R.array.optionEntries;
}

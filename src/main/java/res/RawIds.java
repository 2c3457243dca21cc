/*
 * Gives the countdown raw resource id of the generated R class as a constant.
 */
package res;

import com.dy.capture.google.R;

public final class RawIds {
    public static final int countdown = R.raw.countdown;
}

package app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for file work (asset copies, exports, stitching), run in order.
 */
public class BackgroundExecutor {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}

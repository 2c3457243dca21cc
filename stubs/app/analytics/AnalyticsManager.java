package app.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics SDK (no served package): init is accepted and nothing is collected
 * or sent.
 */
public class AnalyticsManager {
    public static final AnalyticsManager instance = new AnalyticsManager();

    public static AnalyticsManager getInstance() {
        return instance;
    }

    public void init(Context context) {
    }
}

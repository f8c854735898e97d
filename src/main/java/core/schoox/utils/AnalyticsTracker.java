package core.schoox.utils;

import android.util.Log;

/** Stand-in for the analytics service, which is not available here: it logs each event. */
public class AnalyticsTracker {
    /**
     * One info line per event under tag AnalyticsTracker, as category/action/label; tests read it.
     */
    public static void trackEvent(String category, String action, String label) {
        Log.i("AnalyticsTracker", category + "/" + action + "/" + label);
    }
}

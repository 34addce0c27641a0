/*
 * Stand-in for the usage tracking service, which can't be had here: every event is sent
 * nowhere.
 */
package unnamed;

import android.content.Context;

public final class TrackingHelper {

    private TrackingHelper() {
    }

    public static void initialize(Context context) {
    }

    public static void onSearchStarted(Context context) {
    }

    public static void onDownloadStarted(Context context) {
    }

    public static void trackDownload(Context context) {
    }

    public static void trackExit(Context context) {
    }
}

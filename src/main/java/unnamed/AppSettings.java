/*
 * Reads and writes app settings through the default SharedPreferences, fetching them again on
 * every call, so separate AppSettings instances share state only through that store. Each getter
 * pairs a key from StringTable with a fallback that is used while the key is unset. The two
 * counters go through the private increment helper, and isOnline asks ConnectivityManager instead
 * of the store.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * The app's settings and counters, kept in the default SharedPreferences. Flags and texts are
 * stored settings with plain defaults; the counters count launches and downloads.
 */
public class AppSettings {

    /**
     * Fallback for getRateThreshold while no threshold is stored.
     */
    private static final int DEFAULT_RATE_THRESHOLD = 5;
    /**
     * Fallback for getRateAfter while no value is stored.
     */
    private static final int DEFAULT_RATE_AFTER = 3;

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isAdsEnabled(Context context) {
        return prefs(context).getBoolean(StringTable.get(0), true);
    }

    public boolean isAllowed(Context context) {
        return prefs(context).getBoolean(StringTable.get(1), true);
    }

    public boolean isPromoActive(Context context) {
        return prefs(context).getBoolean(StringTable.get(2), false);
    }

    public boolean needsUpdate(Context context) {
        return prefs(context).getBoolean(StringTable.get(3), false);
    }

    public boolean isDialogPending(Context context) {
        return prefs(context).getBoolean(StringTable.get(4), false);
    }

    public String getDialogMessage(Context context) {
        return prefs(context).getString(StringTable.get(21), StringTable.get(22));
    }

    public boolean isRateEnabled(Context context) {
        return prefs(context).getBoolean(StringTable.get(5), true);
    }

    public int getRateThreshold(Context context) {
        return prefs(context).getInt(StringTable.get(7), DEFAULT_RATE_THRESHOLD);
    }

    public int getRateAfter(Context context) {
        return prefs(context).getInt(StringTable.get(18), DEFAULT_RATE_AFTER);
    }

    public String getRateTitle(Context context) {
        return prefs(context).getString(StringTable.get(8), StringTable.get(9));
    }

    public String getRateMessage(Context context) {
        return prefs(context).getString(StringTable.get(10), StringTable.get(11));
    }

    public String getRateButton(Context context) {
        return prefs(context).getString(StringTable.get(12), StringTable.get(13));
    }

    public String getUserId(Context context) {
        return prefs(context).getString(StringTable.get(14), StringTable.get(15));
    }

    public String getStreamUrlSuffix(Context context) {
        return prefs(context).getString(StringTable.get(19), StringTable.get(20));
    }

    public boolean isPrimarySource(Context context) {
        return prefs(context).getBoolean(StringTable.get(16), true);
    }

    /**
     * Uses the same StringTable key as getLaunchCount, so each call raises that count by one.
     */
    public void recordLaunch(Context context) {
        increment(context, StringTable.get(6));
    }

    public int getLaunchCount(Context context) {
        return prefs(context).getInt(StringTable.get(6), 0);
    }

    public void updateDownloadCount(Context context) {
        increment(context, StringTable.get(17));
    }

    public int getDownloadCount(Context context) {
        return prefs(context).getInt(StringTable.get(17), 0);
    }

    /**
     * Reads the stored count, treating a missing key as 0, and writes it back plus one; commit
     * writes synchronously, so a getter called right after sees the new value. Example: an unset
     * key stores 1, and a stored 4 becomes 5.
     */
    private static void increment(Context context, String key) {
        SharedPreferences preferences = prefs(context);
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).commit();
    }

    public boolean isOnline(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which this reports as
        // offline; otherwise the answer is whether that network is connected.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}

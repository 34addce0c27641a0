/*
 * Stand-in for the interstitial ad service, which can't be had here: showAd shows nothing.
 */
package unnamed;

import android.app.Activity;

public class AdManager {

    public void showAd(Activity activity) {
    }
}

/*
 * Hands off to MainActivity.showRateDialog; the cast means the activity passed in must be a
 * MainActivity, or a ClassCastException is thrown.
 */
package unnamed;

import android.app.Activity;

import com.misadex.descargar.musica.gratis.MainActivity;

/**
 * Startup rating prompt: the main screen's own rate dialog, which opens the store page and
 * stores the rated flag so that it stops appearing.
 */
public class RatingPrompt {

    public static void show(Activity activity) {
        ((MainActivity) activity).showRateDialog();
    }
}

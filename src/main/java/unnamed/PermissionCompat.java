package unnamed;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

/** Runtime permission requests through the support library. */
public final class PermissionCompat {

    private PermissionCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}

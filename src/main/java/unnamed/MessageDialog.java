/*
 * Builds and shows an alert with a fixed StringTable title and the message stored in AppSettings,
 * themed through MyAlertDialogStyle. The OK button has no listener, so pressing it only dismisses
 * the dialog.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

import com.misadex.descargar.musica.gratis.R;

/** Startup dialog that shows the pending message kept in AppSettings. */
public final class MessageDialog {

    private MessageDialog() {
    }

    public static void show(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(activity, R.style.MyAlertDialogStyle));
        builder.setTitle(StringTable.get(27));
        builder.setMessage(new AppSettings().getDialogMessage(activity));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }
}

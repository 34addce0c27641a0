/*
 * Builds a themed alert with a fixed StringTable title and message. Its one button starts an
 * ACTION_VIEW intent for a StringTable prefix followed by the package_id string.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

import com.misadex.descargar.musica.gratis.R;

/** Startup dialog that asks for an update; its button opens the app's store page. */
public final class UpdateDialog {

    private UpdateDialog() {
    }

    public static void show(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(activity, R.style.MyAlertDialogStyle));
        builder.setTitle(StringTable.get(23));
        builder.setMessage(StringTable.get(24));
        builder.setPositiveButton(StringTable.get(25), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(StringTable.get(26) + activity.getString(R.string.package_id))));
            }
        });
        // With cancelable off, back presses and taps outside do not dismiss it, so only the button
        // closes it.
        builder.setCancelable(false);
        builder.show();
    }
}

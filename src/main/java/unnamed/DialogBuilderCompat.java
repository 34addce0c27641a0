package unnamed;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/** The support library's AlertDialog builder, under the name the activities use. */
public final class DialogBuilderCompat {

    private DialogBuilderCompat() {
    }

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}

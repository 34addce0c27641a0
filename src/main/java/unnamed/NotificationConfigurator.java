/*
 * Collects a channel choice and an enabled flag on a builder, then creates the Android
 * notification channel in apply.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** Sets up the app's notification channel: configure(context), then the options, then apply(). */
public final class NotificationConfigurator {

    public enum Channel {
        Notification
    }

    private final Context context;
    private Channel channel = Channel.Notification;
    /**
     * Defaults to false, so apply does nothing unless setEnabled(true) was called first.
     */
    private boolean enabled;

    private NotificationConfigurator(Context context) {
        this.context = context;
    }

    public static NotificationConfigurator configure(Context context) {
        return new NotificationConfigurator(context);
    }

    /**
     * Each setter returns this, so calls can be chained before apply.
     */
    public NotificationConfigurator setChannel(Channel channel) {
        this.channel = channel;
        return this;
    }

    public NotificationConfigurator setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /** Creates the chosen channel when enabled; channels exist from Android O on. */
    public void apply() {
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The enum constant's name serves as both the channel ID and its visible name, which
            // is why StartTest looks the channel up by Channel.Notification.name().
            manager.createNotificationChannel(new NotificationChannel(
                    channel.name(), channel.name(), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}

/*
 * Checks that the application object is ApplicationClass and has already created the Notification
 * channel. It then launches the activity that the package manager names as launcher and checks the
 * main screen's action bar, three-entry drawer, search field, button and banner. A second test
 * turns ads off and expects the banner to be hidden.
 */
package com.misadex.descargar.musica.gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.NotificationConfigurator;
import unnamed.StringTable;

/** Starts the app as Android does: the application first, then the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The class comes from the launch intent's component name, so the test follows the manifest
     * instead of naming MainActivity; the unchecked cast is why the warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void startShowsTheMainScreenAfterTheNotificationSetup() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof ApplicationClass);
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        // The channel exists before any activity starts, so it is created during application
        // startup.
        assertNotNull(notifications.getNotificationChannel(
                NotificationConfigurator.Channel.Notification.name()));

        Activity activity = launch();
        assertTrue(activity instanceof MainActivity);
        assertNotNull(((AppCompatActivity) activity).getSupportActionBar());
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
        assertEquals(3, navigation.getMenu().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editTextSearch).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSearch).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void bannerIsHiddenWhenAdsAreOff() throws Exception {
        // Writing false under the key that isAdsEnabled reads makes the banner GONE on the next
        // launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean(StringTable.get(0), false).commit();
        assertEquals(View.GONE, launch().findViewById(R.id.adView).getVisibility());
    }
}

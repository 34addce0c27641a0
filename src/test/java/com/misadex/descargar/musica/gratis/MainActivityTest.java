/*
 * Drives MainActivity under Robolectric, with settings written straight into the default
 * SharedPreferences before each start. Helpers build the activity, read the latest dialog's
 * message, press its buttons and poll for background work. The tests cover which startup dialog
 * wins, the rating flow, drawer actions, the back-button prompt, opening the player and the
 * download dialog.
 */
package com.misadex.descargar.musica.gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.StringTable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the same store AppSettings reads, so writing here sets the app's settings.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * setup runs the activity through create, start, resume and visible, so startup dialogs are
     * already shown when this returns.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The message of the dialog shown last, or null when none is showing. */
    static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so callers can assert that nothing is left on screen.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // A list dialog has no message view, so it yields null here.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles the main looper after the click so that work the button posts has run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, and idles the main looper
        // each time so that results posted from background threads get delivered; the final assert
        // fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<Dialog> startWith(boolean update, boolean message, boolean promo) {
        prefs().edit().putBoolean(StringTable.get(3), update).putBoolean(StringTable.get(4), message)
                .putBoolean(StringTable.get(2), promo).commit();
        // Clears the shadow's dialog record so getShownDialogs counts only the dialogs of this
        // start.
        ShadowDialog.reset();
        start();
        return ShadowDialog.getShownDialogs();
    }

    @Test
    public void startupShowsAtMostOneDialogUpdateThenMessageThenRatingPrompt() {
        // With no flag set, nothing appears. Each later case adds a higher-priority flag and
        // expects exactly one dialog: the update message beats the pending message, which beats
        // the rating prompt.
        assertEquals(0, startWith(false, false, false).size());

        assertEquals(1, startWith(false, false, true).size());
        assertEquals(StringTable.get(11), shownMessage());

        assertEquals(1, startWith(false, true, true).size());
        assertEquals(StringTable.get(22), shownMessage());

        assertEquals(1, startWith(true, true, true).size());
        assertEquals(StringTable.get(24), shownMessage());

        // Turning off the setting that isAllowed reads hides the rating prompt even when the promo
        // flag is on.
        prefs().edit().putBoolean(StringTable.get(1), false).commit();
        assertEquals(0, startWith(false, false, true).size());
    }

    @Test
    public void ratingTheAppOpensTheStorePageAndStopsFurtherPrompts() {
        startWith(false, false, true);
        // Accepting the prompt stores 1 under StringTable key 91 and opens the store page for the
        // app's package, and later promo starts then show no dialog.
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, prefs().getInt(StringTable.get(91), 0));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StringTable.get(87), store.getAction());
        assertEquals(StringTable.get(88) + "com.misadex.descargar.musica.gratis", store.getDataString());
        assertEquals(0, startWith(false, false, true).size());
    }

    @Test
    public void drawerItemsStartTheirIntentsOrExitAndCloseTheDrawer() {
        MainActivity activity = start();
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        drawer.openDrawer(Gravity.START, false);
        navigation.getMenu().performIdentifierAction(R.id.view_downloads_menu, 0);
        for (int frame = 0; frame < 60; frame++) { // the drawer slides shut frame by frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        // Sixty frames of 20 ms give the close animation 1.2 s to finish.
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(StringTable.get(102), shadowOf(activity).getNextStartedActivity().getAction());

        navigation.getMenu().performIdentifierAction(R.id.rate, 0);
        assertEquals(StringTable.get(103), shadowOf(activity).getNextStartedActivity().getAction());

        // While the promo flag is on, the exit entry shows a prompt instead of finishing; with it
        // off, exit finishes the activity.
        prefs().edit().putBoolean(StringTable.get(2), true).commit();
        navigation.getMenu().performIdentifierAction(R.id.exit, 0);
        assertEquals(StringTable.get(109), shownMessage());
        assertFalse(activity.isFinishing());

        prefs().edit().putBoolean(StringTable.get(2), false).commit();
        navigation.getMenu().performIdentifierAction(R.id.exit, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backShowsThePromoPromptUntilItIsAcceptedThenLeaves() {
        prefs().edit().putBoolean(StringTable.get(2), true).commit();
        MainActivity activity = start();

        // Back first shows the promo prompt. Accepting it stores 1 under key 86 and keeps the
        // screen, so only the second back finishes it.
        activity.onBackPressed();
        assertEquals(StringTable.get(125), shownMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs().getInt(StringTable.get(86), 0));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startPlayerOpensThePlayerWithUrlAndTitle() {
        MainActivity activity = start();
        activity.startPlayer("http://127.0.0.1/track.mp3", "Track");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // Gives ShadowMediaPlayer media info for this URL, so the player screen built below can
        // prepare it.
        PlayerActivityTest.register("http://127.0.0.1/track.mp3");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertEquals("Track", ((TextView) player.findViewById(R.id.now_playing_text)).getText().toString());
    }

    @Test
    public void downloadDialogShowsTheRatePromptAtTheThresholdElseTheActionList() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StringTable.get(115));
        MainActivity activity = start();

        activity.showDownloadDialog("http://127.0.0.1:9/track", "Track.mp3");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(shownMessage());
        // Picking the first entry starts background work whose result arrives as a toast, hence
        // the wait.
        list.getListView().performItemClick(null, 0, 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(StringTable.get(98), ShadowToast.getTextOfLatestToast());

        // A launch count of 4 is one below the default threshold of 5, and the next dialog then
        // shows the default rate message instead of the list.
        prefs().edit().putInt(StringTable.get(6), 4).commit();
        activity.showDownloadDialog("http://127.0.0.1:9/track", "Track.mp3");
        assertEquals(StringTable.get(11), shownMessage());
    }
}

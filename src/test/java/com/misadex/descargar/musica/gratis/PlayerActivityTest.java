/*
 * Exercises PlayerActivity against ShadowMediaPlayer, opening it with an intent that carries a URL
 * and the title Song. A local HttpServer answers the screen's stream resolution in a way that
 * makes it fail, and reflection reads the activity's private player, handler and updater fields.
 * The tests cover playback controls and seeking, release on back, keeping the given URL when
 * resolution fails or the screen is gone, and the download button's permission and rate flow.
 */
package com.misadex.descargar.musica.gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import unnamed.StringTable;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    static final String URL = "http://127.0.0.1/song.mp3";
    /**
     * Every registered URL reports 60000 ms, and the seek bar's max and the skip limits are
     * checked against it.
     */
    static final int DURATION = 60000;

    /**
     * Media info has to be added before the player prepares the URL; the 0 is the preparation
     * delay.
     */
    static void register(String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    static ActivityController<PlayerActivity> open(String url) {
        register(url);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra(StringTable.get(187), url).putExtra(StringTable.get(188), "Song");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // Idles after setup so that work posted during startup has run before tests look at the
        // player.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static PlayerActivity open() {
        return open(URL).get();
    }

    /** Serves /api, whose JSON sends both resolvers' second request to /gone, which it lacks. */
    static HttpServer resolver() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the URLs below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String gone = "\"http://127.0.0.1:" + server.getAddress().getPort() + "/gone\"";
        // The second element of each array holds the /gone URL; the first is an empty object.
        byte[] body = ("{\"" + StringTable.get(176) + "\":{\"" + StringTable.get(177) + "\":[{},{\"" + StringTable.get(178) + "\":" + gone + "}]},"
                + "\"" + StringTable.get(282) + "\":{\"" + StringTable.get(283) + "\":[{},{\"" + StringTable.get(284) + "\":" + gone + "}]}}").getBytes();
        server.createContext("/api", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Reads the private mediaPlayer field, which is null once the activity has released the
     * player.
     */
    static MediaPlayer player(PlayerActivity activity) {
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    /** Seeks to the given position, taps the button, and returns where the player stands then. */
    private static int positionAfter(MediaPlayer player, int position, View button) {
        player.seekTo(position);
        shadowOf(Looper.getMainLooper()).idle();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return player.getCurrentPosition();
    }

    @Test
    public void playerPlaysAndItsButtonsActOnThePlayer() {
        PlayerActivity activity = open();
        MediaPlayer player = player(activity);
        assertEquals("Song", ((TextView) activity.findViewById(R.id.now_playing_text)).getText().toString());
        assertEquals(StringTable.get(165), ((TextView) activity.findViewById(R.id.message)).getText().toString());
        assertTrue(player.isPlaying());

        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.buttonDownload).getParent();
        // Children by index: 0 skips back, 1 plays, 2 pauses and 3 skips forward, as the asserts
        // below show.
        buttons.getChildAt(2).performClick();
        assertFalse(player.isPlaying());
        buttons.getChildAt(1).performClick();
        assertTrue(player.isPlaying());
        buttons.getChildAt(2).performClick();

        // Skips move 5000 ms and stop at the track's ends: 59000 + 5000 stops at 60000, 20000 +
        // 5000 gives 25000, 20000 − 5000 gives 15000, and 1000 − 5000 stops at 0.
        assertEquals(DURATION, positionAfter(player, DURATION - 1000, buttons.getChildAt(3)));
        assertEquals(25000, positionAfter(player, 20000, buttons.getChildAt(3)));
        assertEquals(15000, positionAfter(player, 20000, buttons.getChildAt(0)));
        assertEquals(0, positionAfter(player, 1000, buttons.getChildAt(0)));

        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar);
        assertEquals(DURATION, bar.getMax());
        // A user change of the bar to 30000 seeks the player there.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, player.getCurrentPosition());

        // Back releases the player, clears the field, removes the progress updater from uiHandler
        // and finishes the screen.
        activity.onBackPressed();
        assertNull(player(activity));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(activity.isFinishing());
        Handler handler = ReflectionHelpers.getField(activity, "uiHandler");
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(activity, "progressUpdater")));
    }

    @Test
    public void streamResolutionKeepsTheGivenUrlWhenItFailsAndEndsWithTheScreen() throws Exception {
        HttpServer server = resolver();
        try {
            // With this URL the screen queries /api, whose answer leads to the missing /gone, so
            // resolution fails and audioUrl stays as given.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api" + StringTable.get(191);
            PlayerActivity activity = open(url).get();
            MainActivityTest.waitFor(() -> player(activity) != null);
            assertEquals(url, activity.audioUrl);

            List<Runnable> background = new ArrayList<>();
            // Collecting the AsyncTask's background work instead of running it lets the screen be
            // destroyed first; running the work afterwards must not create a player.
            ShadowPausedAsyncTask.overrideExecutor(background::add);
            ActivityController<PlayerActivity> closed = open(url);
            closed.destroy();
            background.get(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(player(closed.get()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadButtonAsksPermissionThenShowsTheRateDialogAtRateAfter() {
        PlayerActivity activity = open();
        activity.findViewById(R.id.buttonDownload).performClick();
        assertEquals(StringTable.get(201), shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission, the button only requests it and shows no dialog.
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StringTable.get(196));
        // A download count of 2 against the default rateAfter of 3 makes this press show the rate
        // message.
        MainActivityTest.prefs().edit().putInt(StringTable.get(17), 2).commit();
        activity.findViewById(R.id.buttonDownload).performClick();
        assertEquals(StringTable.get(11), MainActivityTest.shownMessage());

        // Accepting starts an activity with the StringTable action and stores 1 under key 192.
        MainActivityTest.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(StringTable.get(160), shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(1, MainActivityTest.prefs().getInt(StringTable.get(192), 0));
    }
}

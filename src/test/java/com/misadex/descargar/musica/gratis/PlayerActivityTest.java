package com.misadex.descargar.musica.gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import unnamed.StringTable;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    static final String URL = "http://127.0.0.1/song.mp3";
    static final int DURATION = 60000;

    static void register(String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    static PlayerActivity open() {
        register(URL);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra(StringTable.get(187), URL).putExtra(StringTable.get(188), "Song");
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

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
        buttons.getChildAt(2).performClick();
        assertFalse(player.isPlaying());
        buttons.getChildAt(1).performClick();
        assertTrue(player.isPlaying());
        buttons.getChildAt(2).performClick();

        assertEquals(DURATION, positionAfter(player, DURATION - 1000, buttons.getChildAt(3)));
        assertEquals(25000, positionAfter(player, 20000, buttons.getChildAt(3)));
        assertEquals(15000, positionAfter(player, 20000, buttons.getChildAt(0)));
        assertEquals(0, positionAfter(player, 1000, buttons.getChildAt(0)));

        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar);
        assertEquals(DURATION, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, player.getCurrentPosition());

        activity.onBackPressed();
        assertNull(player(activity));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadButtonAsksPermissionThenShowsTheRateDialogAtRateAfter() {
        PlayerActivity activity = open();
        activity.findViewById(R.id.buttonDownload).performClick();
        assertEquals(StringTable.get(201), shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StringTable.get(196));
        MainActivityTest.prefs().edit().putInt(StringTable.get(17), 2).commit();
        activity.findViewById(R.id.buttonDownload).performClick();
        assertEquals(StringTable.get(11), MainActivityTest.shownMessage());

        MainActivityTest.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(StringTable.get(160), shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(1, MainActivityTest.prefs().getInt(StringTable.get(192), 0));
    }
}

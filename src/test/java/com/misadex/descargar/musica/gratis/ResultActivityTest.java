/*
 * Searches from the main screen, follows the started intent into ResultActivity and waits for the
 * ResultAdapter to be set before checking rows. The tests cover which editor actions start a
 * search, the results title, row binding and taps, the permission request before a tap is handled,
 * and the play control's intent to PlayerActivity.
 */
package com.misadex.descargar.musica.gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppSettings;
import unnamed.ResultAdapter;
import unnamed.ResultItem;
import unnamed.StringTable;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /** Types the query on the main screen, sends it, and opens the results screen it asks for. */
    private static ResultActivity search(String query, boolean withKeyboard) throws Exception {
        MainActivity main = MainActivityTest.start();
        EditText field = (EditText) main.findViewById(R.id.editTextSearch);
        field.setText(query);
        // Searches through either the keyboard's search action or the button; both must lead to
        // the same intent.
        if (withKeyboard) {
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else {
            main.findViewById(R.id.buttonSearch).performClick();
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());

        ResultActivity results = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        // A ProgressDialog shows while results load and is dismissed once the adapter is in place.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        MainActivityTest.waitFor(() -> results.listView.getAdapter() instanceof ResultAdapter);
        assertFalse(loading.isShowing());
        return results;
    }

    @Test
    public void searchButtonAndKeyboardActionOpenTheResultsForTheQuery() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StringTable.get(115));
        MainActivity main = MainActivityTest.start();
        ((EditText) main.findViewById(R.id.editTextSearch)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(shadowOf(main).getNextStartedActivity());
        // The title is a StringTable prefix followed by the query; an empty query sent from the
        // keyboard still opens the results, titled with the prefix alone.
        assertEquals(StringTable.get(292) + "rock", search("rock", false).getTitle().toString());
        assertEquals(StringTable.get(292), search("", true).getTitle().toString());
    }

    @Test
    public void rowsShowTheirItemAndHandTapsToTheActivity() throws Exception {
        ResultActivity results = search("rock", false);
        // Adds a row straight to the activity's list and notifies the adapter, so getView below
        // binds it.
        results.items.add(new ResultItem("Song", "Band", "http://127.0.0.1/song.mp3"));
        results.adapter.notifyDataSetChanged();
        ListView list = results.listView;
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Song", ((TextView) row.findViewById(R.id.itemTitle)).getText().toString());
        assertEquals("Band", ((TextView) row.findViewById(R.id.itemUploader)).getText().toString());

        // The first tap, without the permission, only requests it; after the grant, a tap records
        // one launch and shows a two-entry action list.
        row.performClick();
        assertEquals(StringTable.get(302), shadowOf(results).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StringTable.get(297));
        row.performClick();
        assertEquals(1, new AppSettings().getLaunchCount(results));
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(actions.isShowing() && actions.getListView().getCount() == 2);

        HttpServer server = PlayerActivityTest.resolver();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api" + StringTable.get(306);
            // Resolution through the local server fails at /gone, so after the new dialog appears,
            // playUrl still holds the given URL.
            results.handleItemClick(url, "Song");
            MainActivityTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog() != actions);
            assertEquals(url, results.playUrl);
        } finally {
            server.stop(0);
        }

        // The play control skips resolution and hands the item's own URL and title to the player
        // as extras.
        row.findViewById(R.id.itemPlay).performClick();
        Intent player = shadowOf(results).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://127.0.0.1/song.mp3", player.getStringExtra(StringTable.get(187)));
        assertEquals("Song", player.getStringExtra(StringTable.get(188)));
    }
}

/*
 * Shows search results for the query passed in the launching intent and lets the user download a
 * chosen entry. onCreate builds two progress dialogs, reads the query and calls loadResults, which
 * starts SearchTask. On a background thread, SearchTask fills the shared items list from one or
 * two HTTP sources, then binds it to the ListView through a new ResultAdapter. handleItemClick
 * either shows a rating prompt, runs ResolveTask to turn a URL into a download URL over two HTTP
 * calls, or goes straight to the action dialog. The action dialog's first entry hands the URL to
 * DownloadManager. The fields playUrl and lastTitle carry the chosen entry between
 * handleItemClick, ResolveTask and startPlayer.
 */
package com.misadex.descargar.musica.gratis;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.ResultItem;
import unnamed.AdManager;
import unnamed.ResultAdapter;
import unnamed.TrackingHelper;
import unnamed.StringTable;

public class ResultActivity extends AppCompatActivity {

    ListView listView;
    private ProgressDialog loadingDialog, resolvingDialog;
    ResultAdapter adapter;
    ArrayList<ResultItem> items = new ArrayList<>();
    private static final String API_KEY_MAIN = StringTable.get(317), API_KEY_ALT = StringTable.get(318);
    /**
     * userId starts as a table string, and showResults replaces it from AppSettings before any
     * search runs, because every search URL built in SearchTask embeds it.
     */
    String searchQuery, userId = StringTable.get(286);
    /**
     * Written by handleItemClick and startPlayer, and by ResolveTask on its background thread;
     * ResolveTask reads them in place of taking parameters.
     */
    public String lastTitle = StringTable.get(287), playUrl = StringTable.get(288);
    /**
     * Unboxed in the ternaries and ifs of SearchTask, so it must be set, as showResults does,
     * before SearchTask runs.
     */
    Boolean audioOnly;
    DownloadManager downloadManager;
    /**
     * Holds only the ID of the most recent enqueue; each downloadFile call overwrites it.
     */
    private long downloadId;
    private BroadcastReceiver downloadReceiver;

    /**
     * The loading dialog is rebuilt on every call, with its own message, replacing the one from
     * onCreate; it has to exist before SearchTask.onPreExecute shows it.
     */
    public void showResults(ListView listView, String query, Boolean audioOnly) {
        this.listView = listView;
        this.searchQuery = query;
        this.audioOnly = audioOnly;

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(StringTable.get(294));
        loadingDialog.setCancelable(false);
        loadingDialog.getWindow().setGravity(Gravity.CENTER);

        userId = new AppSettings().getUserId(this);
        new SearchTask().execute();
    }

    /**
     * Reuses the ListView already held in the field and always searches with audioOnly set to
     * false.
     */
    public void loadResults(String query) {
        showResults(listView, query, false);
    }

    /**
     * If checkPermissions returns false, it has just requested the permission, and this click is
     * dropped; the user must click again after granting.
     */
    public void handleItemClick(String url, String title) {
        if(checkPermissions()) {
            Boolean rateEnabled = new AppSettings().isRateEnabled(getApplicationContext());
            int rateDoneAlready = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(StringTable.get(305), 0);

            // The launch is recorded before the count is read, so this click is included in the
            // comparison with the threshold.
            new AppSettings().recordLaunch(this);
            int launchCount = new AppSettings().getLaunchCount(this);
            int rateThreshold = new AppSettings().getRateThreshold(this);

            // The rating prompt wins over the click: once the count reaches the threshold, each
            // click shows it and ignores the URL until the stored value read above equals 1.
            if (rateEnabled && rateDoneAlready != 1 && launchCount >= rateThreshold) {
                showRateDialog();
            } else if (url.contains(StringTable.get(306))) {
                // Set before execute because ResolveTask reads these fields rather than arguments.
                playUrl = url;
                lastTitle = title;
                new ResolveTask().execute();
            } else {
                showActionDialog(url, title);
            }
        }
    }

    public void openPlayer(String url, String title, String extra) {
        startPlayer(url, title, extra);
    }

    /**
     * Resolves playUrl in two hops: one request returns JSON holding a second URL, and a request
     * to that URL yields the final URL.
     */
    public class ResolveTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // resolvingDialog is created only in onCreate, so this task relies on onCreate having
            // run.
            resolvingDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // If the request below throws, result keeps this default, and the JSON parse that
            // follows decides the outcome.
            String result = StringTable.get(279);
            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(10000, TimeUnit.MILLISECONDS);
                // The lookup URL is playUrl with one substring replaced, trimmed of surrounding
                // whitespace.
                String url = playUrl.replace(StringTable.get(280), StringTable.get(281)).trim();
                Request request = new Request.Builder().url(url).build();
                Response response = client.newCall(request).execute();
                result = response.body().string();
            } catch (Throwable u) {}
            try {
                JSONObject object = new JSONObject(result);
                JSONObject dobj = object.getJSONObject(StringTable.get(282));
                JSONArray dobj2 = dobj.getJSONArray(StringTable.get(283));
                // Takes the second entry of the array; an array with fewer than two entries throws
                // JSONException and leaves playUrl as clicked.
                JSONObject object2 = dobj2.getJSONObject(1);
                String UID = new AppSettings().getUserId(ResultActivity.this);

                // The next request URL is a string field of that entry, followed by a fixed
                // separator and the current user ID from AppSettings.
                String urlFinal = object2.getString(StringTable.get(284)) + StringTable.get(285) + UID;

                // On any failure inside fetchRedirectUrl, its JSONException keeps playUrl at the
                // input URL.
                playUrl = fetchRedirectUrl(urlFinal);
            } catch (JSONException e) {
                // Any parse failure here only logs, so onPostExecute still opens the action dialog
                // with the unresolved URL.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            if (resolvingDialog != null && resolvingDialog.isShowing()) {
                resolvingDialog.dismiss();
            }
            // Runs on the UI thread after doInBackground, so the dialog sees whatever playUrl
            // ended as.
            showActionDialog(playUrl, lastTitle);
            super.onPostExecute(avoid);
        }
    }

    /**
     * Blocks while the request runs; it is called from ResolveTask.doInBackground, off the main
     * thread.
     */
    String fetchRedirectUrl(String url) throws JSONException {
        // A failed request or a body without the expected key throws JSONException.
        String result = StringTable.get(314);
        String result2 = StringTable.get(315);
        try {
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
            client.setReadTimeout(10000, TimeUnit.MILLISECONDS);
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            result2 = response.body().string();
        } catch (Throwable u) {}
        try {
            JSONObject jobj = new JSONObject(result2);
            // The resolved URL is a single string field of the top-level JSON object.
            result = jobj.getString(StringTable.get(316));
        } catch (JSONException e) {
            e.printStackTrace();
            // Rethrown so the caller skips its assignment to playUrl.
            throw e;
        }
        return result;
    }

    /**
     * The switch acts only on the first entry of R.array.action_array, which records a download
     * event and then starts the download.
     */
    public void showActionDialog(final String url, final String title) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(ResultActivity.this, R.style.MyAlertDialogStyle));
        builderSingle.setTitle(StringTable.get(311))
                .setItems(R.array.action_array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                TrackingHelper.trackDownload(ResultActivity.this);
                                downloadFile(url, title);
                                break;
                        }
                    }
                });
        builderSingle.show();
    }

    /**
     * Stores the title with a fixed suffix and the URL in the shared fields before starting
     * PlayerActivity with the same three values as extras.
     */
    public void startPlayer(String url, String title, String extra) {
        Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
        intent.putExtra(StringTable.get(307), url);
        intent.putExtra(StringTable.get(308), title);
        intent.putExtra(StringTable.get(309), extra);
        lastTitle = title + StringTable.get(310);
        playUrl = url;
        startActivity(intent);
    }

    public void downloadFile(String url, String title) {
        // The same name is the notification title and the file name in the public Downloads
        // directory.
        String name = title + StringTable.get(312);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Either Wi-Fi or mobile data may carry the download, but roaming is excluded by the next
        // call.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle(name);
        request.setVisibleInDownloadsUi(true);

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);

        // enqueue returns at once with an ID; the system service performs the transfer and posts
        // the completion notification.
        downloadId = downloadManager.enqueue(request);

        // Each download replaces the previous receiver, and onDestroy unregisters the last one.
        if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
        // The receiver listens for the table-named action; its onReceive body does nothing.
        registerReceiver(downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        }, new IntentFilter(StringTable.get(313)));

        // An ad is shown after every enqueued download.
        new AdManager().showAd(this);
    }

    /**
     * Fills items off the UI thread, then builds the adapter on the UI thread; items must not be
     * touched elsewhere while it runs.
     */
    public class SearchTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Clearing on the UI thread before doInBackground starts makes a repeated search
            // replace, not append to, earlier results.
            items.clear();
            loadingDialog.show();
            super.onPreExecute();
        }

        /**
         * Offline: only fetchSearchResults runs. Online with the primary source: only fetchTracks.
         * Online otherwise: fetchAlternateTracks, then fetchSearchResults, both appending to
         * items.
         */
        protected Void doInBackground(Void... voids) {
            Boolean isOnline = new AppSettings().isOnline(ResultActivity.this);
            if (isOnline) {
                Boolean isUseMainAPI = new AppSettings().isPrimarySource(ResultActivity.this);
                if (isUseMainAPI) {
                    fetchTracks(searchQuery);
                    return null;
                }
                // the alternate source is followed by the plain search below
                fetchAlternateTracks(searchQuery);
            }
            fetchSearchResults(searchQuery);
            return null;
        }

        protected void onPostExecute(Void avoid) {
            // A new adapter is built on every run, over the same items list.
            adapter = new ResultAdapter(ResultActivity.this, items);
            listView.setAdapter(adapter);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            super.onPostExecute(avoid);
        }

        /**
         * Network errors are swallowed, leaving result at its default, and the length check below
         * decides whether to parse.
         */
        void fetchTracks(String query) {
            String result = StringTable.get(241);
            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(10000, TimeUnit.MILLISECONDS);
                // One substring of the query is replaced before it goes into the URL, and
                // audioOnly picks one of two suffixes.
                String url = StringTable.get(242) + userId + StringTable.get(243) + query.replace(StringTable.get(244), StringTable.get(245)) + (audioOnly ? StringTable.get(246) : StringTable.get(247));
                Request request = new Request.Builder().url(url).build();
                Response response = client.newCall(request).execute();
                result = response.body().string();
            } catch (Throwable t) {}
            // Bodies of 10 characters or fewer are treated as empty and not parsed.
            if (result.length() > 10) {
                try {
                    JSONArray arr = new JSONArray(result);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        String title = obj.getString(StringTable.get(248));
                        String uploaderName;
                        if (audioOnly) {
                            // In audio-only mode the uploader is a fixed string and not read from
                            // the entry, so entries lacking that key still parse.
                            uploaderName = StringTable.get(249);
                        } else {
                            uploaderName = obj.getString(StringTable.get(250));
                        }
                        String extractorKey = obj.getString(StringTable.get(251));
                        String urlTail = StringTable.get(252) + extractorKey + StringTable.get(253) + userId;
                        // The item URL is a fixed base, then the entry's key, then a separator and
                        // the user ID.
                        String url = StringTable.get(254) + urlTail;
                        items.add(new ResultItem(title, uploaderName, url));
                    }
                } catch (JSONException e) {
                    // A bad entry ends the loop, but items added before it stay in the list.
                    Log.d(StringTable.get(255), e.getMessage());
                }
            }
        }

        void fetchAlternateTracks(String query) {
            String result = StringTable.get(256);
            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(10000, TimeUnit.MILLISECONDS);
                // Same shape as fetchTracks but with its own endpoint and table strings.
                String url = StringTable.get(257) + userId + StringTable.get(258) + query.replace(StringTable.get(259), StringTable.get(260)) + (audioOnly ? StringTable.get(261) : StringTable.get(262));
                Request request = new Request.Builder().url(url).build();
                Response response = client.newCall(request).execute();
                result = response.body().string();
            } catch (Throwable t) {}
            // A body over 10 characters that then fails to parse is dropped silently, and the
            // second endpoint is not tried.
            if (result.length() > 10) {
                try {
                    JSONArray arr = new JSONArray(result);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        String title = obj.getString(StringTable.get(263));
                        String extractorKey = obj.getString(StringTable.get(264));
                        String uploaderName;
                        if (audioOnly) {
                            uploaderName = StringTable.get(265);
                        } else {
                            uploaderName = obj.getString(StringTable.get(266));
                        }
                        // Unlike fetchTracks, the entry's key is used as the start of the URL with
                        // no base prefix.
                        String url = extractorKey + StringTable.get(267) + userId;
                        items.add(new ResultItem(title, uploaderName, url));
                    }
                } catch (JSONException e) {}
            } else {
                // first endpoint gave nothing usable, try the second one
                try {
                    OkHttpClient client = new OkHttpClient();
                    client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                    client.setReadTimeout(10000, TimeUnit.MILLISECONDS);
                    String url2 = StringTable.get(268) + userId + StringTable.get(269) + query.replace(StringTable.get(270), StringTable.get(271)) + (audioOnly ? StringTable.get(272) : StringTable.get(273));
                    Request request2 = new Request.Builder().url(url2).build();
                    Response response2 = client.newCall(request2).execute();
                    result = response2.body().string();
                } catch (Throwable t) {}
                try {
                    // This branch has no length check, so a short or default body goes straight to
                    // parsing and its exception is swallowed.
                    JSONArray arr2 = new JSONArray(result);
                    for (int i2 = 0; i2 < arr2.length(); i2++) {
                        JSONObject obj2 = arr2.getJSONObject(i2);
                        String title2 = obj2.getString(StringTable.get(274));
                        String extractorKey2 = obj2.getString(StringTable.get(275));
                        String uploaderName2;
                        if (audioOnly) {
                            uploaderName2 = StringTable.get(276);
                        } else {
                            uploaderName2 = obj2.getString(StringTable.get(277));
                        }
                        String url2 = extractorKey2 + StringTable.get(278) + userId;
                        items.add(new ResultItem(title2, uploaderName2, url2));
                    }
                } catch (JSONException e3) {}
            }
        }

        /**
         * Used when offline and after the alternate source; it adds entries whose URLs come
         * straight from the response.
         */
        void fetchSearchResults(String query) {
            String result2 = StringTable.get(229);
            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(10000, TimeUnit.MILLISECONDS);
                String url = StringTable.get(230) + query.replace(StringTable.get(231), StringTable.get(232)) + StringTable.get(233);
                Request request = new Request.Builder().url(url).build();
                Response response = client.newCall(request).execute();
                result2 = response.body().string();
            } catch (Throwable t) {}
            // A body of 2 characters or fewer is skipped; for example "[]" has length 2, so an
            // empty array never reaches the parser.
            if (result2.length() > 2) {
                try {
                    JSONArray arr = new JSONArray(result2);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        String title = obj.getString(StringTable.get(234));
                        JSONArray arrr = obj.getJSONArray(StringTable.get(235));
                        // Only the first element of each entry's nested array is used; an empty
                        // nested array throws and stops the loop.
                        JSONObject objj = arrr.getJSONObject(0);
                        String url = objj.getString(StringTable.get(236));
                        // Every entry from this source gets the same fixed uploader string.
                        items.add(new ResultItem(title, StringTable.get(237), url));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * From API 23 a missing runtime permission triggers a request with code 1 and returns false;
     * below API 23 it always returns true, since permissions are granted at install.
     */
    public boolean checkPermissions() {
        String tag, message;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(StringTable.get(297)) != PackageManager.PERMISSION_GRANTED) {
                Log.e(StringTable.get(300), StringTable.get(301));
                ActivityCompat.requestPermissions(this, new String[]{StringTable.get(302)}, 1);
                return false;
            } else {
                tag = StringTable.get(298);
                message = StringTable.get(299);
            }
        } else {
            tag = StringTable.get(303);
            message = StringTable.get(304);
        }
        Log.e(tag, message);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * listView is assigned and both dialogs are created before loadResults, because the search
     * passes that field on and its onPreExecute shows a dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        loadingDialog = new ProgressDialog(ResultActivity.this);
        loadingDialog.setMessage(StringTable.get(289));
        loadingDialog.setCancelable(false);
        loadingDialog.getWindow().setGravity(Gravity.CENTER);

        resolvingDialog = new ProgressDialog(ResultActivity.this);
        resolvingDialog.setMessage(StringTable.get(290));
        resolvingDialog.setCancelable(false);
        resolvingDialog.getWindow().setGravity(Gravity.CENTER);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        View content = findViewById(R.id.contentresult);
        listView = (ListView) content.findViewById(R.id.listview_result);
        // The query extra must be present; getExtras or the query being absent would fail here or
        // in the search.
        String query = getIntent().getExtras().getString(StringTable.get(291));
        setTitle(StringTable.get(292) + query);
        loadResults(query);

        AdView mAdView = (AdView) content.findViewById(R.id.adView);
        // With ads disabled the banner is hidden with GONE so it takes no layout space.
        Boolean adsEnabled = new AppSettings().isAdsEnabled(ResultActivity.this);
        if (adsEnabled) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }

        // Obtained last in onCreate; downloadFile uses it, and that is only reachable from user
        // clicks after creation.
        downloadManager = (DownloadManager) getSystemService(StringTable.get(293));
    }

    /**
     * Any exception while building or showing the prompt is swallowed, so failures just skip the
     * prompt.
     */
    public void showRateDialog() {
        try {
            String title = new AppSettings().getRateTitle(ResultActivity.this);
            String message = new AppSettings().getRateMessage(ResultActivity.this);
            String button = new AppSettings().getRateButton(ResultActivity.this);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The prompt is skipped when this stored value is already 1.
            int rated = preferences.getInt(StringTable.get(295), 0);
            if (rated != 1) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // If no activity handles the first intent, the second intent is tried
                            // with the same package ID.
                            startActivity(new Intent(StringTable.get(224), Uri.parse(StringTable.get(225) + getString(R.string.package_id))));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(StringTable.get(226), Uri.parse(StringTable.get(227) + getString(R.string.package_id))));
                        }
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt(StringTable.get(228), 1);
                        // commit writes synchronously, so the flag is stored before the handler
                        // returns.
                        editor.commit();
                    }
                });
                // The negative button only closes the dialog; nothing is stored, so the prompt can
                // appear again on a later click.
                alertDialog.setNegativeButton(StringTable.get(296), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                // Not cancelable, so the user must choose one of the two buttons.
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver left by the last downloadFile call, if any.
        if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }
}

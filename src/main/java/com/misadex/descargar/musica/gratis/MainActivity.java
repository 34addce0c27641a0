/*
 * Runs the main screen: a search box, a navigation drawer and a banner ad, with queries sent to
 * ResultActivity and playback to PlayerActivity. At creation it checks AppSettings before setting
 * up ads, runs startup checks that may show one dialog, then wires the search button and the
 * keyboard search action to the same startSearch path. Downloads go from showDownloadDialog, which
 * may show a rating prompt instead, into a DownloadTask that reads a redirect off the main thread
 * and then queues the result with the system DownloadManager. The back button and the exit drawer
 * item show the same kind of promo dialog, gated on a stored preference flag.
 */
package com.misadex.descargar.musica.gratis;

import android.app.DownloadManager;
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
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.AppConfig;
import unnamed.AppSettings;
import unnamed.MessageDialog;
import unnamed.RatingPrompt;
import unnamed.StringTable;
import unnamed.TrackingHelper;
import unnamed.UpdateDialog;

/**
 * Implements the drawer listener so that taps in the NavigationView registered in onCreate arrive
 * at onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    ListView listView;
    /**
     * Stays null until the first download is queued; each enqueueDownload fetches it again from
     * the system service.
     */
    DownloadManager downloadManager;
    /**
     * Holds the id returned by the latest enqueue; each new download overwrites it.
     */
    private long download_id;
    /**
     * At most one receiver is registered at a time: enqueueDownload unregisters the previous one
     * before it registers a new one, and onDestroy unregisters the last.
     */
    private BroadcastReceiver onComplete;
    /**
     * Starts true and is replaced in onCreate by the result of AppSettings.isAllowed, after the
     * startup checks have run.
     */
    Boolean monetize = true;
    /**
     * fn and lasturl are shared mutable state. startPlayer and showDownloadDialog write them;
     * each DownloadTask keeps a file name of its own.
     */
    public String fn = StringTable.get(99);
    public String lasturl = StringTable.get(100);

    /**
     * These five constants are read once, when the class loads, from StringTable entries 132
     * through 136.
     */
    private static final String ak1 = StringTable.get(132);
    private static final String ak2 = StringTable.get(133);
    private static final String ak3 = StringTable.get(134);
    private static final String ak4 = StringTable.get(135);
    private static final String ak5 = StringTable.get(136);

    /**
     * Passes the query text as typed, even when it is empty, to ResultActivity under the key from
     * entry 101, then reports the search to TrackingHelper once the start request is made.
     */
    public void startSearch(String query) {
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra(StringTable.get(101), query);
        startActivity(intent);

        TrackingHelper.onSearchStarted(this);
    }

    /**
     * Records fn as the title plus the suffix from entry 114, and lasturl as the url, before it
     * starts the player, so later code in this activity sees the last played item.
     */
    public void startPlayer(String url, String title) {
        Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
        intent.putExtra(StringTable.get(112), url);
        intent.putExtra(StringTable.get(113), title);
        fn = title + StringTable.get(114);
        lasturl = url;

        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // MobileAds and TrackingHelper are initialized only when ads are enabled; the same check
        // below decides whether the banner loads or is hidden.
        if (new AppSettings().isAdsEnabled(MainActivity.this)) {
            MobileAds.initialize(this, getString(R.string.admob_appid));
            TrackingHelper.initialize(MainActivity.this);
        }

        // Runs after setContentView but before the toolbar, drawer and search listeners are set
        // up, so any dialog it opens appears over this screen.
        runStartupChecks();
        monetize =  new AppSettings().isAllowed(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's home button to the drawer; syncState makes its icon match
        // whether the drawer is open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The list, the ad banner and the search controls are looked up inside the contentmain
        // view, not directly on the activity.
        View view = findViewById(R.id.contentmain);
        listView = (ListView) view.findViewById(R.id.listview_result);
        AdView mAdView = (AdView) view.findViewById(R.id.adView);

        if (new AppSettings().isAdsEnabled(MainActivity.this)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }

        final EditText searchField = (EditText) view.findViewById(R.id.editTextSearch);
        Button buttonSearch = (Button) view.findViewById(R.id.buttonSearch);

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = String.valueOf(searchField.getText());
                startSearch(query);
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search and consumes the event; any
                // other action returns false so the default handling runs.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = String.valueOf(searchField.getText());
                    startSearch(query);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            // The flag is read under the key from entry 123 and defaults to 0 when it is unset.
            int promptAccepted = PreferenceManager.getDefaultSharedPreferences(this).getInt(StringTable.get(123), 0);
            Boolean promoEnabled = new AppSettings().isPromoActive(MainActivity.this);

            // An unset flag reads as 0, so the prompt shows until the value 1 is stored. It
            // also needs the promo to be active and isAllowed to pass.
            if (promptAccepted != 1 && promoEnabled && new AppSettings().isAllowed(MainActivity.this)) {
                // The themed context makes the dialog use MyAlertDialogStyle rather than the
                // activity's theme.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));

                builder.setTitle(StringTable.get(124));
                builder.setMessage(StringTable.get(125));
                builder.setPositiveButton(StringTable.get(126), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try {
                            // Tries the intent built from entries 82 and 83 first and, if no
                            // activity can handle it, falls back to entries 84 and 85; both add
                            // the package_id string after a URI prefix.
                            startActivity(new Intent(StringTable.get(82), Uri.parse(StringTable.get(83) + getString(R.string.package_id))));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(StringTable.get(84), Uri.parse(StringTable.get(85) + getString(R.string.package_id))));
                        }
                        // After the launch, 1 is stored under the key from entry 86. Accepting
                        // leaves this activity open, unlike the negative button.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt(StringTable.get(86), 1);
                        edit.commit();
                    }
                });
                builder.setNegativeButton(StringTable.get(127), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // MainActivity.super calls the base back handling directly and skips this
                        // override, so the dialog is not shown again; a plain super would refer to
                        // the listener's own superclass.
                        MainActivity.super.onBackPressed();
                    }
                });
                // Not cancelable, so the user has to pick one of the two buttons; touching outside
                // the dialog or pressing back does not close it.
                builder.setCancelable(false);
                builder.show();
            } else {
                super.onBackPressed();
            }
        } catch (Exception ex) {};
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.view_downloads_menu) {
            // Starts an activity from the action string in entry 102 with no data; unlike the rate
            // branch, no fallback is tried.
            Intent manage = new Intent(StringTable.get(102));
            startActivity(manage);
        } else if (id == R.id.rate) {
            try {
                // Uses the same two-step fallback as the promo dialogs, here with entries 103 to
                // 106.
                startActivity(new Intent(StringTable.get(103), Uri.parse(StringTable.get(104) + getString(R.string.package_id))));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(StringTable.get(105), Uri.parse(StringTable.get(106) + getString(R.string.package_id))));
            }
        } else if (id == R.id.exit) {
            // Repeats the back-button promo flow with its own entries, 107 to 111 for the dialog
            // and 77 to 81 for the launch and flag; when no dialog is needed it calls
            // super.onBackPressed, just as a plain back press would.
            try {
                int promptAccepted = PreferenceManager.getDefaultSharedPreferences(this).getInt(StringTable.get(107), 0);
                Boolean promoEnabled = new AppSettings().isPromoActive(MainActivity.this);

                if (promptAccepted != 1 && promoEnabled && new AppSettings().isAllowed(MainActivity.this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));

                    builder.setTitle(StringTable.get(108));
                    builder.setMessage(StringTable.get(109));
                    builder.setPositiveButton(StringTable.get(110), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try {
                                startActivity(new Intent(StringTable.get(77), Uri.parse(StringTable.get(78) + getString(R.string.package_id))));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(StringTable.get(79), Uri.parse(StringTable.get(80) + getString(R.string.package_id))));
                            }
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putInt(StringTable.get(81), 1);
                            edit.commit();
                        }
                    });
                    builder.setNegativeButton(StringTable.get(111), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            MainActivity.super.onBackPressed();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    super.onBackPressed();
                }
            } catch (Exception ex) {};
        }

        // The drawer is closed for every item, including exit, after any dialog has been shown.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        // Returning true tells the NavigationView that the item was handled and should show as
        // selected.
        return true;
    }

    /**
     * Raw AsyncTask: execute passes a String[] as its varargs array, so the cast to String[]
     * succeeds and holds {url, fileName}. doInBackground runs off the main thread, and
     * onPostExecute runs on it, where enqueueDownload can touch the activity and show toasts.
     */
    class DownloadTask extends AsyncTask {
        // Hides MainActivity's fn, which startPlayer overwrites.
        private String fn;

        @Override
        protected Object doInBackground(Object[] params) {
            return  resolveDownloadUrl((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            enqueueDownload((String) result);
        }

        // Reads the redirect target of the given URL without following it
        protected String resolveDownloadUrl(String... urlAndFileName) {
            // The value from entry 92 is returned if the connection throws before the header is
            // read; if the response lacks the header, getHeaderField returns null and null is
            // passed on.
            String redirectedUrl = StringTable.get(92);
            // enqueueDownload later uses this task's fn as both the title and the file name.
            fn = urlAndFileName[1];

            try {
                // A malformed URL or a network error goes to the catch and leaves the value set
                // above.
                URL url = new URL(urlAndFileName[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // With redirects off, the header of the first response is read and the target is
                // never fetched; getHeaderField itself connects and sends the request.
                con.setInstanceFollowRedirects(false);
                redirectedUrl = con.getHeaderField(StringTable.get(93));
                con.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return redirectedUrl;
        }

        /**
         * Runs on the main thread from onPostExecute. A url that Uri.parse or the Request
         * constructor rejects, or any later failure, is caught and reported with the toast from
         * entry 98.
         */
        protected void enqueueDownload(String url) {
            try {
                Uri mp3 = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(mp3);
                // The notification shows while the file downloads and stays after it completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Wi-Fi and mobile data are both allowed, but the next line blocks downloads while
                // roaming.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);
                request.setTitle(fn);
                request.setVisibleInDownloadsUi(true);
                // AppConfig.useCustomDownloadDir picks the public folder. The file is named fn.
                request.setDestinationInExternalPublicDir(AppConfig.useCustomDownloadDir ? StringTable.get(94) : Environment.DIRECTORY_DOWNLOADS, fn);
                downloadManager = (DownloadManager) getSystemService(StringTable.get(95));
                download_id = downloadManager.enqueue(request);

                // The previous receiver is removed first, so repeated downloads do not pile up
                // registrations on this activity.
                if (onComplete != null) unregisterReceiver(onComplete);
                onComplete = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctxt, Intent intent) {
                    }
                };
                registerReceiver(onComplete, new IntentFilter(StringTable.get(96)));

                // This toast shows only if the enqueue and the registration both succeed.
                Toast.makeText(MainActivity.this, StringTable.get(97), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, StringTable.get(98), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each call shows either the rating dialog or the action list, never both; in the rating
     * branch no download is offered in that call.
     */
    public void showDownloadDialog(final String url,  final String fileName){
        Boolean showRate = new AppSettings().isRateEnabled(getApplicationContext());
        int rated = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(StringTable.get(130), 0);

        // The visit is recorded before the count is read, so the count includes this call. With a
        // threshold of 5, the fifth call onward shows the rating prompt until the stored flag
        // reads 1.
        new AppSettings().recordLaunch(this);
        int visitCount = new AppSettings().getLaunchCount(this);
        int rateThreshold = new AppSettings().getRateThreshold(this);

        if (showRate && rated != 1 && visitCount >= rateThreshold) {
            showRateDialog();
        } else {
            // Without the storage permission, hasStoragePermission asks for it and this call shows
            // nothing, so the user has to open the dialog again after granting.
            if (hasStoragePermission()) {
                // lasturl is updated only when the action list is actually shown.
                lasturl = url;
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));

                builder.setTitle(StringTable.get(131))
                        .setItems(R.array.action_array, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the first entry of action_array starts a download; choosing
                                // any other entry just closes the list.
                                if (which == 0) {
                                    // A new task is created for each tap, since an AsyncTask
                                    // instance can run only once.
                                    new DownloadTask().execute(new String[]{url, fileName});
                                    TrackingHelper.onDownloadStarted(MainActivity.this);
                                }
                            }
                        });
                builder.show();
            }
        }
    }

    /**
     * Shows at most one startup dialog, in this priority: update, then message, then promo.
     */
    public void runStartupChecks() {
        // The return value is ignored; the call is here to ask for the permission when it is
        // missing.
        hasStoragePermission();

        Boolean needsUpgrade = new AppSettings().needsUpdate(MainActivity.this);
        Boolean hasMessage = new AppSettings().isDialogPending(MainActivity.this);
        Boolean promoEnabled = new AppSettings().isPromoActive(MainActivity.this);

        if (needsUpgrade) {
            UpdateDialog.show(this);
        } else if (hasMessage) {
            MessageDialog.show(this);
        } else if (promoEnabled && new AppSettings().isAllowed(this)) {
            RatingPrompt.show(this);
        }
    }

    /**
     * Before Android M, permissions are granted at install, so it returns true. On M and later it
     * returns false and asks for the permission with request code 1 when it is missing; the answer
     * is not awaited, so false means the permission is not granted yet.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(StringTable.get(115)) != PackageManager.PERMISSION_GRANTED) {
                Log.e(StringTable.get(118), StringTable.get(119));
                ActivityCompat.requestPermissions(this, new String[] { StringTable.get(120) }, 1);
                return false;
            } else {
                Log.e(StringTable.get(116), StringTable.get(117));
                return true;
            }
        } else {
            Log.e(StringTable.get(121), StringTable.get(122));
            return true;
        }
    }

    public void showRateDialog() {
        try {
            String title = new AppSettings().getRateTitle(MainActivity.this);
            String message = new AppSettings().getRateMessage(MainActivity.this);
            String button = new AppSettings().getRateButton(MainActivity.this);
            // The flag is checked again here, so once 1 is stored under the key from entry 128 a
            // direct call shows nothing.
            int rated = PreferenceManager.getDefaultSharedPreferences(this).getInt(StringTable.get(128), 0);

            if (rated != 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(this, R.style.MyAlertDialogStyle));

                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override

                    public void onClick(DialogInterface dialog, int which)
                    {
                        try {
                            // Uses the same two-step launch fallback as the other dialogs, then
                            // stores 1 under the key from entry 91.
                            startActivity(new Intent(StringTable.get(87), Uri.parse(StringTable.get(88) + getString(R.string.package_id))));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(StringTable.get(89), Uri.parse(StringTable.get(90) + getString(R.string.package_id))));
                        }
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt(StringTable.get(91), 1);
                        edit.commit();
                    }
                });
                // Declining only closes the dialog; the flag stays unset, so later calls that meet
                // the threshold show it again.
                builder.setNegativeButton(StringTable.get(129), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        } catch (Exception ex) {};
    }

    @Override
    public void onDestroy() {
        // The last download receiver is removed here, since a receiver registered on this activity
        // has to be unregistered before the activity is destroyed.
        if (onComplete != null) unregisterReceiver(onComplete);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

/*
 * Plays one audio stream, downloads it on request and asks the user for a store rating after
 * enough downloads. onCreate reads the URL, title and image from the intent extras. It then either
 * starts a MediaPlayer at once or runs LoadStreamTask, which makes two HTTP lookups through OkHttp
 * to replace audioUrl before playback. While playing, a Handler runnable polls the player to
 * refresh the seek bar and time labels. The download button goes through the permission check and
 * the rate gate before DownloadManager gets the request. releasePlayer, called from back, destroy
 * and releaseAndFinish, stops the player and the polling loop together.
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.AppConfig;
import unnamed.AdManager;
import unnamed.TrackingHelper;
import unnamed.StringTable;

public class PlayerActivity extends AppCompatActivity {

    private static final String logTag = StringTable.get(212);
    private static final String fallbackTag = StringTable.get(213);
    /**
     * Fetched in onCreate; startDownload depends on it, so downloads are only possible after
     * onCreate has run.
     */
    DownloadManager downloadManager;
    File externalStorageDir = Environment.getExternalStorageDirectory();
    /**
     * Replaced in onCreate by the title plus a table suffix; used both as the notification title
     * and as the file name of the download.
     */
    public String downloadTitle = StringTable.get(180);
    /**
     * Starts as the intent's stream URL; LoadStreamTask overwrites it with the resolved URL, so
     * startDownload fetches the resolved address when resolution succeeded.
     */
    public String audioUrl = StringTable.get(181);
    public Boolean enabled = false;
    private ProgressDialog progressDialog;
    View playerView;
    /**
     * Created on the main thread, so progressUpdater runs there and may touch the views directly.
     */
    private Handler uiHandler = new Handler();
    private MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private long downloadId;
    private BroadcastReceiver downloadReceiver;
    private LoadStreamTask loadStreamTask;
    /**
     * Polling loop that reposts itself every 10 ms until releasePlayer removes it; while
     * mediaPlayer is null it only reposts, without touching the views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                // Duration and position are in milliseconds, so the seek bar's range and progress
                // share the player's time scale.
                int duration = mediaPlayer.getDuration();
                seekBar.setMax(duration);

                TextView t = (TextView) playerView.findViewById(R.id.totalTime);
                t.setText(formatTime(duration));

                int currentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(currentPosition);

                TextView cT = (TextView) playerView.findViewById(R.id.currentTime);
                cT.setText(formatTime(currentPosition));


                // The listener is set again on every tick. It seeks only when fromUser is true, so
                // the setProgress calls above never feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (mediaPlayer != null && fromUser) {
                            mediaPlayer.seekTo(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            }
            // Repeat progress bar update
            uiHandler.postDelayed(this, 10);
        }

    };

    /**
     * Splits milliseconds into whole hours, minutes and seconds, then joins them with format
     * strings and separators from StringTable.
     */
    private String formatTime(long  millis) {
        StringBuffer buf = new StringBuffer();

        // Example: 3,725,000 ms gives hours 1; the remainder 125,000 gives minutes 2; the
        // remaining 5,000 gives seconds 5.
        long hours =  millis / (1000 * 60 * 60);
        long minutes = (millis % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        return buf.append(String.format(StringTable.get(204), hours)).append(StringTable.get(205)).append(String.format(StringTable.get(206), minutes)).append(StringTable.get(207)).append(String.format(StringTable.get(208), seconds)).toString();
    }

    /**
     * Also called from onBackPressed, onDestroy and releaseAndFinish, and a second call does no
     * harm because mediaPlayer is already null.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // Stops the polling loop so it no longer reads a released player; the loop would otherwise
        // keep reposting.
        uiHandler.removeCallbacks(progressUpdater);
        mediaPlayer = null;
    }

    /**
     * Builds a fresh player each call without releasing a previous one. Callers run it once, from
     * onCreate or from LoadStreamTask.onPostExecute.
     */
    public void startPlayback(String streamUrl) {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(streamUrl);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation is asynchronous, so start() waits for the prepared callback. The
            // listeners run on this thread's looper, so they fire after onCreate has assigned
            // playerView.
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();

                    // seekBar is looked up here rather than in onCreate, so progressUpdater must
                    // not run with a live player before this line.
                    seekBar = (SeekBar) playerView.findViewById(R.id.seekBar);

                    // Runs the first tick at once; that tick schedules the rest.
                    progressUpdater.run();

                    TextView textView = (TextView) playerView.findViewById(R.id.message);
                    textView.setText(StringTable.get(165));
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    TextView textView = (TextView) playerView.findViewById(R.id.message);
                    textView.setText(StringTable.get(166));
                    return false;
                }
            });

        } catch (IOException e) {
            // On IOException only the trace is printed; mediaPlayer stays assigned and never
            // becomes prepared.
            e.printStackTrace();
        }
    }

    /**
     * Resuelve al url definitivo
     */
    String resolveUrl(String url) throws JSONException {

        // Both strings start from table defaults; json keeps its default when the HTTP call
        // throws.
        String resolved = StringTable.get(209), json = StringTable.get(210);


        // Blocking network call with 10-second connect and read timeouts, so it is called only
        // from LoadStreamTask.doInBackground.
        try {
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
            client.setReadTimeout(10000, TimeUnit.MILLISECONDS);
            Request requestGet = new Request.Builder().url(url).build();

            Response response = client.newCall(requestGet).execute();

            json = response.body().string();

        } catch (Throwable x) {}
        JSONObject mediaObject = null;

        // The response must be a JSON object holding the string field named by entry 211; that
        // field's value is the result.
        try {
            mediaObject = new JSONObject(json);
            resolved = mediaObject.getString(StringTable.get(211));
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

        // If the request or the parse fails, the JSONException reaches the caller, which keeps
        // the URL it had.
        return resolved;
    }
    /**
     * Muestra popup para invitar al usuario a realizar review
     *
     * @return void
     */
    public void showRateDialog() {
        // Every exception in this method is swallowed, so a failure just means no dialog.
        try {
            final SharedPreferences settings;

            // Prepara el objeto de settings
            String title = (new AppSettings().getRateTitle(this));
            String message = (new AppSettings().getRateMessage(this));
            String ok = (new AppSettings().getRateButton(this));

            settings = PreferenceManager.getDefaultSharedPreferences(this);

            // Evaluo si el usuario ya indico que rankeo la app para no continuar molestando
            int rate = settings.getInt(StringTable.get(192), 0);
            // The dialog is skipped only when the preference stored under entry 192 equals 1; a
            // missing value reads as 0.
            if (rate != 1) {

                // Prepara el dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PlayerActivity.this, R.style.MyAlertDialogStyle));
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            // Tries the first intent and, if no activity handles it, opens the
                            // second one with the same package id.
                            Intent intent = new Intent(StringTable.get(160), Uri.parse(StringTable.get(161) + getString(R.string.package_id)));
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            Intent intent = new Intent(StringTable.get(162), Uri.parse(StringTable.get(163) + getString(R.string.package_id)));
                            startActivity(intent);
                        }

                        // Guarda el estado a las shared preferences para no molestar mas
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        // Stores 1 under entry 164 after either intent starts. The download click
                        // handler reads entry 159 and this dialog reads entry 192.
                        editor.putInt(StringTable.get(164), 1);
                        editor.commit();
                    }
                });

                // The negative button closes the dialog without writing anything, so the dialog
                // can come back on a later tap.
                builder.setNegativeButton(StringTable.get(193),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                // Not cancelable: back or an outside touch cannot dismiss it, so the user must
                // pick a button.
                builder.setCancelable(false);
                builder.show();
            }

        } catch (Exception e) {
            // No hace nada
        }
    }

    /**
     * Enqueues audioUrl with DownloadManager, allowed on Wi-Fi or mobile but not while roaming,
     * with a notification shown during and after the transfer.
     */
    public void startDownload() {
        Uri uri = Uri.parse(audioUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle(downloadTitle);
        request.setVisibleInDownloadsUi(true);
        // The target folder is the table path when AppConfig.useCustomDownloadDir is set,
        // otherwise the public Downloads folder; the file is named downloadTitle.
        request.setDestinationInExternalPublicDir((AppConfig.useCustomDownloadDir) ? StringTable.get(194) : Environment.DIRECTORY_DOWNLOADS, downloadTitle);
        // The id is stored, but each new download overwrites the previous one.
        downloadId = downloadManager.enqueue(request);
        // Any earlier receiver is unregistered first, so at most one is registered; onDestroy
        // unregisters the last one.
        if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
        registerReceiver(downloadReceiver = new BroadcastReceiver() {
                                 @Override
                                 public void onReceive(Context context, Intent intent) {

                                 }
                             },
                new IntentFilter(StringTable.get(195)));
    }

    /**
     * Checks for storage permission granted by the user for Android Marshmallow (API 23) and higher
     * @return boolean
     */
    public boolean checkStoragePermission() {
        String tag;
        int messageIndex;
        // From API 23 the permission must be granted at runtime; below that it counts as granted
        // and the method returns true after logging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(StringTable.get(196)) !=
                    PackageManager.PERMISSION_GRANTED) {
                Log.e(StringTable.get(199), StringTable.get(200));
                // Asks for the permission with request code 1 and returns false, so the click that
                // called this does nothing more on this tap.
                ActivityCompat.requestPermissions(PlayerActivity.this,
                        new String[]{StringTable.get(201)},
                        1);
                return false;
            }

            tag = StringTable.get(197);
            messageIndex = 198;
        }else{
            tag = StringTable.get(202);
            messageIndex = 203;
        }

        Log.e(tag, StringTable.get(messageIndex));
        return true;
    }

    /**
     * Sugar method to cleanup everything, release players and finish the activity
     * @return void
     */
    public void releaseAndFinish() {
        // Releases the player before finish so playback stops even before onDestroy runs.
        releasePlayer();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Records the exit before releasing; super.onBackPressed then runs on an activity that is
        // already finishing.
        TrackingHelper.trackExit(PlayerActivity.this);
        this.releaseAndFinish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is built before LoadStreamTask may start, because the task's onPreExecute
        // shows it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(StringTable.get(182));
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setGravity(Gravity.CENTER);
        downloadManager = (DownloadManager) getSystemService(StringTable.get(183));

        String streamUrl = StringTable.get(184);
        String title = StringTable.get(185);
        String  image = StringTable.get(186);
        // Without extras the table defaults stay; with extras, all three values come from them.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            streamUrl = extras.getString(StringTable.get(187));
            title = extras.getString(StringTable.get(188));
            image = extras.getString(StringTable.get(189));
        }

        downloadTitle = title + StringTable.get(190);
        audioUrl = streamUrl;
        // URLs without the table marker play directly; URLs with it first go through
        // LoadStreamTask, which plays once resolution ends.
        if (!audioUrl.contains(StringTable.get(191))) {

            startPlayback(streamUrl);
        }else{

            // Resolver stream
            (loadStreamTask = new LoadStreamTask()).execute();
        }


        // The layout is set after playback has started, which relies on the player's callbacks
        // running only after onCreate returns.
        setContentView(R.layout.player_activity);
        playerView = findViewById(R.id.player_content);
        AdView mAdView = (AdView) playerView.findViewById(R.id.adView);


        // Ads load only when AppSettings allows them; otherwise the ad view is removed from layout
        // with GONE.
        boolean enableAds = new AppSettings().isAdsEnabled(PlayerActivity.this);

        if (enableAds) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }else{
            mAdView.setVisibility(View.GONE);
        }


        TextView textView = (TextView) playerView.findViewById(R.id.now_playing_text);
        textView.setText(title);
        ImageButton downloadButton = (ImageButton) playerView.findViewById(R.id.buttonDownload);

        ImageView imageView = (ImageView) playerView.findViewById(R.id.mp3Image);
        // Picasso shows the default album art while the image URL loads.
        Picasso.with(PlayerActivity.this)
                .load(image)
                .placeholder(R.drawable.default_album_art)
                .into(imageView);

        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The download counter is raised on every tap that passes the permission check,
                // including taps that end in the rate dialog.
                if (checkStoragePermission()) {
                    Boolean rateEnabled = (new AppSettings()).isRateEnabled(getApplicationContext());
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    int rated = defaultSharedPreferences.getInt(StringTable.get(159), 0);
                    new AppSettings().updateDownloadCount(PlayerActivity.this);
                    int downloadCounter = (new AppSettings()).getDownloadCount(PlayerActivity.this);
                    int rateAfter = (new AppSettings()).getRateAfter(PlayerActivity.this);

                    // The download starts when rating is off, when preference 159 is 1, or while
                    // the counter is below rateAfter. The counter is incremented before it is
                    // read, so with rateAfter 3 the first two taps download and later taps show
                    // the rate dialog instead.
                    if (!rateEnabled || rated == 1 || downloadCounter < rateAfter) {

                        startDownload();

                        new AdManager().showAd(PlayerActivity.this);
                    } else {
                        // Show dialog to RATE
                        showRateDialog();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancelling with interrupt means onPostExecute does not run, so no player is started
        // after destroy.
        if (loadStreamTask != null) loadStreamTask.cancel(true);
        if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
        releaseAndFinish();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes on the up button but still passes the item to super.
        if (item.getItemId() == android.R.id.home){
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        // The catch covers a null or released player, for example while LoadStreamTask is still
        // running.
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {

        }

        super.onPause();
    }

    public void pause(View view) {

        // Bound as a click handler; the catch covers taps before the player exists.
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {

        }
    }

    public void play(View view) {
        // start() is called only when not already playing. Before preparation finishes, the
        // exception is swallowed.
        try {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Steps back 5 seconds, clamped at 0: from position 3,200 ms, 3,200 - 5,000 is negative, so it
     * seeks to 0.
     */
    public void seekBackward(View view) {


        //get current song position
        int currentPosition = mediaPlayer.getCurrentPosition();

// check if seekBackward time is not below 0 sec
        if (currentPosition - 5000 >= 0) {
            // backward song
            mediaPlayer.seekTo(currentPosition - 5000);
        } else {
            // backward to starting position
            mediaPlayer.seekTo(0);
        }

    }

    /**
     * Steps forward 5 seconds, clamped at the duration: with duration 60,000 and position 57,000,
     * 62,000 is too far, so it seeks to 60,000.
     */
    public void seekForward(View view) {
        //get current song position
        int currentPosition = mediaPlayer.getCurrentPosition();
// check if seekForward time is lesser than song duration
        if (currentPosition + 5000 <= mediaPlayer.getDuration()) {
            // forward song
            mediaPlayer.seekTo(currentPosition + 5000);
        } else {
            // forward to end position
            mediaPlayer.seekTo(mediaPlayer.getDuration());
        }
    }

    /**
     * Resolves the stream URL in the background and then starts playback.
     */
    public class LoadStreamTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs two lookups off the main thread: first the rewritten audioUrl returns JSON
         * describing the media, then resolveUrl turns the built URL into the final one.
         */
        @Override
        protected Void doInBackground(Void... params) {

            String json = StringTable.get(173);


            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(10000, TimeUnit.MILLISECONDS);
                // Rewrites one table substring in audioUrl and trims it to get the metadata
                // address; audioUrl itself is not changed here.
                String urlString = audioUrl.replace(StringTable.get(174), StringTable.get(175)).trim();
                Request requestGet = new Request.Builder().url(urlString).build();

                Response response = client.newCall(requestGet).execute();

                json = response.body().string();

            } catch (Throwable x) {}
            // When the request threw, json still holds its table default and the parse below
            // decides the outcome.
            JSONObject mediaObject = null;

            try {
                mediaObject = new JSONObject(json);
                // Goes into the object under entry 176, then its array under 177, and takes index
                // 1, so the array needs at least two elements or a JSONException follows.
                mediaObject = mediaObject.getJSONObject(StringTable.get(176)).getJSONArray(StringTable.get(177)).getJSONObject(1);
                String resolveUrlPart = new AppSettings().getStreamUrlSuffix(PlayerActivity.this);
                // The base URL from the item is joined with a table separator and the suffix from
                // AppSettings.
                String streamUrl = mediaObject.getString(StringTable.get(178)) + StringTable.get(179) + resolveUrlPart;
                // If either parse or resolveUrl throws, the catch below leaves audioUrl as the
                // original intent URL.
                String resolved = resolveUrl(streamUrl);
                audioUrl = resolved;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {

            // Dismisses the dialog only if it is still showing, then plays whatever audioUrl
            // holds, resolved or not.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            startPlayback(audioUrl);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Shows the loading dialog built in onCreate; it cannot be cancelled, so it stays
            // until onPostExecute.
            progressDialog.show();
            super.onPreExecute();
        }
    }
}

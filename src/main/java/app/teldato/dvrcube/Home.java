/*
 * Runs the main screen of a camera viewer. It plays the camera's live stream over Wi-Fi through
 * the Player library, saves snapshots and recordings to external storage, and plots GPS fixes read
 * from the stream's subtitles on a Google Map. onResume rebuilds the Player and chooses the
 * connected or not-connected layout from the current Wi-Fi name. The play button opens the stream
 * and starts a one-second timer that redraws the map from latitude, longitude, speed and points,
 * which onSubtitleCallback fills on the main thread. Background tasks read the camera's firmware
 * version, compare it with the server's, and download a newer image on request, saving their
 * results in shared preferences.
 */
package app.teldato.dvrcube;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaActionSound;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.tonmind.player.Player;
import com.tonmind.player.mediautils.MediaUtils;
import com.tonmind.player.view.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Registers itself as the Player's media and play listener, but only onSubtitleCallback and
 * onPlayFailed do any work; the other callbacks are empty. Most state lives in package-visible
 * fields shared by the click handlers, the map timer and the async tasks.
 */
public class Home extends Activity implements Player.OnMediaCallback, Player.OnPlayListener {
    /**
     * Recreated on every onResume and destroyed in onPause, so handlers must always read this
     * field rather than keep an earlier instance; several click handlers null-check it before use.
     */
    private Player mPlayer = null;
    private VideoView mVideoView = null;
    /**
     * 0 while the bottom panel is shown, 1 while the map replaces it; only the stretch button
     * changes it.
     */
    private int stretchFlag = 0;
    /**
     * Portrait size of the video area, computed once in onCreate and applied again in
     * onConfigurationChanged when the screen returns to portrait.
     */
    int width = 0, height = 0;
    CountDownTimer recordTimer = null;
    /**
     * Elapsed recording time in seconds, advanced by recordTimer and reset to 0 when recording
     * stops.
     */
    int recordSeconds = 0;
    ProgressBar progress_bar;
    /**
     * Path of the last captured image or started recording; the stop button reads it to extract
     * GPS data from the clip just recorded.
     */
    String mPath = "";
    /**
     * 1 when the Wi-Fi name matched the camera markers at the last onResume, otherwise 0;
     * ShowInfoPopup picks its title from it.
     */
    int ConnectionStatus = 0;
    String ConnectedDeviceName = "";
    ProgressDialog pdlg;
    SharedPreferences sp;
    boolean ReceiverFlag = false;
    /**
     * Track of decoded GPS fixes. onSubtitleCallback appends to it on the main thread, UpdateMap
     * draws it as a polyline, and onPause empties it.
     */
    ArrayList<LatLng> points = new ArrayList<LatLng>();
    MapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * 0 until the first non-zero fix has moved the map camera with an animation; later fixes move
     * the camera without animation. onPause resets it to 0.
     */
    int mapCameraFlag = 0;
    /**
     * Latest fix in signed decimal degrees; a latitude of exactly 0 counts as no fix yet.
     */
    Double latitude = 0.0, longitude = 0.0;
    /**
     * Raw speed field from the last subtitle, scaled for display in UpdateMap.
     */
    float speed = 0;
    /**
     * Last polyline added to the map, kept so onPause can remove it.
     */
    Polyline polyline = null;
    /**
     * Drives UpdateMap once a second during playback; each play replaces it, and pause or onPause
     * cancels it.
     */
    Timer timer;
    TimerTask timerTask;
    TextView record_time;
    /**
     * Created in LocationTimer on the calling UI thread so the timer thread can post map updates
     * back to it.
     */
    Handler handler;
    /**
     * When true, the next connected onResume shows a blocking wait dialog once and clears the
     * flag. Being static, it is shared by every instance of this activity in the process.
     */
    static boolean FLAG_DELAY = false;
    String SSID = "";

    /**
     * Builds the layout, sizes the video area, registers the connectivity receiver (unregistered
     * in onDestroy), wires every button and may start a firmware update check. The Player itself
     * is created later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        sp = getSharedPreferences(CommonUtilities.SP, MODE_PRIVATE);
        mVideoView = findViewById(R.id.player_videoview);
        progress_bar = findViewById(R.id.progressBar1);
        record_time = findViewById(R.id.record_time);
        ViewGroup.LayoutParams lp = findViewById(R.id.video_view_layout)
                .getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = width * 9 / 16; // video height follows the screen width at 16:9
        // Example: a width of 1080 pixels gives 1080 * 9 / 16 = 607 after integer truncation. The
        // values are written into the existing LayoutParams object in place.
        lp.width = width;
        lp.height = height;

        // Connectivity changes re-run onResume through mWifiConnected, so joining or leaving the
        // camera's network switches the layout without restarting the activity.
        registerReceiver(mWifiConnected, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

        // A countdown of Long.MAX_VALUE milliseconds never finishes in practice, so it acts as an
        // open-ended one-second ticker. This is why onFinish has nothing to do.
        recordTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {

            public void onTick(long millisUntilFinished) {

                // Formats the elapsed seconds as h:mm:ss. For example, 3725 seconds gives m = 62,
                // hr = 1, then m = 2 and s % 60 = 5, shown as 1:02:05.
                recordSeconds++;
                long s = recordSeconds;
                int m = (int) (s / 60);
                int hr = m / 60;
                m = m % 60;

                record_time.setText(String.format("%d:%02d:%02d", hr, m, s % 60));
            }

            public void onFinish() {

            }
        };

        findViewById(R.id.play).setOnClickListener(
                new android.view.View.OnClickListener() {

                    public void onClick(View v) {

                        // Hides the play button and the overlay and shows the spinner. The spinner
                        // stays until the first frame arrives and onSurfaceTextureUpdated hides
                        // it.
                        findViewById(R.id.play).setVisibility(View.GONE);
                        findViewById(R.id.car_backimage).setVisibility(View.GONE);
                        progress_bar.setVisibility(View.VISIBLE);
                        play();
                    }
                });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // While playing, a tap shows the pause button for 3000 ms. Returning true consumes
                // the touch in every case.
                if (mPlayer.isPlaying()) {
                    findViewById(R.id.pause).setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {

                        public void run() {
                            findViewById(R.id.pause).setVisibility(View.GONE);
                        }
                    }, 3000);

                }
                return true;
            }
        });

        findViewById(R.id.pause).setOnClickListener(
                new android.view.View.OnClickListener() {

                    public void onClick(View v) {

                        // Pausing also cancels the map timer, so the map stops refreshing. The
                        // play button then resumes through play(), which reuses the stream that is
                        // already open.
                        mPlayer.pause();
                        findViewById(R.id.pause).setVisibility(View.GONE);
                        findViewById(R.id.play).setVisibility(View.VISIBLE);
                        if (timer != null)
                            timer.cancel();
                    }
                });

        findViewById(R.id.capture_image).setOnClickListener(
                new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        // A capture is made only when a player exists and is playing; otherwise a
                        // not-playing toast is shown.
                        if (!(mPlayer == null)) {
                            if (mPlayer.isPlaying()) {
                                if (mPlayer != null) {
                                    // The timestamp pattern gives names of the form
                                    // TeldaTo_yyyyMMdd_HH_mm_ss.jpg. These are unique only to the
                                    // second, so two captures within one second share a path.
                                    SimpleDateFormat sdf = new SimpleDateFormat(
                                            "yyyyMMdd_HH_mm_ss");
                                    String currentTimeStamp = sdf
                                            .format(new Date());
                                    File myDirectory = new File(
                                            Environment
                                                    .getExternalStorageDirectory()
                                                    + File.separator
                                                    + "TeldaTo/Images");
                                    // Creates the image folder on first use if it is missing.
                                    if (!myDirectory.exists()
                                            && !myDirectory.isDirectory()) {
                                        myDirectory.mkdirs();
                                    }
                                    mPath = Environment
                                            .getExternalStorageDirectory()
                                            .toString()
                                            + "/TeldaTo/Images/TeldaTo_"
                                            + currentTimeStamp + ".jpg";

                                    // Writes the current frame to mPath through the player. The
                                    // shutter sound and toast follow without checking the result
                                    // of this call.
                                    mPlayer.captureInStream(mPath);

                                    MediaActionSound sound = new MediaActionSound();
                                    sound.play(MediaActionSound.SHUTTER_CLICK);

                                    Toast.makeText(
                                            getApplicationContext(),
                                            getResources().getString(
                                                    R.string.image_captured),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        getResources().getString(
                                                R.string.not_playing),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getResources().getString(R.string.not_playing),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        // The album button and the gallery button both open MyAlbum.
        findViewById(R.id.my_album).setOnClickListener(
                new android.view.View.OnClickListener() {

                    public void onClick(View v) {
                        startActivity(new Intent(getApplicationContext(),
                                MyAlbum.class));
                    }
                });
        findViewById(R.id.view_gallery).setOnClickListener(
                new android.view.View.OnClickListener() {

                    public void onClick(View v) {
                        startActivity(new Intent(getApplicationContext(),
                                MyAlbum.class));
                    }
                });

        findViewById(R.id.connect).setOnClickListener(
                new android.view.View.OnClickListener() {

                    public void onClick(View v) {
                        startActivity(new Intent(getApplicationContext(),
                                DeviceList.class));
                    }
                });

        findViewById(R.id.record_video).setOnClickListener(
                new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        // Recording requires a playing stream. Starting it shows the elapsed-time
                        // label, starts recordTimer, writes the stream to a timestamped .mp4 under
                        // TeldaTo/videos and replaces the record button with the stop button.
                        if (!(mPlayer == null)) {
                            if (mPlayer.isPlaying()) {
                                File myDirectory = new File(
                                        Environment
                                                .getExternalStorageDirectory()
                                                + File.separator
                                                + "TeldaTo/videos");
                                if (!myDirectory.exists()
                                        && !myDirectory.isDirectory()) {
                                    myDirectory.mkdirs();
                                }
                                MediaActionSound sound = new MediaActionSound();
                                sound.play(MediaActionSound.START_VIDEO_RECORDING);

                                record_time.setVisibility(View.VISIBLE);
                                // recordSeconds is not reset here; it is zeroed when recording
                                // stops, which is why each new recording starts counting from
                                // zero.
                                recordTimer.start();

                                SimpleDateFormat sdf = new SimpleDateFormat(
                                        "yyyyMMdd_HH_mm_ss");
                                String currentTimeStamp = sdf
                                        .format(new Date());

                                mPath = Environment
                                        .getExternalStorageDirectory()
                                        .toString()
                                        + "/TeldaTo/videos/TeldaTo_"
                                        + currentTimeStamp + ".mp4";
                                mPlayer.startRecordFromStream(mPath);
                                Toast.makeText(
                                        getApplicationContext(),
                                        getResources().getString(
                                                R.string.recording_start),
                                        Toast.LENGTH_SHORT).show();

                                findViewById(R.id.record_video).setVisibility(
                                        View.GONE);
                                findViewById(R.id.stop_video).setVisibility(
                                        View.VISIBLE);
                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        getResources().getString(
                                                R.string.not_playing),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getResources().getString(R.string.not_playing),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        findViewById(R.id.stop_video).setOnClickListener(
                new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        if (!(mPlayer == null)) {
                            // Stopping is accepted only while the stream is still playing. It
                            // undoes the start steps, then extracts the GPS track of the clip at
                            // mPath.
                            if (mPlayer.isPlaying()) {
                                MediaActionSound sound = new MediaActionSound();
                                sound.play(MediaActionSound.STOP_VIDEO_RECORDING);

                                record_time.setVisibility(View.INVISIBLE);
                                recordTimer.cancel();
                                // Zeroing here lets the next recording start from 0:00:00.
                                recordSeconds = 0;

                                mPlayer.stopRecordFromStream();

                                File myDirectory = new File(
                                        Environment
                                                .getExternalStorageDirectory()
                                                + File.separator
                                                + "TeldaTo/GPS");
                                if (!myDirectory.exists()
                                        && !myDirectory.isDirectory()) {
                                    myDirectory.mkdirs();
                                }
                                // Extracts GPS data embedded in the clip at mPath into a file
                                // under TeldaTo/GPS. The output path is the same for every
                                // recording.
                                MediaUtils.readVideoGPSFromC1AVI(
                                        mPath,
                                        Environment
                                                .getExternalStorageDirectory()
                                                .toString()
                                                + "/TeldaTo/GPS/C1GPS.gps");
                                Toast.makeText(
                                        getApplicationContext(),
                                        getResources().getString(
                                                R.string.recording_finished),
                                        Toast.LENGTH_SHORT).show();
                                findViewById(R.id.record_video).setVisibility(
                                        View.VISIBLE);
                                findViewById(R.id.stop_video).setVisibility(
                                        View.GONE);
                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        getResources().getString(
                                                R.string.not_playing),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getResources().getString(R.string.not_playing),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        findViewById(R.id.setting).setOnClickListener(
                new android.view.View.OnClickListener() {

                    public void onClick(View v) {
                        startActivity(new Intent(getApplicationContext(),
                                Settings.class));
                    }
                });

        findViewById(R.id.info_image).setOnClickListener(
                new android.view.View.OnClickListener() {

                    public void onClick(View v) {
                        ShowInfoPopup();
                    }
                });

        findViewById(R.id.tf_card).setOnClickListener(
                new android.view.View.OnClickListener() {

                    public void onClick(View v) {
                        startActivity(new Intent(getApplicationContext(),
                                TfCard.class));
                    }
                });

        findViewById(R.id.hide_map).setOnClickListener(
                new android.view.View.OnClickListener() {

                    public void onClick(View v) {
                        // Shows the bottom panel and hides the map without changing stretchFlag.
                        findViewById(R.id.bottom).setVisibility(View.VISIBLE);
                        findViewById(R.id.map_layout).setVisibility(View.GONE);
                        mapFragment.getView().setVisibility(View.GONE);
                    }
                });

        findViewById(R.id.stretch).setOnClickListener(
                new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        // Switches between the bottom panel and the map according to stretchFlag.
                        // The map fragment's own view is hidden or shown together with its
                        // container layout.
                        if (stretchFlag == 0) {
                            findViewById(R.id.bottom).setVisibility(View.GONE);
                            findViewById(R.id.map_layout).setVisibility(
                                    View.VISIBLE);
                            mapFragment.getView().setVisibility(View.VISIBLE);
                            stretchFlag = 1;
                        } else {
                            findViewById(R.id.bottom)
                                    .setVisibility(View.VISIBLE);
                            findViewById(R.id.map_layout).setVisibility(
                                    View.GONE);
                            mapFragment.getView().setVisibility(View.GONE);
                            stretchFlag = 0;
                        }
                    }
                });

        mVideoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            // Called for each new frame. The first call hides the spinner, the play button and the
            // overlay; later calls hide the same views again, which has no further effect.
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                progress_bar.setVisibility(View.GONE);
                findViewById(R.id.play).setVisibility(View.GONE);
                findViewById(R.id.car_backimage).setVisibility(View.GONE);
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                                    int width, int height) {
            }

            public void onSurfaceTextureAvailable(SurfaceTexture surface,
                                                  int width, int height) {
            }

            // Returning false tells TextureView not to release the texture itself.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }
        });

        // An update check runs only when the camera's firmware version has been stored and the
        // file named by downloaded_firmware_file (xyz.bin when none is recorded) is absent from
        // TeldaTo/Firmware. A downloaded image therefore suppresses further checks.
        String ver = sp.getString("firmware_version", "");
        String DownloadedFileName = sp.getString("downloaded_firmware_file",
                "xyz.bin");

        String firmwarePath = Environment.getExternalStorageDirectory().toString()
                + "/TeldaTo/Firmware/" + DownloadedFileName;
        File firmwareFile = new File(firmwarePath);

        Log.d("mPath", ">>" + firmwarePath);
        if (!ver.equals("") && !firmwareFile.exists()) {
            new CheckUpdateAvailable().execute(CommonUtilities.FIRMWARE_URL,
                    ver);
        }
        // Map setup errors are logged and ignored here, which can leave the map uninitialized.
        try {
            initializeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Checks the firmware server for a newer version than the camera's
    class CheckUpdateAvailable extends AsyncTask<String, String, String> {
        /**
         * Camera firmware version parsed from the second argument. It must be a plain integer
         * string, or parseInt throws in doInBackground.
         */
        int currentVersion = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... uri) {
            Log.d("URL", uri[0].replaceAll(" ", "%20"));
            // uri[0] is the URL to fetch and uri[1] is the stored firmware_version.
            currentVersion = Integer.parseInt(uri[1]);
            return new HttpManager().makeHttpRequest(uri[0],
                    "GET", CommonUtilities.HTTP_TIMEOUT);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("vsersion ", currentVersion + "==" + result);
            try {
                // Expects a JSON object containing a firmware object with a version string. Dots
                // are stripped before comparing, so server version 1.2.3 becomes 123. With a
                // current version of 122 the download popup appears; with 123 or more it does not.
                JSONObject reader = new JSONObject(result).getJSONObject("firmware");
                String version = reader.getString("version");

                String versionDigits = version.trim().replaceAll("\\.", "");
                Log.d("vsersion ", "A" + versionDigits + "A");

                int newVersionCode = Integer.parseInt(versionDigits);

                if (currentVersion < newVersionCode) {
                    ShowFirmwareDownloadPopup(version);
                }
                Log.d("Response", ">>" + version);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does the setup once; later calls do nothing while googleMap is set. The map starts hidden,
     * and only the stretch button shows it.
     */
    private void initializeMap() {
        if (googleMap == null) {
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(
                    R.id.map);
            googleMap = mapFragment.getMap();
            mapFragment.getView().setVisibility(View.GONE);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setRotateGesturesEnabled(true);
            googleMap.getUiSettings().setTiltGesturesEnabled(true);
        }
    }

    /**
     * Builds a fresh Player on every resume because onPause destroys the previous one. The destroy
     * call here also handles resumes triggered by mWifiConnected while the old player is still
     * running.
     */
    protected void onResume() {
        super.onResume();
        if (mPlayer != null)
            mPlayer.destroy();
        mPlayer = new Player(Home.this, mVideoView, "XplorePlayer");
        mPlayer.setVolume(100);
        mPlayer.setDecodeMode(1);

        mPlayer.enableAdjustPts(true);
        mPlayer.enableDispatch(false);
        mPlayer.enableDenoise(true);

        mPlayer.setOnMediaCallback(Home.this);
        mPlayer.setOnPlayListener(Home.this);

        Log.d("OnResume", "Called");
        ConnectedDeviceName = new CommonUtilities()
                .getWifiName(getApplicationContext());
        Log.d("ConnectedDeviceName", ">>" + ConnectedDeviceName);

        // A Wi-Fi name containing either camera marker string counts as connected. That case shows
        // the video area with its play button, shows the bottom panel, hides the map and sets
        // ConnectionStatus to 1.
        if (ConnectedDeviceName != null
                && (ConnectedDeviceName.contains("XPLORE") || ConnectedDeviceName
                .contains("teldato"))) {
            findViewById(R.id.car_backimage).setVisibility(View.VISIBLE);
            findViewById(R.id.not_connected_layout).setVisibility(View.GONE);
            findViewById(R.id.video_view_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.play).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom).setVisibility(View.VISIBLE);
            findViewById(R.id.map_layout).setVisibility(View.GONE);
            mapFragment.getView().setVisibility(View.GONE);
            ConnectionStatus = 1;

            // When the stored camera version differs from the last downloaded version (default
            // "0"), the device info is fetched again to refresh firmware_version.
            String ver = sp.getString("firmware_version", "");
            String downloadedVersion = sp.getString("downloaded_version", "0");

            Log.d("vsersion", ver + " == " + downloadedVersion);
            if (!ver.equals(downloadedVersion)) {
                new GetDeviceSetting().execute();
            }

            // The wait dialog stays 4000 ms on one device brand and 0 ms on all others; with 0,
            // the posted cancel runs on the next pass of the main loop.
            int delay = 0;

            if (Build.BRAND.equals("samsung")) {
                delay = 4000;
            }

            if (FLAG_DELAY) {
                pdlg = new ProgressDialog(Home.this);
                pdlg.setCancelable(false);
                pdlg.setMessage("Please wait");
                pdlg.show();
                FLAG_DELAY = false;
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        pdlg.cancel();
                    }

                }, delay);
            }

        } else {
            // Not connected: the video area and bottom panel are hidden, and the not-connected
            // panel is shown instead.
            findViewById(R.id.not_connected_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.video_view_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom).setVisibility(View.GONE);
            ConnectionStatus = 0;
        }

    }

    /**
     * Releases the player and resets all map and GPS state, so the next play starts a new track
     * with an animated first camera move. Errors, such as a player that was never created, are
     * swallowed so that super.onPause still runs.
     */
    protected void onPause() {
        try {
            mPlayer.destroy();
            findViewById(R.id.play).setVisibility(View.VISIBLE);
            if (googleMap != null)
                googleMap.clear();
            findViewById(R.id.speed_layout).setVisibility(View.GONE);
            if (!(polyline == null))
                polyline.remove();
            points.clear();
            if (timer != null)
                timer.cancel();
            mapCameraFlag = 0;
            latitude = 0.0;
            longitude = 0.0;
            speed = 0;
        } catch (Exception e) {
        }
        super.onPause();
    }

    /**
     * Unregisters the receiver registered in onCreate and disconnects the device from its current
     * Wi-Fi network.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (mWifiConnected != null)
            this.unregisterReceiver(mWifiConnected);

        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE);
        wifiManager.disconnect();
    }

    /**
     * Starts the map refresh, then opens the stream off the UI thread. An already open stream is
     * resumed; otherwise CommonUtilities.mPath is opened and started, and a negative openFile
     * result is reported through VideoFailed.
     */
    private void play() {
        try {
            LocationTimer();
            AsyncTask.execute(new Runnable() {
                public void run() {
                    if (mPlayer.isCurrentOpenFile()) {
                        mPlayer.play();
                    } else {
                        int ret = mPlayer.openFile(CommonUtilities.mPath);
                        if (ret >= 0) {
                            mPlayer.start();
                        } else {
                            VideoFailed();
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.d("Exception", ">>" + e.toString());
        }
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so each call cancels the old timer
     * and builds a new one. The task fires immediately and then every 1000 ms on the timer thread.
     * It posts UpdateMap to the handler created here, which needs the calling thread to have a
     * Looper.
     */
    public void LocationTimer() {
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Any exception from UpdateMap, for example before the map exists, is
                            // dropped so it does not propagate out of the posted runnable on the
                            // main thread.
                            UpdateMap();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };

        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Refreshes the speed labels first, even without a fix. A raw speed of 10 shows as 18.52 kph
     * (10 * 1.852) and 11.51 mph (18.52 * 0.621371), with at most two decimals. It then redraws
     * the whole map: clear removes the previous marker and polyline, then one marker and one
     * polyline are added again.
     */
    public void UpdateMap() {

        ((TextView) findViewById(R.id.speed_kmph)).setText(new DecimalFormat(
                "##.##").format(speed * 1.852) + " kph");
        ((TextView) findViewById(R.id.speed_mph)).setText(new DecimalFormat(
                "##.##").format(speed * 1.852 * 0.621371) + " mph");

        googleMap.clear();
        Log.d("latitude", ">>" + latitude);
        // Three cases. The first fix animates the camera to zoom 19 and shows the speed panel. No
        // fix (latitude 0) hides the panel and returns before anything is drawn. Any later fix
        // moves the camera at once.
        if (mapCameraFlag == 0 && latitude != 0) {
            findViewById(R.id.speed_layout).setVisibility(View.VISIBLE);
            mapCameraFlag = 1;
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude)).zoom(19).build();
            googleMap.animateCamera(CameraUpdateFactory
                    .newCameraPosition(cameraPosition));
        } else if (latitude == 0) {
            findViewById(R.id.speed_layout).setVisibility(View.GONE);
            return;
        } else {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude)).zoom(19).build();
            googleMap.moveCamera(CameraUpdateFactory
                    .newCameraPosition(cameraPosition));
        }
        MarkerOptions markerOption = new MarkerOptions()
                .position(new LatLng(latitude, longitude)).title("My Location");
        markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker));
        googleMap.addMarker(markerOption);
        // The polyline covers every point since the session started: the list grows by one per
        // subtitle fix until onPause clears it. The line is blue and 6 pixels wide.
        PolylineOptions lineOptions = new PolylineOptions();
        lineOptions.addAll(points);
        lineOptions.width(6);
        lineOptions.color(Color.BLUE);
        if (!(lineOptions == null)) {
            polyline = googleMap.addPolyline(lineOptions);
        }
    }

    /**
     * Raw video and audio callbacks are left empty.
     */
    public void onYuvVideoCallback(byte[] y, byte[] u, byte[] v, int w,
                                   int h) {

    }

    public void onAudioCallback(byte[] bytes) {

    }

    /**
     * The subtitle is a comma-separated record read by index: 3 latitude, 4 hemisphere letter, 5
     * longitude, 6 hemisphere letter, 7 speed. Parsing is posted to the main looper, so points,
     * latitude and longitude change only on the thread where UpdateMap reads them.
     */
    public void onSubtitleCallback(int duration, final String subtitle) {
        if (!(subtitle == null) && !(subtitle.equals(""))) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        Log.d("subtitle  = ", "" + subtitle);
                        String subData[] = subtitle.split(",");
                        String strlatitude = subData[3];
                        String strlongitude = subData[5];
                        // Records with empty coordinate fields are skipped and the last fix stays
                        // in place. Short or malformed records throw, and the catch drops them
                        // silently.
                        if (!strlatitude.equals("") && !strlongitude.equals("")) {
                            Log.d("latitude  = ",
                                    ""
                                            + (Double.parseDouble(subData[3]) / 100));
                            Log.d("longitude  = ",
                                    ""
                                            + (Double.parseDouble(subData[5]) / 100));
                            Log.d("speed  = ", "" + subData[7]);
                            speed = Float.parseFloat(subData[7]);

                            // degrees and minutes (ddmm.mmmm) to decimal degrees
                            double lat = Double.parseDouble(subData[3]);

                            // (int) lat / 100 casts before dividing. For 4807.038: deg = 4800,
                            // mins = 7.038 / 60 = 0.1173, and lat = 48 + 0.1173 = 48.1173. An S in
                            // field 4 makes it -48.1173.
                            int deg = ((int) lat / 100) * 100;
                            double mins = (lat - deg) / 60;
                            lat = ((deg / 100) + mins);
                            if (subData[4].equals("S"))
                                lat = -lat;

                            double lon = Double.parseDouble(subData[5]);
                            // Longitude follows the same steps: 1131.000 gives deg = 1100, mins =
                            // 31 / 60 = 0.5167 and lon = 11.5167. A W in field 6 negates it.
                            deg = ((int) lon / 100) * 100;
                            mins = (lon - deg) / 60;
                            lon = ((deg / 100) + mins);
                            if (subData[6].equals("W"))
                                lon = -lon;
                            points.add(new LatLng(lat, lon));
                            Log.d("latti  = ", "" + lat);
                            latitude = lat;
                            Log.d("latitude  = ", "" + latitude);
                            longitude = lon;
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Runs only when the activity declares that it handles orientation changes itself. Landscape
     * gives the video the whole window and hides both panels; portrait shows the panels again and
     * applies the 16:9 size from onCreate.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.top_panel).setVisibility(View.GONE);
            findViewById(R.id.bottom).setVisibility(View.GONE);

            findViewById(R.id.video_view_layout).setLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            findViewById(R.id.top_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom).setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams lp = findViewById(R.id.video_view_layout)
                    .getLayoutParams();

            lp.width = width;
            lp.height = height;

        }
    }

    /**
     * The title reflects ConnectionStatus from the last onResume, and the device name appears only
     * when connected. The positive button opens DeviceList; the negative button only closes the
     * dialog.
     */
    public void ShowInfoPopup() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        if (ConnectionStatus == 0) {
            builderSingle.setTitle(getResources().getString(
                    R.string.camera_not_connected));
        } else {
            builderSingle.setTitle(getResources().getString(
                    R.string.camera_connected));
            builderSingle.setMessage(ConnectedDeviceName);
        }
        builderSingle.setNegativeButton(
                getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builderSingle.setPositiveButton(
                getResources().getString(R.string.device_manager),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(getApplicationContext(),
                                DeviceList.class));
                    }
                });
        builderSingle.show();
    }

    /**
     * Runs on every connectivity broadcast and calls onResume to rebuild the player and choose the
     * layout again; when the active network is Wi-Fi, onResume runs a second time. The stored SSID
     * preference is copied into the SSID field.
     */
    public final BroadcastReceiver mWifiConnected = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetInfo = connectivityManager
                    .getActiveNetworkInfo();
            NetworkInfo info = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            SSID = sp.getString("SSID", "");
            Log.d("networkInfo", "" + info.getType());
            Log.d("networkInfo", "" + info.getExtraInfo());
            onResume();
            if (!(activeNetInfo == null)
                    && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                onResume();
            } else {
                if (!(ConnectedDeviceName == null)
                        && ((ConnectedDeviceName.contains("XPLORE") || ConnectedDeviceName
                        .contains("teldato")))) {
                    Log.d("mWifiConnected", "Wifi not Connected!");
                }
            }
        }
    };

    /**
     * Joins a WPA/WPA2 pre-shared-key network on a background thread. The config allows TKIP and
     * CCMP ciphers with the RSN and WPA protocols. Wi-Fi is then enabled, the current network
     * dropped, the new network added and enabled with all others disabled, and a reconnect
     * requested. The SSID is quoted only below Lollipop, while the key is always quoted; a null
     * password becomes the text null.
     */
    static void Connect(final Context context, final String SSID, final String PASSWORD) {
        AsyncTask.execute(new Runnable() {
            public void run() {

                WifiConfiguration wifiConfig = new WifiConfiguration();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    wifiConfig.SSID = SSID;
                } else {
                    wifiConfig.SSID = String.format("\"%s\"", SSID);
                }
                wifiConfig.preSharedKey = String.format("\"%s\"", PASSWORD + "");
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfig.status = WifiConfiguration.Status.ENABLED;

                wifiConfig.allowedGroupCiphers
                        .set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfig.allowedGroupCiphers
                        .set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedKeyManagement
                        .set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfig.allowedPairwiseCiphers
                        .set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedPairwiseCiphers
                        .set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                        .getSystemService(WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
                wifiManager.disconnect();
                int netId = wifiManager.addNetwork(wifiConfig);
                wifiManager.enableNetwork(netId, true);
                wifiManager.reconnect();
            }
        });
    }

    public void onPlay(long currentPos, long totalLen) {

    }

    public void onBeginPlay() {

    }

    public void onEndPlay() {

    }

    /**
     * Playback failures reported by the player and failed openFile calls both end in VideoFailed.
     */
    public void onPlayFailed() {
        VideoFailed();
    }

    /**
     * May be called from a background thread, so the UI reset runs through runOnUiThread. It shows
     * the play button and overlay again so the user can retry.
     */
    public void VideoFailed() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.video_play_failed),
                        Toast.LENGTH_SHORT).show();
                progress_bar.setVisibility(View.GONE);
                findViewById(R.id.play).setVisibility(View.VISIBLE);
                findViewById(R.id.car_backimage).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fetches the camera's info page at CommonUtilities.mPathInfo and stores its DEVINFO VERSION
     * value as firmware_version. onCreate and onResume read that value to decide on update checks.
     */
    class GetDeviceSetting extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg) {
            String mPathInfo = CommonUtilities.mPathInfo;
            Log.d("URL", mPathInfo.replaceAll(" ", "%20"));
            return new HttpManager().makeHttpRequest(
                    mPathInfo, "GET", CommonUtilities.DEVICE_TIMEOUT);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                XMLParser parser = new XMLParser();
                // Removes every character outside printable ASCII 0x20 to 0x7e, including line
                // breaks, before parsing. Any exception is swallowed, leaving the stored version
                // unchanged.
                Document doc = parser.getDomElement(result.replaceAll("[^\\x20-\\x7e]", ""));
                Element c = (Element) doc.getElementsByTagName("DEVINFO")
                        .item(0);
                String ver = parser.getValue(c, "VERSION");
                Log.d("version", "" + ver);

                SharedPreferences.Editor editor = sp.edit();
                // Prefixing with an empty string turns a null version into the text null.
                editor.putString("firmware_version", "" + ver);
                editor.commit();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Yes starts DownloadTask with two arguments. The first is a URL built from
     * FIRMWARE_URL_DOWNLOAD, a fixed file-name prefix, the server version string (dots included)
     * and a .bin suffix; the second is the version itself. No only closes the dialog.
     */
    public void ShowFirmwareDownloadPopup(final String ver) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(getResources()
                .getString(R.string.confirmation));
        builderSingle.setMessage(getResources().getString(
                R.string.msg_new_firmware_available));
        builderSingle.setNegativeButton(getResources()
                .getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new DownloadTask().execute(
                                CommonUtilities.FIRMWARE_URL_DOWNLOAD
                                        + "Sekurus-Firmware-V" + ver
                                        + ".bin", ver);
                        dialog.dismiss();
                    }
                });
        builderSingle.show();
    }

    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private PowerManager.WakeLock mWakeLock;
        ProgressDialog mProgressDialog = new ProgressDialog(Home.this);
        /**
         * Dotless version and saved file name, filled in doInBackground and stored in preferences
         * only on success.
         */
        String DownloadedVersion = "";
        String DownloadedFileName = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            mProgressDialog.setMessage("Downloading...");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(true);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        /**
         * Returns null on success and an error text otherwise; onPostExecute depends on this. The
         * file is saved under TeldaTo/Firmware, named after the text following the URL's last
         * slash, so downloading the same version twice overwrites the earlier file.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                Log.d("URL", "" + sUrl[0]);
                URL url = new URL(sUrl[0]);
                DownloadedVersion = sUrl[1];
                // For example, 1.2.3 becomes 123, the same dotless form that CheckUpdateAvailable
                // compares.
                DownloadedVersion = DownloadedVersion.trim().replaceAll("\\.",
                        "");

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Any status other than 200 stops the task before a file is created and returns a
                // message such as Server returned HTTP 404 Not Found.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP "
                            + connection.getResponseCode() + " "
                            + connection.getResponseMessage();
                }

                // Get the length of file is about to download
                int fileLength = connection.getContentLength();
                Log.d("size", " " + fileLength);
                File myDirectory = new File(Environment
                        .getExternalStorageDirectory()
                        + File.separator
                        + "TeldaTo/Firmware");
                if (!myDirectory.exists() && !myDirectory.isDirectory()) {
                    myDirectory.mkdirs();
                }
                String filename = sUrl[0].split("/")[sUrl[0].split("/").length - 1];
                String firmwarePath = Environment.getExternalStorageDirectory()
                        .toString() + "/TeldaTo/Firmware/" + filename;
                DownloadedFileName = filename;
                input = connection.getInputStream();
                output = new FileOutputStream(firmwarePath);

                // Copies in 4096-byte chunks. Progress uses long arithmetic so large files do not
                // overflow: 1,048,576 of 4,194,304 bytes gives 25. When getContentLength returns
                // -1 (length unknown), no progress is published and the dialog stays
                // indeterminate.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // An exception becomes the returned error text; the finally block still closes
                // both streams and the connection.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            // The bar's range is fixed at 100 to match the percentages computed in doInBackground.
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Releases the wake lock and closes the dialog in every outcome that reaches here,
            // then saves downloaded_version and downloaded_firmware_file only on success. onCreate
            // skips further update checks while that file exists, and onResume compares the saved
            // version with firmware_version.
            mWakeLock.release();
            mProgressDialog.dismiss();
            if (result != null) {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.firmware_downloaded_fialed),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.firmware_downloaded),
                        Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("downloaded_version", ""
                        + DownloadedVersion);
                editor.putString("downloaded_firmware_file", ""
                        + DownloadedFileName);
                editor.commit();
            }
        }
    }
}

/*
 * Plays one clip from a shared list, either streamed from the device over RTSP or opened from
 * local storage when it was already downloaded, and draws the clip's GPS track on a Google Map
 * beside the video. Callers fill the static lists and path prefixes, then start the activity with
 * a "position" extra. onCreate reads that entry, onResume builds both players and picks one, and
 * playback starts on a background thread once the texture becomes available. The first rendered
 * frame reads the duration and starts a one-second timer whose ticks, posted to the main thread,
 * take GPS records from a local track file or from subtitle callbacks and redraw the marker,
 * polyline and speed. Forward and backward step through the list with wrap-around, and other
 * buttons capture stills, record the stream, hand the clip to DownloadManager or delete it over
 * FTP.
 */
package app.teldato.dvrcube;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaActionSound;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.net.ftp.FTP;

/**
 * Implements the player's media and play callbacks and the seek bar listener itself, so both
 * players built here report to this one activity.
 */
public class VideoPlayerFTP extends Activity implements Player.OnMediaCallback, Player.OnPlayListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * Dialog ids for showDialog and dismissDialog: 0 builds the spinner shown while deleting, 1
     * the horizontal bar shown while downloading.
     */
    public static final int progress_bar_type = 0;
    public static final int progress_bar_type1 = 1;
    /**
     * Parallel lists indexed by position: filePath holds clip names, fileSizeList their sizes in
     * bytes as strings, bitmaps their thumbnails. They are static, so they must be filled before
     * this activity starts.
     */
    static ArrayList<String> filePath = new ArrayList<String>();
    static ArrayList<String> fileSizeList = new ArrayList<String>();
    /**
     * Names of clips already stored locally. Membership here picks the local player, the local
     * file and GPS paths, and which buttons are shown.
     */
    static ArrayList<String> fileListDownloaded = new ArrayList<String>();
    static ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    /**
     * Prefix joined with a clip name to form its stream address. PATH_DIRECTORY is the remote
     * folder joined with the name for FTP retrieval and deletion, and it is passed on to
     * DownloadManager.
     */
    static String PATH_RTSP = "";
    static String PATH_DIRECTORY = "";
    TextView current_time;
    private FtpConnection ftpConn;
    private GoogleMap googleMap;
    Handler handler;
    MapFragment mapFragment;
    SeekBar seekBar;
    Timer timer;
    TimerTask timerTask;
    TextView total_time;
    TextView video_name;
    /**
     * Index into the static lists of the clip now shown. mpath holds the same entry's name, and
     * each handler that changes position updates both.
     */
    int position = 0;
    /**
     * mPlayer refers to whichever of the two players below the current clip uses, and the handlers
     * and callbacks act only through it. It stays null until the first onResume.
     */
    private Player mPlayer = null;
    private Player mPlayer_local = null;
    private Player mPlayer_RTSP = null;
    private VideoView mVideoView = null;
    /**
     * Portrait size of the video area, saved in onCreate so a return from landscape can restore
     * it.
     */
    int width = 0;
    int height = 0;
    private int stretchFlag = 0;
    /**
     * Playback position and clip length in whole seconds. The seek bar uses the same unit, so its
     * max is total and its progress becomes milliseconds by multiplying by 1000.
     */
    int currentPosition = 0;
    int total = 0;
    String mpath = "";
    int IsFirstTime = 0;
    /**
     * True while an FTP session opened by a download or delete task is live. A task that finds it
     * set skips connecting, and each task's onPostExecute disconnects and clears it.
     */
    boolean running = false;
    CountDownTimer recordTimer = null;
    int recordSeconds = 0;
    String GPSData = "";
    /**
     * One entry per GPS record of a local clip, filled by ReadFile. points collects the decoded
     * positions that UpdateMap draws as the track.
     */
    String[] GpsDataArray = new String[0];
    ArrayList<LatLng> points = new ArrayList<LatLng>();
    /**
     * Window of records for the current second: startIndex is the first record used on the last
     * tick and EndIndex is one past its end. UpdateUI sets startIndex to -1 so the first window at
     * second 0 is never taken for a repeat.
     */
    int startIndex = 0;
    int EndIndex = 15;
    /**
     * 0 until the map first centres on a fix. After that, later fixes move the camera without
     * animation.
     */
    int mapCameraFlag = 0;
    private ProgressDialog pDialog;
    TextView record_time;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player_ftp);
        mVideoView = findViewById(R.id.player_videoview);
        seekBar = findViewById(R.id.seekBar);
        current_time = findViewById(R.id.current_time);
        total_time = findViewById(R.id.total_time);
        video_name = findViewById(R.id.video_name);
        progressBar = findViewById(R.id.progressBar);
        record_time = findViewById(R.id.record_time);
        seekBar.setOnSeekBarChangeListener(this);

        // Ticks once a second while recording; recordSeconds holds the elapsed seconds
        recordTimer = new CountDownTimer(Long.MAX_VALUE, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
                recordSeconds++;
                long seconds = recordSeconds;
                int minutes = (int) (seconds / 60);
                int hours = minutes / 60;
                minutes = minutes % 60;
                record_time.setText(String.format("%d:%02d:%02d", hours, minutes, seconds % 60));
            }

            public void onFinish()
            {
            }
        };
        ftpConn = new FtpConnection(VideoPlayerFTP.this);
        // The caller must pass a valid index into filePath; 0 is used when the extra is missing.
        position = getIntent().getIntExtra("position", 0);
        mpath = filePath.get(position);
        // This runs before onResume has built the map, so googleMap is still null here and only
        // the button states and per-file fields take effect.
        UpdateUI();
        ViewGroup.LayoutParams lp = findViewById(R.id.video_view_layout).getLayoutParams();
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        lp.width = width = dm.widthPixels;
        // The video area fills the screen width at a 16:9 ratio. A 1080-pixel-wide screen gives
        // 1080 * 9 / 16 = 607 after integer division.
        lp.height = height = dm.widthPixels * 9 / 16;
        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                ShowDeletePopup();
            }
        });
        findViewById(R.id.download).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // The shown clip alone becomes DownloadManager's queue. Its three static lists are
                // cleared and given this clip's name, thumbnail and size, and this activity
                // finishes once that screen is started.
                progressBar.setVisibility(View.VISIBLE);
                DownloadManager.filenames.clear();
                DownloadManager.images.clear();
                DownloadManager.filesizes.clear();
                DownloadManager.filenames.add(mpath);
                DownloadManager.images.add(bitmaps.get(position));
                DownloadManager.filesizes.add(fileSizeList.get(position));
                DownloadManager.PATH_DIRECTORY = PATH_DIRECTORY;
                startActivity(new Intent(getApplicationContext(), DownloadManager.class));
                finish();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                onBackPressed();
            }
        });
        findViewById(R.id.play).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                findViewById(R.id.play).setVisibility(View.GONE);
                findViewById(R.id.pause).setVisibility(View.VISIBLE);
                findViewById(R.id.controllers_layout).setVisibility(View.GONE);
                // A clip that is already playing only gets play() again. Otherwise Play either
                // resumes the open file or opens it anew.
                if (mPlayer.isPlaying())
                {
                    Log.d("mPlayer", "isPlaying");
                    mPlayer.play();
                }
                else
                {
                    Play(mpath);
                }
            }
        });
        findViewById(R.id.pause).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                mPlayer.pause();
                findViewById(R.id.pause).setVisibility(View.GONE);
                findViewById(R.id.play).setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.backward).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Stepping back from the first clip wraps to the last: with five clips, position 0
                // becomes 4.
                if (position == 0)
                {
                    position = filePath.size() - 1;
                }
                else
                {
                    position--;
                }
                currentPosition = 0;
                // PlayBackwardForward hands the open to a background thread. mpath and UpdateUI
                // are updated right after on this thread, so the UI resets for the new clip
                // without waiting for it to open.
                PlayBackwardForward(filePath.get(position));
                mpath = filePath.get(position);
                UpdateUI();
            }
        });
        findViewById(R.id.forward).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // The modulo wraps past the end: with five clips, position 4 becomes 5 % 5 = 0.
                position++;
                position = position % (filePath.size());
                currentPosition = 0;
                PlayBackwardForward(filePath.get(position));
                mpath = filePath.get(position);
                UpdateUI();
            }
        });
        findViewById(R.id.capture_image).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Capture works only while the player is playing. The image goes to the Images
                // folder on external storage, named with the current time to the second.
                if (mPlayer != null && mPlayer.isPlaying())
                {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
                    String currentTimeStamp = dateFormat.format(new Date());
                    File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "TeldaTo/Images");
                    if (!directory.exists() && !directory.isDirectory())
                    {
                        directory.mkdirs();
                    }
                    String destination = Environment.getExternalStorageDirectory().toString() + "/TeldaTo/Images/" + "TeldaTo_" + currentTimeStamp + ".jpg";
                    mPlayer.captureInStream(destination);
                    MediaActionSound sound = new MediaActionSound();
                    sound.play(MediaActionSound.SHUTTER_CLICK);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_captured), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_playing), Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.record_video).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Recording is offered only while playing. The file lands in the videos folder
                // under a name stamped to the second, in the same way as captured images.
                if (mPlayer != null && mPlayer.isPlaying())
                {
                    File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "TeldaTo/videos");
                    {
                        if (!directory.exists() && !directory.isDirectory())
                        {
                            directory.mkdirs();
                        }
                    }
                    MediaActionSound sound = new MediaActionSound();
                    sound.play(MediaActionSound.START_VIDEO_RECORDING);
                    record_time.setVisibility(View.VISIBLE);
                    // The tick counter starts together with the recording. The stop handler cancels
                    // it and sets recordSeconds back to 0, so each recording's time starts at zero.
                    recordTimer.start();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
                    String currentTimeStamp = dateFormat.format(new Date());
                    String mPath = Environment.getExternalStorageDirectory().toString() + "/TeldaTo/videos/" + "TeldaTo_" + currentTimeStamp + ".mp4";
                    mPlayer.startRecordFromStream(mPath);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.recording_start), Toast.LENGTH_SHORT).show();
                    findViewById(R.id.record_video).setVisibility(View.GONE);
                    findViewById(R.id.stop_video).setVisibility(View.VISIBLE);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_playing), Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.stop_video).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Stop is accepted only while the player is playing. Otherwise the recording and
                // its counter are left as they are, and a message is shown.
                if (mPlayer != null && mPlayer.isPlaying())
                {
                    MediaActionSound sound = new MediaActionSound();
                    sound.play(MediaActionSound.STOP_VIDEO_RECORDING);
                    record_time.setVisibility(View.INVISIBLE);
                    recordTimer.cancel();
                    recordSeconds = 0;
                    mPlayer.stopRecordFromStream();
                    File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "TeldaTo/GPS");
                    {
                        if (!directory.exists() && !directory.isDirectory())
                        {
                            directory.mkdirs();
                        }
                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.recording_finished), Toast.LENGTH_SHORT).show();
                    findViewById(R.id.record_video).setVisibility(View.VISIBLE);
                    findViewById(R.id.stop_video).setVisibility(View.GONE);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_playing), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Each touch shows the controls and posts its own hide after 5000 ms. Earlier hides stay
        // queued, so the controls go away 5 s after the first of several touches. Returning true
        // consumes the event.
        mVideoView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                findViewById(R.id.controllers_layout).setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        findViewById(R.id.controllers_layout).setVisibility(View.GONE);
                    }
                }, 5000);
                return true;
            }
        });
        mVideoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
        {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
            {
                // Playback cannot start until the surface exists, so this callback, not onCreate,
                // first opens the clip.
                Play(mpath);
            }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
            {
            }
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
            {
                return false;
            }
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface)
            {
                // The first rendered frame shows that openFile succeeded, so the duration can be
                // read and the timer started. IsFirstTime makes this happen once per file;
                // UpdateUI, PlayBackwardForward and onResume reset it.
                if (IsFirstTime == 0)
                {
                    IsFirstTime = 1;
                    UpdateVideoDetails();
                }
                try
                {
                    // The check compares the position from the previous frame with the clip
                    // length. For a clip of at least an hour, 3725 seconds shows 01:02:05; for a
                    // shorter clip, 125 seconds shows 02:05.
                    if (mPlayer != null && currentPosition <= total)
                    {
                        currentPosition = (int) mPlayer.getCurrentPosition() / 1000;
                        int seconds = currentPosition % 60;
                        int minutes = (currentPosition / 60) % 60;
                        int hours = (currentPosition / 3600) % 24;
                        String time = String.format("%02d:%02d", minutes, seconds);
                        if (total >= 3600)
                        {
                            time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                        }
                        current_time.setText("" + time);
                        seekBar.setProgress(currentPosition);
                    }
                }
                catch (Exception e)
                {
                    Log.e("Exception"," "+e.toString());
                }
            }
        });
    }
    /**
     * Called once per file from the first rendered frame, on the UI thread. It hides the loading
     * bar, converts the duration to seconds for the label and the seek bar max, and starts the
     * one-second map timer.
     */
    public void UpdateVideoDetails()
    {
        progressBar.setVisibility(View.GONE);
        mVideoView.setVisibility(View.VISIBLE);
        // getDuration is in milliseconds: 95400 becomes 95 seconds, shown as 01:35.
        total = (int) mPlayer.getDuration();
        total = total / 1000;
        int seconds = total % 60;
        int minutes = (total / 60) % 60;
        int hours = (total / 3600) % 24;
        String time = String.format("%02d:%02d", minutes, seconds);
        if (total >= 3600)
        {
            time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        total_time.setText("" + time);
        seekBar.setMax(total);
        // The previous file's timer is cancelled first, so only one timer feeds the map at a time.
        if (timer != null)
        {
            timer.cancel();
        }
        timer = new Timer();
        // The Handler is created here on the UI thread. Each timer tick runs on the Timer's own
        // thread and posts its work back through it, so map and view changes happen on the UI
        // thread.
        handler = new Handler();
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        try
                        {

                            // Local clips take their records from GpsDataArray. Streamed clips
                            // rely on onSubtitleCallback having already set points and latitude.
                            if (fileListDownloaded.contains(mpath))
                            {
                                // 30 GPS records per second of video. A second already
                                // appended (paused, or two ticks in one second) adds none again.
                                boolean appended = startIndex == currentPosition * 30;
                                // At 12 seconds the window covers records 360 to 389. Records past
                                // the end of the array are skipped by the check below.
                                startIndex = currentPosition * 30;
                                EndIndex = startIndex + 30;
                                // latti and longi stay 0 when no record in the window is usable.
                                // That leaves latitude at 0, so UpdateMap clears the map and hides
                                // the speed panel.
                                double latti = 0;
                                double longi = 0;
                                for (int i = startIndex; i < EndIndex; i++)
                                {
                                    // A record is used only when its index lies inside the array,
                                    // it has fields up to 7 and field 3 is not empty. An empty
                                    // latitude field is treated as no fix, and that record is
                                    // skipped. Fields 3, 5 and 7 are read as latitude, longitude
                                    // and speed.
                                    if (i < GpsDataArray.length && GpsDataArray[i].split(",").length > 7 && !GpsDataArray[i].split(",")[3].equals(""))
                                    {
                                        latti = Double.parseDouble(GpsDataArray[i].split(",")[3]);
                                        longi =
                                                Double.parseDouble(GpsDataArray[i].split(",")[5]);
                                        speed = Float.parseFloat(GpsDataArray[i].split(",")[7]);
                                        // Convert NMEA ddmm.mmmm values to decimal degrees
                                        int d = (int) (latti) / 100 * 100;
                                        latti = (latti - d) / 60;
                                        latti += d / 100;
                                        // Field 4 gives the hemisphere of the latitude and field 6
                                        // that of the longitude; S and W make the value negative.
                                        if (GpsDataArray[i].split(",")[4].equals("S")) latti = -latti;
                                        d = (int) (longi) / 100 * 100;
                                        longi = (longi - d) / 60;
                                        longi += d / 100;
                                        if (GpsDataArray[i].split(",")[6].equals("W")) longi = -longi;
                                        if (!appended) points.add(new LatLng(latti, longi));
                                    }
                                }
                                // latitude and longitude end as the last usable record of the
                                // window, even when that second's points were not appended again.
                                latitude = latti;
                                longitude = longi;
                                UpdateMap();
                            }
                            else
                            {
                                Log.d("latitude", ">>" + latitude);
                                // A streamed clip with no fix yet keeps latitude at 0, so
                                // UpdateMap is not called.
                                if (latitude != 0) UpdateMap();
                            }
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                });
            }
        };
        // A delay of 0 runs the first tick at once. Later ticks follow every 1000 ms until onPause
        // or the next UpdateVideoDetails cancels the timer.
        timer.schedule(timerTask, 0, 1000);
    }
    /**
     * Called from onCreate and after each forward or backward step. It touches views and the map,
     * so it runs on the UI thread.
     */
    public void UpdateUI()
    {
        video_name.setSelected(true);
        video_name.setSingleLine(true);
        video_name.setText("" + mpath);
        points.clear();
        startIndex = -1;
        latitude = 0.0;
        longitude = 0.0;
        // Per-file state is reset here: track points and the last second appended, last fix,
        // polyline, camera flag and the first-frame flag. Local files hide the download, capture
        // and record buttons.
        if (googleMap != null) googleMap.clear();
        findViewById(R.id.speed_layout).setVisibility(View.GONE);
        if (polyline != null) polyline.remove();
        IsFirstTime = 0;
        mapCameraFlag = 0;
        if (fileListDownloaded.contains(mpath))
        {
            findViewById(R.id.download).setVisibility(View.GONE);
            findViewById(R.id.capture_image).setVisibility(View.GONE);
            findViewById(R.id.record_video).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.download).setVisibility(View.VISIBLE);
            findViewById(R.id.capture_image).setVisibility(View.VISIBLE);
            findViewById(R.id.record_video).setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // The map is built only on the first resume; later resumes reuse it.
        initializeMap();
        progressBar.setVisibility(View.VISIBLE);
        if (mPlayer_RTSP != null) mPlayer_RTSP.destroy();
        if (mPlayer_local != null) mPlayer_local.destroy();
        initializePlayerRTSP();
        initializePlayerLocal();
        mPlayer = mPlayer_RTSP;
        IsFirstTime = 0;
        // Files listed in fileListDownloaded are already stored under TeldaTo/videos and play
        // through the local player. All others stream from PATH_RTSP + name through the RTSP
        // player. Both players are destroyed and rebuilt on every resume, so the new player's
        // first frame hides the progress bar and starts the timer again.
        if (fileListDownloaded.contains(mpath))
        {
            mPlayer = mPlayer_local;
        }
        mPlayer.setCancelWhenFinish(true);
    }
    /**
     * The two builders differ in the name passed, the volume (80 against 100), and in the RTSP
     * player turning dispatch off. Both draw into the same VideoView and report to this activity's
     * callbacks.
     */
    public void initializePlayerLocal()
    {
        mPlayer_local = new Player(VideoPlayerFTP.this, mVideoView, "Player");
        mPlayer_local.setVolume(80);
        mPlayer_local.setDecodeMode(1);
        mPlayer_local.enableAdjustPts(true);
        mPlayer_local.enableDenoise(true);
        mPlayer_local.setOnMediaCallback(this);
        mPlayer_local.setOnPlayListener(this);
    }
    public void initializePlayerRTSP()
    {
        mPlayer_RTSP = new Player(VideoPlayerFTP.this, mVideoView, "XplorePlayer");
        mPlayer_RTSP.setVolume(100);
        mPlayer_RTSP.setDecodeMode(1);
        mPlayer_RTSP.enableAdjustPts(true);
        mPlayer_RTSP.enableDispatch(false);
        mPlayer_RTSP.enableDenoise(true);
        mPlayer_RTSP.setOnMediaCallback(this);
        mPlayer_RTSP.setOnPlayListener(this);
    }
    /**
     * Only the Yes button starts DeleteVideo. No just closes the dialog, and nothing is sent to
     * the device.
     */
    public void ShowDeletePopup()
    {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(VideoPlayerFTP.this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(getResources().getString(R.string.confirmation));
        builderSingle.setMessage(getResources().getString(R.string.msg_delete_files));
        builderSingle.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builderSingle.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        new DeleteVideo().execute();
                    }
                });
        builderSingle.show();
    }
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        // Landscape gives the video the whole screen and hides the top panel and map. Portrait
        // shows them again and puts back the 16:9 size saved in onCreate.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            findViewById(R.id.video_view_layout).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            findViewById(R.id.top_panel).setVisibility(View.GONE);
            findViewById(R.id.map_layout).setVisibility(View.GONE);
        }
        else if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            findViewById(R.id.top_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.map_layout).setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = findViewById(R.id.video_view_layout).getLayoutParams();
            lp.width = width;
            lp.height = height;
        }
    }
    /**
     * Used for the first start and by the play button. The view changes happen on the calling
     * thread, while opening the file runs through AsyncTask.execute so that openFile does not
     * block the UI thread.
     */
    private void Play(final String path)
    {
        try
        {
            findViewById(R.id.play).setVisibility(View.GONE);
            findViewById(R.id.pause).setVisibility(View.VISIBLE);
            findViewById(R.id.controllers_layout).setVisibility(View.GONE);
            mVideoView.setVisibility(View.VISIBLE);
            // GPSData is cleared so that a clip without a GPS file does not keep the previous
            // text. ReadFile also empties GpsDataArray in that case.
            GPSData = "";
            AsyncTask.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    String videoPath = PATH_RTSP + path;
                    if (fileListDownloaded.contains(path))
                    {
                        videoPath = Environment.getExternalStorageDirectory().toString() + "/TeldaTo/videos/" + path;
                        // The track file name swaps every "avi" in the clip name for "gps", so
                        // clip.avi becomes clip.gps in the GPS folder.
                        String GPSFilePath = Environment.getExternalStorageDirectory().toString() + "/TeldaTo/GPS/" + path.replaceAll("avi", "gps");
                        ReadFile(GPSFilePath);
                    }
                    // When isCurrentOpenFile reports true, play() is called instead of opening the
                    // file again.
                    if (mPlayer.isCurrentOpenFile())
                    {
                        Log.d("isCurrentOpenFile", "true");
                        mPlayer.play();
                    }
                    else
                    {
                        Log.d("Video Path ", "" + videoPath);
                        int ret = mPlayer.openFile(videoPath);
                        // A negative return from openFile counts as failure. The toast and the
                        // progress bar change are posted to the UI thread because this code runs
                        // in the background.
                        if (ret >= 0) mPlayer.start();
                        else
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.video_play_failed), Toast.LENGTH_SHORT).show();
                                }
                            });
                    }
                }
            });
        }
        catch (Exception e)
        {
            Log.e("Exception", "" + e.toString());
        }
    }
    /**
     * Unlike Play, it always stops and closes the current player and then chooses mPlayer again
     * from fileListDownloaded, since the new clip may need the other player. IsFirstTime is
     * cleared so the new file's first frame reads its duration again.
     */
    private void PlayBackwardForward(final String path)
    {
        try
        {
            findViewById(R.id.play).setVisibility(View.GONE);
            findViewById(R.id.pause).setVisibility(View.VISIBLE);
            findViewById(R.id.controllers_layout).setVisibility(View.GONE);
            mVideoView.setVisibility(View.VISIBLE);
            IsFirstTime = 0;
            GPSData = "";
            progressBar.setVisibility(View.VISIBLE);
            AsyncTask.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // stop and closeFile act on the old player before mPlayer is switched, so its
                    // open file is closed even when the next clip uses the other player.
                    mPlayer.stop();
                    mPlayer.closeFile();
                    String videoPath = PATH_RTSP + path;
                    mPlayer = mPlayer_RTSP;
                    if (fileListDownloaded.contains(path))
                    {
                        videoPath = Environment.getExternalStorageDirectory().toString() + "/TeldaTo/videos/" + path;
                        mPlayer = mPlayer_local;
                        String GPSFilePath = Environment.getExternalStorageDirectory().toString() + "/TeldaTo/GPS/" + path.replaceAll("avi", "gps");
                        Log.d("GPSFilePath", ">>" + GPSFilePath);
                        ReadFile(GPSFilePath);
                    }
                    Log.d("path ", "" + videoPath);
                    int ret = mPlayer.openFile(videoPath);
                    if (ret >= 0)
                        mPlayer.start();
                    else
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.video_play_failed), Toast.LENGTH_SHORT).show();
                            }
                        });
                }
            });
        }
        catch (Exception e)
        {
            Log.e("Exception", "" + e.toString());
        }
    }
    private void initializeMap()
    {
        // The map is built once and kept in googleMap; later calls do nothing. UpdateUI and
        // UpdateMap rely on it being set after the first onResume.
        if (googleMap == null)
        {
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            googleMap = mapFragment.getMap();
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setRotateGesturesEnabled(true);
            googleMap.getUiSettings().setTiltGesturesEnabled(true);
        }
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only user drags seek. Progress is in seconds, so 42 becomes seekTo(42000), and playback
        // resumes after the jump. The frame callback's setProgress calls arrive with fromUser
        // false and are ignored.
        if (fromUser)
        {
            mPlayer.seekTo(progress * 1000);
            mPlayer.play();
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
    private ProgressBar progressBar;
    /**
     * Builds the dialogs for the showDialog API. pDialog keeps the last one built so that
     * onProgressUpdate can set its percentage.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case progress_bar_type:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Please Wait.....");
                pDialog.setIndeterminate(false);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setCancelable(true);
                pDialog.show();
                return pDialog;
            case progress_bar_type1:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Downloading file.....");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(true);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }
    /**
     * Copies the current clip from the device over FTP into the local videos folder, reporting
     * percent done, then extracts the clip's GPS track with MediaUtils. It shares the running flag
     * and ftpConn with DeleteVideo.
     */
    class DownloadTask extends AsyncTask<String, String, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showDialog(progress_bar_type1);
        }
        @Override
        protected Boolean doInBackground(String... f_url)
        {
            try
            {
                File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "TeldaTo/videos");
                if (!directory.exists() && !directory.isDirectory())
                {
                    directory.mkdirs();
                }
                String desFilePath = Environment.getExternalStorageDirectory().toString() + "/TeldaTo/videos/" + filePath.get(position);
                FileOutputStream desFileStream = new FileOutputStream(desFilePath);
                InputStream instream = null;
                Log.d("download path", "" + PATH_DIRECTORY + filePath.get(position));
                // running guards the shared FTP session: only a task that finds it false connects,
                // and the stream comes from the client held statically in FtpConnection.
                if (!running)
                {
                    running =   ftpConn.ftpConnect(CommonUtilities.DEVICE_IP, CommonUtilities.USERNAME, CommonUtilities.PASSWORD, FTP.DEFAULT_PORT);
                    Log.d("status ", ""+running);
                    if (running)
                    {
                        instream = FtpConnection.mFTPClient.retrieveFileStream(PATH_DIRECTORY + filePath.get(position));
                    }
                }
                Log.i("inputstream", instream.available() + "" + instream);
                byte[] tmp = new byte[2048];
                int l = -1;
                long total = 0;
                long bytesDownloaded = 0;
                Log.d("fileSizeList", "" + fileSizeList.get(position));
                // The size string, when present, becomes the 100 percent mark; it stays 0 when the
                // string is null or empty.
                if (fileSizeList.get(position) != null && !fileSizeList.get(position).equals(""))
                    total = Long.parseLong(fileSizeList.get(position));
                Log.d("total", "" + total);
                while ((l = instream.read(tmp)) != -1)
                {
                    bytesDownloaded += l;
                    desFileStream.write(tmp, 0, l);
                    Log.i("total download", "" + (int) bytesDownloaded / 1024);
                    // Percent done is bytes so far times 100 over the full size: 512000 of 2048000
                    // bytes gives 25.
                    publishProgress("" + (int) ((bytesDownloaded * 100) / total));
                }
                desFileStream.close();
                instream.close();
                File GpsDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "TeldaTo/gps");
                if (!GpsDirectory.exists() && !GpsDirectory.isDirectory())
                {
                    GpsDirectory.mkdirs();
                }
                // The GPS track is written to TeldaTo/gps only after the video stream has been
                // copied and closed.
                String desGpsFilePath = Environment.getExternalStorageDirectory().toString() + "/TeldaTo/gps/" + filePath.get(position).replaceAll(".avi", ".gps");
                // The track is read from the remote clip path and written to the gps folder, with
                // the .avi part of the name swapped for .gps.
                MediaUtils.readVideoGPSFromC1AVI(PATH_DIRECTORY + filePath.get(position), desGpsFilePath);
                return true;
            }
            catch (Exception e)
            {
                Log.d("TAG", "download failed");
            }
            // null is returned after any failure. onPostExecute closes the dialog and disconnects
            // either way.
            return null;
        }
        protected void onProgressUpdate(String... progress)
        {
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }
        @Override
        protected void onPostExecute(Boolean result)
        {
            dismissDialog(progress_bar_type1);
            ftpConn.ftpDisconnect();
            running = false;
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A recording left running is stopped and its tick counter cancelled.
        recordTimer.cancel();
        try
        {
            if (mPlayer != null) mPlayer.stopRecordFromStream();
            // Both players are destroyed, not only the current one, since onResume built both.
            if (mPlayer_RTSP != null) mPlayer_RTSP.destroy();
            if (mPlayer_local != null) mPlayer_local.destroy();
        }
        catch (Exception e)
        {
            Log.e("Exception", "" + e.toString());
        }
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // The timer is cancelled so no map ticks run while the activity is away. The first frame
        // after onResume starts it again, and onResume also rebuilds the players.
        if (mPlayer != null) mPlayer.pause();
        findViewById(R.id.play).setVisibility(View.VISIBLE);
        if (timer != null) timer.cancel();
    }
    @Override
    public void onYuvVideoCallback(byte[] yData, byte[] uData, byte[] vData, int frameWidth, int frameHeight)
    {
        // Frames arrive here as YUV planes; only the width is logged.
        Log.d("onYuvVideoCallback", "" + frameWidth);
    }
    @Override
    public void onAudioCallback(byte[] bytes)
    {
    }
    @Override
    public void onSubtitleCallback(int type, final String subtitle)
    {
        // The subtitle carries one GPS record in the same comma layout as the GPS file.
        // Posting to the main looper keeps the writes to points, latitude and longitude on the
        // same thread as the timer's map updates. A record with too few fields or an empty
        // number is dropped by the catch there.
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (subtitle != null && !subtitle.equals(""))
                    {
                        Log.d("subtitle  = ", "" + subtitle);
                        String[] data = subtitle.split(",");
                        String lat = data[3];
                        String lng = data[5];
                        if (!lat.equals("") && !lng.equals(""))
                        {
                            speed = Float.parseFloat(data[7]);
                            // Convert NMEA ddmm.mmmm values to decimal degrees
                            double latti = Double.parseDouble(data[3]);
                            int d = (int) (latti) / 100 * 100;
                            latti = (latti - d) / 60;
                            latti += (d / 100);
                            if (data[4].equals("S")) latti = -latti;
                            double longi = Double.parseDouble(data[5]);
                            d = (int) (longi) / 100 * 100;
                            longi = (longi - d) / 60;
                            longi += (d / 100);
                            if (data[6].equals("W")) longi = -longi;
                            // Every subtitle with a fix adds a point, so the track grows as the
                            // stream plays and is cleared only by UpdateUI.
                            points.add(new LatLng(latti, longi));
                            Log.d("latti  = ", "" + latti);
                            latitude = latti;
                            Log.d("latitude  = ", "" + latitude);
                            longitude = longi;
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.d("Exception  = ", "" + e.toString());
                }
            }
        });
    }
    /**
     * Called from the timer on the UI thread. It clears the map each time, so at most one marker
     * and one polyline exist after each call. A latitude of 0 counts as no fix and leaves the map
     * empty.
     */
    public void UpdateMap()
    {
        ((TextView) findViewById(R.id.speed_kmph)).setText(new DecimalFormat("##.##").format(speed * 1.852) + " kph");
        ((TextView) findViewById(R.id.speed_mph)).setText(new DecimalFormat("##.##").format((speed * 1.852) * 0.621371) + " mph");
        googleMap.clear();
        Log.d("latitude", ">>" + latitude);
        // The first fix animates the camera to zoom 18 and shows the speed panel. Later fixes jump
        // without animation, so the view follows the marker each second.
        if (mapCameraFlag == 0 && latitude != 0)
        {
            findViewById(R.id.speed_layout).setVisibility(View.VISIBLE);
            mapCameraFlag = 1;
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude)).zoom(18).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        else if (latitude == 0)
        {
            findViewById(R.id.speed_layout).setVisibility(View.GONE);
            return;
        }
        else
        {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude)).zoom(18).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        MarkerOptions marker = new MarkerOptions().position(new LatLng(latitude, longitude)).title("My Location");
        marker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker));
        googleMap.addMarker(marker);
        // The polyline joins every point collected for this clip, in order. It is kept in polyline
        // so that UpdateUI can remove it when the clip changes.
        PolylineOptions lineOptions = new PolylineOptions();
        lineOptions.addAll(points);
        lineOptions.width(10);
        lineOptions.color(Color.BLUE);
        if (lineOptions != null)
        {
            polyline = googleMap.addPolyline(lineOptions);
        }
    }
    /**
     * Last decoded fix in decimal degrees, and the speed as read from the record; a latitude of 0
     * means no fix. The timer and the subtitle callback write these, both on the UI thread.
     */
    Double latitude = 0.0;
    Double longitude = 0.0;
    float speed = 0;
    Polyline polyline = null;
    /**
     * Runs on the background thread of Play or PlayBackwardForward, before openFile, so the
     * records are in place before the first frame starts the timer.
     */
    public void ReadFile(String path)
    {
        File file = new File(path);
        StringBuilder text = new StringBuilder();
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null)
            {
                text.append(line);
                text.append('\n');
            }
            br.close();
            GPSData = text.toString();
            Log.d("GPSData", "" + GPSData);
            // Each line was given a trailing '\n', so a blank line between records becomes "\n\n".
            // Splitting on it yields one entry per record, which is the indexing the 30-per-second
            // window expects. On an IOException, such as a clip with no GPS file, GpsDataArray is
            // emptied so that no earlier clip's records are drawn.
            GpsDataArray = GPSData.split("\n\n");
        }
        catch (IOException e)
        {
            GpsDataArray = new String[0];
        }
    }

    /**
     * The position callback is left empty; the position is read from the player on each rendered
     * frame instead.
     */
    @Override
    public void onPlay(long l, long l1)
    {

    }

    @Override
    public void onBeginPlay()
    {
        Log.d("onBeginPlay", "called");

    }

    @Override
    public void onEndPlay()
    {
        // At the end of the clip the controls return, the bar and label go back to zero, and the
        // player is rewound and paused, so play resumes from the start. runOnUiThread keeps these
        // view changes on the UI thread.
        Log.d("onEndPlay", "Called");
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.play).setVisibility(View.VISIBLE);
                    findViewById(R.id.pause).setVisibility(View.GONE);
                    findViewById(R.id.controllers_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    seekBar.setProgress(0);
                    current_time.setText("00:00");
                    currentPosition = 0;
                    mPlayer.seekTo(0);
                    mPlayer.pause();
                }
            });
        }
        catch (Exception e){
            Log.d("Exception", " "+ e.toString());
        }
    }

    @Override
    public void onPlayFailed() {
        Log.d("onPlayFailed", "Called");
    }

    /**
     * Removes the current clip's file from the device folder over FTP. A successful delete closes
     * this screen, while a failed or skipped one only shows a message. The session is closed in
     * onPostExecute either way.
     */
    class DeleteVideo extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showDialog(progress_bar_type);
        }
        @Override
        protected Boolean doInBackground(String... params)
        {
            boolean status = false;
            // If another task holds the session, no delete is tried and false is returned.
            if (!running)
            {
                running = ftpConn.ftpConnect(CommonUtilities.DEVICE_IP, CommonUtilities.USERNAME, CommonUtilities.PASSWORD, FTP.DEFAULT_PORT);
                Log.d("status ", ""+running);
                if (running)
                {
                    status = ftpConn.ftpRemoveFile(PATH_DIRECTORY + filePath.get(position));
                }
            }
            return status;
        }
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            dismissDialog(progress_bar_type);
            if (result)
            {
                Toast.makeText(getApplicationContext(), "File deleted Successfully", Toast.LENGTH_SHORT).show();
                finish();
            }
            else Toast.makeText(getApplicationContext(), "File not deleted Successfully", Toast.LENGTH_SHORT).show();
            ftpConn.ftpDisconnect();
            running = false;
        }
    }
}

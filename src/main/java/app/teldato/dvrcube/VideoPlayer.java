/*
 * Plays recorded video clips from a shared list of file paths and draws the matching GPS track on
 * a Google Map beside the video. onCreate wires the buttons, resets per-clip state with
 * InitializeVideoView, loads the clip's GPS log with ReadFile and starts playback with Play;
 * switching clips repeats that same order. Once the player is prepared, a one-second Timer updates
 * the clock and seek bar, converts that second's GPS records to coordinates, appends them to
 * points and calls UpdateMap. Dragging the seek bar rebuilds points from the start of the log
 * through UpdateLocationPoints. The playback second, the parsed records and the point list are
 * shared by all these paths.
 */
package app.teldato.dvrcube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer extends Activity implements SeekBar.OnSeekBarChangeListener{

    /**
     * Static list shared by every instance; the "position" extra indexes into it, so it must
     * already hold that entry before this activity starts.
     */
    static ArrayList<String> filePath=new ArrayList<String>();
    /**
     * Index of the shown clip in filePath; the previous and next buttons wrap it at both ends.
     */
    int position=0;
    private VideoView mVideoView=null;
    TextView current_time,total_time,video_name;
    SeekBar seekBar;
    Timer timer;
    Handler handler;
    Handler hideHandler=new Handler();
    TimerTask timerTask;
    /**
     * Portrait size of the video area, computed once in onCreate and restored when the device
     * returns to portrait.
     */
    int width=0,height=0;
    private int stretchFlag = 0;
    /**
     * Playback position in whole seconds; Play seeks to it, and the timer rewrites it each tick.
     */
    int currentPosition=0;
    int total=0;
    /**
     * Raw text of the current GPS log; empty means no log was read, and the timer then skips all
     * map work.
     */
    String GPSData="";
    /**
     * One GPS record per entry, separated in the file by blank lines; holds nulls until ReadFile
     * replaces it with the split result, whose length follows the file.
     */
    String[] GpsDataArray=new String[5500];
    /**
     * Track drawn as the blue polyline, grown by the timer and rebuilt from scratch by
     * UpdateLocationPoints.
     */
    ArrayList<LatLng> points= new ArrayList<LatLng>();
    /**
     * Window of records for one second of video, at 30 records per second; second 4 covers records
     * 120 to 149.
     */
    int startIndex=0,EndIndex=15;
    /**
     * 0 until the first fix of a clip has animated the camera; later fixes move it without
     * animation.
     */
    int mapCameraFlag=0;
    MapFragment mapFragment;
    private GoogleMap googleMap;
    Polyline polyline=null;
    //================================================================================================//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        mVideoView=findViewById(R.id.player_videoview);
        seekBar=findViewById(R.id.seekBar);
        current_time=findViewById(R.id.current_time);
        total_time=findViewById(R.id.total_time);
        video_name=findViewById(R.id.video_name);

        seekBar.setOnSeekBarChangeListener(this);

        position=getIntent().getIntExtra("position",0);
        // The clip name is the last "/" segment, so "/a/b/clip.avi" gives "clip.avi".
        String path=filePath.get(position);
        video_name.setSelected(true);
        video_name.setSingleLine(true);
        String filename=path.split("/")[path.split("/").length-1];
        video_name.setText(""+filename);


        ViewGroup.LayoutParams lp=findViewById(R.id.video_view_layout).getLayoutParams();
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // The video area takes the full screen width with a 16:9 height; a 1080 px wide screen
        // gives 1080*9/16 = 607 px in integer math.
        width=lp.width = dm.widthPixels;
        height=lp.height = (dm.widthPixels* 9) /16;

        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDeletePopup();
            }
        });

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("video/*");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+filePath.get(position)));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name));
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));

            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.play).setVisibility(View.GONE);
                findViewById(R.id.pause).setVisibility(View.VISIBLE);
                findViewById(R.id.controllers_layout).setVisibility(View.GONE);
                // After a pause isPlaying is false, so this normally takes the Play branch, which
                // reloads the clip and seeks to the last second the timer recorded.
                if(mVideoView.isPlaying()){
                    mVideoView.resume();
                }else {
                    Play(filePath.get(position));
                }
            }
        });

        findViewById(R.id.pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVideoView.pause();
                findViewById(R.id.pause).setVisibility(View.GONE);
                findViewById(R.id.play).setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.backward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps to the previous clip, wrapping from the first to the last; playback
                // restarts at 0 s.
                if(position==0)
                    position=filePath.size()-1;
                else
                    position--;
                currentPosition=0;
                String path=filePath.get(position);
                String filename=path.split("/")[path.split("/").length-1];
                video_name.setText(""+filename);
                // InitializeVideoView must run before ReadFile, since it clears GPSData and the
                // record array; in the other order the log just read would be wiped.
                InitializeVideoView();
                // The GPS log shares the clip's name with "avi" replaced by "gps". For example,
                // clip.avi maps to <external storage>/TeldaTo/GPS/clip.gps.
                String GPSFilePath=Environment.getExternalStorageDirectory().toString()+"/TeldaTo/GPS/"+filename.replaceAll("avi","gps");
                Log.d("GPSFilePath",""+GPSFilePath);
                ReadFile(GPSFilePath);

                Play(path);
            }
        });
        findViewById(R.id.forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps past the end; with 3 clips, position 2 becomes 3 % 3 = 0.
                position++;
                position=position%filePath.size();
                currentPosition=0;
                String path=filePath.get(position);
                String filename=path.split("/")[path.split("/").length-1];
                video_name.setText(""+filename);
                InitializeVideoView();
                String GPSFilePath=Environment.getExternalStorageDirectory().toString()+"/TeldaTo/GPS/"+filename.replaceAll("avi","gps");
                Log.d("GPSFilePath",""+GPSFilePath);
                ReadFile(GPSFilePath);
                Play(path);
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                findViewById(R.id.controllers_layout).setVisibility(View.VISIBLE);
                // The controls hide again 5 s after the last touch. Returning true consumes the touch.
                hideHandler.removeCallbacksAndMessages(null);
                hideHandler.postDelayed(
                        new Runnable() {
                            public void run() {

                                findViewById(R.id.controllers_layout).setVisibility(View.GONE);
                            }
                        }, 5000);
                return true;
            }
        });

        // Same start-up order as the clip buttons: reset state, load the GPS log, then start
        // playback; the map is set up last.
        InitializeVideoView();
        String GPSFilePath=Environment.getExternalStorageDirectory().toString()+"/TeldaTo/GPS/"+filename.replaceAll("avi","gps");
        Log.d("GPSFilePath",""+GPSFilePath);
        ReadFile(GPSFilePath);
        Play(filePath.get(position));
        initializeMap();
    }
    //================================================================================================//
    public void InitializeVideoView(){
        // Per-clip reset: the next first fix animates the camera again, the track starts empty and
        // no records of the previous clip are left.
        mapCameraFlag=0;
        GPSData="";
        GpsDataArray=new String[5500];
        points.clear();
        // Listeners are set again for each clip; onPrepared fires after Play sets the URI, so the
        // duration and the timer only become available from here.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Duration arrives in ms and is kept in whole seconds; 3725000 ms gives 3725 s,
                // shown as 01:02:05, while anything under 3600 s shows only mm:ss.
                total=mVideoView.getDuration();
                total=total/1000;
                int seconds = total % 60;
                int minutes = (total / 60) % 60;
                int hours = (total / 3600) % 24;

                String time = String.format("%02d:%02d", minutes, seconds);
                if(total>=3600)
                    time= String.format("%02d:%02d:%02d", hours, minutes, seconds);
                total_time.setText(""+time);
                // The seek bar runs in seconds, so its progress maps straight to currentPosition.
                seekBar.setMax(total);
                // Cancels any timer left from a previous clip so only one ticks at a time.
                if(timer!=null)
                   timer.cancel();
                timer=new Timer();
                handler=new Handler();
                // The TimerTask runs on the timer's own thread and posts each tick through the
                // Handler, so view and map updates run on the thread that created that Handler.
                timerTask=new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Ticks stop for good once currentPosition reaches the duration,
                                // because the else branch cancels the timer.
                                if(mVideoView!=null && currentPosition<total){
                                    currentPosition=mVideoView.getCurrentPosition()/1000;
                                    int seconds = currentPosition % 60;
                                    int minutes = (currentPosition / 60) % 60;
                                    int hours = (currentPosition / 3600) % 24;

                                    String time = String.format("%02d:%02d", minutes, seconds);
                                    if(total>=3600)
                                        time= String.format("%02d:%02d:%02d", hours, minutes, seconds);
                                    current_time.setText(""+time);
                                    seekBar.setProgress(currentPosition);
                                    if(!GPSData.equals("")) {
                                        // Reads this second's 30 records, split on commas:
                                        // latitude at index 3, its N/S at 4, longitude at 5, E/W
                                        // at 6 and speed at 7. Records with an empty latitude
                                        // field are skipped.
                                        startIndex=currentPosition*30;
                                        EndIndex=startIndex+30;
                                        double latti=0,longi=0;
                                        Float speed=0.0f;
                                        for (int i = startIndex; i < EndIndex; i++) {
                                            if(i<GpsDataArray.length && !GpsDataArray[i].split(",")[3].equals("")){
                                                latti = Double.parseDouble(GpsDataArray[i].split(",")[3]);
                                                longi = Double.parseDouble(GpsDataArray[i].split(",")[5]);
                                                speed = Float.parseFloat(GpsDataArray[i].split(",")[7]);

                                                // Converts degrees-and-minutes to decimal degrees.
                                                // The cast applies to latti first, so d is integer
                                                // math: 1234.5678 gives d = 1200, then 34.5678/60 =
                                                // 0.57613, plus 12 gives 12.57613.
                                                int d= (int) latti/100*100;
                                                latti=(latti-d)/60;
                                                latti += d/100;
                                                if(GpsDataArray[i].split(",")[4].equals("S"))
                                                    latti=-latti;

                                                d=(int)longi/100*100;
                                                longi=(longi-d)/60;
                                                longi += d/100;
                                                if(GpsDataArray[i].split(",")[6].equals("W"))
                                                    longi=-longi;

                                                points.add(new LatLng(latti, longi));
                                            }

                                        }
                                        // Called once per tick with the last valid record of the
                                        // window; if none was valid, latitude stays 0 and the
                                        // camera is not moved.
                                        UpdateMap(speed, latti, longi);
                                    }
                                }
                                else timer.cancel();
                            }
                        });
                    }
                };
                // First run at once, then every 1000 ms.
                timer.schedule(timerTask,0, 1000);

            }
        });

        // On completion the controls come back, the clock and seek bar reset, and mapCameraFlag
        // returns to 0 so a replay animates the camera again.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                findViewById(R.id.play).setVisibility(View.VISIBLE);
                findViewById(R.id.pause).setVisibility(View.GONE);
                findViewById(R.id.controllers_layout).setVisibility(View.VISIBLE);
                if(timer!=null)
                    timer.cancel();
                seekBar.setProgress(0);
                current_time.setText("00:00");
                currentPosition=0;
                findViewById(R.id.speed_layout).setVisibility(View.GONE);
                mapCameraFlag=0;
            }
        });
    }

    //================================================================================================//
    public void ReadFile(String path) {
        // Reads the whole file, appending '\n' after each line because readLine strips it, so a
        // blank line between records becomes "\n\n" for the split below.
        File file = new File(path);
        StringBuilder text = new StringBuilder();
        // On an IOException, such as a missing log, nothing is assigned, so GPSData and the array
        // keep the values set by InitializeVideoView.
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
            GPSData=text.toString();
            Log.d("GPSData",""+GPSData);
            GpsDataArray=GPSData.split("\n\n");

        }
        catch (IOException e) {
        }
    }
    //================================================================================================//
    public void ShowDeletePopup(){
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(getResources().getString(R.string.confirmation));
        builderSingle.setMessage(getResources().getString(R.string.msg_delete_files));
        builderSingle.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes the current clip, then opens MyVideos and finishes this activity instead
                // of moving to another clip.
                File file=new File(filePath.get(position));
                file.delete();
                dialog.dismiss();
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.msg_files_delete_success),Toast.LENGTH_SHORT).show();
                startActivity(new Intent(getApplicationContext(),MyVideos.class));
                finish();
            }
        });
        builderSingle.show();
    }
    //================================================================================================//
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Landscape makes the video fill its parent and hides the top panel and the map; portrait
        // shows them again and restores the 16:9 size saved in onCreate.
        if(config.orientation== Configuration.ORIENTATION_LANDSCAPE){
            findViewById(R.id.video_view_layout).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            findViewById(R.id.top_panel).setVisibility(View.GONE);
            findViewById(R.id.map_layout).setVisibility(View.GONE);
        }else if (config.orientation== Configuration.ORIENTATION_PORTRAIT){
            findViewById(R.id.top_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.map_layout).setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp=findViewById(R.id.video_view_layout).getLayoutParams();
            lp.width = width;
            lp.height = height;
        }
    }
    //================================================================================================//
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tick timer so no further updates are posted once the activity is destroyed.
        if(timer!=null)
            timer.cancel();
    }
    //================================================================================================//
    private  void Play(String path){
        findViewById(R.id.play).setVisibility(View.GONE);
        findViewById(R.id.pause).setVisibility(View.VISIBLE);
        findViewById(R.id.controllers_layout).setVisibility(View.GONE);
        mVideoView.setVisibility(View.VISIBLE);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        Uri uri = Uri.parse(path);
        mVideoView.setVideoURI(uri);
        // Seeks in ms from currentPosition in seconds; clip switches set it to 0 first, so a new
        // clip starts at its beginning.
        mVideoView.seekTo(currentPosition*1000);
        mVideoView.start();
    }
    //================================================================================================//
    private void initializeMap() {
        // Builds and configures the map only once; later calls just remove everything drawn on it.
        if (googleMap == null) {

            mapFragment = (MapFragment) getFragmentManager().findFragmentById(
                    R.id.map);
            googleMap = mapFragment.getMap();

            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setRotateGesturesEnabled(true);
            googleMap.getUiSettings().setTiltGesturesEnabled(true);

        }else{
            googleMap.clear();
        }

    }
    //================================================================================================//
    public void UpdateMap(float speed,double latti,double longi){
        ((TextView)findViewById(R.id.speed_kmph)).setText(new DecimalFormat("##.##").format(speed*1.852)+" kph");
        ((TextView)findViewById(R.id.speed_mph)).setText(new DecimalFormat("##.##").format(speed*1.852*0.621371)+" mph");
        // The speed labels above treat the record's speed as knots: 1.852 gives kph and a further
        // 0.621371 gives mph, so 10 shows as 18.52 kph and 11.51 mph.
        Log.d("latitude", ">>"+latti);
        // The map is cleared on every update, so the marker and the polyline are redrawn from
        // scratch each tick.
        googleMap.clear();
        // The first nonzero latitude of a clip shows the speed panel and animates to zoom 18;
        // later ones jump there with moveCamera.
        if(mapCameraFlag==0 && latti!=0){
            findViewById(R.id.speed_layout).setVisibility(View.VISIBLE);
            mapCameraFlag=1;
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latti, longi)).zoom(18).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }else if(latti!=0){
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latti, longi)).zoom(18).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        MarkerOptions marker=new MarkerOptions().position(new LatLng(latti, longi)).title("My Location");
        marker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker));
        // adding marker
        googleMap.addMarker(marker);

        // The whole accumulated track is drawn as one 10 px blue line, replacing the previous one.
        PolylineOptions lineOptions = new PolylineOptions();
        lineOptions.addAll(points);
        lineOptions.width(10);
        lineOptions.color(Color.BLUE);
        if(polyline!=null)
            polyline.remove();
        if(lineOptions!=null)
            polyline = googleMap.addPolyline(lineOptions);


    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags rebuild the track and seek; the timer's own setProgress calls also land
        // here with fromUser false and are ignored.
        if(fromUser){
            UpdateLocationPoints(progress);
            mVideoView.seekTo(progress*1000);
            mVideoView.start();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
//================================================================================================//
    public void UpdateLocationPoints(int position){
        // Rebuilds points from record 0 up to the dragged second with the same conversion as the
        // timer; progress 10 covers records 0 to 299. The map is then drawn with the last valid
        // record's speed and position.
        startIndex=position*30;
        EndIndex=startIndex+15;
        points.clear();
        double latti=0,longi=0;
        Float speed=0.0f;
        for(int i=0;i<startIndex;i++){
            // entries stay null when no GPS file has been read
            if(i<GpsDataArray.length && GpsDataArray[i]!=null && !GpsDataArray[i].split(",")[3].equals("")){
                latti = Double.parseDouble(GpsDataArray[i].split(",")[3]);
                longi = Double.parseDouble(GpsDataArray[i].split(",")[5]);
                speed = Float.parseFloat(GpsDataArray[i].split(",")[7]);

                int d= (int) latti/100*100;
                latti=(latti-d)/60;
                latti += d/100;
                if(GpsDataArray[i].split(",")[4].equals("S"))
                    latti=-latti;

                d=(int)longi/100*100;
                longi=(longi-d)/60;
                longi += d/100;
                if(GpsDataArray[i].split(",")[6].equals("W"))
                    longi=-longi;

                points.add(new LatLng(latti, longi));
            }
        }
        UpdateMap(speed, latti, longi);
    }
}

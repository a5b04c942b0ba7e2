/*
 * Downloads a queue of clips from the camera over FTP, showing one row per clip. Other screens
 * prepare the queue in three index-aligned static lists. onCreate sizes progress to the queue and
 * starts DownloadTask, which uses the shared FtpConnection client to stream each clip into the
 * videos folder, reporting percentages as it goes, and then extracts the clip's GPS track with
 * MediaUtils. onProgressUpdate stores each value and redraws the list, and onPostExecute reports
 * whether every clip succeeded.
 */
package app.teldato.dvrcube;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tonmind.player.mediautils.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;

/**
 * Downloads the queued clips (filenames, images and filesizes are index-aligned) from the camera's
 * PATH_DIRECTORY into TeldaTo/videos and writes each one's GPS track to TeldaTo/GPS.
 */
public class DownloadManager extends Activity {
    /**
     * These lists and PATH_DIRECTORY must be filled before this screen starts.
     */
    static ArrayList<String> filenames = new ArrayList<String>();
    static ArrayList<Bitmap> images = new ArrayList<Bitmap>();
    static ArrayList<String> filesizes = new ArrayList<String>();
    /**
     * Joined directly with each filename, so it must end with a slash.
     */
    static String PATH_DIRECTORY = "";

    /** Percent done for each queued clip; -1 when its download failed. */
    int[] progress;
    TextView status;
    DownloadAdapter adapter;
    private FtpConnection ftpConn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_manager);
        status = findViewById(R.id.status);
        // Sized once here, so entries added to the lists later are neither downloaded nor shown.
        progress = new int[filenames.size()];
        adapter = new DownloadAdapter();
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        ftpConn = new FtpConnection(this);
        new DownloadTask().execute();
    }

    class DownloadTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            File videos = new File(Environment.getExternalStorageDirectory() + "/TeldaTo/videos");
            File gps = new File(Environment.getExternalStorageDirectory() + "/TeldaTo/GPS");
            videos.mkdirs();
            gps.mkdirs();
            // When connect or login fails, the loop body never runs and done stays false. Only the
            // disconnect below then happens.
            boolean connected = ftpConn.ftpConnect(CommonUtilities.DEVICE_IP,
                    CommonUtilities.USERNAME, CommonUtilities.PASSWORD, FTP.DEFAULT_PORT);
            boolean done = connected;
            // A failed clip does not stop the loop; the next clip is tried on the same session.
            for (int i = 0; connected && i < progress.length; i++) {
                File file = new File(videos, filenames.get(i));
                try {
                    InputStream in = FtpConnection.mFTPClient.retrieveFileStream(PATH_DIRECTORY + filenames.get(i));
                    if (in == null)
                        throw new IOException("not on the card");
                    FileOutputStream out = new FileOutputStream(file);
                    // Percent done against the size the camera listed; a 0-byte clip counts as 1.
                    long total = Math.max(1, Long.parseLong(filesizes.get(i))), got = 0;
                    byte[] buffer = new byte[8192];
                    // Example: with a listed size of 2,000,000 bytes, 500,000 bytes received gives
                    // 500,000*100/2,000,000 = 25. got is a long, so the product does not overflow
                    // on large clips.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        got += n;
                        publishProgress(i, (int) (got * 100 / total));
                    }
                    out.close();
                    in.close();
                    // retrieveFileStream leaves the server's final reply pending.
                    // completePendingCommand must be called after the stream is closed, before the
                    // client sends another command.
                    if (!FtpConnection.mFTPClient.completePendingCommand())
                        throw new IOException("transfer not completed");
                    // The GPS file's name replaces every "avi" in the clip name with "gps", so
                    // clip.avi becomes clip.gps.
                    MediaUtils.readVideoGPSFromC1AVI(file.getPath(),
                            new File(gps, filenames.get(i).replaceAll("avi", "gps")).getPath());
                } catch (Exception e) {
                    Log.d("DownloadManager", filenames.get(i) + " failed: " + e);
                    // The partial file is removed and the row is marked -1, so the adapter shows
                    // the failure.
                    file.delete();
                    publishProgress(i, -1);
                    done = false;
                }
            }
            FtpConnection.ftpDisconnect();
            return done;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread, where the adapter also reads progress.
            progress[values[0]] = values[1];
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Boolean done) {
            status.setText(done ? R.string.download_done : R.string.download_failed);
        }
    }

    class DownloadAdapter extends BaseAdapter {
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return progress.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on each call and ignores convertView. A failed row shows the
            // failure text, and Math.max turns its -1 into an empty bar. Otherwise 5,500,000 bytes
            // / 1,048,576 shows as 5 MB.
            View view = mInflater.inflate(R.layout.download_item, null);
            ((ImageView) view.findViewById(R.id.thumbImage)).setImageBitmap(images.get(position));
            ((TextView) view.findViewById(R.id.file_name)).setText(filenames.get(position));
            // Whole megabytes, as the clip lists show them.
            ((TextView) view.findViewById(R.id.video_duration)).setText(progress[position] < 0
                    ? getString(R.string.download_failed)
                    : Long.parseLong(filesizes.get(position)) / (1024 * 1024) + " MB");
            ((ProgressBar) view.findViewById(R.id.progressBar)).setProgress(Math.max(0, progress[position]));
            return view;
        }
    }
}

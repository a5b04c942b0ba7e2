/*
 * Shows a grid of the video files found in one folder on external storage, and lets the user
 * record a new video, import one from the media library, play one, or share or delete a selection.
 * On creation an AsyncTask lists the folder into parallel lists of paths, sizes, selection markers
 * and thumbnail slots, all indexed by grid position, then installs the adapter and starts a
 * background thread that makes thumbnails and refreshes the grid on the UI thread. Selection state
 * is kept in two lists: SelectedFilePath holds "0" or the file's path for each position, and
 * Selected holds the chosen paths used by share and delete. A successful recording, an import and
 * a confirmed delete each relaunch this activity and finish it, so the grid is rebuilt from the
 * folder.
 */
package app.teldato.dvrcube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class MyVideos extends Activity {


    GridView imagegrid;
    Bitmap myBitmap = null;
    /**
     * Thumbnail for each grid position; each slot starts as null and is filled later by AddBitmap.
     */
    ArrayList<Bitmap> bitmaps = new ArrayList<>();
    ArrayList<String> durations = new ArrayList<>();
    /**
     * Absolute paths in the order listFiles returned them; the index is the grid position shared
     * with fileSize, bitmaps and SelectedFilePath.
     */
    ArrayList<String> filePath = new ArrayList<>();
    ArrayList<String> fileSize = new ArrayList<>();
    /**
     * Per position, "0" means not selected and any other value is that file's path; its size is
     * the adapter's item count.
     */
    ArrayList<String> SelectedFilePath = new ArrayList<>();
    /**
     * Paths the user has chosen; share needs exactly one of them, delete needs at least one.
     */
    ArrayList<String> Selected = new ArrayList<>();
    /**
     * A list of "0" entries that is copied into SelectedFilePath to clear every selection at once.
     */
    ArrayList<String> UnSelectAll = new ArrayList<>();
    /**
     * While either this flag or SelectionFlag is 1, a tap toggles an item's selection instead of
     * playing it.
     */
    int SelectAllFlag = 0;
    int SelectionFlag = 0;


    /**
     * Request codes that onActivityResult uses to tell a recording result from a library pick.
     */
    int CAPTURE_VIDEO = 1;
    int LOAD_VIDEO = 2;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Stays null until the folder listing finishes and finds at least one file.
     */
    ImageAdapter adapter;
    private ImageAdapter imageAdapter;
    ImageView selectAll;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.gallery);

        imagegrid = findViewById(R.id.PhoneImageGrid);
        selectAll = findViewById(R.id.select_all);

        // The listing runs in the background while the listeners below are registered; its results
        // reach the UI in onPostExecute.
        new GetVideoFiles().execute();

        ((TextView) findViewById(R.id.take)).setText(getResources().getString(R.string.record_video));
        ((TextView) findViewById(R.id.select)).setText(getResources().getString(R.string.select_video));


        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The backdrop is hidden 800 ms after the panel, not at once, so it stays behind
                // the panel while the out animation runs.
                Animation animation1 = AnimationUtils.loadAnimation(MyVideos.this, R.anim.out);
                findViewById(R.id.add_file).startAnimation(animation1);
                findViewById(R.id.add_file).setVisibility(View.GONE);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.dark_back).setVisibility(View.GONE);
                    }
                }, 800);
            }
        });


        findViewById(R.id.take).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the camera app for a landscape recording at quality 1, the high setting,
                // written straight to a new timestamped file in the videos folder.
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, GetPathURI());
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(intent, CAPTURE_VIDEO);
            }
        });

        findViewById(R.id.album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen item comes back to onActivityResult under LOAD_VIDEO as a content
                // URI.
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, LOAD_VIDEO);
            }
        });

        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.add_file).setVisibility(View.VISIBLE);
                findViewById(R.id.dark_back).setVisibility(View.VISIBLE);
                Animation animation1 = AnimationUtils.loadAnimation(MyVideos.this, R.anim.in);
                findViewById(R.id.add_file).startAnimation(animation1);
            }
        });

        // Registering a null listener still makes the backdrop clickable, so taps on it are
        // consumed instead of reaching the grid beneath.
        findViewById(R.id.dark_back).setOnClickListener(null);

        imagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RelativeLayout image = view.findViewById(R.id.selected_layout);
                // In selection mode a tap toggles the item; otherwise the player opens at this
                // position.
                if (SelectAllFlag == 1 || SelectionFlag == 1)
                    Selection(image, position);
                else {
                    // The player gets the whole path list through a static field and the chosen
                    // index as an extra.
                    VideoPlayer.filePath = filePath;
                    startActivity(new Intent(getApplicationContext(), VideoPlayer.class).putExtra("position", position));
                }
            }
        });


        imagegrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                RelativeLayout image = view.findViewById(R.id.selected_layout);
                // A long press switches into selection mode before toggling the pressed item, so
                // unselecting the last selected item leaves it.
                SelectionFlag = 1;
                Selection(image, position);
                return true;
            }
        });

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Selected.size() == 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_file), Toast.LENGTH_SHORT).show();
                } else if (Selected.size() == 1) {
                    Log.d("Uri", " " + Selected.get(0));
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("video/*");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Selected.get(0)));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name));
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
                } else
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_one_file), Toast.LENGTH_SHORT).show();

            }
        });

        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog opens only when something is selected.
                if (Selected.size() == 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_file), Toast.LENGTH_SHORT).show();
                } else {
                    ShowDeletePopup();
                }
            }
        });

        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap marks every position by copying all paths into SelectedFilePath
                // and Selected, and the redraw shows every overlay; the next tap clears both flags
                // and both lists, then refills SelectedFilePath with "0" entries.
                if (SelectAllFlag == 0) {
                    selectAll.setImageResource(R.drawable.tick);
                    SelectAllFlag = 1;
                    Selected.clear();
                    SelectedFilePath.clear();
                    SelectedFilePath.addAll(filePath);
                    Selected.addAll(SelectedFilePath);
                    adapter.notifyDataSetChanged();
                } else {
                    selectAll.setImageResource(R.drawable.un_tick);
                    SelectAllFlag = 0;
                    SelectionFlag = 0;
                    Selected.clear();
                    SelectedFilePath.clear();
                    SelectedFilePath.addAll(UnSelectAll);
                    adapter.notifyDataSetChanged();
                }
            }
        });


    }

    /**
     * Returns a file URI for a new recording named from the current time; names have one-second
     * resolution, so two calls within the same second give the same path.
     */
    private Uri GetPathURI()
    {
        File direct = new File(Environment.getExternalStorageDirectory()
                + File.separator + "TeldaTo/videos");

        // Creates the folder and any missing parents when it is absent.
        if (!direct.exists() && !direct.isDirectory()) {
            direct.mkdirs();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
        String currentTimeStamp = dateFormat.format(new Date());

        String mPath = Environment.getExternalStorageDirectory().toString() + "/TeldaTo/videos/TeldaTo_" + currentTimeStamp + ".mp4";


        File file = new File(mPath);

        return Uri.fromFile(file);
    }

    /**
     * Builds the same kind of timestamped path as GetPathURI but returns it as a plain string,
     * used as the copy target for imported videos.
     */
    private String GetPath()
    {
        File direct = new File(Environment.getExternalStorageDirectory()
                + File.separator + "TeldaTo/videos");

        if (!direct.exists() && !direct.isDirectory()) {
            direct.mkdirs();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
        String currentTimeStamp = dateFormat.format(new Date());

        return Environment.getExternalStorageDirectory().toString() + "/TeldaTo/videos/TeldaTo_" + currentTimeStamp + ".mp4";
    }

    /**
     * Draws one cell per entry of SelectedFilePath, reading filePath, fileSize and bitmaps at the
     * same position, so all four lists must stay the same length.
     */
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ImageAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return SelectedFilePath.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a new item view; convertView is not used.
            View view = mInflater.inflate(R.layout.gallery_item, null);
            ImageView imageview = view.findViewById(R.id.thumbImage);
            RelativeLayout selectedLayout = view.findViewById(R.id.selected_layout);
            ImageView play = view.findViewById(R.id.play);
            TextView file_size = view.findViewById(R.id.video_duration);
            TextView file_name = view.findViewById(R.id.file_name);

            // "0" hides the selection overlay. Any other value shows it and rewrites the entry
            // from filePath.
            if (SelectedFilePath.get(position).equals("0")) {
                selectedLayout.setVisibility(View.GONE);
                SelectedFilePath.set(position, "0");
                Log.d("SelectedFilePath index" + position, SelectedFilePath.get(position));
            } else {
                selectedLayout.setVisibility(View.VISIBLE);
                SelectedFilePath.set(position, filePath.get(position));
                Log.d("SelectedFilePath index" + position, SelectedFilePath.get(position));
            }


            play.setVisibility(View.VISIBLE);
            file_size.setVisibility(View.VISIBLE);

            // Whole megabytes by integer division by 1048576 (1024 × 1024): 5,767,168 bytes shows
            // "5 MB", and any file under 1 MB shows "0 MB".
            int size = (int) (Long.parseLong(fileSize.get(position)) / 1048576);
            file_size.setText(size + " MB");
            file_name.setText("" + filePath.get(position));

            // Until the thumbnail thread fills this slot the bitmap is null, and the image view is
            // left empty.
            imageview.setImageBitmap(bitmaps.get(position));

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            float density = displaymetrics.density;
            // Usable width is the screen width minus 20 dp; at 1080 px and density 3 this is 1080
            // − 60 = 1020, so each cell is 340 px tall.
            int width = (int) (displaymetrics.widthPixels - 20 * density);

            // for scalling icons
            imageview.getLayoutParams().height = width / 3;
            selectedLayout.getLayoutParams().height = width / 3;


            return view;
        }
    }

    /**
     * Lists the videos folder off the UI thread, showing the progress bar until the result is
     * shown.
     */
    class GetVideoFiles extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... aurl) {

            File f = new File(Environment.getExternalStorageDirectory(), "TeldaTo/videos");


            // Fresh lists replace the old ones, so each run starts with no entries.
            filePath = new ArrayList<>();
            fileSize = new ArrayList<>();
            SelectedFilePath = new ArrayList<>();
            bitmaps = new ArrayList<>();

            try {
                if (f.isDirectory()) {
                    listFile = f.listFiles();
                    // For each file it adds a null thumbnail slot, the path, the size in bytes as
                    // a decimal string that getView parses back, and a "0" selection marker.
                    for (int i = 0; i < listFile.length; i++) {
                        Log.d("i", "  " + i);
                        bitmaps.add(null);
                        Log.d("path", "  " + listFile[i].getAbsolutePath());
                        filePath.add(listFile[i].getAbsolutePath());
                        fileSize.add("" + listFile[i].length());
                        SelectedFilePath.add("0");
                        UnSelectAll.add("0");
                    }
                }
            } catch (Exception e) {
                // A failure is only logged; entries added before it are kept and shown.
                Log.d("Exception", "" + e.toString());
            }

            return "";
        }


        @Override
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            // With no files the empty message shows, the bottom panel hides and no adapter is
            // created.
            if (filePath.size() == 0) {
                findViewById(R.id.no_video).setVisibility(View.VISIBLE);
                findViewById(R.id.bottomPanel).setVisibility(View.GONE);
            } else {
                adapter = new ImageAdapter();
                imagegrid.setAdapter(adapter);
                findViewById(R.id.bottomPanel).setVisibility(View.VISIBLE);

                // Thumbnails start only after the adapter exists, because AddBitmap refreshes the
                // grid through it.
                LoadThumbnails();
            }

            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * A finished recording relaunches the grid; a library pick is resolved to a file path, copied
     * into the videos folder under a new timestamped name, and the grid is then relaunched.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == CAPTURE_VIDEO && resultCode == RESULT_OK) {
            startActivity(new Intent(getApplicationContext(), MyVideos.class));
            finish();
        } else if (requestCode == LOAD_VIDEO && resultCode == RESULT_OK) {
            Uri selectedVideo = data.getData();
            // Image and video media share the same file path column name, so this column also
            // works for the video URI.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedVideo, filePathColumn, null, null, null);
            if (cursor == null) return;
            boolean hasRow = cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // A provider with no row or no file path column gives no path.
            String videoPath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            cursor.close();
            if (videoPath == null) return;

            File source = new File(videoPath);
            File destination = new File(GetPath());

            // A failed copy is only printed, and the relaunch below still happens.
            try {
                FileUtils.copyFile(source, destination);
            } catch (IOException e) {
                e.printStackTrace();
            }

            startActivity(new Intent(getApplicationContext(), MyVideos.class));
            finish();

        }
    }

    /**
     * Toggles one item: an unselected item gets its overlay and its path is recorded in both
     * lists; deselecting the last selected item leaves selection mode and clears every marker;
     * deselecting any other item hides its overlay and removes its path.
     */
    public void Selection(RelativeLayout imageView, int position) {
        if (SelectedFilePath.get(position).equals("0")) {
            imageView.setVisibility(View.VISIBLE);
            SelectedFilePath.set(position, filePath.get(position));
            Selected.add(filePath.get(position));
        } else {
            if (Selected.size() == 1) {
                selectAll.setImageResource(R.drawable.un_tick);
                SelectAllFlag = 0;
                SelectionFlag = 0;
                Selected.clear();
                SelectedFilePath.clear();
                SelectedFilePath.addAll(UnSelectAll);
                adapter.notifyDataSetChanged();
            } else {
                imageView.setVisibility(View.GONE);
                // Removes the first entry in Selected equal to this position's stored path, before
                // the marker is reset to "0".
                Selected.remove(SelectedFilePath.get(position));
                SelectedFilePath.set(position, "0");
            }
        }
    }

    /**
     * Asks for confirmation; "yes" deletes the file at each selected path, shows a toast and
     * relaunches the activity so the grid reflects the folder again.
     */
    public void ShowDeletePopup() {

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
                for (int i = 0; i < Selected.size(); i++) {

                    Log.d("index " + i, "" + Selected.get(i));
                    File obj = new File(Selected.get(i));
                    obj.delete();
                }

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_files_delete_success), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(getApplicationContext(), MyVideos.class));
                finish();
                dialog.dismiss();
            }
        });


        builderSingle.show();
    }

    /**
     * Holds the file array from the most recent folder listing.
     */
    File[] listFile;


    /**
     * One thread walks filePath in order and makes a thumbnail for each path whose file still
     * exists; an exception stops the rest of the walk and is only printed.
     */
    public void LoadThumbnails() {

        try {
            Thread background = new Thread(new Runnable() {
                public void run() {

                    try {
                        for (int i = 0; i < filePath.size(); i++) {
                            File file = new File(filePath.get(i));
                            if (file.exists()) {
                                AddBitmap(i, file);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            background.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a MINI_KIND thumbnail, which can be null when the video cannot be decoded, inserts it
     * into bitmaps at index x, and posts a grid refresh to the UI thread, where adapter changes
     * must be made.
     */
    public void AddBitmap(int x, File file_path) {

        Bitmap myBitmap = ThumbnailUtils.createVideoThumbnail(file_path.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);

        bitmaps.add(x, myBitmap);
        runOnUiThread(new Runnable() {

            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }
}

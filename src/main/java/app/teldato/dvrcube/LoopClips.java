/*
 * Shows the clips in the camera's /SD/NORMAL FTP folder as a thumbnail grid where the user can
 * play, select, download or delete them. GetLoopClips logs in, lists the folder and fills five
 * parallel per-position lists, then starts DownloadImageTask, which reuses or fetches a JPEG
 * thumbnail for clips in TeldaTo/THUMB and passes it to AddBitmap for the grid. Selection lives in
 * Selected (chosen names) and SelectedFilePath (name or "0" per position), and SelectAllFlag and
 * SelectionFlag decide whether a tap selects or plays. The shared running flag tracks the FTP
 * login; onPause and onDestroy disconnect in the background, and onResume restarts thumbnail
 * loading and rescans TeldaTo/videos for clips already saved.
 */
package app.teldato.dvrcube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;

public class LoopClips extends Activity {
	public static final int MEDIA_TYPE_VIDEO = 2;
	GridView imagegrid;
	ImageAdapter adapter;
	DownloadImageTask downloadImageTask;
	ImageView selectAll;
	/**
	 * bitmaps, fileSizeList, filePath, SelectedFilePath and UnSelectAll are indexed by grid
	 * position; GetLoopClips appends to all five together and DeleteVideo removes from all five at
	 * one index, so they must keep the same length.
	 */
	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	ArrayList<String> fileSizeList = new ArrayList<String>();
	ArrayList<String> filePath = new ArrayList<String>();
	/**
	 * SelectedFilePath holds "0" for an unselected position or the clip's name once selected,
	 * while Selected holds only the chosen names in the order they were picked.
	 */
	ArrayList<String> SelectedFilePath = new ArrayList<String>();
	ArrayList<String> Selected = new ArrayList<String>();
	/**
	 * Every entry is "0"; copying it into SelectedFilePath resets selection without changing the
	 * list length.
	 */
	ArrayList<String> UnSelectAll = new ArrayList<String>();
	ArrayList<String> fileListDownloaded =new ArrayList<String>();
	
	int width = 0;
	/**
	 * SelectAllFlag is 1 after the select-all button ticks everything and SelectionFlag is 1 after
	 * a long press; while either is 1 a tap toggles selection instead of playing.
	 */
	int SelectAllFlag = 0, SelectionFlag = 0, CAPTURE_VIDEO = 1,
			LOAD_VIDEO = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		imagegrid = findViewById(R.id.PhoneImageGrid);
		selectAll = findViewById(R.id.select_all);
		ftpConn = new FtpConnection(this);
		new GetLoopClips().execute();

		((TextView) findViewById(R.id.take)).setText(getResources().getString(
				R.string.record_video));
		((TextView) findViewById(R.id.select)).setText(getResources()
				.getString(R.string.select_video));
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		float density = displaymetrics.density;
		// Thumbnail size in pixels; for example 1080 px wide at density 3 gives 1080 - 60 = 1020,
		// and grid cells are then 1020 / 3 = 340 px high.
		width = (int) (displaymetrics.widthPixels - (20 * density));

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation animation = AnimationUtils.loadAnimation(
						LoopClips.this, R.anim.out);
				findViewById(R.id.add_file).startAnimation(animation);
				findViewById(R.id.add_file).setVisibility(View.GONE);
				// The backdrop is hidden 800 ms later rather than at once, leaving the panel's out
				// animation time to run over it.
				new android.os.Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.dark_back).setVisibility(View.GONE);
					}
				}, 800);
			}
		});

		findViewById(R.id.album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK,
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, LOAD_VIDEO);
			}
		});
		// On this screen the add and share buttons give way to download.
		findViewById(R.id.add).setVisibility(View.GONE);
		findViewById(R.id.share).setVisibility(View.GONE);
		findViewById(R.id.download).setVisibility(View.VISIBLE);
		findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Selected.size() > 0) {
					// DownloadManager's three static lists are cleared and refilled so name,
					// thumbnail and size of one clip share an index; a thumbnail may still be null
					// if it has not arrived yet.
					DownloadManager.filenames.clear();
					DownloadManager.images.clear();
					DownloadManager.filesizes.clear();

					for (int i = 0; i < Selected.size(); i++) {
						// Clips are matched by bare file name, so a clip already in TeldaTo/videos
						// is left out of the download list.
						if (filePath.contains(Selected.get(i))&& !fileListDownloaded.contains(Selected.get(i))) {
							// x is the clip's grid position, which also indexes its bitmap and
							// size.
							int x = filePath.indexOf(Selected.get(i));
							DownloadManager.filenames.add(filePath.get(x));
							DownloadManager.images.add(bitmaps.get(x));
							DownloadManager.filesizes.add(fileSizeList.get(x));
						}
					}
					
					// When every selected clip is already saved locally nothing is queued, so a
					// toast shows instead of opening the download screen.
					if(DownloadManager.filesizes.size()>0){
						startActivity(new Intent(getApplicationContext(),
								DownloadManager.class));
					}else{
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.already_downloaded),
								Toast.LENGTH_SHORT).show();
					}
					// startActivity does not run the new activity's code before this click handler
					// returns, so this assignment still comes first.
					DownloadManager.PATH_DIRECTORY="/SD/NORMAL/";

				} else {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.select_file),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Setting a click listener, even null, makes the view clickable, so the dim backdrop
		// swallows taps meant for the grid below it.
		findViewById(R.id.dark_back).setOnClickListener(null);

		imagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				RelativeLayout image = view.findViewById(R.id.selected_layout);
				if (SelectAllFlag == 1 || SelectionFlag == 1) {
					Selection(image, position);
				} else {
					// The player gets these lists themselves, not copies, and opens at the tapped
					// position.
					VideoPlayerFTP.filePath=filePath;
					VideoPlayerFTP.fileSizeList=fileSizeList;
					VideoPlayerFTP.fileListDownloaded=fileListDownloaded;
					VideoPlayerFTP.bitmaps=bitmaps;
					VideoPlayerFTP.PATH_RTSP=CommonUtilities.Path_NORMAL;
					VideoPlayerFTP.PATH_DIRECTORY="/SD/NORMAL/";
					startActivity(new Intent(getApplicationContext(),
							VideoPlayerFTP.class).putExtra("position", position));
				}
			}
		});

		imagegrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				RelativeLayout image = view.findViewById(R.id.selected_layout);
				Selection(image, position);
				// Returning true consumes the long press, so the item click listener does not also
				// toggle the same cell.
				SelectionFlag = 1;
				return true;
			}

		});

		findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Selected.size() == 0) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.select_file),
							Toast.LENGTH_SHORT).show();
				} else {
					ShowDeletePopup();
				}
			}
		});

		selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selecting all puts every name in both lists so each cell shows its tick overlay
				// on redraw; pressing again restores all "0" from UnSelectAll and leaves selection
				// mode.
				if (SelectAllFlag == 0) {
					selectAll.setImageResource(R.drawable.tick);
					SelectAllFlag = 1;
					Selected.clear();
					SelectedFilePath.clear();
					SelectedFilePath.addAll(filePath);
					Selected.addAll(filePath);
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

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("onResume", "filePath size = " + filePath.size());
		// filePath becomes non-empty only in GetLoopClips.onPostExecute, which also creates
		// adapter, so this test also keeps adapter from being null here.
		if (filePath.size() > 0) {
			downloadImageTask = new DownloadImageTask();
			// A new run resumes at thumbnailIndex and only works on entries not handled yet.
			downloadImageTask.execute();
		}
		if (filePath.size() > 0) {
			selectAll.setImageResource(R.drawable.un_tick);
			SelectAllFlag = 0;
			SelectionFlag = 0;
			Selected.clear();
			SelectedFilePath.clear();
			SelectedFilePath.addAll(UnSelectAll);
			adapter.notifyDataSetChanged();
			findViewById(R.id.bottomPanel).setVisibility(View.VISIBLE);
		}
		// Rebuilds fileListDownloaded so the downloaded badges and the download filter take in
		// clips saved while this screen was away.
		GetSdfileList();
	}

	/**
	 * Toggles one position: an unselected cell gains its overlay and name; deselecting the last
	 * selected cell leaves selection mode and resets all state; otherwise the overlay hides and
	 * the name is dropped from Selected.
	 */
	public void Selection(RelativeLayout imageView, int position) {
		if (SelectedFilePath.get(position).equals("0")) {
			imageView.setVisibility(View.VISIBLE);
			SelectedFilePath.set(position, filePath.get(position));
			Selected.add(filePath.get(position));
		} else {
			if (Selected.size() == 1) {
				SelectAllFlag = 0;
				SelectionFlag = 0;
				Selected.clear();
				SelectedFilePath.clear();
				SelectedFilePath.addAll(UnSelectAll);
				adapter.notifyDataSetChanged();
			} else {
				imageView.setVisibility(View.GONE);
				Selected.remove(SelectedFilePath.get(position));
				SelectedFilePath.set(position, "0");
			}
		}
	}

	@Override
	protected void onPause() {
		disconnect();
		// cancel(true) interrupts the task, and its loop also checks isCancelled before each clip.
		if (downloadImageTask != null)
			downloadImageTask.cancel(true);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		disconnect();
		super.onDestroy();
	}

	File[] listFile;

	public void GetSdfileList() {
		File file = new File(Environment.getExternalStorageDirectory(),
				"TeldaTo/videos");
		fileListDownloaded = new ArrayList<String>();
		try {
			if (file.isDirectory()) {
				listFile = file.listFiles();
				for (int i = 0; i < listFile.length; i++) {
					String filename=listFile[i].getAbsolutePath();
					// The "N" test runs on the whole absolute path. Only the last path segment is
					// kept, e.g. ".../TeldaTo/videos/N0001.avi" gives "N0001.avi".
					if(filename.contains("N")){
						int length=filename.split("/").length-1;
						fileListDownloaded.add(filename.split("/")[length]);
					}
				}
			}
		} catch (Exception e) {
			Log.d("Exception", "" + e.toString());
		}
	}

	/**
	 * Ensures TeldaTo/THUMB exists, logs in unless running, lists /SD/NORMAL and, for clips from
	 * thumbnailIndex on, reuses a local JPEG or retrieves it from /SD/THUMB, then disconnects.
	 */
	class DownloadImageTask extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... f_url) {
			try {
				FTPFile[] filesList = null;
				File dir = new File(Environment.getExternalStorageDirectory()
						+ File.separator + "TeldaTo/THUMB");
				if (!dir.exists() && !dir.isDirectory()) {
					dir.mkdirs();
				}
				// An open login from another task is reused rather than reconnecting.
				if (!running) {
					running = ftpConn.ftpConnect(CommonUtilities.DEVICE_IP,
							CommonUtilities.USERNAME, CommonUtilities.PASSWORD,
							FTP.DEFAULT_PORT);
					Log.d("status ", "" + String.valueOf(running));
				}
				if (running) {
					filesList = FtpConnection.mFTPClient.listFiles("/SD/NORMAL");
				}
				Log.v("Connection and login", "Successfully");
				File file_path = null;
				Log.d("filesList length ", "" + filesList.length);
				// thumbnailIndex is not reset, so a later run continues after the last handled file
				for (; thumbnailIndex < filesList.length; thumbnailIndex++) {
					try {
						if (isCancelled())
							return false;
						// For a clip named N0001.avi the thumbnail name becomes N0001.jpg.
						String fileName = filesList[thumbnailIndex].getName().replaceAll(
								".avi", ".jpg");
						Log.v("File name", fileName);
						try {
							file_path = new File(Environment
									.getExternalStorageDirectory()
									+ "/TeldaTo/THUMB/" + fileName);
							// Names that resolve outside TeldaTo/THUMB, such as ones containing
							// "../", are skipped before any file is written.
							if (!isInsideFolder(dir, file_path)) {
								Log.v("Skipped file name", fileName);
								continue;
							}
							// A cached thumbnail is decoded without any FTP transfer.
							if (file_path.exists()) {
								AddBitmap(thumbnailIndex, file_path);
							} else {
								FileOutputStream desFileStream = new FileOutputStream(
										file_path);
								boolean status;
								try {
									status = FtpConnection.mFTPClient.retrieveFile("/SD/THUMB/"
											+ fileName, desFileStream);
								} finally {
									// The stream is closed before status is checked, so the file
									// is complete before it is decoded or deleted.
									desFileStream.close();
								}
								Log.v("status", "" + status);
								// A thumbnail the device lacks leaves an empty file, which must
								// not pass as cached on a later run.
								if (!status)
									file_path.delete();
								else
									AddBitmap(thumbnailIndex, file_path);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Any failure while writing or decoding removes the local file so it
							// is fetched again next run.
							file_path.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Clearing running after disconnecting makes the next task log in again.
				if (FtpConnection.mFTPClient.isConnected()) {
					ftpConn.ftpDisconnect();
					running = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// True unless cancelled inside the loop; connection or listing failures end in the
			// outer catch and still return true.
			return true;
		}
	}

	private boolean isInsideFolder(File base, File file) throws IOException {
		// Canonical paths resolve ".." and links, and the trailing separator stops a sibling
		// folder passing, e.g. base /x/THUMB would not match /x/THUMB2/a.jpg.
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	public void AddBitmap(final int x, File file_path) {
		// Decoding and square cropping to width by width run on the calling background thread;
		// only the list update is posted.
		final Bitmap myBitmap = ThumbnailUtils.extractThumbnail(
				BitmapFactory.decodeFile(file_path.getAbsolutePath()), width,
				width);
		// AddBitmap is called from the background task, so the thumbnail replaces the null
		// placeholder of clip x on the UI thread, where the adapter reads the list.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A clip listed after the grid was filled has no row.
				if (x < bitmaps.size())
					bitmaps.set(x, myBitmap);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Position in the remote listing of the next thumbnail to handle, kept across
	 * DownloadImageTask runs; running is shared by all tasks and disconnect.
	 */
	int thumbnailIndex = 0;
	private FtpConnection ftpConn;
	private Boolean running = false;

	class GetLoopClips extends AsyncTask<String, Void, FTPFile[]> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		}

		@Override
		protected FTPFile[] doInBackground(String... params) {
			FTPFile[] filesList = null;

			// When running is already true no listing is made and null is returned, which
			// onPostExecute shows as no videos.
			if (!running) {
				running = ftpConn.ftpConnect(CommonUtilities.DEVICE_IP,
						CommonUtilities.USERNAME, CommonUtilities.PASSWORD, FTP.DEFAULT_PORT);
				Log.d("status ", "" + String.valueOf(running));
				if (running) {
					filesList = ftpConn.ftpDirectory("/SD/NORMAL");
				}
			}

			return filesList;
		}

		@Override
		protected void onPostExecute(FTPFile[] files) {
			super.onPostExecute(files);
			// Both a failed login (null) and an empty folder show the no-video message and hide
			// the bottom panel.
			if (files != null && files.length > 0) {
				for (FTPFile file : files) {
					filePath.add("" + file.getName());
					SelectedFilePath.add("0");
					UnSelectAll.add("0");
					fileSizeList.add("" + file.getSize());
					// A null placeholder per clip lets AddBitmap fill the thumbnail by index
					// later; until then the cell shows no image.
					bitmaps.add(null);
				}
				adapter = new ImageAdapter();
				imagegrid.setAdapter(adapter);
				findViewById(R.id.bottomPanel).setVisibility(View.VISIBLE);
				// Thumbnails start only after adapter exists, since AddBitmap calls
				// notifyDataSetChanged on it.
				downloadImageTask = new DownloadImageTask();
				downloadImageTask.execute();
			} else {
				findViewById(R.id.no_video).setVisibility(View.VISIBLE);
				findViewById(R.id.bottomPanel).setVisibility(View.GONE);
			}
			findViewById(R.id.progressBar).setVisibility(View.GONE);
		}
	}

	public void disconnect() {
		// Runs on a background thread because network calls are not allowed on the main thread.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				if (FtpConnection.mFTPClient.isConnected()) {
					ftpConn.ftpDisconnect();
					running = false;
				}
			}
		});
	}

	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			return filePath.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = mInflater.inflate(R.layout.gallery_item, null);

			final ImageView imageview = view.findViewById(R.id.thumbImage);
			RelativeLayout selectedLayout = view.findViewById(R.id.selected_layout);

			ImageView play = view.findViewById(R.id.play);
			ImageView downloaded = view.findViewById(R.id.downloaded);

			TextView file_size = view.findViewById(R.id.video_duration);
			TextView file_name = view.findViewById(R.id.file_name);

			if (SelectedFilePath.get(position).equals("0")) {
				selectedLayout.setVisibility(View.GONE);
				SelectedFilePath.set(position, "0");
			} else {
				selectedLayout.setVisibility(View.VISIBLE);
				SelectedFilePath.set(position, filePath.get(position));
			}
			
			// The badge shows when the clip's name matches a file found in TeldaTo/videos.
			if(fileListDownloaded.contains(filePath.get(position))){
				downloaded.setVisibility(View.VISIBLE);
			}else{
				downloaded.setVisibility(View.GONE);
			}
			play.setVisibility(View.VISIBLE);
			file_size.setVisibility(View.VISIBLE);
			// Integer division truncates, e.g. 5,500,000 bytes / 1,048,576 shows 5 MB and anything
			// under 1 MB shows 0 MB.
			long size = Long.parseLong(fileSizeList.get(position)) / (1024 * 1024);
			file_size.setText(size + " MB");
			file_name.setText("" + filePath.get(position));
			imageview.setImageBitmap(bitmaps.get(position));
			imageview.getLayoutParams().height = width / 3;
			selectedLayout.getLayoutParams().height = width / 3;
			return view;
		}
	}

	class DeleteVideo extends AsyncTask<String, Void, Boolean> {
		/** Clips removed on the camera; onPostExecute takes them out of the grid's lists. */
		ArrayList<String> deleted = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean status = false;
			// Logs in every time, whatever running holds, and disconnects after the loop.
			running = ftpConn.ftpConnect(CommonUtilities.DEVICE_IP,
					CommonUtilities.USERNAME, CommonUtilities.PASSWORD, FTP.DEFAULT_PORT);
			Log.d("status ", "" + String.valueOf(running));
			Log.d("Selected ", "" + Selected.toString());
			for (int i = 0; i < Selected.size(); i++) {
				Log.d("Selected ", "" + Selected.get(i));
				// If the login failed, status stays false and no clip is recorded as deleted.
				if (running) {
					status = ftpConn
							.ftpRemoveFile("/SD/NORMAL/" + Selected.get(i));
				}
				if (status) {
					deleted.add(Selected.get(i));
				}
			}
			ftpConn.ftpDisconnect();
			running = false;
			// True only when every selected clip was removed.
			return deleted.size() == Selected.size();
		}

		@Override
		protected void onPostExecute(Boolean status) {
			super.onPostExecute(status);
			Log.d("result status", "" + status);
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			for (String name : deleted) {
				// Each name's index is looked up again because earlier removals shift later
				// positions; removing from all five lists at that index keeps them aligned.
				int index = filePath.indexOf(name);
				bitmaps.remove(index);
				fileSizeList.remove(index);
				filePath.remove(index);
				SelectedFilePath.remove(index);
				UnSelectAll.remove(index);
				SelectAllFlag = 0;
				SelectionFlag = 0;
			}
			// Selection resets to all "0" at the new list length, so clips that failed to delete
			// stay in the grid unselected.
			Selected.clear();
			SelectedFilePath.clear();
			SelectedFilePath.addAll(UnSelectAll);
			adapter.notifyDataSetChanged();

			if (status) {
				Toast.makeText(getApplicationContext(),
						"File deleted Successfully", Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(getApplicationContext(),
						"File not deleted Successfully", Toast.LENGTH_SHORT)
						.show();
		}
	}

	/**
	 * Asks for confirmation; yes runs DeleteVideo on the current Selected list and no only closes
	 * the dialog.
	 */
	public void ShowDeletePopup() {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setIcon(R.drawable.ic_launcher);
		builderSingle.setTitle(getResources().getString(R.string.confirmation));
		builderSingle.setMessage(getResources().getString(
				R.string.msg_delete_files));

		builderSingle.setNegativeButton(getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builderSingle.setPositiveButton(getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new DeleteVideo().execute();
						dialog.dismiss();
					}
				});
		builderSingle.show();
	}
}

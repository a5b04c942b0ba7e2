/*
 * Lists the event clips stored under /SD/EVENT on the camera over FTP, shows them in a grid with
 * thumbnails, and lets the user play, download or delete them. GetGSensorVideos fills five
 * parallel lists that share one index per clip, creates the ImageAdapter, and then starts
 * DownloadImageTask, which fetches thumbnails and passes each to AddBitmap. Selection is kept
 * twice: SelectedFilePath holds "0" or the clip name per position, and Selected holds the chosen
 * names in tap order. The FTP client is the static one in FtpConnection, and the running flag
 * records whether it is logged in, so each task connects only when running is false.
 */
package app.teldato.dvrcube;

import android.app.Activity;
import android.app.AlertDialog;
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

public class GSensor extends Activity {

	/**
	 * Index-aligned with filePath, fileSizeList, SelectedFilePath and UnSelectAll; an entry stays
	 * null until its thumbnail arrives.
	 */
	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	ArrayList<String> fileSizeList = new ArrayList<String>();
	ArrayList<String> filePath = new ArrayList<String>();
	/**
	 * One marker per grid position: "0" when unselected, otherwise the clip name; the adapter
	 * reads it to draw the selection overlay.
	 */
	ArrayList<String> SelectedFilePath = new ArrayList<String>();
	/**
	 * Names of the selected clips, which the download and delete actions read.
	 */
	ArrayList<String> Selected = new ArrayList<String>();
	/**
	 * An all-"0" list the same length as filePath, copied into SelectedFilePath to clear every
	 * selection at once.
	 */
	ArrayList<String> UnSelectAll = new ArrayList<String>();
	/**
	 * Names of clips already on the phone; they get a badge in the grid and are skipped by the
	 * download action.
	 */
	ArrayList<String> fileListDownloaded = new ArrayList<String>();
	DownloadImageTask downloadImageTask;
	ImageView selectAll;
	ImageAdapter adapter;
	GridView imagegrid;
	/**
	 * Screen width minus 20dp, set in onCreate; used as the thumbnail size and, divided by 3, as
	 * the row height.
	 */
	int width = 0;
	/**
	 * When either flag is 1, taps toggle selection instead of opening the player.
	 */
	int SelectAllFlag = 0;
	int SelectionFlag = 0;
	private FtpConnection ftpConn;
	int CAPTURE_VIDEO = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	File[] listFile;
	int LOAD_VIDEO = 2;
	/**
	 * True while the shared FTP client is logged in; tasks that find it set reuse the connection
	 * instead of logging in again.
	 */
	private Boolean running = false;
	// index of the next thumbnail to fetch, kept across thumbnail tasks
	int thumbnailIndex = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		imagegrid = findViewById(R.id.PhoneImageGrid);
		selectAll = findViewById(R.id.select_all);
		ftpConn = new FtpConnection(GSensor.this);

		// The listing runs in the background, and adapter stays null until its onPostExecute
		// creates it.
		new GetGSensorVideos().execute();
		((TextView) findViewById(R.id.take)).setText(getResources().getString(
				R.string.record_video));
		((TextView) findViewById(R.id.select)).setText(getResources()
				.getString(R.string.select_video));

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		float density = displaymetrics.density;
		// For example, 1080 px at density 3 gives 1080 - 60 = 1020.
		width = (int) (displaymetrics.widthPixels - 20 * density);

		// back action
		findViewById(R.id.cancel)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Animation animation = AnimationUtils.loadAnimation(
								GSensor.this, R.anim.out);
						findViewById(R.id.add_file).startAnimation(animation);
						findViewById(R.id.add_file).setVisibility(View.GONE);

						// The dark background is hidden only after the delay, so it stays visible
						// while the panel animates out.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// Hiding the dark background after animation is
								// complete.
								findViewById(R.id.dark_back).setVisibility(
										View.GONE);
							}
						}, 800);
					}
				});

		// Select from album
		findViewById(R.id.album).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_PICK,
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(i, LOAD_VIDEO);
					}
				});

		findViewById(R.id.add).setVisibility(View.GONE);
		findViewById(R.id.share).setVisibility(View.GONE);
		findViewById(R.id.download).setVisibility(View.VISIBLE);
		findViewById(R.id.download)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Fills DownloadManager's static lists from the selected clips that are
						// listed and not yet downloaded, taking name, thumbnail and size from the
						// same index so they stay aligned.
						if (Selected.size() > 0) {
							DownloadManager.filenames.clear();
							DownloadManager.images.clear();
							DownloadManager.filesizes.clear();
							for (int i = 0; i < Selected.size(); i++) {
								if (filePath.contains(Selected.get(i)) && !fileListDownloaded.contains(Selected.get(i))) {
									int x = filePath.indexOf(Selected.get(i));
									DownloadManager.filenames.add(filePath
											.get(x));
									DownloadManager.images.add(bitmaps.get(x));
									DownloadManager.filesizes.add(fileSizeList
											.get(x));
								}

							}
							if (DownloadManager.filesizes.size() > 0)
								startActivity(new Intent(getApplicationContext(), DownloadManager.class));
							else
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.already_downloaded), Toast.LENGTH_SHORT).show();
							// startActivity only queues the launch, so this path is set before the
							// new activity's onCreate runs.
							DownloadManager.PATH_DIRECTORY = "/SD/EVENT/";
						} else {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.select_file),
									Toast.LENGTH_SHORT).show();
						}

					}
				});

		findViewById(R.id.dark_back).setOnClickListener(null);

		imagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				RelativeLayout image = view.findViewById(R.id.selected_layout);

				// In selection mode a tap toggles the item; otherwise the lists are shared with
				// VideoPlayerFTP by reference, and the tapped position is passed as an extra.
				if (SelectAllFlag == 1 || SelectionFlag == 1) {
					Selection(image, position);
				} else {

					VideoPlayerFTP.filePath = filePath;
					VideoPlayerFTP.fileSizeList = fileSizeList;
					VideoPlayerFTP.fileListDownloaded = fileListDownloaded;
					VideoPlayerFTP.bitmaps = bitmaps;
					VideoPlayerFTP.PATH_RTSP = CommonUtilities.Path_EVENT;
					VideoPlayerFTP.PATH_DIRECTORY = "/SD/EVENT/";
    				startActivity(new Intent(getApplicationContext(), VideoPlayerFTP.class).putExtra("position", position));
				}
			}
		});

		// A long press toggles the item and turns on selection mode; returning true consumes the
		// event, so no click follows.
		imagegrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				RelativeLayout image = view.findViewById(R.id.selected_layout);
				Selection(image, position);
				SelectionFlag = 1;
				return true;
			}

		});

		findViewById(R.id.delete).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Selected.size() == 0) {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.select_file),
									Toast.LENGTH_SHORT).show();
						} else {
							ShowDeletePopup();
						}
					}

				});

		selectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Select-all puts every name in both lists, so each row draws its overlay on
				// refresh; the second tap resets SelectedFilePath to the all-"0" copy and leaves
				// selection mode.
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

	protected void onResume() {
		super.onResume();

		Log.d("onResume", "filePath size = " + filePath.size());

		// onResume also runs right after onCreate, before GetGSensorVideos has filled filePath, so
		// this only acts when returning to the screen; a non-empty filePath means the adapter
		// already exists.
		if (filePath.size() > 0) {
			// Resumes thumbnail fetching when the screen returns; because thumbnailIndex is not
			// reset, only indices not yet handled are fetched.
			downloadImageTask = new DownloadImageTask();
			downloadImageTask.execute();
		}
		// Returning to the screen clears any selection left from before and shows the bottom
		// panel.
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
		// Assigns a new list, so a reference handed out earlier, such as
		// VideoPlayerFTP.fileListDownloaded, keeps the previous contents.
		GetSdfileList();
	}

	/**
	 * Toggles one position. An unselected item is marked in both lists and its overlay shown.
	 * Deselecting the only selected item leaves selection mode and redraws the whole grid;
	 * deselecting any other item hides just its overlay and removes its name.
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
				// Removes by name, so only the first equal entry is taken out.
				Selected.remove(SelectedFilePath.get(position));
				SelectedFilePath.set(position, "0");
			}
		}
	}

	@Override
	protected void onPause() {
		// The disconnect is queued before the activity pauses, so the login is not held while the
		// screen is away.
		disconnect();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		disconnect();
		super.onDestroy();
	}

	/**
	 * AsyncTask.execute(Runnable) uses the default serial executor, so this disconnect runs only
	 * after tasks started earlier with execute() have finished.
	 */
	public void disconnect() {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {

				// Clearing running makes the next task log in again.
				if (FtpConnection.mFTPClient.isConnected()) {
					FtpConnection.ftpDisconnect();
					running = false;
				}
			}
		};
		AsyncTask.execute(runnable);

	}

	/**
	 * Asks for confirmation; only Yes starts DeleteVideo, and No just closes the dialog.
	 */
	public void ShowDeletePopup() {

		AlertDialog.Builder builderSingle = new AlertDialog.Builder(GSensor.this);
		builderSingle.setIcon(R.drawable.ic_launcher);
		builderSingle.setTitle(getResources().getString(R.string.confirmation));
		builderSingle.setMessage(getResources().getString(
				R.string.msg_delete_files));
		builderSingle.setNegativeButton(
				getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builderSingle.setPositiveButton(
				getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						new DeleteVideo().execute();
						dialog.dismiss();

					}
				});

		builderSingle.show();

	}

	// collect the names of event clips already downloaded to the phone
	public void GetSdfileList() {
		File file = new File(Environment.getExternalStorageDirectory(), "TeldaTo/videos");
		fileListDownloaded = new ArrayList<String>();
		try {
			// When the folder is missing, fileListDownloaded stays empty and no clip shows the
			// badge.
			if (file.isDirectory()) {
				listFile = file.listFiles();
				for (int i = 0; i < listFile.length; i++) {
					String filename = listFile[i].getAbsolutePath();
					// Only files whose full path contains an uppercase E are counted.
					if (filename.contains("E")) {
						// "/a/TeldaTo/videos/X.avi" splits into 5 parts, so index 4 gives "X.avi".
						int length = filename.split("/").length - 1;
						fileListDownloaded.add(filename.split("/")[length]);
					}
				}
			}
			Log.d("filePath", "" + filePath.toString());
		} catch (Exception e) {
			Log.d("Exception", "" + e.toString());
		}
	}

	// download thumbnail images to show on list

	class DownloadImageTask extends AsyncTask<String, String, Boolean> {

		/**
		 * Fetches one thumbnail per listed clip from /SD/THUMB, cached under TeldaTo/THUMB and
		 * reused when present.
		 */
		@Override
		protected Boolean doInBackground(String... f_url) {

			try {

				File dir = new File(Environment.getExternalStorageDirectory()
						+ File.separator + "TeldaTo/THUMB");
				// Creates the thumbnail cache folder the first time.
				if (!dir.exists() && !dir.isDirectory()) {
					dir.mkdirs();
				}
				File file_path = null;

				FTPFile[] filesList = null;

				// Reuses the login left open by GetGSensorVideos; a new connection is made only
				// when none is marked open.
				if (!running) {
					running = ftpConn.ftpConnect(CommonUtilities.DEVICE_IP,
							CommonUtilities.USERNAME, CommonUtilities.PASSWORD,
							FTP.DEFAULT_PORT);
					Log.d("status ", "" + String.valueOf(running));
				}

				// If the login fails, filesList stays null, reading its length throws, and the
				// outer catch ends the task with true and no thumbnails.
				if (running) {
					filesList = FtpConnection.mFTPClient
							.listFiles("/SD/EVENT");
				}

				Log.v("Connection and login", "Successfully");
				Log.d("filesList length ", "" + filesList.length);

				// thumbnailIndex is a field and is not reset, so a later task resumes after the
				// indices already handled; once it reaches the list length, later tasks add none.
				for (; thumbnailIndex < filesList.length; thumbnailIndex++) {
					String fileName;
					try {
						// Cancellation is checked once per file, so a cancelled task stops before
						// the next download.
						if (isCancelled()) {
							return false;
						}
						// Maps a clip name to its thumbnail name, e.g. "EV001.avi" becomes
						// "EV001.jpg".
						fileName = filesList[thumbnailIndex].getName().replaceAll(
								".avi", ".jpg");
						Log.v("File name", fileName);
						// A name that resolves outside the cache folder, for example one with
						// "../", is skipped without any download.
						if (!isInsideFolder(dir, new File(dir, fileName))) {
							continue;
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					try {
						file_path = new File(
								Environment.getExternalStorageDirectory()
										+ "/TeldaTo/THUMB/" + fileName);

						// A cached thumbnail is used without contacting the camera.
						if (file_path.exists()) {
							AddBitmap(thumbnailIndex, file_path);
						} else {
							FileOutputStream desFileStream = new FileOutputStream(
									dir + File.separator + fileName);

							boolean status;
							// The stream is closed in finally, so the file handle is released even
							// if the transfer throws.
							try {
								status = FtpConnection.mFTPClient
										.retrieveFile("/SD/THUMB/" + fileName,
												desFileStream);
							} finally {
								desFileStream.close();
							}
							Log.v("status", "" + status);
							// A thumbnail missing on the camera leaves an empty file; it is not
							// kept as cached.
							if (!status)
								file_path.delete();
							else
								AddBitmap(thumbnailIndex, file_path);
						}
					} catch (Exception e) {
						// Any failure removes the partly written file, so a broken thumbnail is
						// not reused next time.
						try {
							e.printStackTrace();
							file_path.delete();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}

				}

				// The connection is closed after the loop and running cleared, so a later task
				// logs in again.
				if (FtpConnection.mFTPClient.isConnected()) {
					FtpConnection.ftpDisconnect();
					running = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns true whether or not individual thumbnails failed; only a cancellation
			// returns false.
			return true;
		}

	}

	/**
	 * Deletes each selected clip locally and on the camera; the result is true only when every
	 * remote delete succeeded.
	 */
	class DeleteVideo extends AsyncTask<String, Void, Boolean> {
		// Clips removed on the camera; onPostExecute takes them out of the grid's lists.
		ArrayList<String> deleted = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.progressBar)
					.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Holds the result of the latest remote delete; it stays false for every clip when the
			// login failed.
			Boolean status = false;
			running = ftpConn.ftpConnect(CommonUtilities.DEVICE_IP,
					CommonUtilities.USERNAME, CommonUtilities.PASSWORD, FTP.DEFAULT_PORT);
			Log.d("status ", "" + String.valueOf(running));
			Log.d("Selected ", "" + Selected.toString());

			for (int i = 0; i < Selected.size(); i++) {

				Log.d("Selected ", "" + Selected.get(i));

				// The local copy is deleted only when its path resolves inside the videos folder.
				File videoDir = new File(Environment.getExternalStorageDirectory()
						+ "/TeldaTo/videos/");
				File file = new File(Environment.getExternalStorageDirectory()
						+ "/TeldaTo/videos/" + Selected.get(i));
				try {
					if (isInsideFolder(videoDir, file)) {
						file.delete();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The remote delete is tried only while logged in; the local copy is deleted
				// either way.
				if (running)
					status = ftpConn.ftpRemoveFile("/SD/EVENT/"
							+ Selected.get(i));
				if (status) {
					deleted.add(Selected.get(i));
				}
			}
			// The connection is closed even when some deletes failed.
			FtpConnection.ftpDisconnect();
			running = false;

			// For example, with 3 selected and 2 removed on the camera this returns false, yet
			// those 2 still leave the grid.
			return deleted.size() == Selected.size();
		}

		@Override
		protected void onPostExecute(Boolean status) {
			super.onPostExecute(status);

			Log.d("result status", "" + status);

			findViewById(R.id.progressBar)
					.setVisibility(View.GONE);
			// Each deleted name is removed from all five lists at the same index, which keeps them
			// aligned for the adapter.
			for (String name : deleted) {
				int index = filePath.indexOf(name);
				bitmaps.remove(index);
				fileSizeList.remove(index);
				filePath.remove(index);
				SelectedFilePath.remove(index);
				UnSelectAll.remove(index);

				SelectAllFlag = 0;
				SelectionFlag = 0;
			}
			// Any selection left after the deletes is cleared, and the markers are rebuilt from
			// the shortened UnSelectAll.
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

	// list the event clips on the FTP server
	class GetGSensorVideos extends AsyncTask<String, Void, FTPFile[]> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.progressBar)
					.setVisibility(View.VISIBLE);
		}

		@Override
		protected FTPFile[] doInBackground(String... params) {

			FTPFile[] fileList = null;

			// If a connection is already marked open, no listing is made and null is returned,
			// which onPostExecute treats like an empty folder.
			if (!running) {

				running = ftpConn.ftpConnect(CommonUtilities.DEVICE_IP,
						CommonUtilities.USERNAME, CommonUtilities.PASSWORD, FTP.DEFAULT_PORT);
				Log.d("status ", "" + String.valueOf(running));

				if (running) {
					fileList = ftpConn.ftpDirectory("/SD/EVENT");
				}
			}

			// The login is left open so that DownloadImageTask can reuse it.
			return fileList;
		}

		@Override
		protected void onPostExecute(FTPFile[] fileList) {
			super.onPostExecute(fileList);

			// A failed login (null) and an empty folder both show the no-video message and hide
			// the bottom panel.
			if (fileList != null && fileList.length > 0) {
				for (FTPFile file : fileList) {

					// Each clip gets one entry at the same index in all five lists: its name, two
					// "0" markers, its size in bytes and a null thumbnail placeholder.
					filePath.add("" + file.getName());
					SelectedFilePath.add("0");
					UnSelectAll.add("0");
					fileSizeList.add("" + file.getSize());
					bitmaps.add(null);

				}

				// The adapter exists only from here on; the listeners and onResume that call
				// notifyDataSetChanged rely on this.
				adapter = new ImageAdapter();
				imagegrid.setAdapter(adapter);
				findViewById(R.id.bottomPanel).setVisibility(View.VISIBLE);
				// Starts thumbnail fetching on the connection the listing opened, since running is
				// still true.
				downloadImageTask = new DownloadImageTask();
				downloadImageTask.execute();
			} else {
				findViewById(R.id.no_video).setVisibility(View.VISIBLE);
				findViewById(R.id.bottomPanel).setVisibility(View.GONE);
			}
			findViewById(R.id.progressBar)
					.setVisibility(View.GONE);
		}
	}

	/**
	 * Canonical paths resolve ".." and links; the appended separator keeps "/x/THUMB2/a" from
	 * counting as inside "/x/THUMB".
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Decodes the cached image and center-crops and scales it to a width-by-width square before
	 * handing it to the UI thread.
	 */
	public void AddBitmap(final int x, File file_path) {
		// Runs on the background task, so the thumbnail replaces clip x's null placeholder and
		// the grid is refreshed on the UI thread.
		final Bitmap myBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file_path.getAbsolutePath()), width, width);
		runOnUiThread(new Runnable() {
			public void run() {
				// A clip listed after the grid was filled has no row.
				if (x < bitmaps.size())
					bitmaps.set(x, myBitmap);
				// Redraws the grid so the row shows its new thumbnail.
				adapter.notifyDataSetChanged();
			}
		});
	}



	/**
	 * Builds each grid row from the parallel lists at its position, and the row count is the size
	 * of filePath.
	 */
	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return filePath.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call, and convertView is not reused.
			View view = mInflater.inflate(R.layout.gallery_item, null);

			ImageView imageview = view.findViewById(R.id.thumbImage);
			RelativeLayout selectedLayout = view.findViewById(R.id.selected_layout);
			ImageView play = view.findViewById(R.id.play);
			ImageView downloaded = view.findViewById(R.id.downloaded);
			TextView file_size = view.findViewById(R.id.video_duration);
			TextView file_name = view.findViewById(R.id.file_name);

			// Shows or hides the selection overlay according to this position's marker.
			if (SelectedFilePath.get(position).equals("0")) {
				selectedLayout.setVisibility(View.GONE);
				SelectedFilePath.set(position, "0");
			} else {
				selectedLayout.setVisibility(View.VISIBLE);
				SelectedFilePath.set(position, filePath.get(position));
			}

			// Shows the downloaded badge when a file with this clip's name was found in the local
			// videos folder.
			if (fileListDownloaded.contains(filePath.get(position)))
				downloaded.setVisibility(View.VISIBLE);
			else
				downloaded.setVisibility(View.GONE);

			play.setVisibility(View.VISIBLE);
			file_size.setVisibility(View.VISIBLE);
			// Integer division truncates, so 5,000,000 bytes shows "4 MB" and anything under 1 MB
			// shows "0 MB".
			long size = Long.parseLong(fileSizeList.get(position)) / (1024 * 1024);
			file_size.setText(size + " MB");
			file_name.setText("" + filePath.get(position));

			// A null placeholder leaves the image empty until AddBitmap fills it.
			imageview.setImageBitmap(bitmaps.get(position));
			// With width 1020 each row is 340 px high.
			imageview.getLayoutParams().height = width / 3;
			selectedLayout.getLayoutParams().height = width / 3;

			return view;
		}

	}

}

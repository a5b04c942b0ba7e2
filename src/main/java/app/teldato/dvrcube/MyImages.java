/*
 * Shows the files found under TeldaTo/Images on external storage as a three-column grid of
 * thumbnails. It has buttons to add a photo from the camera or the gallery, to share one selected
 * image, and to delete the selected ones. A background task fills index-aligned lists of paths,
 * sizes, thumbnails and selection markers, then attaches the adapter that draws each cell from
 * them. Taps, long presses and the select-all toggle change the shared selection lists and flags,
 * and the adapter redraws the overlays from them. Saving or deleting a file relaunches this
 * activity and finishes the current one, so the grid is rebuilt from disk.
 */
package app.teldato.dvrcube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the images saved under TeldaTo/Images in a grid and lets the user add, share or delete
 * them.
 */
public class MyImages extends Activity {

	/**
	 * Thumbnails, one per listed file, at the same index as that file's path in filePath and its
	 * size in bytes in fileSize.
	 */
	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	GridView imagegrid;
	File[] listFile;
	ArrayList<String> filePath = new ArrayList<String>();
	ArrayList<String> fileSize = new ArrayList<String>();
	private ImageAdapter imageAdapter;
	/**
	 * One entry per file: "0" while the file is unselected, its full path while it is selected.
	 * The adapter reads this list to show or hide the selection overlay.
	 */
	ArrayList<String> SelectedFilePath = new ArrayList<String>();
	/**
	 * Paths of the selected files in the order they were picked; share and delete act only on this
	 * list.
	 */
	ArrayList<String> Selected = new ArrayList<String>();
	/**
	 * A list of "0" markers, one per file, copied into SelectedFilePath to clear every selection
	 * at once.
	 */
	ArrayList<String> UnSelectAll = new ArrayList<String>();
	/**
	 * Selection mode is on while either flag is 1: SelectAllFlag after the select-all toggle,
	 * SelectionFlag after a long press.
	 */
	int SelectAllFlag = 0;
	int SelectionFlag = 0;
	ImageView selectAll;
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
	 */
	int CAMERA_REQUEST = 1;
	int RESULT_LOAD_IMAGE = 2;
	ImageAdapter adapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.gallery);

		this.selectAll = findViewById(R.id.select_all);

		this.imagegrid = findViewById(R.id.PhoneImageGrid);

		// Thumbnails are built off the main thread, and adapter stays null until that task
		// finishes and finds at least one file.
		new GetImagesBitmap().execute();

		findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Animation animation1 = AnimationUtils.loadAnimation(
								MyImages.this, R.anim.out);
						findViewById(R.id.add_file).startAnimation(animation1);
						findViewById(R.id.add_file).setVisibility(
								View.GONE);
						
						// The dimmed background stays for 800 ms after the panel is hidden, while
						// the out animation plays, and is then removed.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								findViewById(R.id.dark_back)
								.setVisibility(View.GONE);						
							}
						}, 800);
					}
				});

		findViewById(R.id.take).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// start Capture image activity
						Intent cameraIntent = new Intent(
								android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(cameraIntent, CAMERA_REQUEST);
					}
				});

		findViewById(R.id.album).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// start album activity
						Intent i = new Intent(
								Intent.ACTION_PICK,
								android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(i, RESULT_LOAD_IMAGE);
					}
				});

		findViewById(R.id.add).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {

						findViewById(R.id.add_file).setVisibility(
								View.VISIBLE);
						findViewById(R.id.dark_back)
								.setVisibility(View.VISIBLE);
						Animation animation1 = AnimationUtils.loadAnimation(
								MyImages.this, R.anim.in);
						findViewById(R.id.add_file).startAnimation(animation1);
					}
				});

		// Registering even a null listener makes the view clickable, so taps on the dimmed
		// background are consumed instead of reaching the views beneath it.
		findViewById(R.id.dark_back).setOnClickListener(null);

		imagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				RelativeLayout image = view.findViewById(R.id.selected_layout);
				// In selection mode a tap toggles the item. Otherwise the whole path list is
				// handed over through the static ImageViewer.filePath field, the tapped index goes
				// in the "file_pos" extra, and this activity finishes.
				if (SelectAllFlag == 1 || SelectionFlag == 1) {
					Selection(image, position);
				} else {
					ImageViewer.filePath = filePath;
					startActivity(new Intent(getApplicationContext(),
							ImageViewer.class).putExtra("file_pos", position));
					MyImages.this.finish();
				}
			}
		});

		imagegrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				RelativeLayout image = view.findViewById(R.id.selected_layout);
				// This is set before Selection, so a press that unselects the last selected item
				// leaves selection mode.
				SelectionFlag = 1;
				Selection(image, position);
				return true;
			}
		});

		findViewById(R.id.share).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (Selected.size() == 0) {
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.select_file),
									Toast.LENGTH_SHORT).show();
						} else if (Selected.size() == 1) {
							Log.d("Uri", " " + Selected.get(0));
							Intent sharingIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							sharingIntent.setType("image/*");
							sharingIntent.putExtra(Intent.EXTRA_STREAM,
									Uri.parse("file://" + Selected.get(0)));
							sharingIntent.putExtra(Intent.EXTRA_TEXT,
									getResources().getString(R.string.app_name));
							startActivity(Intent
									.createChooser(
											sharingIntent,
											getResources().getString(
													R.string.share_using)));
						} else {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(R.string.select_one_file),
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		findViewById(R.id.delete).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Nothing is removed here; deletion waits for the confirmation dialog's
						// positive button.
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
			public void onClick(View v) {
				// Selecting all copies every path into both lists, so each SelectedFilePath entry
				// holds its path and getView shows every overlay on the redraw. A second press
				// restores the "0" markers and leaves selection mode.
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

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
			// Without an output URI the camera returns only a small bitmap in the "data" extra,
			// and that bitmap is what gets saved.
			Bitmap photo = (Bitmap) data.getExtras().get("data");
			SaveImage(photo);
		} else if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
				&& null != data) {
			Uri selectedImage = data.getData();
			// The picked content URI is resolved to a file path through the MediaStore DATA
			// column, and the image is then decoded from that path.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			if (cursor == null) return;
			boolean hasRow = cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			// A provider with no row or no file path column gives no path, so nothing is decoded.
			String picturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
			cursor.close();
			Bitmap myBitmap = BitmapFactory.decodeFile(picturePath);
			SaveImage(myBitmap);
		}
	}

	private void SaveImage(Bitmap bitmap) {
		// Nothing decoded, e.g. a picked item with no file path: nothing to save.
		if (bitmap == null) return;
		// Create imageDir
		File dir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "TeldaTo/Images");
		if (!dir.exists() && !dir.isDirectory()) {
			dir.mkdirs();
		}

		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
		// The time to the second becomes part of the file name, so two saves within the same
		// second share a name.
		String date = dateFormat.format(new Date());
		String mPath = Environment.getExternalStorageDirectory().toString()
				+ "/TeldaTo/Images/TeldaTo_" + date + ".jpg";

		File imageFile = new File(mPath);
 
		FileOutputStream outStream;
		try {
 
			// Written as JPEG at quality 100. On success the activity relaunches itself so the new
			// file appears in the grid. An I/O failure only prints the stack trace and leaves the
			// grid unchanged.
			outStream = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.flush();
			outStream.close();
			startActivity(new Intent(getApplicationContext(),
					MyImages.class));
			MyImages.this.finish();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Toggles the item at position. An unselected item ("0" marker) gets its overlay and its path
	 * is added to Selected. A selected item is removed and its marker is reset to "0", unless it
	 * is the only one selected; then all selection state is reset and selection mode ends. For
	 * example, with two items selected, tapping one leaves one selected, and tapping that last one
	 * clears both flags and redraws the grid.
	 */
	public void Selection(RelativeLayout imageView, int position) {
		Log.d("SelectedFilePath 1 ", " " + SelectedFilePath.get(position));
		if (SelectedFilePath.get(position).equals("0")) {
			imageView.setVisibility(View.VISIBLE);
			SelectedFilePath.set(position, filePath.get(position));
			Selected.add(filePath.get(position));
			Log.d("SelectedFilePath 2", " " + SelectedFilePath.get(position));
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
				Selected.remove(SelectedFilePath.get(position));
				SelectedFilePath.set(position, "0");
				Log.d("Selected", " " + Selected.toString());
			}
		}
	}

	public void ShowDeletePopup() {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setIcon(R.drawable.ic_launcher);
		builderSingle.setTitle(getResources().getString(R.string.confirmation));
		builderSingle.setMessage(getResources().getString(R.string.msg_delete_files));
		builderSingle.setNegativeButton(getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builderSingle.setPositiveButton(getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						File file = null;
						// Each selected path is deleted in turn, and then the activity relaunches
						// so the grid reloads from disk.
						for (int i = 0; i < Selected.size(); i++) {
							Log.d("index " + i, "" + Selected.get(i));
							file = new File(Selected.get(i));
							file.delete();
						}
						dialog.dismiss();
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(R.string.msg_files_delete_success),
								Toast.LENGTH_SHORT).show();
						startActivity(new Intent(getApplicationContext(),
								MyImages.class));
						MyImages.this.finish();
					}
				});

		builderSingle.show();
	}

	/**
	 * Lists the image folder and builds every thumbnail in the background, then shows either the
	 * grid or the empty message.
	 */
	class GetImagesBitmap extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			File file = new File(Environment.getExternalStorageDirectory(),
					"TeldaTo/Images");
			// These three lists are replaced here, while bitmaps and UnSelectAll are only appended
			// to. All five gain one entry per file in the loop below, which keeps them
			// index-aligned.
			filePath = new ArrayList<String>();
			fileSize = new ArrayList<String>();
			SelectedFilePath = new ArrayList<String>();
			// If the folder does not exist, the lists stay empty and onPostExecute shows the
			// no-images view.
			if (file.isDirectory()) {
				listFile = file.listFiles();
				for (int i = 0; i < listFile.length; i++) {
					filePath.add(listFile[i].getAbsolutePath());
					fileSize.add("" + listFile[i].length());

					DisplayMetrics displaymetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(
							displaymetrics);
					float scale = displaymetrics.density;
					// Screen width minus 20 dp. For example, 1080 px at density 3 gives 1080 - 60
					// = 1020 px; a third of it, a cell of the three-column grid, is the square
					// thumbnail, decoded from a sample of the photo no smaller than that.
					int width = (int) (displaymetrics.widthPixels - (10f + 10f)
							* scale);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first decode reads only the image's dimensions, not its pixels, so the
					// sample size can be chosen before the real decode.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(listFile[i].getAbsolutePath(), options);
					// The shorter side is divided by the cell size, with a minimum of 1. For a
					// 4000x3000 photo and a 340 px cell, 3000 / 340 = 8, so the photo decodes at
					// 500x375 and extractThumbnail scales and crops that to 340x340.
					options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / (width / 3));
					options.inJustDecodeBounds = false;
					Bitmap myBitmap = ThumbnailUtils.extractThumbnail(
							BitmapFactory.decodeFile(listFile[i]
									.getAbsolutePath(), options), width / 3, width / 3);
					bitmaps.add(myBitmap);
					SelectedFilePath.add("0");
					UnSelectAll.add("0");
				}
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// adapter is created only when files exist, and the selection handlers rely on it for
			// redraws.
			if (filePath.size() == 0) {
				findViewById(R.id.no_images).setVisibility(View.VISIBLE);
				findViewById(R.id.bottomPanel).setVisibility(View.GONE);
			} else {
				adapter = new ImageAdapter();
				imagegrid.setAdapter(adapter);
				findViewById(R.id.bottomPanel).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.progressBar).setVisibility(View.GONE);
		}
	}

	/**
	 * Draws each cell from the shared lists by index. getCount uses SelectedFilePath, which has
	 * one entry per file.
	 */
	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = (LayoutInflater) MyImages.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

		public View getView(int position, View convertView, ViewGroup parent) {

			View view = mInflater.inflate(R.layout.gallery_item, null);

			ImageView imageview = view.findViewById(R.id.thumbImage);
			TextView file_size = view.findViewById(R.id.video_duration);
			TextView file_name = view.findViewById(R.id.file_name);
			RelativeLayout selectedLayout = view.findViewById(R.id.selected_layout);
			try {
				file_size.setVisibility(View.VISIBLE);
				// Converts bytes to whole kilobytes by integer division, so "153600" becomes 150
				// KB.
				int len = Integer.parseInt(fileSize.get(position)) / 1024;
				file_size.setText(len + " KB");
				file_name.setText("" + filePath.get(position));
				imageview.setImageBitmap(bitmaps.get(position));

				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(
						displaymetrics);
				float scale = displaymetrics.density;
				int width = (int) (displaymetrics.widthPixels - (10f + 10f)
						* scale);

				// The cell is as tall as the thumbnail, with width computed the same way as in the
				// background task.
				imageview.getLayoutParams().height = width / 3;
				selectedLayout.getLayoutParams().height = width / 3;

			} catch (Exception e) {
			}
			// Overlay visibility follows the marker, so a notifyDataSetChanged after select-all or
			// a reset repaints every overlay from SelectedFilePath. Any failure in the block above
			// is ignored, so this step still runs.
			if (SelectedFilePath.get(position).equals("0")) {
				selectedLayout.setVisibility(View.GONE);
				SelectedFilePath.set(position, "0");
				Log.d("SelectedFilePath index" + position,
						SelectedFilePath.get(position));
			} else {
				selectedLayout.setVisibility(View.VISIBLE);
				SelectedFilePath.set(position, filePath.get(position));
				Log.d("SelectedFilePath index" + position,
						SelectedFilePath.get(position));
			}
			return view;
		}
	}
}

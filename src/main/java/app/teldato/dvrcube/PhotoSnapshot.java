/*
 * Shows a grid of the photo thumbnails listed on an FTP server, lets the user pick some, and
 * shares one or saves them to the device. GetPhotoSnapshots logs in and lists /SD/THUMB in the
 * background, then fills parallel lists with one entry per name containing "M" and builds the
 * adapter. DownloadImages then fetches or reuses each cached thumbnail on a worker thread, and
 * AddBitmap hands each scaled bitmap back to the UI thread. Selection state lives in
 * SelectedFilePath, which the adapter and Selection both read and rewrite, and in Selected.
 */
package app.teldato.dvrcube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;

public class PhotoSnapshot extends Activity {

	/**
	 * Thumbnails by grid position; each starts as null and is filled in by AddBitmap as its
	 * download finishes.
	 */
	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * Names of the listed photos in listing order; bitmaps, SelectedFilePath, fileSizeList and
	 * UnSelectAll hold one entry per name at the same index.
	 */
	ArrayList<String> filePath = new ArrayList<String>();
	/**
	 * Per-position selection marker: "0" when unselected, otherwise that position's name; its size
	 * is also the adapter's item count.
	 */
	ArrayList<String> SelectedFilePath = new ArrayList<String>();
	/**
	 * Names of the selected photos in the order they were picked; share and download act on these.
	 */
	ArrayList<String> Selected = new ArrayList<String>();
	/**
	 * An all-"0" list as long as filePath, copied into SelectedFilePath to clear every selection
	 * at once.
	 */
	ArrayList<String> UnSelectAll = new ArrayList<String>();
	/**
	 * Sizes in bytes, kept as strings and converted to KB when a cell is drawn.
	 */
	ArrayList<String> fileSizeList = new ArrayList<String>();
	/**
	 * 1 while "select all" is on; together with SelectionFlag it decides whether a tap opens the
	 * viewer or toggles the cell.
	 */
	int SelectAllFlag = 0;
	/**
	 * Set by a long press, cleared when the last selection is removed or "select all" is turned
	 * off.
	 */
	int SelectionFlag = 0;
	/**
	 * Usable screen width in pixels; used as the side of each square thumbnail.
	 */
	int width = 0;
	int CAMERA_REQUEST = 1;
	int RESULT_LOAD_IMAGE = 2;

	GridView imagegrid;
	File[] listFile;

	ImageAdapter adapter;
	private FtpConnection ftpConn;
	private ImageAdapter imageAdapter;
	/**
	 * Holds the login result; while true, a second listing task would skip the login and return
	 * null.
	 */
	private Boolean running = false;
	/**
	 * Index into the worker's FTP listing; it advances over every entry, including ones it skips.
	 */
	int thumbnailIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		imagegrid = findViewById(R.id.PhoneImageGrid);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		float density = displaymetrics.density;
		// Removes 20dp of margin, e.g. 1080px at density 3 gives 1080 - 60 = 1020px.
		width = (int) (displaymetrics.widthPixels - (20 * density));
		
		ftpConn = new FtpConnection(PhotoSnapshot.this);
		
			// The listing runs off the UI thread; its result arrives in onPostExecute, which
			// builds the adapter.
			new GetPhotoSnapshots().execute();
		
		findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation animation1 = AnimationUtils.loadAnimation(PhotoSnapshot.this, R.anim.out);
				findViewById(R.id.add_file).startAnimation(animation1);
				findViewById(R.id.add_file).setVisibility(View.GONE);
				// The backdrop hides after 800ms so it stays up while the panel's exit animation
				// plays.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.dark_back).setVisibility(View.GONE);
					}
				}, 800);
			}
		});
		findViewById(R.id.add).setVisibility(View.GONE);
		
		
		// A null listener still marks the view clickable, so the backdrop absorbs taps instead of
		// passing them to the grid below.
		findViewById(R.id.dark_back).setOnClickListener(null);
		
		
		imagegrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				RelativeLayout image = v.findViewById(R.id.selected_layout);
				// Outside both selection modes a tap opens the full viewer; the list goes over
				// through a static field, read by the viewer along with the position extra.
				if (SelectAllFlag != 1 && SelectionFlag != 1){
					ImageViewerFTP.filePath = filePath;
					startActivity(new Intent(getApplicationContext(), ImageViewerFTP.class).putExtra("file_pos", position));
				}else{
					Selection(image, position);
				}
			}
		});

		imagegrid.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				RelativeLayout image = v.findViewById(R.id.selected_layout);
				// A long press both turns on selection mode, so later taps also toggle, and
				// toggles the cell; unselecting the last selected cell leaves the mode.
				SelectionFlag = 1;
				Selection(image, position);
				return true;
			}
		});
		
		
		findViewById(R.id.share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a single photo can be shared; zero or several selected only show a message.
				if (Selected.size() == 0){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_file), Toast.LENGTH_SHORT).show();
				} else if (Selected.size() == 1){
					Log.d("Uri"," " + Selected.get(0));
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("image/*");
					// Shares the thumbnail file that DownloadImages cached under PhotoSnap, not
					// the one on the server.
					sharingIntent.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://"+Environment.getExternalStorageDirectory() + "/TeldaTo/PhotoSnap/" + Selected.get(0)));
					sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name));
					startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_one_file), Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.delete).setVisibility(View.GONE);
		
		findViewById(R.id.download).setVisibility(View.VISIBLE);
		findViewById(R.id.download).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each name is mapped back to its position through filePath to find its bitmap;
				// saving the first one starts the relaunch.
				for (int i=0;i<Selected.size();i++){
					Log.d("index "+i,"" + Selected.get(i));
					Log.d("index bitmap","" + filePath.indexOf(Selected.get(i)));
					SaveImage(bitmaps.get(filePath.indexOf(Selected.get(i))), Selected.get(i));
				}
			}
		});
		
		
		findViewById(R.id.select_all).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning it on marks every position as selected with its name; turning it off
				// restores the all-"0" markers and leaves selection mode.
				if (SelectAllFlag == 0){
					SelectAllFlag = 1;
					Selected.clear();
					SelectedFilePath.clear();
					SelectedFilePath.addAll(filePath);
					Selected.addAll(SelectedFilePath);
					adapter.notifyDataSetChanged();
				} else {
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
	protected void onPause() {
		super.onPause();
		// Closes the shared client when the screen is finishing (Back, or the restart after a
		// download) or being rebuilt: here, because its destroy comes only after the next screen has
		// logged in on the same client. A pause that keeps the screen, such as the share chooser,
		// leaves it open for the thumbnail download still running.
		if ((isFinishing() || isChangingConfigurations()) && FtpConnection.mFTPClient.isConnected()){
			FtpConnection.ftpDisconnect();
		}
	}

	class ViewHolder {
		TextView file_name,file_size;
		ImageView imageview,selectedTick;
		RelativeLayout selectedLayout;
		int id;
	}

	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 *The method returns the number of thumbnails listed from the device
		 **/

		@Override
		public int getCount() {
			// Matches filePath's size, since the two lists are filled together.
			return SelectedFilePath.size();
		}

		/**
		 *The method returns the index of the image in the respective ArrayList
		 **/

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position,View convertView, ViewGroup parent) {
			ViewHolder holder; 
			
			// Cells are recycled: a new view is inflated only when none is offered, and its child
			// views are kept in a ViewHolder tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.gallery_item, null);
				
				holder.imageview = convertView.findViewById(R.id.thumbImage);
				holder.file_name = convertView.findViewById(R.id.file_name);
				holder.file_size = convertView.findViewById(R.id.video_duration);
				holder.selectedTick = convertView.findViewById(R.id.selected);
				holder.selectedLayout = convertView.findViewById(R.id.selected_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try{
				holder.file_name.setText(""+filePath.get(position));
				// Integer division rounds down, e.g. "5000" bytes shows as 4KB; a parse failure is
				// caught below and leaves the cell's other fields as they were.
				int size = Integer.parseInt(fileSizeList.get(position));
				size = size/1024;
				holder.file_size.setText(size+"KB");
				holder.imageview.setImageBitmap(bitmaps.get(position));
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				float density = displaymetrics.density;
				int width = (int) (displaymetrics.widthPixels - (20 * density));
				// Three cells fit across the width, e.g. 1020 / 3 gives 340px tall.
				holder.imageview.getLayoutParams().height = (width) / 3;
				holder.selectedLayout.getLayoutParams().height = (width) / 3;
				holder.id  = position;
			}catch(Exception e){
			}
			// Redraws the tick overlay from the marker, so a recycled view never keeps the
			// selection state of the cell it last showed.
			if (SelectedFilePath.get(position).equals("0")){
				holder.selectedLayout.setVisibility(View.GONE);
				SelectedFilePath.set(position, "0");
				Log.d("SelectedFilePath index"+position, SelectedFilePath.get(position));
			} else {
				holder.selectedLayout.setVisibility(View.VISIBLE);
				SelectedFilePath.set(position, filePath.get(position));
				Log.d("SelectedFilePath index"+position, SelectedFilePath.get(position));
			} 
			return convertView;
		} 
	}
	
	
	private void SaveImage(Bitmap finalBitmap, String name) {
		// A photo whose thumbnail is not in (still loading, or its fetch failed) has nothing to save.
		if (finalBitmap == null) return;

	    // Saved photos go to TeldaTo/Images, apart from the PhotoSnap thumbnail cache.
	    File myDir=new File(Environment.getExternalStorageDirectory()+ File.separator +"TeldaTo/Images");   
	    if (!myDir.exists() && !myDir.isDirectory()){
	    	myDir.mkdirs();
	    }
	    // The timestamp prefix, e.g. TeldaTo_20240101_09_05_07_name, keeps repeated saves of the
	    // same photo from overwriting each other.
	    String currentDateTimeString = new SimpleDateFormat("yyyyMMdd_HH_mm_ss").format(new Date());
        String mCurrentPhotoPath = Environment.getExternalStorageDirectory().toString() +"/TeldaTo/Images/TeldaTo_"+currentDateTimeString+"_"+name;
	    File file = new File (mCurrentPhotoPath);
	    try {
	           FileOutputStream out = new FileOutputStream(file);
	           finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	           out.flush();
	           out.close();
	           // After the first successful write the activity relaunches itself and finishes, once
	           // for all the selected photos.
	           if (!isFinishing()) {
	               startActivity(new Intent(getApplicationContext(), PhotoSnapshot.class));
	               finish();
	           }
	    } catch (FileNotFoundException e) {
	           e.printStackTrace();
	    } catch (IOException e) {
	           e.printStackTrace();
	    }
	}
	
	public void Selection(RelativeLayout imageView,int position){
		
		Log.d("SelectedFilePath 1 "," "+SelectedFilePath.get(position));
		// A "0" marker means unselected: selecting stores the name in both the marker and
		// Selected.
		if (SelectedFilePath.get(position).equals("0")){
			imageView.setVisibility(View.VISIBLE);
			SelectedFilePath.set(position, filePath.get(position));
			Selected.add(filePath.get(position));
			Log.d("SelectedFilePath 2"," "+SelectedFilePath.get(position));
		} else {
			// Removing the only selection clears everything and leaves selection mode; otherwise
			// only this cell's overlay and entries are cleared.
			if (Selected.size() == 1)
			{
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
				Log.d("Selected"," "+Selected.toString());
			}
		}
	}

	class GetPhotoSnapshots extends AsyncTask<String, Void, FTPFile[]> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(FTPFile[] result) {
			super.onPostExecute(result);
			// Only names containing "M" are kept, each adding one entry to every parallel list.
			if (result != null) {
				if (result.length>0){
				for (int i = 0; i < result.length; i++) {
					if (result[i].getName().contains("M")){
						filePath.add(""+result[i].getName());
						SelectedFilePath.add("0");
						fileSizeList.add(""+result[i].getSize());
						UnSelectAll.add("0");
						bitmaps.add(null);					
					}
				}
				}
			}
			
			// The empty-state check uses the raw listing, so a listing with entries but no "M"
			// names still shows an empty grid with its panel.
			if (result == null || result.length == 0){
				findViewById(R.id.no_video).setVisibility(View.VISIBLE);
				findViewById(R.id.bottomPanel).setVisibility(View.GONE);
			} else {
				adapter = new ImageAdapter();
				imagegrid.setAdapter(adapter);
				findViewById(R.id.bottomPanel).setVisibility(View.VISIBLE);
				DownloadImages();
			}
			findViewById(R.id.progressBar).setVisibility(View.GONE);
		}

		@Override
		protected FTPFile[] doInBackground(String... params) {
			FTPFile files[] = null;
			// When the flag is already true, no new login is made and null is returned, which
			// shows the empty state.
			if (!running) {
				running = ftpConn.ftpConnect(CommonUtilities.DEVICE_IP, CommonUtilities.USERNAME,CommonUtilities.PASSWORD, FTP.DEFAULT_PORT);
				Log.d("status ",""+String.valueOf(running));
				if (running) {
					files = ftpConn.ftpDirectory("/SD/THUMB");
				}
			}
			return files;
		}
	}
	
	
	public void DownloadImages(){
		try{
		Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
            	try {
					File dir = new File(Environment.getExternalStorageDirectory() + "/TeldaTo/PhotoSnap");
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// Lists the folder again over the client the listing task logged in with; x
					// follows the "M" entries in this listing to find each one's grid position.
					FTPFile[] filesList = FtpConnection.mFTPClient.listFiles("/SD/THUMB");
					// x is the grid position the next thumbnail goes to; it matches the listing
					// task's order only when both listings return the same names in the same
					// order.
					int x = 0;
					Log.d("filesList length ","" + filesList.length);
					// thumbnailIndex is a field and is never reset, so a second run on the same
					// instance resumes where the last one stopped.
					while(thumbnailIndex < filesList.length)
					{
						try{
							
							// A name whose path would resolve outside the cache folder is neither
							// fetched nor read from disk.
							if (filesList[thumbnailIndex].getName().contains("M") && isInsideFolder(dir, new File(dir, filesList[thumbnailIndex].getName()))){
								String fileName = filesList[thumbnailIndex].getName();
								Log.v("File name",fileName);
								try {
									File file_path = new File(Environment.getExternalStorageDirectory()+ "/TeldaTo/PhotoSnap/" + fileName);
									if (file_path.exists()){
										AddBitmap(x, file_path);
										x++;
									}else{
										// The thumbnail is streamed into the cache folder, so
										// later runs find it on disk and skip the fetch.
										FileOutputStream desFileStream = new FileOutputStream(dir + File.separator + fileName);
										boolean status = false;
										try {
											status =FtpConnection.mFTPClient.retrieveFile("/SD/THUMB/" + fileName, desFileStream);
											Log.v("status", "" + status);
										} finally {
											desFileStream.close();
											// A failed fetch leaves no file behind to be taken as cached next time.
											if (!status) file_path.delete();
										}
										if (status) AddBitmap(x, file_path);
										x++;
									}
								} catch (Exception e) {
									e.printStackTrace();
									// The photo keeps its place, so later thumbnails stay at theirs.
									x++;
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						thumbnailIndex++;
					}						
					// The session ends once the whole listing has been walked; errors on single
					// entries are caught inside the loop and never stop it.
					FtpConnection.mFTPClient.logout();
					FtpConnection.mFTPClient.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}

            }
        });
		t.start();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares canonical paths with a separator appended, so "../x" is rejected and a sibling such
	 * as PhotoSnapX does not pass as inside PhotoSnap.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	public void AddBitmap(final int x,File file_path){
		// Decodes the cached file and center-crops it to a width-by-width square, here on the
		// download thread.
		final Bitmap myBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file_path.getAbsolutePath()), width, width);
		// This is called from the download thread, so the thumbnail replaces the photo's null
		// placeholder on the UI thread, where the adapter reads the list, and the adapter is
		// refreshed there; x counts every photo of the listing.
		runOnUiThread(new Runnable() {      
			@Override
			public void run() {
				// A photo listed after the grid was filled has no cell.
				if (x < bitmaps.size())
					bitmaps.set(x,myBitmap);
				adapter.notifyDataSetChanged();
			}
		});
	}
}

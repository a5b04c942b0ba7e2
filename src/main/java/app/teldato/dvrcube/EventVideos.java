/*
 * Lists the video files in the camera's /SD/MANUAL FTP folder in a grid and lets the user play,
 * download or delete them. GetEventVideos lists the folder and appends one entry per file to the
 * parallel lists filePath, fileSizeList, bitmaps, SelectedFilePath and UnSelectAll, all indexed by
 * grid position. It then starts DownloadImageTask, which caches each file's .jpg thumbnail locally
 * and hands it to AddBitmap for the grid. The shared static FtpConnection client and the running
 * flag are used by every background task, and onPause and onDestroy disconnect it. Any code that
 * removes a file must remove it at the same index from all five lists.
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

public class EventVideos extends Activity {
	
	   public static final int MEDIA_TYPE_VIDEO = 2;

	   GridView imagegrid;
	   ImageAdapter adapter;
	   /**
	    * Thumbnail per grid position. It is null until AddBitmap sets it, and it has the same
	    * length and order as filePath.
	    */
	   ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	   /**
	    * File sizes in bytes as decimal strings. ImageAdapter parses them with Long.parseLong, so
	    * each entry must be numeric.
	    */
	   ArrayList<String> fileSizeList = new ArrayList<String>();
	   /**
	    * Remote file names in listing order. A name's index here is its index in every other
	    * per-file list.
	    */
	   ArrayList<String> filePath = new ArrayList<String>();
	   //Selected contains the selected video files
	   ArrayList<String> Selected = new ArrayList<String>();
	      /**
	       * Entries of the local videos folder, filled by GetSdfileList.
	       */
	      File[] listFile;
	      /**
	       * Names found in the local videos folder. GetSdfileList replaces this list on each
	       * onResume. The download button skips these names and the adapter marks them.
	       */
	      ArrayList<String> fileListDownloaded = new ArrayList<String>();
    
    /**
     * Screen width minus 20dp, set in onCreate. For example, 1080 px at density 3 gives 1080 - 60
     * = 1020. Thumbnails are scaled to width by width, and cells are width/3 tall.
     */
    int width = 0;
    /**
     * While this flag or SelectionFlag is 1, a tap toggles selection instead of opening the
     * player.
     */
    int SelectAllFlag = 0;
    int SelectionFlag = 0;
    /**
     * Next listing index DownloadImageTask handles. It is never reset, so a later run resumes
     * where an earlier one stopped.
     */
    int thumbnailIndex=0;
    
    DownloadImageTask downloadImageTask;    
    
    /**
     * One entry per grid position: "0" when unselected, otherwise the file name. ImageAdapter
     * reads it to show the selection overlay.
     */
    ArrayList<String> SelectedFilePath = new ArrayList<String>();
    /**
     * Holds one "0" per file. It is copied into SelectedFilePath to clear all selections while
     * keeping the list the same length as filePath.
     */
    ArrayList<String> UnSelectAll = new ArrayList<String>();
	
    //FTP ...
    private FtpConnection ftpConn;
    
    ImageView selectAll;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        
        // get the reference of the GridView
        imagegrid = findViewById(R.id.PhoneImageGrid);
        selectAll = findViewById(R.id.select_all);
        
        ftpConn = new FtpConnection(EventVideos.this);
        
        // The listing runs in the background. The adapter is created only in its onPostExecute, so
        // adapter is null until files have been listed.
        new GetEventVideos().execute();        
        
        ((TextView)findViewById(R.id.take)).setText(getResources().getString(R.string.record_video));
   		((TextView)findViewById(R.id.select)).setText(getResources().getString(R.string.select_video));
        
        DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float d = dm.density;
		// For example, a 720 px wide screen at density 2 gives 720 - 40 = 680 px.
		width = (int) ((dm.widthPixels - (20 * d)));
		
		 // Hide the add file panel
		 findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
		
		 @Override
		 public void onClick(View arg0) {
		       Animation anim  =   AnimationUtils.loadAnimation(EventVideos.this, R.anim.out);			        
		       findViewById(R.id.add_file).startAnimation(anim);
		       
		       findViewById(R.id.add_file).setVisibility(View.GONE);
		       // dark_back is hidden 800 ms after the add_file panel is set GONE, rather than at
		       // the same moment.
		       new Handler().postDelayed(new Runnable(){
					
					@Override
					public void run() {
						findViewById(R.id.dark_back).setVisibility(View.GONE);
						 
					}
				}, 800);
		 }
		 });

		        // Open photo gallery to select video file from Gallery
		        findViewById(R.id.album).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	Intent i = new Intent(
		                        Intent.ACTION_PICK,
		                        android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		            	
		                // The result comes back under request code LOAD_VIDEO, which is 2.
		                startActivityForResult(i, LOAD_VIDEO);
		               }
		        });
		 
		// On this screen the add and share buttons are hidden and the download button is shown.
		findViewById(R.id.add).setVisibility(View.GONE);
		 findViewById(R.id.share).setVisibility(View.GONE);
		 findViewById(R.id.download).setVisibility(View.VISIBLE);
		 
		 findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					//Selected contains all selected download files
					if(Selected.size()>0)
					{
						//clear the values from the download manager
						DownloadManager.filenames.clear();
						DownloadManager.images.clear();
						DownloadManager.filesizes.clear();
						for(int i=0;i< Selected.size();i++)
						{
							//filename
							if(filePath.contains(Selected.get(i)) && !fileListDownloaded.contains(Selected.get(i))){
								//if the check true we get the index of the file and that same index we can use image and filesize arraylists
								int x = filePath.indexOf(Selected.get(i));
								DownloadManager.filenames.add(filePath.get(x));
								DownloadManager.images.add(bitmaps.get(x));
								DownloadManager.filesizes.add(fileSizeList.get(x));
							}
							
								
							}
							//open the download manager and download the files
							if(DownloadManager.filesizes.size()>0)
								startActivity(new Intent(getApplicationContext(),DownloadManager.class));
							else
								Toast.makeText(getApplicationContext(),getResources().getString(R.string.already_downloaded),
										Toast.LENGTH_SHORT).show();
							// Remote folder for the DownloadManager. It is set on every press that
							// has a selection, even when nothing was queued.
							DownloadManager.PATH_DIRECTORY = "/SD/MANUAL/";
						}
						else{
							Toast.makeText(getApplicationContext(),getResources().getString(R.string.select_file),
									Toast.LENGTH_SHORT).show();
						}
					}
							
			});
		 
		// A null listener still marks the view clickable, so the dim background takes touches
		// meant for the views behind it.
		findViewById(R.id.dark_back).setOnClickListener(null);
		
		
		  // set the item click listener
        imagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
               
            	RelativeLayout image = view.findViewById(R.id.selected_layout);
            	
            	// In selection mode a tap toggles that cell; otherwise the tap opens the player.
            	if(SelectAllFlag == 1 || SelectionFlag == 1){
            		Selection(image,position);
            	}
            	else{
            		// The player receives these same list objects plus the tapped position, and
            		// indexes them the same way the grid does.
            		VideoPlayerFTP.filePath = filePath;
            		VideoPlayerFTP.fileSizeList = fileSizeList;
            		VideoPlayerFTP.fileListDownloaded = fileListDownloaded;
            		VideoPlayerFTP.bitmaps = bitmaps;
            		VideoPlayerFTP.PATH_RTSP = CommonUtilities.Path_MANUAL;
            		VideoPlayerFTP.PATH_DIRECTORY = "/SD/MANUAL/";
            		startActivity(
		                   new Intent(getApplicationContext(), VideoPlayerFTP.class)
		                   .putExtra("position", position));
				}
            }
        });
        
        
        imagegrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	RelativeLayout image = view.findViewById(R.id.selected_layout);
            	// A long press selects the cell and turns on selection mode, so later taps toggle
            	// instead of playing.
            	Selection(image,position);
            	SelectionFlag=1;
            	return true;
            }
        });

        //Delete checked files
		findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Deleting needs at least one selected file; with a selection, the user must
				// confirm before DeleteVideo runs.
				if(Selected.size() ==0){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_file), Toast.LENGTH_SHORT).show();
					
				}else{
					ShowDeletePopup();
				}
				
			}
		});
		
		//Select all
		selectAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Select all copies every name into both Selected and SelectedFilePath, so every
				// overlay shows. Unselect restores the "0" entries from UnSelectAll and leaves
				// selection mode.
				if(SelectAllFlag==0){
					selectAll.setImageResource(R.drawable.tick);
					SelectAllFlag =1;
					Selected.clear();
					SelectedFilePath.clear();
					SelectedFilePath.addAll(filePath);
					Selected.addAll(filePath);
					adapter.notifyDataSetChanged();
				}else{
					selectAll.setImageResource(R.drawable.un_tick);
					SelectAllFlag =0;
					SelectionFlag =0;
					Selected.clear();
					SelectedFilePath.clear();
					SelectedFilePath.addAll(UnSelectAll);
					adapter.notifyDataSetChanged();
				}
				
			}
		});
		
    }
    
 
    //Hide multiple files selection for deletion
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// onResume also runs right after onCreate, while filePath is still empty and adapter is
    	// null. The size checks skip thumbnail work and the adapter refresh in that case.
    	Log.d("onResume", "filePath size = "+filePath.size());
        
    	if(filePath.size()>0){
	    	// The new task resumes from thumbnailIndex and fills thumbnails an earlier run did not
	    	// reach.
	    	downloadImageTask = new DownloadImageTask();
	        downloadImageTask.execute();
    	}
    	
    	// Returning from the player or the download screen clears any selection and leaves
    	// selection mode.
    	if(filePath.size()>0){
    		selectAll.setImageResource(R.drawable.un_tick);
			SelectAllFlag =0;
			SelectionFlag =0;
			Selected.clear();
			SelectedFilePath.clear();
			SelectedFilePath.addAll(UnSelectAll);
			adapter.notifyDataSetChanged();
			
			findViewById(R.id.bottomPanel).setVisibility(View.VISIBLE);
		}
    	
    	// Rescans the local videos folder so the downloaded marks reflect files saved while away.
    	GetSdfileList();
    }
    
    /*
 	 * Select and unselect files
 	 */
    public void Selection(RelativeLayout imageView,int position){
    	// A "0" entry means unselected. Selecting stores the name at that position and adds it to
    	// Selected. Deselecting the only selected file resets both flags and all entries.
    	// Otherwise only this overlay is hidden and the name is removed.
    	if(SelectedFilePath.get(position).equals("0"))
    	{
    		imageView.setVisibility(View.VISIBLE);
    		SelectedFilePath.set(position,filePath.get(position));
    		
    		Selected.add(filePath.get(position));
    	}
    	else
    	{
    		if(Selected.size()==1){
    			SelectAllFlag =0;
    			SelectionFlag =0;
    			Selected.clear();
    			SelectedFilePath.clear();
    			SelectedFilePath.addAll(UnSelectAll);
    			adapter.notifyDataSetChanged();
    		}
    		else{
    			imageView.setVisibility(View.GONE);
    			// remove(Object) drops the first equal name from Selected.
    			Selected.remove(SelectedFilePath.get(position));
        		SelectedFilePath.set(position,"0");
    		}
    	}
    }
    
 
    /**
   	 * Disconnect from FTP server
   	 * **/
	@Override
	protected void onPause() {
		// Leaving the screen closes the FTP session; a later task reconnects because running
		// becomes false.
		disconnect();
		super.onPause();
	}

	/**
   	 * Disconnect from FTP server
   	 * **/
	@Override
	protected void onDestroy() {
		disconnect();
		super.onDestroy();
	}

	/**
   	 * Disconnect from FTP server
   	 * **/
	public void disconnect() {
		// The disconnect runs on AsyncTask's shared background executor, because network calls are
		// not allowed on the UI thread.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				if (FtpConnection.mFTPClient.isConnected()) {
					FtpConnection.ftpDisconnect();
					running = false;
				}		
			}
		});
	}

	/**
	 * True while the shared FtpConnection is taken to be logged in. GetEventVideos and
	 * DownloadImageTask connect only when it is false, and each disconnect in this class sets it
	 * back to false.
	 */
	private Boolean running = false;
	
	class DeleteVideo extends AsyncTask<String, Void, Boolean> {
		// Files removed on the camera; onPostExecute takes them out of the grid's lists.
		ArrayList<String> deleted = new ArrayList<String>();

		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		};
		@Override
		protected Boolean doInBackground(String... params) {
			
			// If the connection fails, status stays false, so no name is recorded as deleted.
			Boolean status = false;
			//FTP
			running = ftpConn.ftpConnect(CommonUtilities.DEVICE_IP, CommonUtilities.USERNAME, CommonUtilities.PASSWORD, FTP.DEFAULT_PORT);
			Log.d("status ",""+String.valueOf(running));

			Log.d("Selected ",""+Selected.toString());
			
			for(int i=0;i<Selected.size();i++){
				Log.d("Selected ",""+Selected.get(i));
				
				// The phone's downloaded copy is deleted too, but only when the resolved path
				// stays inside TeldaTo/videos.
				File videosDir = new File(Environment.getExternalStorageDirectory()+ "/TeldaTo/videos/");
				File file = new File(Environment.getExternalStorageDirectory()+ "/TeldaTo/videos/" + Selected.get(i));
				if (isInsideFolder(videosDir, file)) {
					file.delete();
				}
				
				if (running) {
					// status is overwritten on each pass, so only the current file's removal
					// result decides whether it is recorded.
					status = ftpConn.ftpRemoveFile("/SD/MANUAL/" + Selected.get(i));
				}
				if (status) {
					deleted.add(Selected.get(i));
				}				
			}
			
			// The session is closed after every delete run, whether or not it connected.
			FtpConnection.ftpDisconnect();	
			running = false;
			
			// True only when every selected file was removed on the camera.
			return deleted.size() == Selected.size();
		}
		
 		protected void onPostExecute(Boolean status) {
			super.onPostExecute(status);
			Log.d("result status",""+status);
			
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			// Each removed name is dropped at its index from all five per-file lists, so they stay
			// aligned for the adapter.
			for (String name : deleted) {
				int index = filePath.indexOf(name);
				bitmaps.remove(index);
				fileSizeList.remove(index);
				filePath.remove(index);
				SelectedFilePath.remove(index);
				UnSelectAll.remove(index);
				SelectAllFlag =0;
				SelectionFlag =0;
			}
			// The selection is cleared even for files whose removal failed; those files stay in
			// the grid.
			Selected.clear();
			SelectedFilePath.clear();
			SelectedFilePath.addAll(UnSelectAll);
			adapter.notifyDataSetChanged();
			if (status) {
				Toast.makeText(getApplicationContext(), "File deleted Successfully", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getApplicationContext(), "File not deleted Successfully", Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	
	/**
   	 * Display list of file exist in FTP server
   	 * **/
	class GetEventVideos extends AsyncTask<String, Void, FTPFile[]> {
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		};

		@Override
		protected FTPFile[] doInBackground(String... f_url) {
			FTPFile[] fileList = null;
			
			//FTP
			if (!running) {
				running = ftpConn.ftpConnect(CommonUtilities.DEVICE_IP, CommonUtilities.USERNAME, CommonUtilities.PASSWORD, FTP.DEFAULT_PORT);
				Log.d("status ",""+String.valueOf(running));

				if (running) {
					fileList = ftpConn.ftpDirectory("/SD/MANUAL");
				}
			}
			
			return fileList;
		}

  		protected void onPostExecute(FTPFile[] files) {
			super.onPostExecute(files);
			
			// Each listed file adds one entry to all five lists: its name, "0" for unselected
			// twice, its size as a string, and a null thumbnail placeholder.
			if(files != null && files.length > 0){
				for(FTPFile file : files){
					filePath.add(file.getName()+"");
					SelectedFilePath.add("0");
					UnSelectAll.add("0");
					fileSizeList.add(file.getSize()+"");
					bitmaps.add(null);
				}
				
				// The adapter is created only after the lists are filled, so getView never indexes
				// past their ends.
				adapter = new ImageAdapter();
			    imagegrid.setAdapter(adapter);
			    findViewById(R.id.bottomPanel).setVisibility(View.VISIBLE);
				// Aysnctask started here to download the thumbnails
		        downloadImageTask = new DownloadImageTask();
		        downloadImageTask.execute();
			}else{
				// Shown both for a failed connection (null) and for an empty folder.
				findViewById(R.id.no_video).setVisibility(View.VISIBLE);
				findViewById(R.id.bottomPanel).setVisibility(View.GONE);
			}
			findViewById(R.id.progressBar).setVisibility(View.GONE);
		
		}
	}
	
	//dialog for delete

	public void ShowDeletePopup() {

		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setIcon(R.drawable.ic_launcher);
		builderSingle.setTitle(getResources().getString(R.string.confirmation));
		builderSingle.setMessage(getResources().getString(R.string.msg_delete_files));
		
		//No button click for delete files
		builderSingle.setNegativeButton(getResources().getString(R.string.no),
		     new DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int which) {
		               dialog.dismiss();
		          }
		 });
		 //Yes button click for delete files
		 builderSingle.setPositiveButton(getResources().getString(R.string.yes), 	new DialogInterface.OnClickListener() {
		          @Override
		          public void onClick(DialogInterface dialog, int which) {
		        	  // Only the Yes button starts deletion; No just dismisses the dialog.
		        	  new DeleteVideo().execute();
		        	  dialog.dismiss();
		          }
		});
		
		builderSingle.show();
		
	}
	

	/*
	 * Asyc Task to download the thumbnail images from server	       
	 */
	class DownloadImageTask extends AsyncTask<String, String, Boolean> {

		protected Boolean doInBackground(String... f_url) {
			
			File dir;
			FileOutputStream desFileStream = null;

			try {
	            /**
	             * Creating a directory for app name to store all the thumbnails of the video files downloaded
	             * **/
				dir = new File(Environment.getExternalStorageDirectory() + File.separator + "TeldaTo/THUMB");

				// Creates TeldaTo/THUMB on external storage when it is missing; the result of
				// mkdirs is not checked.
				if (!dir.exists() && !dir.isDirectory()) {
					dir.mkdirs();
				}

				File file_path = null;
				FTPFile[] filesList = null;

				// FTP
				if (!running) {
					running = ftpConn.ftpConnect(CommonUtilities.DEVICE_IP, CommonUtilities.USERNAME, CommonUtilities.PASSWORD, FTP.DEFAULT_PORT);
					Log.d("status ",""+ String.valueOf(running));
				}

				/**After the connection list the video files on the ftp server
				 * **/
				if (running) {
					// If no connection is made, filesList stays null. The length log below then
					// throws, the outer catch logs it, and the task ends without thumbnails.
					filesList = FtpConnection.mFTPClient.listFiles("/SD/MANUAL");
				}

				Log.v("Connection and login", "Successfully");

				Log.d("filesList length ",""+filesList.length);

				// filesList contains .avi files, the thumbnail of each one is the matching .jpg file
				// thumbnailIndex is not reset, so files handled by an earlier run are skipped
				for (; thumbnailIndex < filesList.length; thumbnailIndex++) {
                    
					if (isCancelled())
						return false;
					
					String fileName;
					try {
						// Every match of the regex .avi is replaced, so clip.avi becomes clip.jpg,
						// the local and remote thumbnail name.
						fileName = filesList[thumbnailIndex].getName().replaceAll(".avi", ".jpg");
						Log.v("File name", fileName);
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					
					try {
						file_path = new File(Environment.getExternalStorageDirectory()+ "/TeldaTo/THUMB/" + fileName);
						// A name that resolves outside the THUMB folder is skipped without
						// touching the disk.
						if (!isInsideFolder(dir, file_path)) {
							file_path = null;
							continue;
						}
						//File will be present in local location folder then display that image
						if(file_path.exists()){
							AddBitmap(thumbnailIndex, file_path);	
							continue;
						}else{
							// Writes to the same file that file_path names, inside dir.
							desFileStream = new FileOutputStream(dir + File.separator + fileName);
							boolean status;
							try {
								// The remote thumbnail lives in /SD/THUMB. The finally block
								// closes the local stream even when the transfer throws.
								status = FtpConnection.mFTPClient.retrieveFile("/SD/THUMB/" + fileName,desFileStream);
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

					}
					catch (Exception e) {
						// On any failure the partly written local file is removed, so it is not
						// mistaken for a cached thumbnail next time.
						try {
							e.printStackTrace();
							//delete the file from local when it is not possible to get thumnails from server
							file_path.delete();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
						
					}
				}
				
				// The session is closed only if it is still connected, and running is reset with
				// it.
				if (FtpConnection.mFTPClient.isConnected()) {
					FtpConnection.ftpDisconnect();
					running = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

	}
	
	/**
	 * Both paths are resolved canonically, which removes .. segments and follows links. A trailing
	 * separator is added so /s/THUMB2/a is not taken as inside /s/THUMB. For example,
	 * /s/THUMB/../x.jpg resolves to /s/x.jpg and fails. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * x is the file's index in the list; its bitmap replaces that file's null placeholder. The
	 * adapter reads bitmaps by grid position.
	 */
	public void AddBitmap(final int x,File file_path){
		// The decoded image is center-cropped and scaled to width by width pixels. This work runs
		// on the calling background thread.
		final Bitmap myBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file_path.getAbsolutePath()), width,width);
			// Called from the background task, so the list change and the adapter refresh are
			// posted to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					// A file listed after the grid was filled has no row.
					if (x < bitmaps.size())
						bitmaps.set(x,myBitmap);
					adapter.notifyDataSetChanged();
				}
			});
	}

	/*
	 * Collect the names of the videos already downloaded to the phone
	 */
	public void GetSdfileList(){
		File file = new File(Environment.getExternalStorageDirectory(), "TeldaTo/videos");
		// A new list is made on each call, so an earlier list object handed to the player keeps
		// its old contents.
		fileListDownloaded = new ArrayList<String>();
		try{
			if(file.isDirectory()){
				// If listFiles returns null, the loop throws, and the catch only logs it, leaving
				// the list empty.
				listFile = file.listFiles();
				for(int i=0;i<listFile.length;i++){
					String filename = listFile[i].getAbsolutePath();
					// The test checks the whole absolute path for N. The stored value is the last
					// /-separated segment; for example, /x/TeldaTo/videos/N01.avi gives N01.avi.
					if(filename.contains("N")){
						int length = filename.split("/").length - 1;
						fileListDownloaded.add(filename.split("/")[length]);
					}
				}
			}
			Log.d("filePath", ""+filePath.toString());
		}catch(Exception e){
			Log.d("Exception", ""+e.toString());
		}
	}

	/*
	 * Adapter to display thumnails available for the downloaded files and not available for not downloaded files
	 */
	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Row count follows filePath, so the other per-file lists must be at least this long.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, so no state carries over from recycled views.
			View view = mInflater.inflate(R.layout.gallery_item, null);
			ImageView imageview = view.findViewById(R.id.thumbImage);
			
			RelativeLayout selectedLayout = view.findViewById(R.id.selected_layout);
			ImageView play = view.findViewById(R.id.play);
			ImageView downloaded = view.findViewById(R.id.downloaded);
			TextView file_size = view.findViewById(R.id.video_duration);
			TextView file_name = view.findViewById(R.id.file_name);
			
			// The set calls write back the value that was just read; only the overlay visibility
			// changes here.
			if(SelectedFilePath.get(position).equals("0")){
				selectedLayout.setVisibility(View.GONE);
				SelectedFilePath.set(position,"0");
			}else{
				selectedLayout.setVisibility(View.VISIBLE);
				SelectedFilePath.set(position,filePath.get(position));
			}
			/** if local folder contains the file show the downloaded mark**/
			if(fileListDownloaded.contains(filePath.get(position))){
				downloaded.setVisibility(View.VISIBLE);
			}
			else{
				downloaded.setVisibility(View.GONE);
			}
			
			play.setVisibility(View.VISIBLE);
			file_size.setVisibility(View.VISIBLE);
			// Integer division by 1048576 gives whole MiB: 5,000,000 bytes shows as 4 MB, and
			// anything under 1 MiB shows as 0 MB.
			long size = Long.parseLong(fileSizeList.get(position))/1048576;

			file_size.setText(size+" MB");

			file_name.setText(filePath.get(position)+"");
			
			// A null placeholder leaves the image empty until AddBitmap fills it and refreshes the
			// grid.
			imageview.setImageBitmap(bitmaps.get(position));

			//set layout params to get square cell
			imageview.getLayoutParams().height = width/3;
			selectedLayout.getLayoutParams().height = width/3;

			return view;

		}
	}

	// Activity request codes
	int CAPTURE_VIDEO = 1;
	/**
	 * Request code passed with the gallery pick intent in onCreate.
	 */
	int LOAD_VIDEO = 2;
	 
 
}

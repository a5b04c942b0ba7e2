package app.teldato.dvrcube;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;

/**
 * Shows the camera's photos one at a time from TeldaTo/PhotoSnap, fetching a photo from /SD/THUMB
 * over FTP when it is not there yet.
 */
public class ImageViewerFTP extends Activity {
	static ArrayList<String> filePath = new ArrayList<String>();
	int position = 0;
	ImageView image;
	private FtpConnection ftpConn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);
		image = findViewById(R.id.image);
		ftpConn = new FtpConnection(ImageViewerFTP.this);
		position = getIntent().getIntExtra("file_pos", 0);
		new GetImage().execute(filePath.get(position));

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Both buttons wrap around the list, as in the video players.
		findViewById(R.id.backward).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				position = (position == 0 ? filePath.size() : position) - 1;
				new GetImage().execute(filePath.get(position));
			}
		});
		findViewById(R.id.forward).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				position = (position + 1) % filePath.size();
				new GetImage().execute(filePath.get(position));
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (FtpConnection.mFTPClient.isConnected()) {
			FtpConnection.ftpDisconnect();
		}
	}

	class GetImage extends AsyncTask<String, Void, Bitmap> {
		String name;

		@Override
		protected Bitmap doInBackground(String... params) {
			name = params[0];
			File dir = new File(Environment.getExternalStorageDirectory() + "/TeldaTo/PhotoSnap");
			File file = new File(dir, name);
			try {
				// Like PhotoSnapshot's download, only names that stay inside PhotoSnap are fetched.
				if (!file.exists() && file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
					dir.mkdirs();
					if (!FtpConnection.mFTPClient.isConnected()) {
						ftpConn.ftpConnect(CommonUtilities.DEVICE_IP, CommonUtilities.USERNAME, CommonUtilities.PASSWORD, FTP.DEFAULT_PORT);
					}
					FileOutputStream out = new FileOutputStream(file);
					boolean status = FtpConnection.mFTPClient.retrieveFile("/SD/THUMB/" + name, out);
					out.close();
					if (!status) file.delete();
				}
			} catch (Exception e) {
				file.delete();
			}
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A slower fetch for a photo already left behind does not replace the current one.
			if (name.equals(filePath.get(position))) image.setImageBitmap(result);
		}
	}
}

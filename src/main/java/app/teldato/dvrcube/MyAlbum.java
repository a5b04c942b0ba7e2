/*
 * Menu screen with two buttons: the videos view opens MyVideos and the images view opens MyImages,
 * each started as a new activity over this one.
 */
package app.teldato.dvrcube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MyAlbum extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_album);
		findViewById(R.id.videos).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),MyVideos.class));
			}
		});
		findViewById(R.id.images).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),MyImages.class));
			}
		});
		
	}
}

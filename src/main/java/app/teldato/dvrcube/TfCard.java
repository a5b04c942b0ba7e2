/*
 * Maps each row of a four-row list to a screen class by position, so a tap starts the matching
 * activity.
 */
package app.teldato.dvrcube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The camera's card: loop clips, event videos, G-sensor videos and photos, each on its own screen. */
public class TfCard extends Activity {
	/**
	 * Index-aligned with names in onCreate; reordering one array without the other opens the wrong
	 * screen for a row.
	 */
	Class<?>[] screens = {LoopClips.class, EventVideos.class, GSensor.class, PhotoSnapshot.class};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		String[] names = {getString(R.string.tf_loop_clips), getString(R.string.tf_event_videos),
				getString(R.string.tf_gsensor_videos), getString(R.string.tf_photos)};
		ListView list = findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// pos indexes screens directly, so both arrays must keep the same length and
				// order.
				startActivity(new Intent(getApplicationContext(), screens[pos]));
			}
		});
	}
}

/*
 * Builds a two-row list whose click handler opens DeviceSettings for position 0 and Languages for
 * any other position.
 */
package app.teldato.dvrcube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Menu of two rows: the camera's settings (DeviceSettings) and the app's language (Languages).
 */
public class Settings extends Activity {
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        list = findViewById(R.id.list);
        // The order of these strings must match the position test in the click listener.
        String[] items = {getResources().getString(R.string.settings_device),
                getResources().getString(R.string.settings_language)};
        list.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Any position other than 0 goes to Languages, so a third row added above would
                // open it too.
                if (pos == 0) {
                    startActivity(new Intent(getApplicationContext(), DeviceSettings.class));
                } else {
                    startActivity(new Intent(getApplicationContext(), Languages.class));
                }
            }
        });
    }
}

/*
 * Fills a list with the SSIDs from the phone's latest Wi-Fi scan that contain "XPLORE" or
 * "teldato". A tap opens a password dialog. Its OK button stores the SSID in the shared
 * preferences, passes SSID and password to Home.Connect and raises Home.FLAG_DELAY. It then
 * returns to Home and closes this screen.
 */
package app.teldato.dvrcube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the camera networks of the phone's last Wi-Fi scan; a tap asks the password and joins it.
 */
public class DeviceList extends Activity {
    ListView list;
    /**
     * Backs the adapter and is read by position in the click listener, so its order is the rows'
     * order. An SSID heard from several access points is added once for each.
     */
    ArrayList<String> devices = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        list = findViewById(R.id.list);

        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE);
        // Reads whatever the system's last scan found. Nothing here starts a new scan, so old or
        // missing results give an empty list.
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                // The match is case-sensitive, so a name holding only "Teldato" or "xplore" is
                // left out.
                if (result.SSID.contains("XPLORE") || result.SSID.contains("teldato")) {
                    devices.add(result.SSID);
                }
            }
        }
        // The adapter is still set below, so the screen stays open with no rows after the toast.
        if (devices.isEmpty()) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.no_camera_found),
                    Toast.LENGTH_SHORT).show();
        }

        list.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, devices));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                ShowPasswordPopup(devices.get(pos));
            }
        });
    }

    public void ShowPasswordPopup(final String ssid) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(DeviceList.this);
        builderSingle.setTitle(ssid);
        builderSingle.setMessage(getResources().getString(R.string.password));
        // The typed text is passed on as it is, including an empty password.
        final EditText input = new EditText(DeviceList.this);
        builderSingle.setView(input);
        builderSingle.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builderSingle.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, so the SSID is stored before Home is
                        // started.
                        getSharedPreferences(CommonUtilities.SP, MODE_PRIVATE).edit()
                                .putString("SSID", ssid).commit();
                        Home.Connect(getApplicationContext(), ssid, input.getText().toString());
                        // Home shows a wait dialog while the phone joins the camera's network.
                        Home.FLAG_DELAY = true;
                        // FLAG_ACTIVITY_CLEAR_TOP closes any screens above an existing Home
                        // instead of stacking another Home on top.
                        startActivity(new Intent(DeviceList.this, Home.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                    }
                });
        builderSingle.show();
    }
}

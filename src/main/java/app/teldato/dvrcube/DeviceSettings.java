/*
 * Reads a device's settings over HTTP, shows them in a list, and lets the user change some of them
 * through dialogs. GetDeviceSetting fetches an XML document from the info path and fills
 * settingsVal, which SettingListAdapter then displays. Each row's dialog sets Message and starts
 * SetDeviceSetting with a CGI URL. When that request finishes, the screen closes if the request
 * was a reboot; otherwise it fetches again to refresh the list. The two tasks share pdlg,
 * settingsVal and Message, so Message must be set before a SetDeviceSetting is started.
 */
package app.teldato.dvrcube;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceSettings extends Activity {


    /**
     * Row labels loaded from a resource array. Its length sets the row count, so settingsVal needs
     * at least that many entries.
     */
    String settings[];
    /**
     * Value column, indexed by row position: 0 mic flag, 1 resolution, 2 G-sensor level, 3
     * power-off delay, 4 device time, 7 Wi-Fi key, 12 firmware version. A fetch overwrites an
     * entry only for codes it recognizes, so other entries keep these defaults or the last fetched
     * value.
     */
    String settingsVal[] = {"", "1920x1080", "Middle", "Instant Power off", "", "", "Vantora", "*******", "", "", "", "", ""};
    ListView list;
    /**
     * Each task's onPreExecute puts a new dialog here, and its onPostExecute cancels whatever
     * dialog the field holds at that time.
     */
    ProgressDialog pdlg;
    /**
     * Set by a dialog just before SetDeviceSetting runs. onPostExecute compares it with resource
     * strings to pick the follow-up action, and also shows it as the toast.
     */
    String Message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        list = findViewById(R.id.list);
        settings = getResources().getStringArray(R.array.device_setting_list);
        // The adapter is attached only when this fetch completes, so the list stays empty until
        // then.
        new GetDeviceSetting().execute();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Only rows 2, 3, 4, 7, 9, 10 and 11 react to a tap. Row 0 is changed through its
                // switch in the adapter, and the other rows are display-only.
                if (pos == 2) {
                    ShowGSensorPopup();
                } else if (pos == 3) {
                    ShowDelayPopup();
                } else if (pos == 4) {
                    ShowSetDatePopup();
                } else if (pos == 7) {
                    ShowPasswordPopup();
                } else if (pos == 9) {
                    startActivity(new Intent(getApplicationContext(), FirmwareList.class));
                } else if (pos == 10) {
                    ShowRebootPopup();
                } else if (pos == 11) {
                    ShowFormatCardPopup();
                }
            }
        });
    }

    public void ShowGSensorPopup() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(DeviceSettings.this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(getResources().getString(R.string.select_level));
        // The item index is sent as acc_degree, so the order Off, Very low, Low, Middle, High must
        // stay in step with the 0–4 mapping in GetDeviceSetting.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(DeviceSettings.this, android.R.layout.simple_list_item_1);
        arrayAdapter.add(getResources().getString(R.string.off));
        arrayAdapter.add(getResources().getString(R.string.very_low));
        arrayAdapter.add(getResources().getString(R.string.low));
        arrayAdapter.add(getResources().getString(R.string.middle));
        arrayAdapter.add(getResources().getString(R.string.high));


        builderSingle.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // For example, picking "Low" (index 2) sends acc_degree=2.
                        final String URL = CommonUtilities.mPathCGI + "acc_degree=" + which;
                        Message = getResources().getString(R.string.msg_gsensor_sucess);
                        new SetDeviceSetting().execute(URL);
                    }
                });
        builderSingle.show();
    }

    public void ShowDelayPopup() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(DeviceSettings.this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(getResources().getString(R.string.delay_power_off));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(DeviceSettings.this, android.R.layout.simple_list_item_1);
        // The index of the chosen item selects the delay sent below: 0 seconds, 20 seconds, or
        // 3600 for the "never" entry.
        arrayAdapter.add(getResources().getString(R.string.instant_poer_off));
        arrayAdapter.add(getResources().getString(R.string.power_off_20_sec));
        arrayAdapter.add(getResources().getString(R.string.never));


        builderSingle.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // The request defaults to the instant value for index 0. Index 1 sends 20
                        // and index 2 sends 3600, and GetDeviceSetting maps 3600 back to the
                        // "never" label.
                        String URL = CommonUtilities.mPathCGI + "delay_poweroff_time=0";
                        if (which == 1) {
                            URL = CommonUtilities.mPathCGI + "delay_poweroff_time=20";
                        }
                        if (which == 2) {
                            URL = CommonUtilities.mPathCGI + "delay_poweroff_time=3600";
                        }
                        Message = getResources().getString(R.string.msg_delay_power_off_success);
                        new SetDeviceSetting().execute(URL);
                    }
                });
        builderSingle.show();
    }

    public void ShowPasswordPopup() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(DeviceSettings.this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(getResources().getString(R.string.enter_pass));

        final EditText input = new EditText(DeviceSettings.this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        builderSingle.setView(input);
        builderSingle.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                String password = input.getText().toString();
                // Only a length of exactly 8 characters is accepted, whatever those characters
                // are. Any other length only shows a toast and sends nothing.
                if (password.length() == 8) {
                    // The password goes into the query string as typed. doInBackground replaces
                    // spaces with %20 and leaves all other characters unchanged.
                    final String URL = CommonUtilities.mPathCGI + "wifikey=" + password;
                    Message = getResources().getString(R.string.msg_pass_success);
                    new SetDeviceSetting().execute(URL);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_8_digit), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builderSingle.show();
    }

    public void ShowSetDatePopup() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(DeviceSettings.this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(getResources().getString(R.string.confirmation));
        builderSingle.setMessage(getResources().getString(R.string.sync_time));
        builderSingle.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // The phone's local time is formatted as eight date digits, an underscore
                        // and six time digits. GetDeviceSetting removes the underscore before
                        // parsing the device's value back.
                        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        Date date = new Date();
                        String curDateTime = dateFormat.format(date);
                        final String URL = CommonUtilities.mPathCGI + "datetime=" + curDateTime;
                        Log.d("URL", "" + URL);
                        Message = getResources().getString(R.string.msg_sync_time_success);
                        new SetDeviceSetting().execute(URL);
                        dialog.dismiss();
                    }
                });
        builderSingle.show();
    }

    public void ShowFormatCardPopup() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(DeviceSettings.this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(getResources().getString(R.string.confirmation));
        builderSingle.setMessage(getResources().getString(R.string.format_sd_card));
        builderSingle.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        Message = getResources().getString(R.string.msg_format_sdcard_success);
                        // Formatting uses its own CGI path with no parameters, and Message picks
                        // the success toast.
                        new SetDeviceSetting().execute(CommonUtilities.mPathFormatCGI);
                        dialog.dismiss();
                    }
                });
        builderSingle.show();
    }

    public void ShowRebootPopup() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(DeviceSettings.this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(getResources().getString(R.string.confirmation));
        builderSingle.setMessage(getResources().getString(R.string.reboot_device));
        builderSingle.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        Message = getResources().getString(R.string.reboot_device_success);
                        // Because Message is the reboot string, onPostExecute finishes the
                        // activity instead of fetching the settings again.
                        new SetDeviceSetting().execute(CommonUtilities.mPathRebootCGI);
                        dialog.dismiss();
                    }
                });
        builderSingle.show();
    }

    /**
     * Builds one row per label from settings and settingsVal. It inflates a new view on every call
     * and ignores convertView, so each call attaches a fresh switch listener to a fresh view.
     */
    class SettingListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return settings.length;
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
            View row = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.device_setting_view, null);

            TextView name = row.findViewById(R.id.textView1);
            TextView value = row.findViewById(R.id.textView2);

            Switch mic = row.findViewById(R.id.switch1);
            // Row 0 shows a switch in place of the value text. The switch is checked only when the
            // fetched value is exactly "1".
            if (position == 0) {
                if (settingsVal[position].equals("1")) {
                    mic.setChecked(true);
                } else {
                    mic.setChecked(false);
                }
                mic.setVisibility(View.VISIBLE);
                value.setVisibility(View.GONE);
                // The listener is attached after setChecked, so setting the initial state sends no
                // request; only a change by the user triggers one.
                mic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // The "off" URL and message are the defaults and are replaced when the
                        // switch is turned on. The refresh that follows rebuilds the adapter with
                        // the device's reported state.
                        String URL = CommonUtilities.mPathCGI + "rec_enable=0";
                        Message = getResources().getString(R.string.mic_disabled);
                        if (b) {
                            URL = CommonUtilities.mPathCGI + "rec_enable=1";
                            Message = getResources().getString(R.string.mic_enabled);
                        }
                        new SetDeviceSetting().execute(URL);
                    }
                });
            }

            name.setText(settings[position]);
            value.setText(settingsVal[position]);

            return row;
        }
    }

    /**
     * Sends one change request: the first parameter is the full URL. A progress dialog that cannot
     * be cancelled covers the screen while the request runs.
     */
    class SetDeviceSetting extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdlg = new ProgressDialog(DeviceSettings.this);
            pdlg.setCancelable(false);

            pdlg.setMessage(getResources().getString(R.string.loading));
            pdlg.show();
        }

        @Override
        protected String doInBackground(String... url) {
            // Only spaces are percent-encoded; every other character in the URL is sent unchanged.
            String URL = url[0].replaceAll(" ", "%20");
            // The Wi-Fi key value is masked in the log, so the password entered in
            // ShowPasswordPopup does not appear there.
            Log.d("URL", "" + URL.replaceAll("wifikey=[^&]*", "wifikey=***"));
            // The result string is passed to onPostExecute, but onPostExecute does not inspect it,
            // so the toast shows Message whatever the device returned.
            return new HttpManager().makeHttpRequest(URL, "GET", CommonUtilities.DEVICE_TIMEOUT);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            pdlg.cancel();
            if (Message.equals(getResources().getString(R.string.msg_pass_success))) {
                SharedPreferences sp = getSharedPreferences(CommonUtilities.SP, MODE_PRIVATE);
                sp.edit().putString("", "");
            }
            // Any request other than a reboot triggers a new fetch so the list shows the device's
            // current values. The toast is shown in both cases.
            if (Message.equals(getResources().getString(R.string.reboot_device_success))) {
                finish();
            }
            else {
                new GetDeviceSetting().execute();
            }
            Toast.makeText(getApplicationContext(), Message + "", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Ignores its parameters and always requests the info path. Its result fills settingsVal and
     * then attaches a new adapter.
     */
    class GetDeviceSetting extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdlg = new ProgressDialog(DeviceSettings.this);
            pdlg.setCancelable(false);

            pdlg.setMessage(getResources().getString(R.string.fetching_setting));
            pdlg.show();
        }

        @Override
        protected String doInBackground(String... url) {
            String URL = CommonUtilities.mPathInfo.replaceAll(" ", "%20");
            Log.d("URL", "" + URL);
            return new HttpManager().makeHttpRequest(URL, "GET", CommonUtilities.DEVICE_TIMEOUT);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The log masks the wifikey element and writes null when the request returned nothing.
            Log.d("result", ">>>" + (result == null ? null : result.replaceAll("(?s)<wifikey>.*?</wifikey>", "<wifikey>***</wifikey>")));

            try {
                // Removes every character outside printable ASCII (0x20–0x7E), including newlines
                // and tabs, before parsing. A null result throws here, and the catch below handles
                // it.
                result = result.replaceAll("[^\\x20-\\x7e]", "");
                XMLParser parser = new XMLParser();
                Document doc = parser.getDomElement(result); // getting DOM element

                // Reads VERSION only from the first DEVINFO element.
                NodeList ver = doc.getElementsByTagName("DEVINFO");
                Element verElement = (Element) ver.item(0);
                String version = parser.getValue(verElement, "VERSION");

                SharedPreferences sp = getSharedPreferences(CommonUtilities.SP, MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                // The raw version is stored before formatting, and commit writes it synchronously.
                // A missing value is stored as the text "null" because of the string
                // concatenation.
                edit.putString("firmware_version", "" + version);
                edit.commit();

                // each version digit is shown separated by dots, prefixed with "V."
                String versionEdited = "";
                // Puts a dot between characters and adds a "V." prefix, so "123" becomes
                // "V.1.2.3". An empty version gives an empty string.
                for (int i = 0; i < version.length(); i++) {
                    if (i == 0) {
                        versionEdited = versionEdited + "V." + version.charAt(i);
                    } else {
                        versionEdited = versionEdited + "." + version.charAt(i);
                    }
                }
                settingsVal[12] = versionEdited;

                NodeList nl = doc.getElementsByTagName("SETTING");

                Element e = (Element) nl.item(0);
                // Stored raw; the adapter checks for "1" to set the switch.
                settingsVal[0] = parser.getValue(e, "rec_enable");

                // Only the code "2" changes the resolution text. Any other code keeps the value
                // already in the array.
                if (parser.getValue(e, "resolution").equals("2")) {
                    settingsVal[1] = "1280x720";
                }
                // Codes 0 to 4 map to the same labels, in the same order, that ShowGSensorPopup
                // offers. An unknown code keeps the previous text.
                if (parser.getValue(e, "acc_degree").equals("0")) {
                    settingsVal[2] = getResources().getString(R.string.off);
                } else if (parser.getValue(e, "acc_degree").equals("1")) {
                    settingsVal[2] = getResources().getString(R.string.very_low);
                } else if (parser.getValue(e, "acc_degree").equals("2")) {
                    settingsVal[2] = getResources().getString(R.string.low);
                } else if (parser.getValue(e, "acc_degree").equals("3")) {
                    settingsVal[2] = getResources().getString(R.string.middle);
                } else if (parser.getValue(e, "acc_degree").equals("4")) {
                    settingsVal[2] = getResources().getString(R.string.high);
                }
                // These are the same three values ShowDelayPopup sends. Any other value keeps the
                // previous text.
                if (parser.getValue(e, "delay_poweroff_time").equals("0")) {
                    settingsVal[3] = getResources().getString(R.string.instant_poer_off);
                } else if (parser.getValue(e, "delay_poweroff_time").equals("20")) {
                    settingsVal[3] = getResources().getString(R.string.power_off_20_sec);
                } else if (parser.getValue(e, "delay_poweroff_time").equals("3600")) {
                    settingsVal[3] = getResources().getString(R.string.never);
                }


                // The device time arrives as digits with an underscore. With the underscore
                // removed it parses as yyyyMMddHHmmss, and the same formatter is then switched to
                // a day, month-name, year and time pattern in the default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date d1;

                // If parsing fails, this catch leaves settingsVal[4] as it was and the remaining
                // fields are still read.
                try {
                    d1 = sdf.parse(parser.getValue(e, "datetime").replace("_", ""));
                    sdf.applyPattern("dd MMM yyyy HH:mm");
                    System.out.println(sdf.format(d1));
                    settingsVal[4] = sdf.format(d1);
                } catch (ParseException e1) {

                }
                // Row 7 shows the key the device returned, replacing the masked default.
                settingsVal[7] = parser.getValue(e, "wifikey");
            } catch (Exception e) {
                Log.d("Exception", " " + e.toString());
            }
            // The adapter is attached and the dialog cancelled even after a failure, so the list
            // always appears once the fetch ends.
            list.setAdapter(new SettingListAdapter());
            pdlg.cancel();
        }

    }
}

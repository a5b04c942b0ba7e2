/*
 * Lists the files in the local firmware folder and uploads the tapped one after a yes/no
 * confirmation. UploadFirmware first shows a progress dialog that cannot be cancelled. It then
 * connects the shared FTP client, stores the file under its own name, and disconnects.
 * onPostExecute closes the dialog and reports success or failure in a toast.
 */
package app.teldato.dvrcube;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.net.ftp.FTP;

// The firmware files Home downloaded into TeldaTo/Firmware; a tap sends one to the camera's card root.
public class FirmwareList extends Activity {
    ListView list;
    File folder;
    /**
     * Bare names relative to folder; the tapped name is joined with folder again at upload time.
     */
    String[] files;
    /**
     * Created in onPreExecute and cancelled in onPostExecute, so it covers the whole upload.
     */
    ProgressDialog pdlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        list = findViewById(R.id.list);
        folder = new File(Environment.getExternalStorageDirectory() + "/TeldaTo/Firmware");
        // File.list returns null when the folder is missing or unreadable, and an empty array when
        // it is empty. Both cases end with a toast and no adapter.
        files = folder.list();
        if (files == null || files.length == 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_firmware), Toast.LENGTH_SHORT).show();
            return;
        }
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, files));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int pos, long id) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(FirmwareList.this);
                builderSingle.setIcon(R.drawable.ic_launcher);
                builderSingle.setTitle(getResources().getString(R.string.confirmation));
                builderSingle.setMessage(getResources().getString(R.string.msg_upload_firmware));
                builderSingle.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builderSingle.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // pos is the position of the tapped row, so the uploaded file is the one
                        // tapped.
                        new UploadFirmware().execute(files[pos]);
                        dialog.dismiss();
                    }
                });
                builderSingle.show();
            }
        });
    }

    class UploadFirmware extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdlg = new ProgressDialog(FirmwareList.this);
            pdlg.setCancelable(false);
            pdlg.setMessage(getResources().getString(R.string.loading));
            pdlg.show();
        }

        @Override
        protected Boolean doInBackground(String... name) {
            // Stays false unless connect, login and storeFile all succeed. An exception while
            // opening or sending the file also leaves it false.
            boolean status = false;
            FtpConnection ftpConn = new FtpConnection(getApplicationContext());
            if (ftpConn.ftpConnect(CommonUtilities.DEVICE_IP, CommonUtilities.USERNAME, CommonUtilities.PASSWORD, FTP.DEFAULT_PORT)) {
                try {
                    FileInputStream in = new FileInputStream(new File(folder, name[0]));
                    // The remote path is "/" plus the local name, so fw.bin is stored as /fw.bin.
                    status = FtpConnection.mFTPClient.storeFile("/" + name[0], in);
                    in.close();
                } catch (Exception e) {
                    status = false;
                }
            }
            // Also runs after a failed connect; ftpDisconnect does nothing when the client is not
            // connected.
            FtpConnection.ftpDisconnect();
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            pdlg.cancel();
            Toast.makeText(getApplicationContext(), getResources().getString(status ? R.string.firmware_uploaded : R.string.firmware_upload_failed), Toast.LENGTH_SHORT).show();
        }
    }
}

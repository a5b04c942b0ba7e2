/*
 * Drives the DeviceSettings list against a CameraStandIn whose public fields hold the camera's
 * setting values, reaching it from Home and Settings as a user would. Rows are read through the
 * adapter and opened with performItemClick. Each change is checked in the row text, in the
 * matching camera field and in the toast. Every camera exchange shows the pdlg progress dialog, so
 * a value counts as settled only once that dialog is hidden. The second test shows what the screen
 * lists once the camera stops answering.
 */
package app.teldato.dvrcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

/** DeviceSettings against the camera stand-in, reached from Home through Settings. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    /**
     * Created inside each test so it can be configured before start; stopCamera skips it when a
     * test never made one.
     */
    CameraStandIn camera;
    DeviceSettings ds;

    @After
    public void stopCamera() {
        if (camera != null) camera.stop();
    }

    View row(int i) {
        // A null convertView makes the adapter build a fresh row from its current data.
        return ds.list.getAdapter().getView(i, null, ds.list);
    }

    String value(int i) {
        // textView2 is the value column of a row.
        return ((TextView) row(i).findViewById(R.id.textView2)).getText().toString();
    }

    AlertDialog open(int i) {
        // A row click opens that setting's dialog, and the newest AlertDialog is returned for the
        // test to answer.
        ds.list.performItemClick(null, i, i);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void waitValue(int i, String expected) throws Exception {
        // The value alone is not enough: it must show with the progress dialog closed, or the next
        // step could start while the camera exchange is still running.
        assertTrue(TestSupport.waitFor(() -> ds.list.getAdapter() != null && expected.equals(value(i)) && !ds.pdlg.isShowing()));
        assertEquals(expected, value(i));
    }

    void yes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsAndChangesTheCameraSettings() throws Exception {
        camera = new CameraStandIn();
        // As the camera reports them, rec_enable 0 shows the switch off, resolution 2 shows
        // 1280x720, acc_degree 1 shows very_low, delay_poweroff_time 20 shows the 20-second entry
        // and version 124 shows V.1.2.4.
        camera.rec_enable = "0";
        camera.resolution = "2";
        camera.acc_degree = "1";
        camera.delay_poweroff_time = "20";
        // The camera's yyyyMMdd_HHmmss time appears in row 4 as dd MMM yyyy HH:mm.
        camera.datetime = "20240305_214500";
        camera.wifikey = "abcdefgh";
        camera.version = "124";
        File card = Files.createTempDirectory("card").toFile();
        camera.start(card);
        // A clip on the card lets the format step prove that the card was wiped.
        File clip = new File(card, "SD/NORMAL/clip.AVI");
        Files.write(clip.toPath(), TestSupport.clip(1));

        Home home = Robolectric.setupActivity(Home.class);
        home.findViewById(R.id.setting).performClick();
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf((ListView) settings.findViewById(R.id.list)).performItemClick(0);
        ds = Robolectric.buildActivity(DeviceSettings.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Row 12, the firmware version, is waited on as the sign that loading has finished.
        waitValue(12, "V.1.2.4");
        assertFalse(((Switch) row(0).findViewById(R.id.switch1)).isChecked());
        assertEquals("1280x720", value(1));
        assertEquals(ds.getString(R.string.very_low), value(2));
        assertEquals(ds.getString(R.string.power_off_20_sec), value(3));
        assertEquals("05 Mar 2024 21:45", value(4));
        assertEquals("abcdefgh", value(7));

        ((Switch) row(0).findViewById(R.id.switch1)).performClick();
        // Turning the switch on writes 1 to rec_enable.
        assertTrue(TestSupport.waitFor(() -> ((Switch) row(0).findViewById(R.id.switch1)).isChecked() && !ds.pdlg.isShowing()));
        assertEquals("1", camera.rec_enable);
        assertEquals(ds.getString(R.string.mic_enabled), ShadowToast.getTextOfLatestToast());

        // In the G-sensor list, item 4 is sent as acc_degree 4 and shown as high.
        shadowOf(open(2)).clickOnItem(4);
        waitValue(2, ds.getString(R.string.high));
        assertEquals("4", camera.acc_degree);
        assertEquals(ds.getString(R.string.msg_gsensor_sucess), ShadowToast.getTextOfLatestToast());

        // In the power-off list, item 2 is sent as 3600 seconds and shown as never.
        shadowOf(open(3)).clickOnItem(2);
        waitValue(3, ds.getString(R.string.never));
        assertEquals("3600", camera.delay_poweroff_time);

        yes(open(4));
        assertTrue(TestSupport.waitFor(() -> !camera.datetime.equals("20240305_214500") && !ds.pdlg.isShowing()));
        // Time sync sends the phone's clock, so the camera's new time must lie within 60 seconds
        // of now, and row 4 shows it in the row's format.
        Date set = new SimpleDateFormat("yyyyMMdd_HHmmss").parse(camera.datetime);
        assertTrue(Math.abs(set.getTime() - System.currentTimeMillis()) < 60000);
        assertEquals(new SimpleDateFormat("dd MMM yyyy HH:mm").format(set), value(4));
        assertEquals(ds.getString(R.string.msg_sync_time_success), ShadowToast.getTextOfLatestToast());

        // An eight-character key is accepted and saved on the camera.
        AlertDialog key = open(7);
        ((EditText) shadowOf(key).getView()).setText("secret12");
        yes(key);
        waitValue(7, "secret12");
        assertEquals("secret12", camera.wifikey);
        key = open(7);
        ((EditText) shadowOf(key).getView()).setText("secret1");
        // A seven-character key is refused: pdlg is not replaced and the enter_8_digit toast
        // appears.
        ProgressDialog before = ds.pdlg;
        yes(key);
        assertSame(before, ds.pdlg);
        assertTrue(TestSupport.waitFor(() -> ds.getString(R.string.enter_8_digit).equals(ShadowToast.getTextOfLatestToast())));

        // Row 9 opens FirmwareList instead of a dialog.
        open(9);
        assertEquals(FirmwareList.class.getName(), shadowOf(ds).getNextStartedActivity().getComponent().getClassName());

        // Row 11 formats the card, so the clip file disappears.
        yes(open(11));
        assertTrue(TestSupport.waitFor(() -> !clip.exists() && !ds.pdlg.isShowing()));
        assertFalse(clip.exists());
        assertEquals(ds.getString(R.string.msg_format_sdcard_success), ShadowToast.getTextOfLatestToast());

        // Row 10 reboots the camera: the camera counts one reboot and the screen finishes.
        yes(open(10));
        assertTrue(TestSupport.waitFor(() -> ds.isFinishing()));
        assertEquals(1, camera.reboots);
        assertEquals(ds.getString(R.string.reboot_device_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraSwitchedOffLeavesTheDefaultsNotItsLastReply() throws Exception {
        camera = new CameraStandIn();
        camera.resolution = "2";
        camera.wifikey = "abcdefgh";
        camera.start(Files.createTempDirectory("card").toFile());
        ds = Robolectric.buildActivity(DeviceSettings.class).setup().get();
        waitValue(1, "1280x720");
        // Stopped after a successful load, so the next screen gets no reply.
        camera.stop();

        ds = Robolectric.buildActivity(DeviceSettings.class).setup().get();
        assertTrue(TestSupport.waitFor(() -> ds.list.getAdapter() != null));
        assertFalse(ds.pdlg.isShowing());
        // With no reply the rows hold the screen's defaults (1920x1080, Middle, Instant Power off,
        // a masked key and an empty version), not the 1280x720 read just before, and the progress
        // dialog is closed.
        assertEquals("1920x1080", value(1));
        assertEquals("Middle", value(2));
        assertEquals("Instant Power off", value(3));
        assertEquals("*******", value(7));
        assertEquals("", value(12));
    }
}

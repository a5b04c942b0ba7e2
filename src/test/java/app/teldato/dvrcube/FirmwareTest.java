/*
 * Covers the firmware path: Home compares the firmware file the camera offers with the stored
 * firmware_version and offers a download. FirmwareList uploads a downloaded file to the card, and
 * after a reboot DeviceSettings shows the new version. setUp stores version 123, joins a
 * camera-named network and clears FLAG_DELAY, and each test places files in the camera's
 * firmwareFolder to control what is offered. Dialogs and toasts are answered and checked through
 * the helpers at the end. settle lets a test assert that nothing was offered once the background
 * check has finished.
 */
package app.teldato.dvrcube;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /**
     * The version in the file name, 1.2.4, is stored as 124 once downloaded and is newer than the
     * 123 stored in setUp.
     */
    static final String BIN = "Sekurus-Firmware-V1.2.4.bin";
    CameraStandIn camera = new CameraStandIn();
    File card;
    SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        card = Files.createTempDirectory("card").toFile();
        // Set before start, so the camera serves firmware from this folder.
        camera.firmwareFolder = Files.createTempDirectory("fw").toFile();
        camera.start(card);
        Home.FLAG_DELAY = false;
        TestSupport.joinWifi("teldato-1");
        sp = RuntimeEnvironment.getApplication().getSharedPreferences(CommonUtilities.SP, 0);
        // This is the version the phone takes the camera to run; a served file with an equal
        // version is not offered.
        sp.edit().putString("firmware_version", "123").commit();
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void homeDownloadsNewerFirmwareAndFirmwareListSendsItToTheCamera() throws Exception {
        Files.write(new File(camera.firmwareFolder, BIN).toPath(), "fw-124".getBytes());
        Robolectric.buildActivity(Home.class).setup();
        // Accepting the offer downloads the file into TeldaTo/Firmware and records its version and
        // file name in the preferences.
        yes();
        assertTrue(TestSupport.waitFor(() -> toast(R.string.firmware_downloaded)));
        File bin = new File(Environment.getExternalStorageDirectory(), "TeldaTo/Firmware/" + BIN);
        assertArrayEquals("fw-124".getBytes(), Files.readAllBytes(bin.toPath()));
        assertEquals("124", sp.getString("downloaded_version", ""));
        assertEquals(BIN, sp.getString("downloaded_firmware_file", ""));

        DeviceSettings settings = deviceSettings();
        // Row 9 of DeviceSettings leads to FirmwareList, which lists the downloaded files.
        settings.list.performItemClick(null, 9, 9);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(FirmwareList.class.getName(), intent.getComponent().getClassName());
        FirmwareList firmware = Robolectric.buildActivity(FirmwareList.class, intent).setup().get();
        assertEquals(1, firmware.list.getAdapter().getCount());
        assertEquals(BIN, firmware.list.getAdapter().getItem(0));
        // Tapping the file and confirming uploads it to the root of the card.
        firmware.list.performItemClick(null, 0, 0);
        yes();
        assertTrue(TestSupport.waitFor(() -> toast(R.string.firmware_uploaded)));
        assertArrayEquals("fw-124".getBytes(), Files.readAllBytes(new File(card, BIN).toPath()));

        // Rebooting finishes the screen, and a new DeviceSettings then reads V.1.2.4, so the
        // camera reports the uploaded firmware.
        settings.list.performItemClick(null, 10, 10);
        yes();
        assertTrue(TestSupport.waitFor(settings::isFinishing));
        DeviceSettings after = deviceSettings();
        TextView version = after.list.getAdapter().getView(12, null, after.list).findViewById(R.id.textView2);
        assertEquals("V.1.2.4", version.getText().toString());
    }

    @Test
    public void noOfferForAnEqualVersionOrAnAlreadyDownloadedFile() throws Exception {
        // A file with version 1.2.3 matches the stored 123, so nothing is offered.
        Files.write(new File(camera.firmwareFolder, "Sekurus-Firmware-V1.2.3.bin").toPath(), "fw".getBytes());
        Robolectric.buildActivity(Home.class).setup();
        // The check runs in an AsyncTask, so settle waits for it first; the null assertion then
        // means "no dialog" rather than "not yet".
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Files.write(new File(camera.firmwareFolder, BIN).toPath(), "fw".getBytes());
        File dir = new File(Environment.getExternalStorageDirectory(), "TeldaTo/Firmware");
        dir.mkdirs();
        Files.write(new File(dir, "old.bin").toPath(), "fw".getBytes());
        // A newer file is now served, but the preferences name an already downloaded file that
        // exists on the phone, so again nothing is offered.
        sp.edit().putString("downloaded_firmware_file", "old.bin").commit();
        Robolectric.buildActivity(Home.class).setup();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedDownloadAndUploadSayAndStoreNothing() throws Exception {
        File served = new File(camera.firmwareFolder, BIN);
        Files.write(served.toPath(), "fw".getBytes());
        Robolectric.buildActivity(Home.class).setup();
        assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // Deleted after the offer appeared, so the download itself fails.
        served.delete();
        yes();
        assertTrue(TestSupport.waitFor(() -> toast(R.string.firmware_downloaded_fialed)));
        // A failed download stores no downloaded_version.
        assertFalse(sp.contains("downloaded_version"));

        Robolectric.buildActivity(FirmwareList.class).setup();
        // With nothing in TeldaTo/Firmware, FirmwareList toasts no_firmware at once, without a
        // wait.
        assertTrue(toast(R.string.no_firmware));

        File dir = new File(Environment.getExternalStorageDirectory(), "TeldaTo/Firmware");
        dir.mkdirs();
        Files.write(new File(dir, BIN).toPath(), "fw".getBytes());
        // A file exists to upload, but the camera is stopped, so the upload fails.
        camera.stop();
        FirmwareList firmware = Robolectric.buildActivity(FirmwareList.class).setup().get();
        firmware.list.performItemClick(null, 0, 0);
        yes();
        assertTrue(TestSupport.waitFor(() -> toast(R.string.firmware_upload_failed)));
    }

    static boolean toast(int id) {
        return RuntimeEnvironment.getApplication().getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    static void yes() throws Exception {
        // Dialogs appear after background work, so the helper waits for one before pressing its
        // positive button.
        assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static DeviceSettings deviceSettings() throws Exception {
        DeviceSettings settings = Robolectric.buildActivity(DeviceSettings.class).setup().get();
        // The adapter is set only after the camera's settings have been read.
        assertTrue(TestSupport.waitFor(() -> settings.list.getAdapter() != null));
        return settings;
    }

    /** Runs the queued AsyncTasks (one after another) and their onPostExecute. */
    static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one after another, so this countdown runs only after every
        // task queued before it has finished; the wait is capped at 10 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Idling the main looper then delivers the results those tasks posted back to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

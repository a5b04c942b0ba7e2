/*
 * Checks that DownloadManager keeps going past a clip the camera lacks. It reads its work from
 * static lists filled before the activity starts, downloads each clip from PATH_DIRECTORY, and
 * reports results per row and overall. The lists are index-aligned, so filenames, images and
 * filesizes each get two entries. They are cleared first because ClipListTest's download also
 * fills them.
 */
package app.teldato.dvrcube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    CameraStandIn camera = new CameraStandIn();

    @After
    public void stop() {
        camera.stop();
    }

    @Test
    public void aClipTheCameraLacksIsReportedAsFailedAndTheRestStillLands() throws Exception {
        File card = Files.createTempDirectory("card").toFile();
        camera.start(card);
        byte[] clip = TestSupport.clip(4);
        ClipListTest.put(card, "SD/EVENT/E0001.avi", clip);
        DownloadManager.filenames.clear();
        // E0009 is not on the card and is listed first, with size 100; E0001 exists and carries
        // its real size.
        DownloadManager.filenames.addAll(Arrays.asList("E0009.avi", "E0001.avi"));
        DownloadManager.images.clear();
        DownloadManager.images.addAll(Arrays.asList(null, null));
        DownloadManager.filesizes.clear();
        DownloadManager.filesizes.addAll(Arrays.asList("100", "" + clip.length));
        DownloadManager.PATH_DIRECTORY = "/SD/EVENT/";

        DownloadManager dm = Robolectric.setupActivity(DownloadManager.class);
        TextView status = dm.findViewById(R.id.status);
        assertTrue(TestSupport.waitFor(() -> status.getText().length() > 0));
        // One failure makes the overall status download_failed, even though the other clip
        // downloaded.
        assertEquals(dm.getString(R.string.download_failed), status.getText().toString());
        ListView list = dm.findViewById(R.id.list);
        View missing = list.getAdapter().getView(0, null, list), landed = list.getAdapter().getView(1, null, list);
        // The missing clip's row shows the failure in its size label, while the downloaded clip's
        // progress bar ends at 100.
        assertEquals(dm.getString(R.string.download_failed), ((TextView) missing.findViewById(R.id.video_duration)).getText().toString());
        assertEquals(100, ((ProgressBar) landed.findViewById(R.id.progressBar)).getProgress());

        File phone = new File(Environment.getExternalStorageDirectory(), "TeldaTo");
        // No file is left for the missing clip, while the other clip is complete and has a
        // non-empty GPS file.
        assertFalse(new File(phone, "videos/E0009.avi").exists());
        assertArrayEquals(clip, ClipListTest.read(phone, "videos/E0001.avi"));
        assertTrue(new File(phone, "GPS/E0001.gps").length() > 0);
    }
}

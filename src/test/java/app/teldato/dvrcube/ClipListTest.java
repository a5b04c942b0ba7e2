/*
 * Drives the clip-list screens against a CameraStandIn that serves a temporary card folder, and
 * checks what the grid shows and what reaches the phone under the TeldaTo folder in external
 * storage. Each test seeds clip and thumbnail files and opens a screen through TfCardTest.open. It
 * then waits with loaded until the adapter is set and the FTP client has disconnected before
 * reading any row. Rows are rebuilt through the adapter on every read, so assertions see the
 * current selection and labels. Selection, download and delete go through the grid listeners and
 * the bottom-panel buttons, and results are checked in the static lists of VideoPlayerFTP and
 * DownloadManager and on disk.
 */
package app.teldato.dvrcube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

/** LoopClips from Home (C1-C5); EventVideos and GSensor only where they differ. */
@RunWith(RobolectricTestRunner.class)
public class ClipListTest {
    /**
     * Started in start on a fresh temporary card folder and stopped after each test, so the
     * camera's server does not outlive a test.
     */
    CameraStandIn camera = new CameraStandIn();
    File card, phone;
    /**
     * big is TestSupport.clip(3) padded with zeros to 2 << 20 = 2,097,152 bytes, which the grid
     * shows as "2 MB" and the player receives as "2097152"; thumb is a real JPEG, so the screens
     * can decode it.
     */
    byte[] big = Arrays.copyOf(TestSupport.clip(3), 2 << 20), thumb = jpeg();

    @Before
    public void start() throws Exception {
        card = Files.createTempDirectory("card").toFile();
        camera.start(card);
        // Local copies go under TeldaTo: videos for clips, THUMB for thumbnails and GPS for track
        // files, as the tests below read them.
        phone = new File(Environment.getExternalStorageDirectory(), "TeldaTo");
        put(card, "SD/NORMAL/N0001.avi", big);
        put(card, "SD/NORMAL/N0002.avi", TestSupport.clip(2));
        // Only N0001 has a thumbnail on the card, so a test can tell a fetched thumbnail from one
        // already cached on the phone.
        put(card, "SD/THUMB/N0001.jpg", thumb);
    }

    @After
    public void stop() {
        camera.stop();
    }

    /**
     * Creates any missing parent folders before writing, and returns the file so a caller can
     * later delete or resize it.
     */
    static File put(File dir, String path, byte[] bytes) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    static byte[] read(File dir, String path) throws Exception {
        return Files.readAllBytes(new File(dir, path).toPath());
    }

    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4 by 4 bitmap compressed at quality 90 gives a small but valid JPEG.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The screen's grid once its clips are listed and the thumbnails fetched. */
    static GridView loaded(Activity a) throws Exception {
        GridView grid = a.findViewById(R.id.PhoneImageGrid);
        // Waiting only for the adapter is not enough, because thumbnails are fetched over FTP
        // after the listing. The disconnected client marks the end of that pass, so reading
        // thumbnails earlier would race it.
        assertTrue(TestSupport.waitFor(() -> grid.getAdapter() != null && !FtpConnection.mFTPClient.isConnected()));
        return grid;
    }

    static View row(GridView grid, int i) {
        // A null convertView makes the adapter inflate and bind a fresh row, so every helper below
        // reads the adapter's current state rather than a recycled view.
        return grid.getAdapter().getView(i, null, grid);
    }

    static String text(GridView grid, int i, int id) {
        return ((TextView) row(grid, i).findViewById(id)).getText().toString();
    }

    static boolean selected(GridView grid, int i) {
        return row(grid, i).findViewById(R.id.selected_layout).getVisibility() == View.VISIBLE;
    }

    static void tap(GridView grid, int i) {
        // Position and id are both i, as the grid's click listener receives them for a plain tap.
        grid.performItemClick(row(grid, i), i, i);
    }

    static void longPress(GridView grid, int i) {
        // Calls the long-click listener itself with the row, and with i as both position and id,
        // the way the grid would on a long press.
        grid.getOnItemLongClickListener().onItemLongClick(grid, row(grid, i), i, i);
    }

    static void confirmDelete(Activity a) {
        // Delete asks first; the latest AlertDialog is that confirmation, and its positive button
        // starts the deletion.
        a.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsClipsWithSizeAndCachedThumbnails() throws Exception {
        // A three-byte file that is not a JPEG. Finding it unchanged afterwards shows that an
        // existing local thumbnail is kept, not fetched again.
        byte[] cached = {1, 2, 3};
        put(phone, "THUMB/N0002.jpg", cached);
        GridView grid = loaded(TfCardTest.open(0));

        assertEquals(2, grid.getCount());
        assertEquals("N0001.avi", text(grid, 0, R.id.file_name));
        // The size label sits in the video_duration view. The 2,097,152-byte clip reads "2 MB" and
        // the short clip reads "0 MB", so sizes are shown in whole megabytes.
        assertEquals("2 MB", text(grid, 0, R.id.video_duration));
        assertEquals("N0002.avi", text(grid, 1, R.id.file_name));
        assertEquals("0 MB", text(grid, 1, R.id.video_duration));
        // N0001 had no local thumbnail, so it was copied byte for byte from the card's THUMB
        // folder.
        assertArrayEquals(thumb, read(phone, "THUMB/N0001.jpg"));
        assertArrayEquals(cached, read(phone, "THUMB/N0002.jpg"));
    }

    @Test
    public void emptyFolderShowsNoVideo() throws Exception {
        // With both clips gone the NORMAL folder exists but is empty; the screen then shows
        // no_video and hides the bottom panel with its actions.
        new File(card, "SD/NORMAL/N0001.avi").delete();
        new File(card, "SD/NORMAL/N0002.avi").delete();
        Activity a = TfCardTest.open(0);
        assertTrue(TestSupport.waitFor(() -> a.findViewById(R.id.no_video).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, a.findViewById(R.id.bottomPanel).getVisibility());
    }

    @Test
    public void longPressSelectsTapsToggleSelectAllTicksAndUnticks() throws Exception {
        Activity a = TfCardTest.open(0);
        GridView grid = loaded(a);
        // A long press enters selection mode and ticks only that row. While in that mode a tap
        // toggles its row instead of playing, so no activity has been started.
        longPress(grid, 0);
        assertTrue(selected(grid, 0));
        assertFalse(selected(grid, 1));
        tap(grid, 1);
        assertTrue(selected(grid, 1));
        tap(grid, 1);
        assertFalse(selected(grid, 1));
        assertTrue(selected(grid, 0));
        assertNull(shadowOf(a).getNextStartedActivity());

        // select_all ticks every row on the first press and clears them all on the second. With
        // nothing ticked, selection mode is left, so the next tap starts VideoPlayerFTP and ticks
        // nothing.
        a.findViewById(R.id.select_all).performClick();
        assertTrue(selected(grid, 0) && selected(grid, 1));
        a.findViewById(R.id.select_all).performClick();
        assertFalse(selected(grid, 0) || selected(grid, 1));
        tap(grid, 1);
        assertFalse(selected(grid, 1));
        assertEquals(VideoPlayerFTP.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadsTheSelectedClipsNotYetOnThePhone() throws Exception {
        // N0002 already has a local copy, so its row shows the downloaded badge and download skips
        // it; N0003 adds a third clip.
        put(phone, "videos/N0002.avi", TestSupport.clip(2));
        put(card, "SD/NORMAL/N0003.avi", TestSupport.clip(3));
        Activity a = TfCardTest.open(0);
        GridView grid = loaded(a);
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.downloaded).getVisibility());
        assertEquals(View.VISIBLE, row(grid, 1).findViewById(R.id.downloaded).getVisibility());

        // With nothing selected, download only toasts select_file. With only the
        // already-downloaded N0002 selected, it toasts already_downloaded and starts nothing.
        a.findViewById(R.id.download).performClick();
        assertEquals(a.getString(R.string.select_file), ShadowToast.getTextOfLatestToast());
        longPress(grid, 1);
        a.findViewById(R.id.download).performClick();
        assertEquals(a.getString(R.string.already_downloaded), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        tap(grid, 1);   // unticks the last, leaving selection mode
        longPress(grid, 2);
        tap(grid, 0);
        for (int i = 0; i < grid.getCount(); i++) row(grid, i);   // the grid is drawn again
        a.findViewById(R.id.download).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        // The order of filenames follows the order of selection, N0003 then N0001, not the grid
        // order, and redrawing the rows did not lose either tick.
        assertEquals(Arrays.asList("N0003.avi", "N0001.avi"), DownloadManager.filenames);
        // PATH_DIRECTORY carries the card folder the clips came from, with leading and trailing
        // slashes.
        assertEquals("/SD/NORMAL/", DownloadManager.PATH_DIRECTORY);
        // The download runs in a DownloadManager built from the started intent; its status text
        // stays empty until the run ends.
        DownloadManager dm = Robolectric.buildActivity(DownloadManager.class, intent).setup().get();
        TextView status = dm.findViewById(R.id.status);
        assertTrue(TestSupport.waitFor(() -> status.getText().length() > 0));
        assertEquals(dm.getString(R.string.download_done), status.getText().toString());
        assertArrayEquals(TestSupport.clip(3), read(phone, "videos/N0003.avi"));
        // For the padded clip only the length of 2,097,152 bytes is compared.
        assertEquals(big.length, new File(phone, "videos/N0001.avi").length());
        // The expected track text is the clip's content with "RIFF-clip\n" removed and every
        // newline doubled, so each line is followed by a blank line.
        String sentences = new String(TestSupport.clip(3)).replace("RIFF-clip\n", "").replace("\n", "\n\n");
        assertEquals(sentences, new String(read(phone, "GPS/N0003.gps")));
    }

    @Test
    public void deletesTheSelectedClipsOnTheCamera() throws Exception {
        // A local copy of N0001 exists before the delete. On the loop-clip screen, deleting on the
        // camera leaves that copy in place, unlike the MANUAL and EVENT screens tested below.
        put(phone, "videos/N0001.avi", big);
        Activity a = TfCardTest.open(0);
        GridView grid = loaded(a);
        a.findViewById(R.id.delete).performClick();
        assertEquals(a.getString(R.string.select_file), ShadowToast.getTextOfLatestToast());

        longPress(grid, 0);
        confirmDelete(a);
        // Deletion runs in the background, so the test waits for its toast before checking the
        // card.
        assertTrue(TestSupport.waitFor(() -> "File deleted Successfully".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(new File(card, "SD/NORMAL/N0001.avi").exists());
        assertTrue(new File(card, "SD/NORMAL/N0002.avi").exists());
        // The grid drops the deleted clip and keeps N0002 as its only row.
        assertEquals(1, grid.getCount());
        assertEquals("N0002.avi", text(grid, 0, R.id.file_name));
        assertTrue(new File(phone, "videos/N0001.avi").exists());
    }

    @Test
    public void tapPlaysTheClipFromItsFolder() throws Exception {
        Activity a = TfCardTest.open(0);
        tap(loaded(a), 1);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerFTP.class.getName(), intent.getComponent().getClassName());
        // position is the tapped index, while filePath and fileSizeList carry every clip of the
        // folder, with sizes as decimal byte strings.
        assertEquals(1, intent.getIntExtra("position", -1));
        assertEquals(Arrays.asList("N0001.avi", "N0002.avi"), VideoPlayerFTP.filePath);
        assertEquals(Arrays.asList("2097152", "" + TestSupport.clip(2).length), VideoPlayerFTP.fileSizeList);
        // For loop clips the stream path is Path_NORMAL and the FTP folder is /SD/NORMAL/.
        assertEquals(CommonUtilities.Path_NORMAL, VideoPlayerFTP.PATH_RTSP);
        assertEquals("/SD/NORMAL/", VideoPlayerFTP.PATH_DIRECTORY);
    }

    @Test
    public void eventAndGSensorVideosUseTheirFolderAndDeleteTheLocalCopy() throws Exception {
        // Index 0 checks the MANUAL folder, opened as screen 1, and index 1 checks the EVENT
        // folder, opened as screen 2; screen 0 is the NORMAL folder tested above.
        String[] folders = {"/SD/MANUAL/", "/SD/EVENT/"};
        String[] streams = {CommonUtilities.Path_MANUAL, CommonUtilities.Path_EVENT};
        for (int i = 0; i < 2; i++) {
            File remote = put(card, folders[i] + "E0001.avi", TestSupport.clip(1));
            try (RandomAccessFile f = new RandomAccessFile(put(card, folders[i] + "E0002.avi", new byte[0]), "rw")) {
                // 3L << 30 is 3,221,225,472 bytes, beyond the int range, yet row 1 must read "3072
                // MB" (3 × 1024), so the size is handled as a long.
                f.setLength(3L << 30);   // sparse, over 2 GB
            }
            put(card, folders[i] + "E0003.avi", TestSupport.clip(1));
            Activity a = TfCardTest.open(i + 1);
            GridView grid = loaded(a);
            assertEquals(3, grid.getCount());
            assertEquals("3072 MB", text(grid, 1, R.id.video_duration));
            tap(grid, 0);
            assertEquals(folders[i], VideoPlayerFTP.PATH_DIRECTORY);
            assertEquals(streams[i], VideoPlayerFTP.PATH_RTSP);

            longPress(grid, 2);
            tap(grid, 0);
            for (int j = 0; j < 3; j++) row(grid, j);   // the grid is drawn again
            a.findViewById(R.id.download).performClick();
            // Selection order again decides the download order, and the folder passed on is the
            // screen's own.
            assertEquals(Arrays.asList("E0003.avi", "E0001.avi"), DownloadManager.filenames);
            assertEquals(folders[i], DownloadManager.PATH_DIRECTORY);
            // The local copy is made only after the download list was filled, so only the delete
            // below can remove it. On these screens deleting E0001 on the camera also removes
            // videos/E0001.avi on the phone.
            File local = put(phone, "videos/E0001.avi", TestSupport.clip(1));
            confirmDelete(a);
            assertTrue(TestSupport.waitFor(() -> !remote.exists() && !local.exists()));
            // E0002 was never selected, so it stays on the card.
            assertTrue(new File(card, folders[i] + "E0002.avi").exists());
        }
    }

    @Test
    public void deleteShowsWhatTheCameraReallyRemoved() throws Exception {
        String[] folders = {"NORMAL", "MANUAL", "EVENT"};
        for (int i = 0; i < 3; i++) {
            for (int n = 1; n <= 3; n++) put(card, "SD/" + folders[i] + "/N000" + n + ".avi", TestSupport.clip(1));
            Activity a = TfCardTest.open(i);
            GridView grid = loaded(a);
            // N0002 is removed only after the grid was listed, so the screen still shows it and
            // the camera's delete of it fails.
            new File(card, "SD/" + folders[i] + "/N0002.avi").delete();   // gone from the card meanwhile
            // Counting toasts from here lets each round wait for exactly one new toast.
            int toasts = ShadowToast.shownToastCount();
            for (int round = 1; round <= 2; round++) {
                longPress(grid, 0);   // N0001, then N0002 (fails first)
                tap(grid, 1);   // N0002 (fails last), then N0003
                confirmDelete(a);
                int shown = toasts + round;
                // Each delete action shows one toast; when any selected clip fails, that toast
                // reports failure even though the other clip was removed.
                assertTrue(TestSupport.waitFor(() -> ShadowToast.shownToastCount() == shown));
                assertEquals("File not deleted Successfully", ShadowToast.getTextOfLatestToast());
                // The grid follows the card. Round 1 drops N0001 and keeps N0002, leaving 2 rows;
                // round 2 drops N0003 and keeps N0002, leaving 1 row.
                assertEquals(3 - round, grid.getCount());
                assertEquals("N0002.avi", text(grid, 0, R.id.file_name));
            }
        }
    }

    @Test
    public void afterADeleteAndAReturnThumbnailsLoadOnTheirOwnRows() throws Exception {
        Class<?>[] screens = {LoopClips.class, EventVideos.class, GSensor.class};
        String[] folders = {"NORMAL", "MANUAL", "EVENT"};
        // The card now has thumbnails for N0001 to N0004, so every clip listed in this test has
        // one.
        for (int n = 2; n <= 4; n++) put(card, "SD/THUMB/N000" + n + ".jpg", thumb);
        for (int i = 0; i < 3; i++) {
            for (int n = 1; n <= 2; n++) put(card, "SD/" + folders[i] + "/N000" + n + ".avi", TestSupport.clip(1));
            // Each screen class is built directly rather than through TfCardTest.open, and the
            // controller is kept so the test can pause and resume it.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).create().start().resume();
            GridView grid = loaded(c.get());
            longPress(grid, 0);
            confirmDelete(c.get());
            assertTrue(TestSupport.waitFor(() -> grid.getCount() == 1));
            for (int n = 3; n <= 4; n++) put(card, "SD/" + folders[i] + "/N000" + n + ".avi", TestSupport.clip(1));   // recorded meanwhile
            // Removing the N0004 thumbnail left by an earlier pass lets its reappearance show that
            // the resume fetched it.
            new File(phone, "THUMB/N0004.jpg").delete();
            c.pause().resume();   // goes on after the two clips already handled: N0004
            assertTrue(TestSupport.waitFor(() -> new File(phone, "THUMB/N0004.jpg").exists() && !FtpConnection.mFTPClient.isConnected()));
            // Draining the main looper delivers any image updates posted by the background fetch
            // before the row is read.
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap b = ((BitmapDrawable) ((ImageView) row(grid, 0).findViewById(R.id.thumbImage)).getDrawable()).getBitmap();
            // Robolectric records a decoded bitmap's source path in its description. Row 0 is
            // N0002 after the delete, so its image must come from N0002.jpg and not from a
            // thumbnail belonging to another row.
            assertTrue(shadowOf(b).getDescription().contains("/N0002.jpg"));
        }
    }
}

/*
 * Tests PhotoSnapshot, which lists photos from the camera card's SD/THUMB folder, caches each
 * thumbnail under TeldaTo/PhotoSnap, and lets the user open, share or download them; it also tests
 * the ImageViewerFTP screen that PhotoSnapshot opens. Setup starts a CameraStandIn on a fresh
 * temporary card and teardown stops it. photo writes JPEGs onto the card, open adds three files
 * and waits until the grid shows the expected photos with thumbnails, and listIn stops when the
 * listing result is posted but not yet run. Several tests poll FtpConnection.mFTPClient to tell
 * when background thumbnail work has closed its connection.
 */
package app.teldato.dvrcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

/** PhotoSnapshot built directly (TfCard, its way in from Home, is another issue's), and the ImageViewerFTP it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSnapshotTest {
    CameraStandIn camera = new CameraStandIn();
    File card, snap;
    ActivityController<PhotoSnapshot> controller;
    PhotoSnapshot screen;
    GridView grid;
    /**
     * photos is the number of grid cells that open waits for; the download test raises it to 3
     * before adding its extra photo and calling open.
     */
    int photos = 2;

    @Before
    public void setUp() throws Exception {
        card = Files.createTempDirectory("card").toFile();
        camera.start(card);
        snap = new File(Environment.getExternalStorageDirectory(), "TeldaTo/PhotoSnap");
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    /** A photo on the camera: width w, noise so that it is over 1 KB. */
    void photo(String name, int w) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, 40, Bitmap.Config.ARGB_8888);
        // Each pixel's colour comes from its index times 7, 13 and 31, so neighbouring pixels
        // differ and the listing test's kb > 0 check holds.
        for (int i = 0; i < w * 40; i++) b.setPixel(i % w, i / w, Color.rgb(i * 7, i * 13, i * 31));
        FileOutputStream out = new FileOutputStream(new File(card, "SD/THUMB/" + name));
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    void open() throws Exception {
        photo("2024_M1.jpg", 60);
        photo("2024_M2.jpg", 80);
        // clip.avi.jpg is on the card but must stay out of both the grid and the cache, which is
        // why the grid holds photos cells rather than three.
        photo("clip.avi.jpg", 20);
        controller = Robolectric.buildActivity(PhotoSnapshot.class).setup();
        screen = controller.get();
        grid = (GridView) screen.findViewById(R.id.PhoneImageGrid);
        assertTrue(TestSupport.waitFor(() -> grid.getChildCount() == photos && thumb(0) != null && thumb(photos - 1) != null));
    }

    /** Waits, without running the main looper, until the listing task is done: logged in, its result posted but not shown. */
    void listIn() throws Exception {
        // The loop polls at most 1000 times at 10 ms each, about 10 seconds, and returns as soon
        // as the main looper has a task queued; that task is left unrun.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
    }

    Bitmap thumb(int i) {
        return ((BitmapDrawable) ((ImageView) grid.getChildAt(i).findViewById(R.id.thumbImage)).getDrawable()).getBitmap();
    }

    void longPress(int i) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, i);
    }

    void toast(int id) {
        assertEquals(screen.getString(id), ShadowToast.getTextOfLatestToast());
    }

    int width(ImageView image) {
        // A missing drawable or bitmap counts as width 0, so any wait on a width keeps polling
        // until the image is set.
        Bitmap b = image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
        return b == null ? 0 : b.getWidth();
    }

    @Test
    public void listsCameraPhotosCachesThemAndOpensTheViewer() throws Exception {
        open();
        for (int i = 0; i < 2; i++) {
            View cell = grid.getChildAt(i);
            String name = "2024_M" + (i + 1) + ".jpg";
            assertEquals(name, ((TextView) cell.findViewById(R.id.file_name)).getText().toString());
            // The size label is the file length in whole kilobytes, found by integer division,
            // followed by "KB" with no space.
            long kb = new File(card, "SD/THUMB/" + name).length() / 1024;
            assertTrue(kb > 0);
            assertEquals(kb + "KB", ((TextView) cell.findViewById(R.id.video_duration)).getText().toString());
            assertTrue(new File(snap, name).exists());
        }
        assertFalse(new File(snap, "clip.avi.jpg").exists());

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("file_pos", -1));
        assertEquals(Arrays.asList("2024_M1.jpg", "2024_M2.jpg"), ImageViewerFTP.filePath);
        assertTrue(TestSupport.waitFor(() -> !FtpConnection.mFTPClient.isConnected()));   // the thumbnail thread is done
        controller.pause();
        // Removing the cached first photo forces the viewer to fetch it from the camera again when
        // it wraps forward, which the exists check then shows.
        new File(snap, "2024_M1.jpg").delete();

        ImageViewerFTP viewer = Robolectric.buildActivity(ImageViewerFTP.class, intent).setup().get();
        ImageView image = (ImageView) viewer.findViewById(R.id.image);
        // The widths tell the photos apart: 80 pixels is 2024_M2 at position 1, and 60 pixels is
        // 2024_M1.
        assertTrue(TestSupport.waitFor(() -> width(image) == 80));
        viewer.findViewById(R.id.forward).performClick();   // wraps to the first, fetched again from the camera
        assertTrue(TestSupport.waitFor(() -> width(image) == 60));
        assertTrue(new File(snap, "2024_M1.jpg").exists());
        viewer.findViewById(R.id.backward).performClick();   // wraps to the last
        assertTrue(TestSupport.waitFor(() -> width(image) == 80));
        viewer.findViewById(R.id.back).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void noPhotosShowsNoVideo() throws Exception {
        screen = Robolectric.buildActivity(PhotoSnapshot.class).setup().get();
        // With an empty THUMB folder the no-video message appears and the bottom panel with the
        // actions is hidden.
        assertTrue(TestSupport.waitFor(() -> screen.findViewById(R.id.no_video).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, screen.findViewById(R.id.bottomPanel).getVisibility());
    }

    @Test
    public void sharesExactlyOneSelectedPhoto() throws Exception {
        open();
        // Share with nothing selected gives select_file, and with one photo selected it sends that
        // photo's cached file from TeldaTo/PhotoSnap. With more than one selected it gives
        // select_one_file.
        View share = screen.findViewById(R.id.share);
        share.performClick();
        toast(R.string.select_file);

        longPress(0);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.selected_layout).getVisibility());
        // Building the view again from the adapter shows that the selection is kept in the
        // adapter's data, not only on the visible cell.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.selected_layout).getVisibility());   // redrawn
        share.performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(snap, "2024_M1.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        screen.findViewById(R.id.select_all).performClick();
        share.performClick();
        toast(R.string.select_one_file);
        screen.findViewById(R.id.select_all).performClick();   // unticks all
        share.performClick();
        toast(R.string.select_file);
    }

    @Test
    @Config(qualifiers = "ja")   // the date reads 2026/12/17 23:30:40
    public void downloadSavesEachSelectedPhoto() throws Exception {
        photos = 3;
        photo("2024_M3.jpg", 40);
        open();
        screen.findViewById(R.id.select_all).performClick();
        // Select all and then a tap on the first cell leaves 2024_M2 and 2024_M3 selected; every
        // view is rebuilt before download reads the selection.
        grid.performItemClick(grid.getChildAt(0), 0, 0);   // unticks the first
        for (int i = 0; i < photos; i++) grid.getAdapter().getView(i, null, grid);   // the grid is drawn again
        screen.findViewById(R.id.download).performClick();
        // Each saved file in TeldaTo/Images ends with its photo's name. Sorting fixes the order
        // for the two name checks.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "TeldaTo/Images").listFiles();
        Arrays.sort(saved);
        assertEquals(2, saved.length);
        assertTrue(saved[0].getName().endsWith("_2024_M2.jpg") && saved[1].getName().endsWith("_2024_M3.jpg"));
        assertTrue(saved[0].length() > 0 && saved[1].length() > 0);
        // After saving, the screen finishes and starts a new PhotoSnapshot. A second
        // getNextStartedActivity returning null shows there was only one start.
        assertTrue(screen.isFinishing());
        assertEquals(PhotoSnapshot.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(screen).getNextStartedActivity());   // started once
    }

    @Test
    public void thumbnailsStillLoadWhenTheScreenIsLeftBriefly() throws Exception {
        photo("2024_M1.jpg", 60);
        controller = Robolectric.buildActivity(PhotoSnapshot.class).create().start().resume();
        grid = (GridView) controller.get().findViewById(R.id.PhoneImageGrid);
        listIn();
        // Pausing and resuming after the listing result is posted, but before it runs, checks that
        // the thumbnails still load after that interruption.
        controller.pause().resume().visible();   // e.g. the share chooser, before the thumbnails are in
        assertTrue(TestSupport.waitFor(() -> grid.getChildCount() == 1 && thumb(0) != null));
    }

    @Test
    public void screenRestartedByADownloadLoadsItsThumbnailsWhenTheOldOneIsDestroyed() throws Exception {
        open();
        assertTrue(TestSupport.waitFor(() -> !FtpConnection.mFTPClient.isConnected()));   // the thumbnail thread is done
        longPress(0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        screen.findViewById(R.id.download).performClick();
        // A phone pauses the old screen, starts the new one, then stops and destroys the old one.
        ActivityController<PhotoSnapshot> old = controller.pause();
        // The new screen, built from the intent the download started, runs until its listing is
        // posted, and only then is the old screen stopped and destroyed. The new grid must still
        // fill with thumbnails.
        controller = Robolectric.buildActivity(PhotoSnapshot.class, shadowOf(screen).getNextStartedActivity()).create().start().resume();
        listIn();
        old.stop().destroy();
        controller.visible();
        grid = (GridView) controller.get().findViewById(R.id.PhoneImageGrid);
        assertTrue(TestSupport.waitFor(() -> grid.getChildCount() == photos && thumb(0) != null && thumb(photos - 1) != null));
    }

    @Test
    public void leavingWithBackClosesTheSession() throws Exception {
        photo("2024_M1.jpg", 60);
        controller = Robolectric.buildActivity(PhotoSnapshot.class).create().start().resume();
        listIn();
        // The FTP client stays connected after the listing; back followed by the destroy sequence
        // must close it.
        assertTrue(FtpConnection.mFTPClient.isConnected());
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        assertFalse(FtpConnection.mFTPClient.isConnected());
    }

    @Test
    public void failedThumbnailIsNotSavedAndIsFetchedAgainNextTime() throws Exception {
        File m1 = new File(card, "SD/THUMB/2024_M1.jpg");
        // A folder under the photo's name makes that fetch fail. Only 2024_M2 gets a cached file,
        // and download with all photos selected saves just one image.
        m1.mkdir();   // fetching a folder fails
        photo("2024_M2.jpg", 80);
        controller = Robolectric.buildActivity(PhotoSnapshot.class).setup();
        screen = controller.get();
        assertTrue(TestSupport.waitFor(() -> new File(snap, "2024_M2.jpg").exists() && !FtpConnection.mFTPClient.isConnected()));
        screen.findViewById(R.id.select_all).performClick();
        screen.findViewById(R.id.download).performClick();
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "TeldaTo/Images").list().length);
        controller.pause().stop().destroy();
        // With the folder removed, open writes a real 2024_M1 and waits for its thumbnail, showing
        // that the failed photo is fetched again on the next visit.
        m1.delete();
        open();
    }
}

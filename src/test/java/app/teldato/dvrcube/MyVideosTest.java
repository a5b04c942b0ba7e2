/*
 * Tests the MyVideos gallery over the TeldaTo/videos folder on external storage. It covers listing
 * with a thumbnail and size, opening the player, capturing and picking videos into the folder,
 * sharing one video and deleting a selection. dir and video create files where the screen reads
 * them. cell, text and follow are shared with AlbumTest, and every check made after a change reads
 * the screen that follow returns.
 */
package app.teldato.dvrcube;

import static app.teldato.dvrcube.AlbumTest.cell;
import static app.teldato.dvrcube.AlbumTest.follow;
import static app.teldato.dvrcube.AlbumTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class MyVideosTest {

    static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "TeldaTo/videos");
    }

    static File video(String name, byte[] bytes) throws Exception {
        File f = new File(dir(), name);
        // mkdirs creates TeldaTo/videos on first use, so the write below does not fail for a
        // missing folder.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    @Test
    public void videosListedWithThumbnailAndSizeInMbAndTapOpensPlayer() throws Exception {
        String path = video("a.avi", new byte[0]).getPath();
        // 3L << 30 is 3 × 2^30 = 3,221,225,472 bytes, which is beyond the int range; divided by
        // 2^20 it gives the 3072 MB that the cell must show.
        try (RandomAccessFile f = new RandomAccessFile(path, "rw")) { f.setLength(3L << 30); }   // over 2 GB
        // The retriever shadow gets a 4×4 size, zero duration and a frame at time 0 for this path,
        // so a thumbnail can be produced for the grid cell.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "4");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "4");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        MyVideos videos = Robolectric.setupActivity(MyVideos.class);
        assertEquals("3072 MB", text(cell(videos, 0), R.id.video_duration));
        // The thumbnail is set asynchronously, so the test polls until the cell's image has a
        // drawable.
        assertTrue(TestSupport.waitFor(() ->
                ((ImageView) cell(videos, 0).findViewById(R.id.thumbImage)).getDrawable() != null));

        ((GridView) videos.findViewById(R.id.PhoneImageGrid)).performItemClick(cell(videos, 0), 0, 0);
        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra("position", -1));
        // The player receives the tapped index as an extra and finds the path in the static
        // VideoPlayer.filePath list that the gallery fills.
        assertEquals(path, VideoPlayer.filePath.get(0));
    }

    @Test
    public void recordedAndPickedVideosLandInVideosFolder() throws Exception {
        MyVideos videos = Robolectric.setupActivity(MyVideos.class);
        videos.findViewById(R.id.take).performClick();
        Intent record = shadowOf(videos).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        // The capture intent names its output file through EXTRA_OUTPUT. The test writes that file
        // itself before returning RESULT_OK, and the file must sit inside the videos folder.
        File recorded = new File(((Uri) record.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(dir(), recorded.getParentFile());
        Files.write(recorded.toPath(), TestSupport.clip(3));
        shadowOf(videos).receiveResult(record, Activity.RESULT_OK, null);
        videos = follow(videos, MyVideos.class);
        assertEquals(recorded.getPath(), text(cell(videos, 0), R.id.file_name));

        File source = File.createTempFile("picked", ".mp4");
        Files.write(source.toPath(), TestSupport.clip(5));
        // Deleting the recorded file first leaves the folder empty, so the single file found after
        // picking can only be the copy.
        recorded.delete();
        videos.findViewById(R.id.album).performClick();
        Intent pick = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(videos).receiveResult(pick, Activity.RESULT_OK, AlbumTest.picked(source));
        File[] copied = dir().listFiles();
        assertEquals(1, copied.length);
        assertArrayEquals(TestSupport.clip(5), Files.readAllBytes(copied[0].toPath()));
        videos = follow(videos, MyVideos.class);
        // Each of these three results fails a different lookup. The count of one file shows that
        // none of them copies anything.
        shadowOf(videos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/1")));   // no cursor
        shadowOf(videos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery")));   // no file path
        shadowOf(videos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/nodata")));   // no file path column
        assertEquals(1, dir().list().length);
    }

    @Test
    public void shareOneAndDeleteSelected() throws Exception {
        for (String name : new String[] {"a.avi", "b.avi", "c.avi", "d.avi"}) video(name, TestSupport.clip(1));
        MyVideos videos = Robolectric.setupActivity(MyVideos.class);
        GridView grid = videos.findViewById(R.id.PhoneImageGrid);
        File second = new File(text(cell(videos, 1), R.id.file_name));

        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(videos, 1), 1, 1);
        videos.findViewById(R.id.share).performClick();
        Intent send = shadowOf(videos).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertEquals(Uri.fromFile(second), send.getParcelableExtra(Intent.EXTRA_STREAM));

        videos.findViewById(R.id.delete).performClick();
        // Deletion starts from the dialog's positive button and finishes asynchronously, so the
        // file count is polled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> dir().list().length == 3));
        assertFalse(second.exists());

        MyVideos again = follow(videos, MyVideos.class);
        File first = new File(text(cell(again, 0), R.id.file_name));
        // Select all followed by a tap on the first cell leaves the other two ticked. Fetching
        // each cell again redraws it before delete, so two of the three files go and the first
        // remains.
        again.findViewById(R.id.select_all).performClick();
        ((GridView) again.findViewById(R.id.PhoneImageGrid)).performItemClick(cell(again, 0), 0, 0);   // unticks the first
        for (int i = 0; i < 3; i++) cell(again, i);   // the grid is drawn again
        again.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> dir().list().length == 1));
        assertTrue(first.exists());
    }
}

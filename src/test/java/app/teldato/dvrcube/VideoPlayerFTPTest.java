/*
 * Runs VideoPlayerFTP against a camera server that serves a temp card folder, filling the player's
 * static lists before each launch as open does. The tests check streaming against local play,
 * wrap-around, pause and play, capture and recording, map and speed taken from a GPS file or the
 * stream, download, delete and orientation. setUp starts the camera on ports 21 and 80, and
 * tearDown ends the activity and stops the camera, so the ports are free for the next test.
 */
package app.teldato.dvrcube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.tonmind.player.Player;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.CameraStandIn;

/** VideoPlayerFTP started as LoopClips starts it (TfCard, its way in, is another issue's): /SD/NORMAL on the camera. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerFTPTest {
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own camera and
     * fields.
     */
    CameraStandIn camera = new CameraStandIn();
    /**
     * card is the camera's memory card root; local is the phone's TeldaTo folder in Robolectric's
     * external storage.
     */
    File card, local;
    ActivityController<VideoPlayerFTP> controller;
    VideoPlayerFTP player;

    @Before
    public void setUp() throws Exception {
        card = Files.createTempDirectory("card").toFile();
        camera.start(card);
        put("A.avi", 600);   // streams 20 s
        // L.avi is on the camera with 600 sentences and on the phone with 300, so the shown
        // duration tells which copy is playing.
        put("L.avi", 600);
        local = new File(Environment.getExternalStorageDirectory(), "TeldaTo");
        new File(local, "videos").mkdirs();
        Files.write(new File(local, "videos/L.avi").toPath(), TestSupport.clip(300));   // plays 10 s
    }

    @After
    public void tearDown() {
        // controller is still null when a test failed before open.
        if (controller != null) controller.pause().stop().destroy();
        camera.stop();
    }

    void put(String name, int sentences) throws Exception {
        Files.write(new File(card, "SD/NORMAL/" + name).toPath(), TestSupport.clip(sentences));
    }

    void open(int position, String... names) {
        // The delete test calls open twice, so the previous activity is taken down before a new
        // one is built.
        if (controller != null) controller.pause().stop().destroy();
        // The clip list reaches the player through these static fields, not the intent, so they
        // are filled before buildActivity; only position travels as an extra.
        VideoPlayerFTP.filePath = new ArrayList<String>(Arrays.asList(names));
        VideoPlayerFTP.fileSizeList = new ArrayList<String>();
        VideoPlayerFTP.bitmaps = new ArrayList<>();
        for (String n : names) {
            // For a name missing from the card, such as X.avi, File.length() gives 0, so its size
            // is "0".
            VideoPlayerFTP.fileSizeList.add("" + new File(card, "SD/NORMAL/" + n).length());
            // One null thumbnail per name keeps bitmaps the same length as filePath.
            VideoPlayerFTP.bitmaps.add(null);
        }
        // Only L.avi counts as downloaded; the wrap-around test relies on this to switch to the
        // phone's copy.
        VideoPlayerFTP.fileListDownloaded = new ArrayList<String>(Arrays.asList("L.avi"));
        VideoPlayerFTP.PATH_RTSP = CommonUtilities.Path_NORMAL;
        VideoPlayerFTP.PATH_DIRECTORY = "/SD/NORMAL/";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerFTP.class).putExtra("position", position);
        controller = Robolectric.buildActivity(VideoPlayerFTP.class, intent).setup();
        player = controller.get();
    }

    String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    int shown(int id) {
        return player.findViewById(id).getVisibility();
    }

    void click(int id) {
        player.findViewById(id).performClick();
    }

    void waitText(int id, String text) throws Exception {
        // The expected text doubles as the failure message, so a timeout shows what was awaited.
        assertTrue(text, TestSupport.waitFor(() -> text.equals(text(id))));
    }

    void waitToast(String s) throws Exception {
        assertTrue(s, TestSupport.waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void streamsCameraClipsPlaysDownloadedOnesLocallyAndWrapsRound() throws Exception {
        open(0, "A.avi", "L.avi", "X.avi");
        waitText(R.id.total_time, "00:20");
        assertEquals("A.avi", text(R.id.video_name));
        assertEquals(View.VISIBLE, shown(R.id.download));
        assertEquals(View.VISIBLE, shown(R.id.record_video));

        // Backward from index 0 of three names goes to index 2.
        click(R.id.backward);   // wraps to X.avi, not on the camera
        // X.avi is not in SD/NORMAL, so opening it fails and the name still changes.
        waitToast(player.getString(R.string.video_play_failed));
        assertEquals("X.avi", text(R.id.video_name));

        click(R.id.backward);   // L.avi, downloaded: the phone's 10 s copy, not the camera's 20 s one
        waitText(R.id.total_time, "00:10");
        assertEquals(View.GONE, shown(R.id.download));
        assertEquals(View.GONE, shown(R.id.capture_image));
        assertEquals(View.GONE, shown(R.id.record_video));

        // Forward from L.avi (index 1) reaches X.avi; the second forward goes from index 2 back to
        // 0.
        click(R.id.forward);
        click(R.id.forward);   // wraps to A.avi
        waitText(R.id.total_time, "00:20");
        assertEquals("A.avi", text(R.id.video_name));
        assertEquals(View.VISIBLE, shown(R.id.capture_image));
    }

    @Test
    public void pausePlaySeekCaptureAndRecord() throws Exception {
        open(0, "A.avi");
        waitText(R.id.total_time, "00:20");
        click(R.id.pause);
        assertEquals(View.VISIBLE, shown(R.id.play));
        // While paused, capture gives the not_playing toast and record does not show stop_video.
        click(R.id.capture_image);
        waitToast(player.getString(R.string.not_playing));
        click(R.id.record_video);
        assertEquals(View.GONE, shown(R.id.stop_video));

        click(R.id.play);
        assertEquals(View.VISIBLE, shown(R.id.pause));
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekBar);
        // Calling the listener directly with fromUser true imitates a drag to second 12.
        player.onProgressChanged(seekBar, 12, true);
        assertTrue(TestSupport.waitFor(() -> seekBar.getProgress() >= 12));

        click(R.id.capture_image);
        waitToast(player.getString(R.string.image_captured));
        assertEquals(1, new File(local, "Images").list((d, n) -> n.endsWith(".jpg")).length);

        click(R.id.record_video);
        assertEquals(View.VISIBLE, shown(R.id.record_time));
        click(R.id.stop_video);
        waitToast(player.getString(R.string.recording_finished));
        File[] videos = new File(local, "videos").listFiles((d, n) -> n.endsWith(".mp4"));
        assertEquals(1, videos.length);
        // The recorded .mp4 must match A.avi's bytes exactly, the clip(600) it streamed.
        assertArrayEquals(TestSupport.clip(600), Files.readAllBytes(videos[0].toPath()));
        assertEquals(View.VISIBLE, shown(R.id.record_video));
    }

    @Test
    public void mapAndSpeedComeFromTheGpsFileOrTheStream() throws Exception {
        new File(local, "GPS").mkdirs();
        // Speed 022.4 becomes 010.0, each sentence gets a blank line after it, and the text before
        // the first '$' (the header) is cut off. 10 knots × 1.852 gives 18.52 kph.
        String gps = new String(TestSupport.clip(300)).replace("022.4", "010.0").replace("\n", "\n\n");
        Files.write(new File(local, "GPS/L.gps").toPath(), gps.substring(gps.indexOf('$')).getBytes());
        open(0, "L.avi", "A.avi");
        GoogleMap map = ((MapFragment) player.getFragmentManager().findFragmentById(R.id.map)).getMap();
        waitText(R.id.speed_kmph, "18.52 kph");   // 10 knots
        assertEquals(View.VISIBLE, shown(R.id.speed_layout));
        assertEquals(1, map.getMarkers().size());
        // 4807.038 N is 48 + 7.038/60 ≈ 48.1173 degrees.
        assertEquals(48.117, map.getCameraPosition().target.latitude, 0.001);

        click(R.id.forward);
        // The stream keeps 022.4: 22.4 × 1.852 ≈ 41.48 kph and 22.4 × 1.15078 ≈ 25.78 mph.
        waitText(R.id.speed_kmph, "41.48 kph");   // the stream's 22.4 knots
        waitText(R.id.speed_mph, "25.78 mph");
        // A.avi has no GPS file, so its track is built from the streamed sentences.
        assertEquals(1, map.getPolylines().size());
    }

    /** Waits for the map timer's next redraw (it writes the speed on each). */
    void tick() throws Exception {
        ((TextView) player.findViewById(R.id.speed_kmph)).setText("");
        // Clearing the text first means only a redraw after this call can make it non-empty.
        assertTrue(TestSupport.waitFor(() -> !text(R.id.speed_kmph).isEmpty()));
    }

    @Test
    public void mapShowsOnlyTheCurrentClipsTrackAndSkipsBadSentences() throws Exception {
        new File(local, "GPS").mkdirs();
        String gps = new String(TestSupport.clip(300)).replace("\n", "\n\n");
        Files.write(new File(local, "GPS/L.gps").toPath(), gps.substring(gps.indexOf('$')).getBytes());
        // M.avi exists only on the phone and has 150 sentences, half of L.avi's 300, so it should
        // show 00:05.
        Files.write(new File(local, "videos/M.avi").toPath(), TestSupport.clip(150));   // no GPS file
        // B.avi starts with a sentence whose speed field is empty and one cut short after E. Sixty
        // good sentences follow, and it ends with one in S and W that must still reach the map.
        Files.write(new File(card, "SD/NORMAL/B.avi").toPath(), ("$GPRMC,120000,A,4807.038,N,01131.000,E,,084.4\n"
                + "$GPRMC,120001,A,4807.038,N,01131.000,E\n" + new String(TestSupport.clip(60))
                + "$GPRMC,120100,A,4807.038,S,01131.000,W,022.4,084.4\n").getBytes());
        open(0, "L.avi", "M.avi", "B.avi");
        // Added after open, because open resets fileListDownloaded to L.avi alone; this makes
        // forward play M.avi from the phone.
        VideoPlayerFTP.fileListDownloaded.add("M.avi");
        GoogleMap map = ((MapFragment) player.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // This GPS file keeps speed 022.4, so 41.48 kph marks L.avi's track as loaded.
        waitText(R.id.speed_kmph, "41.48 kph");
        click(R.id.pause);
        tick();
        tick();
        // Read after two paused redraws; a third redraw must leave the count unchanged.
        int drawn = map.getPolylines().get(0).getPoints().size();
        tick();
        assertEquals(drawn, map.getPolylines().get(0).getPoints().size());   // paused: the track does not grow

        click(R.id.forward);   // M.avi, no GPS file: none of L.avi's track
        waitText(R.id.total_time, "00:05");
        tick();
        assertTrue(map.getPolylines().isEmpty() && map.getMarkers().isEmpty());

        click(R.id.forward);   // B.avi streams an empty speed and a short sentence first, S and W last
        // An S latitude of 4807.038 gives about -48.117 and a W longitude about -11.5, both below
        // the bounds checked.
        assertTrue(TestSupport.waitFor(() -> map.getMarkers().stream().anyMatch(
                m -> m.getPosition().latitude < -48 && m.getPosition().longitude < -11)));
    }

    @Test
    public void pauseAndResumeReleaseTheOldPlayerAndPlayAgain() throws Exception {
        open(0, "A.avi");
        waitText(R.id.total_time, "00:20");
        // mPlayer is private, so ReflectionHelpers reads it.
        Player old = ReflectionHelpers.getField(player, "mPlayer");
        // Pause must close the old player's file; after resume, play must start again and hide the
        // progress bar.
        controller.pause().resume();
        assertFalse(old.isCurrentOpenFile());
        click(R.id.play);
        assertTrue(TestSupport.waitFor(() -> shown(R.id.progressBar) == View.GONE));
    }

    @Test
    public void downloadHandsTheClipToDownloadManager() throws Exception {
        open(0, "A.avi");
        click(R.id.download);
        // The player passes the clip to DownloadManager through its static lists and path, starts
        // it, and finishes.
        assertEquals(Arrays.asList("A.avi"), DownloadManager.filenames);
        assertEquals(Arrays.asList("" + new File(card, "SD/NORMAL/A.avi").length()), DownloadManager.filesizes);
        assertEquals(1, DownloadManager.images.size());
        assertEquals("/SD/NORMAL/", DownloadManager.PATH_DIRECTORY);
        assertEquals(DownloadManager.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());
    }

    @Test
    public void deleteRemovesTheClipOnTheCameraAndCloses() throws Exception {
        // X.avi is not on the card, so the delete fails, a toast shows, and the player stays open.
        open(0, "X.avi");
        click(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("File not deleted Successfully");
        assertFalse(player.isFinishing());

        // open destroys the first player before building this one.
        open(0, "A.avi");
        click(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> player.isFinishing()));
        assertFalse(new File(card, "SD/NORMAL/A.avi").exists());
    }

    @Test
    public void landscapeHidesTopPanelAndMap() {
        open(0, "A.avi");
        // "+land" adds to the current qualifiers; configurationChange delivers the new
        // configuration to the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, shown(R.id.top_panel));
        assertEquals(View.GONE, shown(R.id.map_layout));
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(View.VISIBLE, shown(R.id.top_panel));
        assertEquals(View.VISIBLE, shown(R.id.map_layout));
    }
}

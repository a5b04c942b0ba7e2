/*
 * Runs the local VideoPlayer as MyVideos opens it, firing VideoView's prepared and completion
 * callbacks by hand through ShadowVideoView. The tests check the shown name and URI, times,
 * wrap-around, the GPS track and speed when seeking, that time updates stop after destroy, and
 * share and delete.
 */
package app.teldato.dvrcube;

import static app.teldato.dvrcube.AlbumTest.cell;
import static app.teldato.dvrcube.AlbumTest.follow;
import static app.teldato.dvrcube.AlbumTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.tonmind.player.mediautils.MediaUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /** Puts the clips in TeldaTo/videos and taps the first in MyVideos. */
    static VideoPlayer open(String... names) throws Exception {
        // Each name becomes a one-sentence clip in TeldaTo/videos, and the player is reached by
        // tapping grid cell 0.
        for (String name : names)
            MyVideosTest.video(name, TestSupport.clip(1));
        MyVideos videos = Robolectric.setupActivity(MyVideos.class);
        ((GridView) videos.findViewById(R.id.PhoneImageGrid)).performItemClick(cell(videos, 0), 0, 0);
        // follow gives the VideoPlayer activity that MyVideos started from the tap.
        return follow(videos, VideoPlayer.class);
    }

    static String name(int i) {
        // filePath holds full paths; this keeps only the file name, as video_name shows it.
        return new File(VideoPlayer.filePath.get(i)).getName();
    }

    @Test
    public void playsNamedClipShowsTimesAndWrapsBackwardAndForward() throws Exception {
        VideoPlayer player = open("a.avi", "b.avi");
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.player_videoview));
        assertEquals(name(0), text(player.getWindow().getDecorView(), R.id.video_name));
        assertEquals(VideoPlayer.filePath.get(0), video.getVideoURIString());

        // 65000 ms shows as 01:05, and the seek bar's max becomes 65, counted in seconds.
        video.setDuration(65000);
        video.getOnPreparedListener().onPrepared(null);
        assertEquals("01:05", text(player.getWindow().getDecorView(), R.id.total_time));
        assertEquals(65, ((SeekBar) player.findViewById(R.id.seekBar)).getMax());
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());

        // Backward from index 0 of two clips goes to index 1.
        player.findViewById(R.id.backward).performClick();
        assertEquals(name(1), text(player.getWindow().getDecorView(), R.id.video_name));
        assertEquals(VideoPlayer.filePath.get(1), video.getVideoURIString());
        player.findViewById(R.id.forward).performClick();
        assertEquals(name(0), text(player.getWindow().getDecorView(), R.id.video_name));
    }

    @Test
    public void gpsFileGivesTrackAndSpeedWhenSeeking() throws Exception {
        // MediaUtils.readVideoGPSFromC1AVI pulls the clip's GPS sentences into c.gps in
        // TeldaTo/GPS.
        File clip = MyVideosTest.video("c.avi", TestSupport.clip(90));
        File gps = new File(Environment.getExternalStorageDirectory(), "TeldaTo/GPS/c.gps");
        gps.getParentFile().mkdirs();
        MediaUtils.readVideoGPSFromC1AVI(clip.getPath(), gps.getPath());
        // No names: c.avi, written above, is the only clip MyVideos lists.
        VideoPlayer player = open();
        GoogleMap map = ((MapFragment) player.getFragmentManager().findFragmentById(R.id.map)).getMap();
        SeekBar seekBar = player.findViewById(R.id.seekBar);

        player.onProgressChanged(seekBar, 2, true);
        // The asserts expect 30 track points per second of progress: progress 2 gives 60 points,
        // and progress 1 gives 30.
        assertEquals(60, map.getPolylines().get(0).getPoints().size());
        LatLng at = map.getMarkers().get(0).getPosition();
        // The marker sits on the last drawn point, sentence 59, whose longitude field is
        // 01131.059; every sentence has latitude 4807.038.
        assertEquals(48 + 7.038 / 60, at.latitude, 1e-6);
        assertEquals(11 + 31.059 / 60, at.longitude, 1e-6);
        assertEquals("41.48 kph", text(player.getWindow().getDecorView(), R.id.speed_kmph));
        assertEquals("25.78 mph", text(player.getWindow().getDecorView(), R.id.speed_mph));

        // Seeking back redraws the single polyline with fewer points instead of adding a second
        // one.
        player.onProgressChanged(seekBar, 1, true);
        assertEquals(1, map.getPolylines().size());
        assertEquals(30, map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void clipWithoutGpsFileShowsNoOldTrackAndSouthWestAreNegative() throws Exception {
        byte[] south = new String(TestSupport.clip(90)).replace(",N,", ",S,").replace(",E,", ",W,").getBytes();
        File clip = MyVideosTest.video("c.avi", south);
        File gps = new File(Environment.getExternalStorageDirectory(), "TeldaTo/GPS/c.gps");
        gps.getParentFile().mkdirs();
        MediaUtils.readVideoGPSFromC1AVI(clip.getPath(), gps.getPath());
        // d.avi has no GPS file, so forward alternates between a clip with a track and one
        // without.
        VideoPlayer player = open("d.avi");
        GoogleMap map = ((MapFragment) player.getFragmentManager().findFragmentById(R.id.map)).getMap();
        for (int i = 0; i < 2; i++) {
            player.findViewById(R.id.forward).performClick();
            player.onProgressChanged(player.findViewById(R.id.seekBar), 2, true);
            // The order of the two clips is not fixed, so the expected values follow whichever
            // clip is current.
            boolean hasGps = name(player.position).equals("c.avi");
            assertEquals(hasGps ? 60 : 0, map.getPolylines().get(0).getPoints().size());
            LatLng at = map.getMarkers().get(0).getPosition();
            assertEquals(hasGps ? -(48 + 7.038 / 60) : 0, at.latitude, 1e-6);
            assertEquals(hasGps ? -(11 + 31.059 / 60) : 0, at.longitude, 1e-6);
        }
    }

    @Test
    public void closedPlayerNoLongerUpdatesItsTime() throws Exception {
        MyVideosTest.video("a.avi", TestSupport.clip(1));
        MyVideos videos = Robolectric.setupActivity(MyVideos.class);
        ((GridView) videos.findViewById(R.id.PhoneImageGrid)).performItemClick(cell(videos, 0), 0, 0);
        // Built by hand instead of with open, so the test can destroy the activity through its
        // controller.
        ActivityController<VideoPlayer> controller =
                Robolectric.buildActivity(VideoPlayer.class, shadowOf(videos).getNextStartedActivity()).setup();
        VideoView view = controller.get().findViewById(R.id.player_videoview);
        shadowOf(view).setDuration(65000);
        shadowOf(view).getOnPreparedListener().onPrepared(null);
        View shown = controller.get().getWindow().getDecorView();
        // Waiting for 00:00 shows the time updater is running before the activity closes.
        assertTrue(TestSupport.waitFor(() -> text(shown, R.id.current_time).equals("00:00")));
        controller.pause().stop().destroy();
        // After destroy, a seek to second 5 must not show up; the 1.5 s sleep and idle give any
        // leftover update time to run.
        view.seekTo(5000);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00", text(shown, R.id.current_time));
    }

    @Test
    public void shareAndDeleteReturnToMyVideos() throws Exception {
        VideoPlayer player = open("a.avi");
        File clip = new File(VideoPlayer.filePath.get(0));
        player.findViewById(R.id.share).performClick();
        // Share starts a chooser whose EXTRA_INTENT is the send intent carrying the clip's file
        // URI.
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(clip), send.getParcelableExtra(Intent.EXTRA_STREAM));

        player.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(player::isFinishing));
        assertFalse(clip.exists());
        assertEquals(player.getString(R.string.msg_files_delete_success), ShadowToast.getTextOfLatestToast());
        // After the delete, the next activity the player started must be MyVideos.
        follow(player, MyVideos.class);
    }
}

/*
 * Drives the Home activity against a CameraStandIn that serves a temporary card holding one clip.
 * The tests check the live view, the map marker and track, the speed readouts, snapshots and
 * recordings. Setup joins a Wi-Fi network named like the camera's before Home is built, so the
 * activity starts on its camera path; teardown pauses Home and then stops the camera. The helpers
 * click, shown and text look views up by id. play waits until both the spinner and the play button
 * are gone, which marks a started stream.
 */
package app.teldato.dvrcube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

/** Home on a camera network: live view, snapshot, recording and the live map against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeLiveTest {

    CameraStandIn camera = new CameraStandIn();
    /**
     * The clip is written onto the camera's card in setup. The recording test later compares saved
     * bytes with it, and treats its text after the "RIFF-clip\n" header as the sentences the GPS
     * log must hold.
     */
    byte[] clip = TestSupport.clip(600);
    ActivityController<Home> controller;
    Home home;
    File live;

    @Before
    public void startCameraWithClip() throws Exception {
        File card = Files.createTempDirectory("card").toFile();
        camera.start(card);
        // The south-west test overwrites this same file before calling play, so its edited
        // sentences are what reach the map.
        live = new File(card, "SD/NORMAL/2024_0101_120000_001.AVI");
        Files.write(live.toPath(), clip);
        // The network is joined before Home is built because HomeTest shows that on another
        // network Home opens its not-connected layout instead of the video view.
        TestSupport.joinWifi("teldato-1");
        controller = Robolectric.buildActivity(Home.class).setup();
        home = controller.get();
    }

    @After
    public void stop() {
        controller.pause();
        camera.stop();
    }

    void click(int id) {
        home.findViewById(id).performClick();
    }

    int shown(int id) {
        return home.findViewById(id).getVisibility();
    }

    String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    void play() throws Exception {
        click(R.id.play);
        // waitFor polls until the condition holds, so a stream that never starts fails here rather
        // than in a later, less telling check.
        assertTrue(TestSupport.waitFor(() -> shown(R.id.progressBar1) == View.GONE && shown(R.id.play) == View.GONE));
    }

    @Test
    public void liveViewPlaysTheStreamAndMovesTheMap() throws Exception {
        assertEquals(View.VISIBLE, shown(R.id.video_view_layout));
        assertEquals(View.VISIBLE, shown(R.id.play));
        // The firmware version reaches the shared preferences some time after setup, so it is
        // polled; the empty default keeps the wait going until the value arrives.
        assertTrue(TestSupport.waitFor(() -> "123".equals(
                home.getSharedPreferences(CommonUtilities.SP, 0).getString("firmware_version", ""))));

        play();
        GoogleMap map = home.mapFragment.getMap();
        // The map must have one marker and one polyline with more than one point, which means
        // several positions were taken from the stream.
        assertTrue(TestSupport.waitFor(() -> map.getMarkers().size() == 1 && map.getPolylines().size() == 1
                && map.getPolylines().get(0).getPoints().size() > 1));
        LatLng at = map.getMarkers().get(0).getPosition();
        // Positions come as degrees plus decimal minutes, so 48° 7.038′ becomes 48 + 7.038 / 60 ≈
        // 48.1173; longitude is checked with a looser 0.01 tolerance.
        assertEquals(48 + 7.038 / 60, at.latitude, 1e-9);
        assertEquals(11 + 31.5 / 60, at.longitude, 0.01);
        assertEquals(View.VISIBLE, shown(R.id.speed_layout));
        // The two readouts agree with each other: 41.48 kph divided by about 1.609 gives 25.78
        // mph.
        assertEquals("41.48 kph", text(R.id.speed_kmph));
        assertEquals("25.78 mph", text(R.id.speed_mph));

        click(R.id.stretch);
        assertEquals(View.VISIBLE, shown(R.id.map_layout));
        assertEquals(View.GONE, shown(R.id.bottom));
        click(R.id.hide_map);
        assertEquals(View.GONE, shown(R.id.map_layout));
        assertEquals(View.VISIBLE, shown(R.id.bottom));

        // A touch on the video surface brings up the pause control. After pausing, a capture is
        // refused with the not-playing toast, so capture depends on the current playing state, not
        // on a stream having been opened.
        home.findViewById(R.id.player_videoview).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        click(R.id.pause);
        assertEquals(View.VISIBLE, shown(R.id.play));
        click(R.id.capture_image);
        assertEquals(home.getString(R.string.not_playing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void southAndWestPutTheMarkerAtNegativeLatitudeAndLongitude() throws Exception {
        // Swapping the hemisphere letters in every sentence flips the sign of both coordinates,
        // while the magnitudes stay those of the first test.
        Files.write(live.toPath(), new String(clip).replace(",N,", ",S,").replace(",E,", ",W,").getBytes());
        play();
        GoogleMap map = home.mapFragment.getMap();
        assertTrue(TestSupport.waitFor(() -> map.getMarkers().size() == 1));
        LatLng at = map.getMarkers().get(0).getPosition();
        assertEquals(-(48 + 7.038 / 60), at.latitude, 1e-9);
        assertEquals(-(11 + 31.5 / 60), at.longitude, 0.01);
    }

    @Test
    public void connectivityChangeDestroysThePlayingPlayer() throws Exception {
        play();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        // The first sleep and idle let the broadcast be handled. The point count taken then must
        // not grow over the next 300 ms, which shows that no further positions arrive once the
        // player is destroyed.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        int seen = home.points.size();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(seen, home.points.size());
    }

    @Test
    public void snapshotAndRecordingWhilePlaying() throws Exception {
        play();
        File root = Environment.getExternalStorageDirectory();

        click(R.id.capture_image);
        assertEquals(home.getString(R.string.image_captured), ShadowToast.getTextOfLatestToast());
        // Exactly one image is written, named TeldaTo_ followed by eight digits and three
        // two-digit fields, all joined by underscores.
        String[] images = new File(root, "TeldaTo/Images").list();
        assertEquals(1, images.length);
        assertTrue(images[0], images[0].matches("TeldaTo_\\d{8}_\\d\\d_\\d\\d_\\d\\d\\.jpg"));

        click(R.id.record_video);
        assertEquals(View.VISIBLE, shown(R.id.record_time));
        assertEquals(View.VISIBLE, shown(R.id.stop_video));
        click(R.id.stop_video);
        assertEquals(home.getString(R.string.recording_finished), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, shown(R.id.record_video));
        File[] videos = new File(root, "TeldaTo/videos").listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName(), videos[0].getName().matches("TeldaTo_\\d{8}_\\d\\d_\\d\\d_\\d\\d\\.mp4"));
        // The recording holds the clip's bytes unchanged. The GPS log holds the clip's sentences
        // with every newline doubled, so each sentence is followed by a blank line.
        assertArrayEquals(clip, Files.readAllBytes(videos[0].toPath()));
        String gps = new String(Files.readAllBytes(new File(root, "TeldaTo/GPS/C1GPS.gps").toPath()));
        String sentences = new String(clip).substring("RIFF-clip\n".length());
        assertEquals(sentences.replace("\n", "\n\n"), gps);
    }

    @Test
    public void withoutCameraPlayFailsAndNothingIsCapturedOrRecorded() throws Exception {
        // Stopping the camera first makes the play attempt fail. The failure toast is polled
        // because it is reported asynchronously.
        camera.stop();
        click(R.id.play);
        assertTrue(TestSupport.waitFor(() -> home.getString(R.string.video_play_failed).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.progressBar1));

        click(R.id.capture_image);
        assertEquals(home.getString(R.string.not_playing), ShadowToast.getTextOfLatestToast());
        click(R.id.record_video);
        assertEquals(home.getString(R.string.not_playing), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, shown(R.id.stop_video));
        // File.list returns null when the folder does not exist, so this asserts that the videos
        // folder was never created.
        assertNull(new File(Environment.getExternalStorageDirectory(), "TeldaTo/videos").list());
    }
}

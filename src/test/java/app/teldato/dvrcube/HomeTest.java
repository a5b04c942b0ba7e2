/*
 * Checks which layout Home picks without any camera. The Wi-Fi network name alone decides between
 * the not-connected screen and the video screen, and switching between landscape and portrait
 * hides or restores the top panel and the bottom controls. Each test joins its network before Home
 * is built, because the choice is made when the activity starts.
 */
package app.teldato.dvrcube;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void startsNotConnectedWithoutCameraNetwork() {
        TestSupport.joinWifi("HomeNetwork");
        Home home = Robolectric.setupActivity(Home.class);

        assertEquals(View.VISIBLE, home.findViewById(R.id.not_connected_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.video_view_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.bottom).getVisibility());
    }

    @Test
    public void landscapeHidesPanelsAndPortraitBringsThemBack() {
        TestSupport.joinWifi("teldato-1");
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottom).getVisibility());

        // After each configuration change the panels are read through the home reference taken
        // before the change, so these checks rely on that same instance updating its views.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, home.findViewById(R.id.top_panel).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.bottom).getVisibility());

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(View.VISIBLE, home.findViewById(R.id.top_panel).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottom).getVisibility());
    }
}

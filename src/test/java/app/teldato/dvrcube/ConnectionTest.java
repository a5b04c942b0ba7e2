/*
 * Checks the connection screens: DeviceList filters Wi-Fi scan results, asks for a key and joins
 * the chosen network, Home's info popup reports the joined network, and Settings routes its rows.
 * Screens are chained by taking the intent each click started from the activity's shadow and
 * building the next activity from it. The WifiManager shadow supplies scan results and records
 * which networks were added and enabled.
 */
package app.teldato.dvrcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * The application's WifiManager; its shadow is where scan results are set and where the added
     * and enabled networks are read back.
     */
    final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

    /**
     * Clicks a view, then takes the next started intent and checks its target class; the intent is
     * returned so the caller can build that activity.
     */
    static Intent click(Activity activity, int id, Class<?> expected) {
        activity.findViewById(id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static Intent clickRow(Activity activity, int pos, Class<?> expected) {
        // Does the same as click, but for a row of the screen's R.id.list.
        shadowOf((ListView) activity.findViewById(R.id.list)).performItemClick(pos);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void deviceListJoinsTheTappedCameraAndReturnsHome() throws Exception {
        // Cleared first, so the assertion after joining shows that DeviceList set it.
        Home.FLAG_DELAY = false;
        // The phone starts on an ordinary network, not a camera's.
        TestSupport.joinWifi("HomeNetwork");
        Home home = Robolectric.setupActivity(Home.class);
        Intent intent = click(home, R.id.connect, DeviceList.class);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNetwork", "00:00:00:00:00:01", "[WPA2-PSK]", -40, 2412),
                ShadowScanResult.newInstance("XPLORE-7", "00:00:00:00:00:02", "[WPA2-PSK]", -50, 2437),
                ShadowScanResult.newInstance("teldato-2", "00:00:00:00:00:03", "[WPA2-PSK]", -60, 2462)));
        DeviceList list = Robolectric.buildActivity(DeviceList.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.list);
        // Of the three scan results only the second and third are listed, in scan order.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("XPLORE-7", rows.getAdapter().getItem(0));

        // Row 1 is the third scan result; tapping it opens a dialog whose view is the key field.
        shadowOf(rows).performItemClick(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("secret12");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Adding and enabling the network happen asynchronously, so the test waits for both.
        assertTrue(TestSupport.waitFor(() -> wifi.getConfiguredNetworks().size() == 1
                && shadowOf(wifi).getLastEnabledNetwork() != null));
        WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
        assertEquals("teldato-2", config.SSID);
        // The SSID is stored without quotes but the key is wrapped in double quotes, and the
        // enabled network is the one just added.
        assertEquals("\"secret12\"", config.preSharedKey);
        assertEquals(config.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        // The joined SSID is saved under "SSID" in the CommonUtilities.SP preferences, after which
        // DeviceList starts Home and finishes.
        assertEquals("teldato-2", list.getSharedPreferences(CommonUtilities.SP, 0).getString("SSID", ""));
        assertTrue(Home.FLAG_DELAY);
        assertEquals(Home.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void deviceListSaysSoWhenNoCameraIsSeen() {
        Robolectric.setupActivity(DeviceList.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_camera_found),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoPopupTellsTheConnectionAndOpensDeviceManager() {
        TestSupport.joinWifi("HomeNetwork");
        Robolectric.setupActivity(Home.class).findViewById(R.id.info_image).performClick();
        // On an ordinary network the popup says the camera is not connected.
        assertEquals("Camera not connected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // A second Home, started on a camera-named network, shows that SSID as the popup's
        // message.
        TestSupport.joinWifi("teldato-1");
        Home home = Robolectric.setupActivity(Home.class);
        home.findViewById(R.id.info_image).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Camera connected", shadowOf(dialog).getTitle());
        assertEquals("teldato-1", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The activity start is posted, so the main looper is drained before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DeviceList.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsOpensDeviceSettingsAndLanguages() {
        Home home = Robolectric.setupActivity(Home.class);
        Settings settings = Robolectric.buildActivity(Settings.class, click(home, R.id.setting, Settings.class)).setup().get();
        // Row 0 opens DeviceSettings and row 1 opens Languages.
        clickRow(settings, 0, DeviceSettings.class);
        clickRow(settings, 1, Languages.class);
    }
}

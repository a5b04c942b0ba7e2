package app.teldato.dvrcube;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** Shared by the tests: clips, the phone's Wi-Fi and waiting for background work. */
class TestSupport {

    /** A clip's bytes: a header and the given number of $GPRMC sentences, one a line. */
    static byte[] clip(int sentences) {
        StringBuilder sb = new StringBuilder("RIFF-clip\n");
        for (int i = 0; i < sentences; i++) {
            sb.append("$GPRMC,1200").append(String.format("%02d", i % 60))
                    .append(",A,4807.038,N,01131.").append(String.format("%03d", i % 1000))
                    .append(",E,022.4,084.4,230394,003.1,W*6A\n");
        }
        return sb.toString().getBytes();
    }

    static void joinWifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Runs the main looper until the condition holds; false after ten seconds. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}

/*
 * Tests MyLocationListener against Robolectric's location manager: which last known fix it takes,
 * how requested updates reach it, and the speed and bearing it derives from two fixes. The
 * listener keeps its latitude, longitude and earlier point in static fields, so values set by one
 * construction or test carry into the next. For that reason the speed test zeroes latitude1 and
 * longitude1 before its first fix.
 */
package app.teldato.dvrcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MyLocationListenerTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    static Location fix(String provider, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    @Test
    public void takesTheNetworkFixFirstAndGpsAsFallback() {
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1, 2));
        manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 3, 4));
        // When both providers are enabled and both hold a fix, the network fix is chosen and no
        // update listener is registered for GPS.
        assertEquals(LocationManager.NETWORK_PROVIDER, new MyLocationListener(app).getLocation().getProvider());
        assertEquals(3, MyLocationListener.latitude, 0);
        assertEquals(0, manager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        // Clearing the network fix makes the listener fall back to GPS, whose fix at 1, 2 supplies
        // longitude 2.
        manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        assertEquals(LocationManager.GPS_PROVIDER, new MyLocationListener(app).getLocation().getProvider());
        assertEquals(2, MyLocationListener.longitude, 0);

        // the requested updates reach onLocationChanged
        manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 5, 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, MyLocationListener.latitude, 0);

        // With both providers disabled there is no fix at all, and getLocation returns null.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertNull(new MyLocationListener(app).getLocation());
    }

    @Test
    public void speedOver300SecondsAndDirectionSector() {
        MyLocationListener listener = new MyLocationListener(app);
        MyLocationListener.latitude1 = MyLocationListener.longitude1 = 0;
        listener.onLocationChanged(fix("gps", 48, 11));
        // With no earlier point stored, the first fix gives speed 0 and angle "0".
        assertEquals(0, listener.getDistanceBetweenPoints());
        assertEquals("0", listener.angleFromCoordinate());

        // UpdateLoc stores the current fix as the earlier point. A move of 0.0225° north is about
        // 2.5 km, and over 300 seconds that is about 30 km/h, which matches the expected 30.
        listener.UpdateLoc();
        listener.onLocationChanged(fix("gps", 48.0225, 11));
        assertEquals(30, listener.getDistanceBetweenPoints());
        assertEquals("340.44", listener.angleFromCoordinate());
        // UpdateLoc is not called again, so each later fix is compared with the same stored point,
        // and the east and west moves fall in different sectors.
        listener.onLocationChanged(fix("gps", 48, 11.01));
        assertEquals("70.44", listener.angleFromCoordinate());
        listener.onLocationChanged(fix("gps", 48, 10.99));
        assertEquals("260.44", listener.angleFromCoordinate());
    }
}

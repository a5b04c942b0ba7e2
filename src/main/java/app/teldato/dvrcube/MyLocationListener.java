/*
 * Gets the device position from the network or GPS provider and keeps the latest coordinates in
 * static fields that getLocation and onLocationChanged overwrite. UpdateLoc copies the current
 * coordinates into a second pair, the snapshot. Speed and direction are then worked out from the
 * snapshot to the current fix, so callers take a snapshot between readings. A snapshot of exactly
 * (0, 0) counts as no snapshot.
 */
package app.teldato.dvrcube;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class MyLocationListener implements LocationListener {
	LocationManager mLocationManager;
	Context con;
	/**
	 * Latest fix, shared statically by all instances.
	 */
	public static double latitude;
	public static double longitude;
	/**
	 * Snapshot taken by UpdateLoc; while it is (0, 0), both calculations return zero values.
	 */
	public static double latitude1;
	public static double longitude1;
 
	Location location;

	public MyLocationListener(Context con) {
		this.con = con;
	}

	/**
	 * Tries the network provider first and GPS only when the network gave no last known location.
	 * Each registers this listener with zero minimum time and distance, so every new fix
	 * overwrites the static coordinates. Returns null when no last known location exists. Any
	 * exception, such as a denied permission, is printed, and the fix found so far is returned.
	 */
	public Location getLocation() {
		location = null;
		try {
			mLocationManager = (LocationManager) con
					.getSystemService(Context.LOCATION_SERVICE);

			boolean GPSEnabled = mLocationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			boolean NetworkEnabled = mLocationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (GPSEnabled || NetworkEnabled) {

				if (NetworkEnabled) {
					mLocationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 0, 0, this);
					Log.d("Network", "Network");
					if (mLocationManager != null) {
						location = mLocationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (location != null) {
							latitude = location.getLatitude();
							longitude = location.getLongitude();
						}
					}
				}
				if (GPSEnabled) {
					if (location == null) {
						mLocationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 0, 0, this);
						Log.d("GPS Enabled", "GPS Enabled");
						if (mLocationManager != null) {
							location = mLocationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (location != null) {
								latitude = location.getLatitude();
								longitude = location.getLongitude();
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return location;
	}

	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	public void UpdateLoc() {
		latitude1 = latitude;
		longitude1 = longitude;
	}

	public void onProviderDisabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}
	
	/**
	 * Speed in km/h, assuming 300 seconds passed between the snapshot and the current fix. Metres
	 * divided by 300 give m/s, and multiplying by 3.6 gives km/h, truncated. For 3000 m, 10 m/s
	 * becomes 36.
	 */
	public long getDistanceBetweenPoints(){
		long travel_speed = 0;
		if(latitude1 == 0.0 && longitude1 == 0.0){
			travel_speed = 0;
		} else {
			int seconds = 300;
			// distance in meter
            Location startPoint=new Location("loc");
            startPoint.setLatitude(latitude1);
            startPoint.setLongitude(longitude1);

            Location endPoint=new Location("loc");
            endPoint.setLatitude(latitude);
            endPoint.setLongitude(longitude);

            double distance=startPoint.distanceTo(endPoint);
            double rate = distance/seconds;
            travel_speed=(long) (rate*3.6);
		}
		return travel_speed;
	}
	
	public String angleFromCoordinate(){
		//Degree
		String degree = "";
		float Ang = 0;
		if(latitude1 == 0.0 && longitude1 == 0.0){
			degree = "0";
		} else {

		    // Latitude and longitude differences are treated as flat axes, so atan2(east, north)
		    // in degrees is a bearing from north between -180 and 180. Dividing by 45 and rounding
		    // gives -4 to 4, negative values wrap by adding 8, and the ninth "N" covers index 8.
		    // For example, due east is 90 / 45 = 2, which gives "E" and "70.44".
		    double brng = getAtan2(longitude - longitude1, latitude - latitude1) * 57.29577951308232;
		    
		    String[] s = new String[]{
		    		"N",
					"NE",
					"E",
					"SE",
					"S",
					"SW",
					"W",
					"NW",
					"N"
		    };
		    
		    int index = (int) Math.round(brng / 45.0);
		    if(index < 0){
		    	index = index + 8;
		    }
		    String DirectionString = s[index];
		    if (DirectionString.equals("N")) {
				Ang = 340.44f;
			} else if (DirectionString.equals("NE")) {
				Ang = 40.44f;
			} else if (DirectionString.equals("E")) {
				Ang = 70.44f;
			} else if (DirectionString.equals("SE")) {
				Ang = 140.44f;
			} else if (DirectionString.equals("S")) {
				Ang = 190.44f;
			} else if (DirectionString.equals("SW")) {
				Ang = 215.44f;
			} else if (DirectionString.equals("W")) {
				Ang = 260.44f;
			} else if (DirectionString.equals("NW")) {
				Ang = 300.44f;
			}
		    Log.e("direction", DirectionString);
		    // Each compass direction maps to a fixed angle, returned as text.
		    degree = Ang + "";
		}
		    return degree;

	}
	private double getAtan2(double y, double x)
    {
        return Math.atan2(y, x);
    }

}

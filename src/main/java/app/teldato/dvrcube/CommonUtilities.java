package app.teldato.dvrcube;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Shared settings: the camera's addresses, its FTP login, timeouts and the firmware server.
 * The camera address and the firmware server are read once from the system properties
 * dvrcube.camera.host and dvrcube.firmware.host.
 */
public class CommonUtilities {

    public static final String SP = "TeldaToDVRCUBE";

    public static final String DEVICE_IP = System.getProperty("dvrcube.camera.host", "192.168.1.254");
    public static final String USERNAME = "admin";
    public static final String PASSWORD = "admin";

    public static final int DEVICE_TIMEOUT = 5000;
    public static final int HTTP_TIMEOUT = 10000;

    public static final String mPathInfo = "http://" + DEVICE_IP + "/cgi-bin/info.cgi";
    public static final String mPathCGI = "http://" + DEVICE_IP + "/cgi-bin/set.cgi?";
    public static final String mPathFormatCGI = "http://" + DEVICE_IP + "/cgi-bin/format.cgi";
    public static final String mPathRebootCGI = "http://" + DEVICE_IP + "/cgi-bin/reboot.cgi";

    public static final String mPath = "rtsp://" + DEVICE_IP + "/live";
    public static final String Path_NORMAL = "rtsp://" + DEVICE_IP + "/SD/NORMAL/";
    public static final String Path_EVENT = "rtsp://" + DEVICE_IP + "/SD/EVENT/";
    public static final String Path_MANUAL = "rtsp://" + DEVICE_IP + "/SD/MANUAL/";

    static final String FIRMWARE_HOST = System.getProperty("dvrcube.firmware.host", "firmware.teldato.app");
    public static final String FIRMWARE_URL = "http://" + FIRMWARE_HOST + "/firmware/version.json";
    public static final String FIRMWARE_URL_DOWNLOAD = "http://" + FIRMWARE_HOST + "/firmware/";

    /** The connected Wi-Fi network's SSID without its quotes, or null when there is none. */
    public String getWifiName(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return null;
        }
        return info.getSSID().replace("\"", "");
    }
}

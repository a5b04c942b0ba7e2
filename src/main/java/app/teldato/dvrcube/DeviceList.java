package app.teldato.dvrcube;

import android.app.Activity;

public class DeviceList extends Activity {
}

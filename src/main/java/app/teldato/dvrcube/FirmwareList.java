package app.teldato.dvrcube;

import android.app.Activity;

public class FirmwareList extends Activity {
}

package app.teldato.dvrcube;

import android.app.Activity;

public class Settings extends Activity {
}

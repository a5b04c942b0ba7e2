package app.teldato.dvrcube;

import android.app.Activity;

public class TfCard extends Activity {
}

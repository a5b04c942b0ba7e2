package app.teldato.dvrcube;

import android.app.Activity;

import java.util.ArrayList;

public class ImageViewerFTP extends Activity {
    static ArrayList<String> filePath = new ArrayList<String>();
}

package app.teldato.dvrcube;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class DownloadManager extends Activity {
    static ArrayList<String> filenames = new ArrayList<String>();
    static ArrayList<Bitmap> images = new ArrayList<Bitmap>();
    static ArrayList<String> filesizes = new ArrayList<String>();
    static String PATH_DIRECTORY = "";
}

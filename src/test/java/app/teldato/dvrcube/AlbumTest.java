/*
 * Robolectric tests for the phone-side album. They cover going from Home into MyAlbum, MyImages
 * and MyVideos, the size listing, and taking and picking photos. They also cover selection with
 * share and delete, and the wrapping ImageViewer. Helpers write small JPEGs into TeldaTo/Images,
 * wait for the asynchronous folder scan before reading grid cells, and follow each launch by
 * building it from the recorded intent. A fake gallery provider answers picked images, and copies
 * the app saves are counted by their TeldaTo_ prefix.
 */
package app.teldato.dvrcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    /** The gallery app's media provider: a picked item's DATA column is the path of its Uri, if it has one; "/nodata" has no DATA column. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            // For /nodata the cursor has only an _id column, so a lookup of the file path column
            // finds nothing.
            MatrixCursor c = new MatrixCursor(uri.getPath().equals("/nodata") ? new String[] {"_id"} : columns);
            // The row holds a single value, so a query must ask for exactly one column or
            // MatrixCursor rejects the row. An empty Uri path puts null there.
            c.addRow(new Object[] {uri.getPath().isEmpty() ? null : uri.getPath()});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** What the gallery app returns when file f is picked. */
    static Intent picked(File f) {
        // Registers the provider under the authority "gallery" before a Uri naming that authority
        // is built.
        Robolectric.buildContentProvider(Gallery.class).create("gallery");
        // The file's absolute path becomes the Uri path, which query then returns as the column
        // value.
        return new Intent().setData(Uri.parse("content://gallery" + f.getAbsolutePath()));
    }

    /** Builds the activity the app started last, which must be a cls. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity takes intents off the recorded queue, so each call checks the
        // next launch in order.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // setup runs create, start and resume with the intent the app sent, so extras such as
        // file_pos reach the new screen.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** The grid's cell at position i, once the folder scan has filled the grid. */
    static View cell(Activity a, int i) throws Exception {
        GridView grid = a.findViewById(R.id.PhoneImageGrid);
        // The adapter is set only after the folder scan finishes, so cells are read only once
        // waitFor succeeds.
        assertTrue(TestSupport.waitFor(() -> grid.getAdapter() != null));
        return grid.getAdapter().getView(i, null, grid);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "TeldaTo/Images");
    }

    /** A small JPEG padded to kb KB and some bytes, in TeldaTo/Images. */
    static File image(String name, int kb) throws Exception {
        File f = new File(dir(), name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        // kb KB of zero bytes follow the JPEG data, so the file is kb KB plus the JPEG's own
        // bytes.
        out.write(new byte[kb * 1024]);
        out.close();
        return f;
    }

    static int saved() {
        return dir().list((d, n) -> n.startsWith("TeldaTo_")).length;
    }

    @Test
    public void homeOpensAlbumWhichOpensEmptyImagesAndVideos() throws Exception {
        TestSupport.joinWifi("teldato-1");
        Home home = Robolectric.setupActivity(Home.class);
        // Both view_gallery and my_album on Home must open MyAlbum. With no files in TeldaTo, the
        // video and image lists both show their empty views.
        home.findViewById(R.id.view_gallery).performClick();
        follow(home, MyAlbum.class);
        home.findViewById(R.id.my_album).performClick();
        MyAlbum album = follow(home, MyAlbum.class);

        album.findViewById(R.id.videos).performClick();
        MyVideos videos = follow(album, MyVideos.class);
        assertTrue(TestSupport.waitFor(() -> videos.findViewById(R.id.no_video).getVisibility() == View.VISIBLE));
        album.findViewById(R.id.images).performClick();
        MyImages images = follow(album, MyImages.class);
        assertTrue(TestSupport.waitFor(() -> images.findViewById(R.id.no_images).getVisibility() == View.VISIBLE));
    }

    @Test
    @Config(qualifiers = "ja")   // the date reads 2026/12/17 23:30:40
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // a path that is no image decodes to nothing
    public void imagesListedInKbAndPhotosTakenOrPickedAreSaved() throws Exception {
        File a = image("a.jpg", 3);
        MyImages images = Robolectric.setupActivity(MyImages.class);
        // The 3 KB of padding plus the small JPEG is listed as 3 KB.
        assertEquals("3 KB", text(cell(images, 0), R.id.video_duration));

        images.findViewById(R.id.add).performClick();
        images.findViewById(R.id.take).performClick();
        Intent take = shadowOf(images).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        Bitmap photo = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        // A camera result carrying the bitmap in the "data" extra saves exactly one TeldaTo_ copy,
        // after which MyImages starts itself again.
        shadowOf(images).receiveResult(take, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals(1, saved());
        images = follow(images, MyImages.class);

        // Saved copies are removed so that each later count starts from zero.
        for (File f : dir().listFiles((d, n) -> n.startsWith("TeldaTo_"))) f.delete();
        images.findViewById(R.id.album).performClick();
        Intent pick = shadowOf(images).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(images).receiveResult(pick, Activity.RESULT_OK, picked(a));
        assertEquals(1, saved());
        for (File f : dir().listFiles((d, n) -> n.startsWith("TeldaTo_"))) f.delete();
        shadowOf(images).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery")));   // no file path
        shadowOf(images).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/1")));   // no cursor
        shadowOf(images).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/nodata")));   // no file path column
        // None of the three unusable picks may save a copy or throw.
        assertEquals(0, saved());
    }

    @Test
    public void selectShareOneSelectAllAndDelete() throws Exception {
        image("a.jpg", 1);
        image("b.jpg", 1);
        MyImages images = Robolectric.setupActivity(MyImages.class);
        GridView grid = images.findViewById(R.id.PhoneImageGrid);
        String first = text(cell(images, 0), R.id.file_name);

        // A long press starts selection and ticks the first cell; fetching the cell again checks
        // that the redraw shows the tick.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(images, 0), 0, 0);
        assertEquals(View.VISIBLE, cell(images, 0).findViewById(R.id.selected_layout).getVisibility());   // redrawn
        images.findViewById(R.id.share).performClick();
        // Share starts a chooser whose EXTRA_INTENT is the send intent. Its stream is a file Uri
        // built from the full path shown as the file name.
        Intent send = shadowOf(images).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + first), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A plain tap during selection also ticks the second file, so share then refuses two files
        // with select_one_file.
        grid.performItemClick(cell(images, 1), 1, 1);
        images.findViewById(R.id.share).performClick();
        assertEquals(images.getString(R.string.select_one_file), ShadowToast.getTextOfLatestToast());

        images.findViewById(R.id.select_all).performClick();
        // The second select_all clears every tick, so delete reports select_file.
        images.findViewById(R.id.select_all).performClick();
        images.findViewById(R.id.delete).performClick();
        assertEquals(images.getString(R.string.select_file), ShadowToast.getTextOfLatestToast());

        images.findViewById(R.id.select_all).performClick();
        grid.performItemClick(cell(images, 0), 0, 0);   // unticks the first
        for (int i = 0; i < 2; i++) cell(images, i);   // the grid is drawn again
        images.findViewById(R.id.delete).performClick();
        // Confirming deletes only the ticked second file; the first remains and the success toast
        // appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> dir().list().length == 1));
        assertTrue(new File(first).exists());
        assertEquals(images.getString(R.string.msg_files_delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOpensViewerWhichWrapsAndCloses() throws Exception {
        image("a.jpg", 1);
        image("b.jpg", 1);
        MyImages images = Robolectric.setupActivity(MyImages.class);
        GridView grid = images.findViewById(R.id.PhoneImageGrid);
        String first = text(cell(images, 0), R.id.file_name);
        String second = text(cell(images, 1), R.id.file_name);
        // Tapping the second cell opens the viewer at index 1.
        grid.performItemClick(cell(images, 1), 1, 1);
        ImageViewer viewer = follow(images, ImageViewer.class);
        assertEquals(second, shown(viewer));

        // With two images, forward from index 1 wraps to 0 and backward returns to 1.
        viewer.findViewById(R.id.forward).performClick();
        assertEquals(first, shown(viewer));
        viewer.findViewById(R.id.backward).performClick();
        assertEquals(second, shown(viewer));
        viewer.findViewById(R.id.back).performClick();
        assertTrue(viewer.isFinishing());
    }

    static String shown(ImageViewer viewer) {
        ImageView image = viewer.findViewById(R.id.image);
        // getCreatedFromPath gives the path the displayed bitmap was decoded from, which
        // identifies the image without comparing pixels.
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath();
    }
}

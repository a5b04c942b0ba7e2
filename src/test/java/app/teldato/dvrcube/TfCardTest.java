package app.teldato.dvrcube;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TfCardTest {

    /** Home's tf_card button opens TfCard; its list. */
    static ListView fromHome() {
        TestSupport.joinWifi("teldato-1");
        Home home = Robolectric.setupActivity(Home.class);
        home.findViewById(R.id.tf_card).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(TfCard.class, intent).setup().get().findViewById(R.id.list);
    }

    /**
     * The screen TfCard's row opens, built from the started intent. Not made visible: the clip
     * lists' DeleteVideo changes the grid's lists off the main thread, and a layout pass before
     * its onPostExecute throws.
     */
    static Activity open(int row) throws Exception {
        ListView list = fromHome();
        list.performItemClick(null, row, row);
        Intent intent = shadowOf((TfCard) list.getContext()).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).create().start().resume().get();
    }

    @Test
    public void listsTheFourFoldersAndOpensEach() {
        ListView list = fromHome();
        String[] names = {"Loop clips", "Event videos", "G-sensor videos", "Photos"};
        Class<?>[] screens = {LoopClips.class, EventVideos.class, GSensor.class, PhotoSnapshot.class};
        assertEquals(4, list.getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], list.getItemAtPosition(i));
            list.performItemClick(null, i, i);
            Intent intent = shadowOf((TfCard) list.getContext()).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }
    }
}

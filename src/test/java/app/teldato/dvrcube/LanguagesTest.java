/*
 * Tests the language list. It marks the language stored under current_language in the shared
 * preferences, and choosing a row stores that row's code, finishes the list and starts Home with
 * its text in the new language. choose walks the user's path from Home to Settings to Languages
 * and back to Home, using ConnectionTest helpers to turn each click into the intent for the next
 * activity. After each test the default locale is reset to US English, so later tests see English
 * strings.
 */
package app.teldato.dvrcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {

    @After
    public void english() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void marksTheStoredLanguage() {
        RuntimeEnvironment.getApplication().getSharedPreferences(CommonUtilities.SP, 0).edit()
                .putString("current_language", "es").commit();
        ListView list = Robolectric.setupActivity(Languages.class).findViewById(R.id.list);
        // Only the third row, index 2, shows the mark, matching the stored "es"; rows 0 and 1 keep
        // it hidden.
        for (int i = 0; i < 3; i++) {
            View mark = list.getAdapter().getView(i, null, list).findViewById(R.id.selected);
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, mark.getVisibility());
        }
    }

    @Test
    public void choosingALanguageRestartsHomeInIt() {
        choose(1, "ru", "Подключить");
        // Row 1 stores "ru" and row 2 stores "es". The connect button's text in the rebuilt Home
        // proves that the new locale took effect.
        choose(2, "es", "Conectar");
    }

    private void choose(int row, String code, String connect) {
        Home home = Robolectric.setupActivity(Home.class);
        Settings settings = Robolectric.buildActivity(Settings.class,
                ConnectionTest.click(home, R.id.setting, Settings.class)).setup().get();
        Languages languages = Robolectric.buildActivity(Languages.class,
                ConnectionTest.clickRow(settings, 1, Languages.class)).setup().get();
        home = Robolectric.buildActivity(Home.class,
                ConnectionTest.clickRow(languages, row, Home.class)).setup().get();
        assertTrue(languages.isFinishing());
        assertEquals(code, languages.getSharedPreferences(CommonUtilities.SP, 0).getString("current_language", ""));
        assertEquals(connect, ((Button) home.findViewById(R.id.connect)).getText().toString());
    }
}

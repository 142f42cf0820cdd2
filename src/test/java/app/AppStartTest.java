/*
 * Walks the launcher activity through its three screens under Robolectric. Settings comes first.
 * Record message is opened from the menu and must survive recreation, then Developer settings
 * opens on top. Two back presses must show each earlier title in turn. The main looper is idled
 * after every step so fragment transactions finish before the fragments are looked up.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.Preference;

import com.skygd.alarmnew.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.settings.DeveloperSettingsFragment;
import app.settings.RecordFragment;
import app.settings.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsSettingsAndOpensTheOtherScreens() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_SETTINGS);
        // Finding the key_safe_click preference shows the settings list itself was inflated, not
        // only that the fragment was added.
        Preference safeClick = settings.findPreference("key_safe_click");
        assertNotNull(safeClick);
        assertEquals("Settings", activity.getSupportActionBar().getTitle());

        activity.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_RECORD));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_RECORD) instanceof RecordFragment);
        // After recreation the Record message title must still be shown instead of the screen
        // falling back to Settings.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Record message", activity.getSupportActionBar().getTitle());

        activity.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_DEVELOPER));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_DEVELOPER) instanceof DeveloperSettingsFragment);
        assertEquals("Developer settings", activity.getSupportActionBar().getTitle());

        // Back pops one screen at a time: the title returns to Record message and then to
        // Settings, so the back stack holds both screens.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Record message", activity.getSupportActionBar().getTitle());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
    }
}

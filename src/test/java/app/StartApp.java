/*
 * Launches the main activity under Robolectric and reports what it shows. start prints the action
 * bar title and the settings preferences as an indented tree. screenshot draws the whole window
 * into target/screen.png. Both go through launch, which idles the main looper so the settings
 * fragment is in place before it is read.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.skygd.alarmnew.ui.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.settings.SettingsFragment;

/**
 * The start command (README): starts the app as Android would, under Robolectric, and prints
 * what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the fragment work posted during setup; without it the settings fragment
        // lookup could find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Walks the preference tree depth first, adding four spaces of indent per level of nesting.
     * Each line shows the title, then the summary after a bar when one is set. A disabled leaf
     * gets "(disabled)", and groups are never marked.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            System.out.println(indent + p.getTitle() + (p.getSummary() != null ? "  |  " + p.getSummary() : "")
                    + (p.isEnabled() || p instanceof PreferenceGroup ? "" : "  (disabled)"));
            if (p instanceof PreferenceGroup) {
                print((PreferenceGroup) p, indent + "    ");
            }
        }
    }

    @Test
    public void start() {
        MainActivity activity = launch();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_SETTINGS);
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        print(settings.getPreferenceScreen(), "  ");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshot() throws Exception {
        MainActivity activity = launch();
        View decor = activity.getWindow().getDecorView();
        // In native graphics mode the decor view really renders, so drawing it onto a bitmap of
        // its own laid-out size captures the screen as shown.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getAbsolutePath());
    }
}

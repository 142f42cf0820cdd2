/*
 * Tests the developer settings screen opened from the launcher menu: preset and custom server
 * choice, custom URL rules, the extended-logs switch, reset, and the server button label. Applying
 * a server is checked the same way each time by assertAppliedAndClosed. The URL must be stored,
 * the access code cleared and LoginActivity started, and the main activity must be finishing.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.avarnsecurity.personalarm.R;
import com.skygd.alarmnew.api.SkygdApiClient;
import com.skygd.alarmnew.ui.activity.LoginActivity;
import com.skygd.alarmnew.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import config.ServerUrls;
import core.AppComponent;
import preferences.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class DeveloperSettingsFragmentTest {
    private final AppPreferences prefs = AppComponent.getInstance().getPreferences();
    private MainActivity activity;

    /** Opens Developer settings from the launcher's menu, optionally with a stored server URL. */
    private DeveloperSettingsFragment open(String storedUrl) {
        // With null no URL is written, and the preferences keep whatever they hold.
        if (storedUrl != null) {
            prefs.putString("key_server_url", storedUrl);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screen is reached through the menu item, and the looper is idled so the fragment is
        // committed before the tag lookup.
        activity.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_DEVELOPER));
        shadowOf(Looper.getMainLooper()).idle();
        return (DeveloperSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_DEVELOPER);
    }

    /** Clicks the server button, checks the entry at position and presses OK. */
    private void chooseServer(int position) {
        activity.findViewById(R.id.buttonSelectServerUrl).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The entry is only checked on the dialog's list; it takes effect when the positive button
        // is clicked, and idling runs what that click posted.
        dialog.getListView().setItemChecked(position, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertAppliedAndClosed(String url) {
        assertEquals(url, prefs.getStringValue("key_server_url"));
        assertNull(prefs.getStringValue("accesscode"));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void presetServerIsStoredLogsOutOpensLoginAndCloses() {
        prefs.putString("accesscode", "1234");
        open(null);
        chooseServer(1);
        assertAppliedAndClosed(ServerUrls.urls[1]);
    }

    @Test
    public void customEntryOpensPrefilledInputAndAppliesTrimmedUrl() {
        prefs.putString("accesscode", "1234");
        open("https://my.host.org");
        // The custom entry sits after every preset, at index names.length. Choosing it opens a
        // text-input dialog prefilled with the stored URL instead of applying anything.
        chooseServer(ServerUrls.names.length);
        DialogFragment input = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("INPUT_DIALOG_CUSTOM_SERVER_URL");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) input.getDialog();
        EditText text = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("https://my.host.org", text.getText().toString());
        text.setText("https://other.host.org/");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The trailing slash of the entered text is dropped before the URL is stored.
        assertAppliedAndClosed("https://other.host.org");
    }

    @Test
    public void customUrlRules() {
        DeveloperSettingsFragment fragment = open(null);
        // Calling onCustomUrlEntered directly with the dialog tag tests each rule without going
        // through the dialog.
        fragment.onCustomUrlEntered("", "INPUT_DIALOG_CUSTOM_SERVER_URL");
        assertEquals("URL is empty", ShadowToast.getTextOfLatestToast());
        // Rejected: whitespace only, a bare slash, a non-http scheme, the bare host localhost,
        // empty labels between dots, and one slash after the scheme. The toast is reset each time,
        // so the assertion, labelled with the input, sees only that input's message.
        for (String bad : new String[] {"   ", "/", "ftp://a.b", "https://localhost", "https://a..b", "http://a..b", "http:/a.b"}) {
            ShadowToast.reset();
            fragment.onCustomUrlEntered(bad, "INPUT_DIALOG_CUSTOM_SERVER_URL");
            assertEquals(bad, "URL is not valid", ShadowToast.getTextOfLatestToast());
        }
        assertNull(prefs.getStringValue("key_server_url"));
        assertFalse(activity.isFinishing());
        // Accepted: the surrounding spaces are trimmed and the trailing slash dropped, while the
        // upper-case scheme, the IP host and the port are kept as typed.
        fragment.onCustomUrlEntered(" HTTP://10.0.2.2:8080/ ", "INPUT_DIALOG_CUSTOM_SERVER_URL");
        assertAppliedAndClosed("HTTP://10.0.2.2:8080");
    }

    @Test
    public void extendedLogsSwitchIsStoredAndRebuildsClient() throws Exception {
        open(null);
        // rebuildNeeded is static, so it is read and written with a null target. Clearing it first
        // shows that the click itself sets it.
        Field rebuild = SkygdApiClient.class.getDeclaredField("rebuildNeeded");
        rebuild.setAccessible(true);
        rebuild.set(null, false);
        SwitchCompat logs = activity.findViewById(R.id.switchExtendedLogs);
        // The switch starts checked when nothing is stored, and one click stores false.
        assertTrue(logs.isChecked());
        logs.performClick();
        assertFalse(prefs.getBoolean("key_extended_logs_enabled", true));
        assertTrue((Boolean) rebuild.get(null));
    }

    @Test
    public void resetAppliesDefaultUrlWithExtendedLogsOnAndDeveloperModeOff() {
        prefs.putBoolean("key_extended_logs_enabled", false);
        prefs.putBoolean("key_developer_mode_enabled", true);
        // Starting from a non-default server with both flags flipped shows that reset restores
        // each one. The server_uri string is then applied like any other server choice.
        open(ServerUrls.urls[2]);
        activity.findViewById(R.id.buttonResetSettings).performClick();
        assertTrue(prefs.getBoolean("key_extended_logs_enabled", false));
        assertFalse(prefs.getBoolean("key_developer_mode_enabled", true));
        assertAppliedAndClosed(activity.getString(R.string.server_uri));
    }

    @Test
    public void serverButtonShowsCurrentServerName() {
        open(ServerUrls.urls[1]);
        // The button's second line names the current server: a preset URL shows its name, and any
        // other URL shows Custom URL.
        assertEquals("Select server\nStaging", ((Button) activity.findViewById(R.id.buttonSelectServerUrl)).getText().toString());
        open("https://my.host.org");
        assertEquals("Select server\nCustom URL", ((Button) activity.findViewById(R.id.buttonSelectServerUrl)).getText().toString());
    }
}

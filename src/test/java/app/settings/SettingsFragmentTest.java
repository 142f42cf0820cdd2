/*
 * Robolectric tests that drive the settings screen of MainActivity. Each test seeds the default
 * and the "server_settings" SharedPreferences, builds the activity through start and finds the
 * SettingsFragment by its tag. It then clicks preferences, presses buttons on the dialogs that
 * open and checks preference state, stored values, started intents and manager state. The helpers
 * drain the main looper after every interaction, so dialogs and fragment transactions have settled
 * before the assertions run. Safe-click connection state is forced by writing two private
 * SafeClickManager fields through reflection and then calling the fragment's UI refresh callback.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avarnsecurity.personalarm.R;
import com.skygd.alarmnew.service.SkygdForegroundService;
import com.skygd.alarmnew.ui.activity.LoginActivity;
import com.skygd.alarmnew.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import alarm.AlarmService;
import app.device.climax.ClimaxDeviceProfile;
import core.AppComponent;
import safeclick.SafeClickManager;
import safeclick.SafeClickManager.SafeClickState;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Set by start. Every test must call start before pref, click, confirm or connect, because
     * those helpers read fragment and activity.
     */
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SettingsFragment fragment;

    /** Stores default preferences and server settings ("NAME=bool;visible;changeable"), then starts the app. */
    private void start(boolean ble, String... settings) {
        app = RuntimeEnvironment.getApplication();
        // The feature flag is set before the activity is built, so any Bluetooth LE check made
        // during setup already sees it. start(true) is used by the safe-click tests.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        SharedPreferences server = app.getSharedPreferences("server_settings", Context.MODE_PRIVATE);
        // Each argument is split at "=" into a key and a value. For example,
        // "POWERSAVE=false;false;true" stores key POWERSAVE with value "false;false;true". Any
        // text after a second "=" would be dropped.
        for (String s : settings) {
            server.edit().putString(s.split("=")[0], s.split("=")[1]).commit();
        }
        // setup() drives the activity through create, start and resume, so the fragment has built
        // its preference tree.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Draining the looper first lets pending fragment transactions commit; before that,
        // findFragmentByTag can return null.
        idle();
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_SETTINGS);
    }

    /**
     * The default preference store that the fragment's preferences persist to. Tests write keys
     * here before start to pre-set values, and read keys after a click to check what was saved.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs every task now queued on the main looper. Clicks, dialog shows and fragment commits
     * post their work there, so assertions made without this could see stale state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The generic return lets callers assign the result to a CheckBoxPreference or ListPreference
     * without a cast. A key the fragment removed comes back null, which the hidden-preference
     * assertions rely on.
     */
    private <T extends Preference> T pref(String key) {
        return fragment.findPreference(key);
    }

    private void click(String key) {
        pref(key).performClick();
        idle();
    }

    /** The AlertDialog of the ConfirmDialogFragment shown under tag. */
    private AlertDialog confirm(String tag) {
        // A DialogFragment's show is committed asynchronously, so the looper is drained before the
        // lookup. Otherwise the fragment or its dialog may not exist yet.
        idle();
        return (AlertDialog) ((DialogFragment) fragment.getParentFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Accepts both the androidx AlertDialog returned by confirm and a platform
     * android.app.AlertDialog, such as the one taken from ShadowDialog in
     * safeClickSummaryAndFailureRules. Any other Dialog type fails the cast.
     */
    private static void press(Dialog dialog, int which) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        idle();
    }

    /**
     * Returns the most recently shown dialog, so it must be called right after the action that
     * opens the MaterialDialog. A later dialog of another type fails the cast.
     */
    private static MaterialDialog material() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        idle();
    }

    /** Sets the manager's state and profile as a connection would (no button here), then tells the fragment. */
    private void connect(SafeClickState state, Object profile) {
        try {
            // Each row pairs a private field name with the value to write. Both fields are set on
            // the manager instance held by AppComponent, which is the same manager the fragment
            // queries.
            for (Object[] f : new Object[][]{{"safeClickState", state}, {"safeClickProfile", profile}}) {
                Field field = SafeClickManager.class.getDeclaredField((String) f[0]);
                field.setAccessible(true);
                field.set(AppComponent.getInstance().getSafeClickManager(), f[1]);
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field surfaces as a test failure rather than a checked
            // exception.
            throw new AssertionError(e);
        }
        // The refresh is called only after both fields are written, so the fragment reads the
        // state and profile as a consistent pair.
        fragment.safeClickUpdateUI();
        idle();
    }

    private void location(boolean on) {
        // Turns off, or on, both the global location switch and the GPS and network providers, so
        // whichever of these the fragment checks gives the same answer.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(on);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    @Test
    public void serverSettingsHideDisableAndDefaultPreferences() {
        // Server values read "value;visible;changeable". CONNECT_SERVICE true, visible and not
        // changeable yields a checked, disabled switch. POWERSAVE not visible removes both
        // power-save preferences. BUTTON_CLICKPATTERN not visible removes the pattern list.
        // HIDE_ALARM_LOGOS true yields a checked box.
        start(false, "CONNECT_SERVICE=true;true;false", "POWERSAVE=false;false;true",
                "HIDE_ALARM_LOGOS=true;true;true", "BUTTON_CLICKPATTERN=false;false;true");
        CheckBoxPreference service = pref("key_skygd_service");
        assertTrue(service.isChecked());
        assertFalse(service.isEnabled());
        assertNull(pref("key_power_save"));
        assertNull(pref("key_power_save_start"));
        assertNull(pref("key_safe_click_pattern"));
        assertTrue(((CheckBoxPreference) pref("key_hide_alarm_logos")).isChecked());
        // A pause and resume must not bring the hidden pattern list back. The connected state must
        // still show "Connected" on the remaining switch.
        controller.pause().resume();
        idle();
        assertNull(pref("key_safe_click_pattern"));
        connect(SafeClickState.SAFECLICK_CONNECTED, null);
        assertEquals("Connected", pref("key_safe_click").getSummary());
    }

    @Test
    public void bindRules() {
        // A stored user value wins over a changeable server default: the stored false stays
        // unchecked and enabled although the server says true. Non-changeable server settings
        // (POWERSAVE, BUTTON_CLICKPATTERN) disable their preferences. A key with no server entry
        // keeps its default of unchecked and enabled.
        prefs().edit().putBoolean("key_hide_alarm_logos", false).commit();
        start(false, "HIDE_ALARM_LOGOS=true;true;true", "POWERSAVE=true;true;false", "BUTTON_CLICKPATTERN=false;true;false");
        assertFalse(((CheckBoxPreference) pref("key_hide_alarm_logos")).isChecked());
        assertTrue(pref("key_hide_alarm_logos").isEnabled());
        assertTrue(((CheckBoxPreference) pref("key_power_save")).isChecked());
        assertFalse(pref("key_power_save").isEnabled());
        assertFalse(pref("key_safe_click_pattern").isEnabled());
        assertFalse(((CheckBoxPreference) pref("key_skygd_service")).isChecked());
        assertTrue(pref("key_skygd_service").isEnabled());
    }

    @Test
    public void patternListShowsLabelsAndFallsBackToFirst() {
        // BUTTON_CLICKPATTERN lists the patterns offered, separated by ";". The stored selection
        // "999" is not among them, so the list falls back to the first value, "200", labelled
        // "Long press".
        prefs().edit().putString("BUTTON_CLICKPATTERN", "200;120;010").putString("key_safe_click_pattern", "999").commit();
        start(false);
        ListPreference list = pref("key_safe_click_pattern");
        assertArrayEquals(new CharSequence[]{"Long press", "Customised (short, long)", "Customised (short)"}, list.getEntries());
        assertEquals("200", list.getValue());
        assertEquals("Long press", list.getSummary());
    }

    @Test
    public void patternLabelRules() {
        // "210" is offered as a value but gets a null label, and "111", the fourth pattern, is
        // dropped.
        prefs().edit().putString("BUTTON_CLICKPATTERN", "222;210;010;111").putString("key_safe_click_pattern", "010").commit();
        start(false);
        ListPreference list = pref("key_safe_click_pattern");
        assertArrayEquals(new CharSequence[]{"Customised (long, long, long)", null, "Customised (short)"}, list.getEntries());
        // Four patterns are configured but only three values are offered.
        assertEquals(3, list.getEntryValues().length);
        assertEquals("010", list.getValue());
        // a stored selection past the three offered falls back to the first
        prefs().edit().putString("key_safe_click_pattern", "111").commit();
        controller.pause().resume();
        idle();
        assertEquals("222", list.getValue());
        assertEquals("Customised (long, long, long)", list.getSummary());
    }

    @Test
    public void powerSaveDialogAndTimePickersStoreAndApply() {
        start(false);
        click("key_power_save");
        MaterialDialog dialog = material();
        dialog.setSelectedIndex(1);
        press(dialog, DialogAction.POSITIVE);
        assertEquals(1, prefs().getInt("key_power_save_enabled_list_position", -1));
        assertTrue(prefs().getBoolean("key_power_save", false));
        assertTrue(AppComponent.getInstance().getPowerSaveManager().isActive());
        assertFalse(pref("key_power_save_start").isEnabled());

        click("key_power_save");
        dialog = material();
        dialog.setSelectedIndex(2);
        press(dialog, DialogAction.POSITIVE);
        assertEquals("On with time interval", pref("key_power_save").getSummary());
        assertTrue(pref("key_power_save_stop").isEnabled());
        click("key_power_save_start");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        // The stored values are checked without draining the looper, so the picker's listener
        // writes them during the click itself. 7:05 is saved as hour 7 and minute 5, and the
        // summary pads them to "07:05".
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(7, prefs().getInt("key_power_save_start_hour", -1));
        assertEquals(5, prefs().getInt("key_power_save_start_minute", -1));
        assertEquals("07:05", pref("key_power_save_start").getSummary());
    }

    @Test
    public void powerSaveModeRules() {
        // The start minute is never stored, so the start summary reads "07:00": a missing minute
        // shows as 0. The stop time is 22:30, and list position 2 makes the interval preferences
        // enabled from the start.
        prefs().edit().putInt("key_power_save_enabled_list_position", 2).putInt("key_power_save_stop_hour", 22)
                .putInt("key_power_save_stop_minute", 30).putInt("key_power_save_start_hour", 7).commit();
        start(false);
        assertEquals("07:00", pref("key_power_save_start").getSummary());
        assertEquals("22:30", pref("key_power_save_stop").getSummary());
        assertTrue(pref("key_power_save_start").isEnabled());
        click("key_power_save");
        MaterialDialog dialog = material();
        dialog.setSelectedIndex(0);
        // Choosing index 0 (Off) unchecks the switch, deactivates the manager, disables the
        // interval pickers and leaves the stored stop hour of 22 untouched.
        press(dialog, DialogAction.POSITIVE);
        assertFalse(((CheckBoxPreference) pref("key_power_save")).isChecked());
        assertFalse(prefs().getBoolean("key_power_save", true));
        assertEquals(0, prefs().getInt("key_power_save_enabled_list_position", -1));
        assertFalse(AppComponent.getInstance().getPowerSaveManager().isActive());
        assertFalse(pref("key_power_save_stop").isEnabled());
        assertEquals("Off", pref("key_power_save").getSummary());
        assertEquals(22, prefs().getInt("key_power_save_stop_hour", -1));
        click("key_power_save");
        dialog = material();
        dialog.setSelectedIndex(1);
        // Choosing plain On afterwards leaves stop hour 0 in the store.
        press(dialog, DialogAction.POSITIVE);
        assertEquals(0, prefs().getInt("key_power_save_stop_hour", -1));
        assertEquals("On", pref("key_power_save").getSummary());
    }

    @Test
    public void dismissingSendSmsConfirmationUnchecksIt() {
        start(false);
        // The box is checked at once and a confirmation dialog opens. Pressing its negative button
        // takes the check back.
        click("key_send_sms");
        assertTrue(((CheckBoxPreference) pref("key_send_sms")).isChecked());
        press(confirm("SEND_SMS_WARNING_DIALOG"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((CheckBoxPreference) pref("key_send_sms")).isChecked());
    }

    @Test
    public void serverConnectionStartsAndStopsServiceWithAccessCode() {
        // With access code "1234" stored, turning the connection on starts SkygdForegroundService
        // without a prompt. Turning it off asks for the code, and a matching code sends
        // ACTION_STOP with the code as EXTRA_PIN and saves the switch as false.
        prefs().edit().putString("accesscode", "1234").commit();
        start(false);
        click("key_skygd_service");
        assertEquals(SkygdForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        click("key_skygd_service");
        MaterialDialog dialog = material();
        dialog.getInputEditText().setText("1234");
        press(dialog, DialogAction.POSITIVE);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(SkygdForegroundService.ACTION_STOP, stop.getAction());
        assertEquals("1234", stop.getStringExtra(SkygdForegroundService.EXTRA_PIN));
        assertFalse(((CheckBoxPreference) pref("key_skygd_service")).isChecked());
        assertFalse(prefs().getBoolean("key_skygd_service", true));
    }

    @Test
    public void accessCodeRulesAndSafetyTimerWarning() {
        prefs().edit().putString("accesscode", "1234").putBoolean("key_skygd_service", true).commit();
        start(false);
        click("key_skygd_service");
        MaterialDialog dialog = material();
        // A wrong code ("9") shows a toast and leaves the switch on. Cancelling the prompt also
        // leaves it on, and in neither case is a service started.
        dialog.getInputEditText().setText("9");
        press(dialog, DialogAction.POSITIVE);
        assertEquals("Wrong access code", ShadowToast.getTextOfLatestToast());
        assertTrue(((CheckBoxPreference) pref("key_skygd_service")).isChecked());
        click("key_skygd_service");
        press(material(), DialogAction.NEGATIVE);
        assertTrue(((CheckBoxPreference) pref("key_skygd_service")).isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        // Once the server reports a safety timer, switching the connection off shows a warning
        // instead of the code prompt. Its positive button asks the listener to navigate to the
        // safety-timer screen, and the switch stays on.
        prefs().edit().putBoolean("SAFETY_TIMER_SET_ON_SERVER", true).commit();
        // A one-element array so that the anonymous listener can record the requested view id.
        int[] navigated = {0};
        fragment.setListener(new SettingsFragment.SettingsListener() {
            public void onProfilePhotoRequested() {
            }

            public void onSettingsUpdated() {
            }

            public void navigateTo(int viewId) {
                navigated[0] = viewId;
            }
        });
        click("key_skygd_service");
        press(confirm("SAFETY_TIMER_WARNING_DIALOG"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.id.drawer_safety_timer, navigated[0]);
        assertTrue(((CheckBoxPreference) pref("key_skygd_service")).isChecked());
    }

    @Test
    public void changeUserOpensLoginOrSafetyTimerWarning() {
        start(false);
        // Without a safety timer the click opens LoginActivity directly. With
        // SAFETY_TIMER_SET_ON_SERVER true it shows the warning dialog and starts no activity.
        click("key_change_user");
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        prefs().edit().putBoolean("SAFETY_TIMER_SET_ON_SERVER", true).commit();
        click("key_change_user");
        assertTrue(confirm("SAFETY_TIMER_WARNING_DIALOG").isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void profilePhotoAsksHostForImage() {
        start(false);
        // The click starts a chooser whose wrapped intent asks for any image type.
        click("key_update_profile_photo");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void safeClickSwitchChecksLocationThenConnectsAndStops() {
        start(true);
        // With location off, switching safe-click on leaves it unchecked and shows a location
        // warning, whose positive button opens the system location settings.
        location(false);
        click("key_safe_click");
        assertFalse(((CheckBoxPreference) pref("key_safe_click")).isChecked());
        press(confirm("LOCATION_WARNING_DIALOG"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        location(true);
        // With location on, the switch checks, a ProgressDialog appears and, because the shadow
        // adapter is not enabled here, the app requests Bluetooth to be enabled.
        click("key_safe_click");
        assertTrue(((CheckBoxPreference) pref("key_safe_click")).isChecked());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());

        // A second click stops the manager and shows "Not connected".
        click("key_safe_click");
        assertFalse(((CheckBoxPreference) pref("key_safe_click")).isChecked());
        assertEquals("Not connected", pref("key_safe_click").getSummary());
    }

    @Test
    public void addNewSafeClickConfirmsThenConnects() {
        start(true);
        location(true);
        click("key_add_new_safe_click");
        // Adding a new button goes through a confirmation first. Confirming starts the same
        // connect flow as the switch: checked, a dialog showing and a Bluetooth enable request.
        press(confirm("CONNECT_TO_NEW_SAFECLICK_WARNING_DIALOG"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(((CheckBoxPreference) pref("key_safe_click")).isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void managerEventsShowTryAgainAndCloseDialogs() {
        start(true);
        // The manager's listener callbacks are called directly on the fragment. "Can not find any"
        // shows a "Try again" dialog, and pressing it restarts the search with a ProgressDialog
        // and the switch checked.
        fragment.safeClickCanNotFindAny(false);
        MaterialDialog tryAgain = material();
        assertEquals("Try again", tryAgain.getActionButton(DialogAction.POSITIVE).getText().toString());
        press(tryAgain, DialogAction.POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(((CheckBoxPreference) pref("key_safe_click")).isChecked());
        // A connection failure closes both the progress dialog and the try-again dialog.
        fragment.safeClickConnectionFailed(false, SafeClickManager.ConnectionFailReason.CanNotFoundToConnect);
        assertFalse(progress.isShowing());
        assertFalse(tryAgain.isShowing());
        fragment.safeClickCanNotFindAny(false);
        tryAgain = material();
        assertTrue(tryAgain.isShowing());
        // A successful connection also closes a try-again dialog that is showing.
        fragment.safeClickConnected(false);
        assertFalse(tryAgain.isShowing());
    }

    @Test
    public void safeClickSummaryAndFailureRules() {
        start(true);
        // A connection with a null profile enables the pattern list, while a ClimaxDeviceProfile
        // connection disables it. Clearing the state shows "Not connected".
        connect(SafeClickState.SAFECLICK_CONNECTED, null);
        assertEquals("Connected", pref("key_safe_click").getSummary());
        assertTrue(((CheckBoxPreference) pref("key_safe_click")).isChecked());
        assertTrue(pref("key_safe_click_pattern").isEnabled());
        connect(SafeClickState.SAFECLICK_CONNECTED, new ClimaxDeviceProfile());
        assertFalse(pref("key_safe_click_pattern").isEnabled());
        connect(SafeClickState.SAFECLICK_CLEAR, null);
        assertEquals("Not connected", pref("key_safe_click").getSummary());
        // A NeedReset failure unchecks the switch. The next switch click opens a platform
        // AlertDialog, and its negative button leaves the switch off.
        fragment.safeClickConnectionFailed(false, SafeClickManager.ConnectionFailReason.NeedReset);
        assertFalse(((CheckBoxPreference) pref("key_safe_click")).isChecked());
        location(true);
        click("key_safe_click");
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((CheckBoxPreference) pref("key_safe_click")).isChecked());
    }

    @Test
    public void testAlarmPreferenceReachesAlarmController() {
        start(false);
        // The flag is written after start, so the alarm controller reads it when the alarm is
        // triggered. The notification title is "Test alarm: " followed by the source name.
        prefs().edit().putBoolean("key_test_alarm", true).commit();
        AppComponent.getInstance().getAlarmController().triggerAlarm(AlarmService.AlarmSource.AlarmSourceSafeClick);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Test alarm: AlarmSourceSafeClick",
                shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}

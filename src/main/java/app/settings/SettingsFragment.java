/*
 * Builds and drives the app's settings screen from an XML preference resource, combining stored
 * values with server-supplied Setting records that can override defaults, hide rows or lock them.
 * onCreatePreferences loads the resource and the preference store, and every onResume rebinds
 * values and click or change listeners through bindPreferences. Turning the alarm server
 * connection off or switching user is gated by a safety timer warning and an access code dialog
 * before the service is stopped. SafeClick pairing runs through the shared SafeClickManager: user
 * actions start a connection behind a cancellable progress dialog, and the manager's callbacks,
 * registered in onAttach and removed in onDetach, close dialogs, offer a retry and refresh the
 * SafeClick row. Confirmation dialogs report back by tag through onDialogAction and
 * onDialogDismissed.
 */
package app.settings;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import logging.Logger;

import com.afollestad.materialdialogs.MaterialDialog;
import com.avarnsecurity.personalarm.R;
import com.skygd.alarmnew.service.SkygdForegroundService;
import com.skygd.alarmnew.storage.database.greendao.Setting;
import com.skygd.alarmnew.ui.activity.LoginActivity;
import com.skygd.alarmnew.ui.customview.ListPreferenceWithSummary;

import java.util.Arrays;
import java.util.regex.Pattern;

import preferences.AppPreferences;
import dialogs.ConfirmDialogFragment;
import ble.BleSupport;
import safetytimer.SafetyTimerHelper;
import safeclick.SafeClickManager;
import core.AppComponent;
import location.LocationChecker;

/**
 * Acts as the shared preference listener, the SafeClickManager listener and the confirm dialog
 * listener at once, so all three kinds of event arrive at this one object and share its dialog
 * fields.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener,
        SafeClickManager.SafeClickListener, ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * A key in the preference store, not a dialog tag; a true value there means a safety timer is
     * running on the server, which blocks turning the server connection off or changing user.
     */
    private static final String SAFETY_TIMER_SET_ON_SERVER = "SAFETY_TIMER_SET_ON_SERVER";
    /**
     * Tags for ConfirmDialogFragment instances; the same string is used as the fragment manager
     * tag and as the value that onDialogAction and onDialogDismissed switch on.
     */
    private static final String SAFETY_TIMER_WARNING_DIALOG = "SAFETY_TIMER_WARNING_DIALOG";
    private static final String LOCATION_WARNING_DIALOG = "LOCATION_WARNING_DIALOG";
    private static final String CONNECT_TO_NEW_SAFECLICK_WARNING_DIALOG = "CONNECT_TO_NEW_SAFECLICK_WARNING_DIALOG";
    private static final String SEND_SMS_WARNING_DIALOG = "SEND_SMS_WARNING_DIALOG";

    private Logger log = Logger.getLogger(getClass().getName());
    /**
     * Assigned in onCreatePreferences; bindPreferences and the handlers read and write values
     * through it, and onSharedPreferenceChanged reloads its cached copy of each changed key.
     */
    private AppPreferences prefsStore;
    /**
     * Host callback set through setListener; it may be null, so every use is null checked.
     */
    private SettingsListener listener;
    /**
     * Taken from AppComponent in onAttach, where this fragment also registers as its listener; it
     * can be null, so each call is guarded.
     */
    private SafeClickManager safeClickManager;

    /**
     * Non-null while a try again dialog is on screen; showTryAgainDialog will not build a second
     * one, and the dialog's buttons, onDestroyView and safeClickConnected reset it to null.
     */
    private MaterialDialog tryAgainDialog;
    /**
     * Spinner of whichever SafeClick connection attempt is running; each new attempt replaces it,
     * and the connection callbacks close it.
     */
    private ProgressDialog progressDialog;
    /**
     * Bound to the looper of the thread that creates the fragment; used to post the SafeClick
     * connect so it runs after the current change callback has returned.
     */
    private Handler handler = new Handler();

    /**
     * Sets a checkbox from the store and applies server rules: a Setting found under option
     * replaces defValue, visible and changeAble, while a value already stored under prefKey still
     * wins over defValue. The row is removed from the preference screen when invisible, otherwise
     * enabled or disabled by the changeable flag.
     */
    private void bindCheckBoxSetting(String option, CheckBoxPreference pref, String prefKey, boolean defValue, boolean visible, boolean changeAble) {

        Setting serverSetting = AppComponent.getInstance().getSettingsRepository().findByName(option);

        boolean visibility = visible;
        boolean changeable = changeAble;

        if (serverSetting != null) {
            defValue = serverSetting.getBoolValue();
        }

        if (serverSetting != null) {
            visibility = serverSetting.getVisible();
        }

        if (serverSetting != null) {
            changeable = serverSetting.getChangeable();
        }

        // Example: with nothing stored and a server Setting whose bool value is true, the box
        // starts checked even when the resource default is false.
        pref.setChecked(prefsStore.getBoolean(prefKey, defValue));

        if (!visibility) {
            this.getPreferenceScreen().removePreference(pref);
        } else {
            if (!changeable) {
                pref.setEnabled(false);
            } else {
                pref.setEnabled(true);
            }

        }
    }


    /**
     * Depending on the stored setting, hide the preference or enable/disable it.
     */
    private void bindVisibilitySetting(String option, Preference pref) {
        // Defaults used when the repository has no Setting under option: the row stays visible and
        // enabled.
        boolean visibility = true;
        boolean changeable = true;

        Setting serverSetting = AppComponent.getInstance().getSettingsRepository().findByName(option);

        if (serverSetting != null) {
            visibility = serverSetting.getVisible();
        }

        if (serverSetting != null) {
            changeable = serverSetting.getChangeable();
        }

        // Unlike bindCheckBoxSetting this touches only visibility and enabled state, never the
        // preference's value.
        if (!visibility) {
            this.getPreferenceScreen().removePreference(pref);
        } else {
            if (!changeable) {
                pref.setEnabled(false);
            } else {
                pref.setEnabled(true);
            }
        }
    }


    /**
     * <pre>
     *     Displays the question if user wants to try again after not finding any safe click.
     *
     * </pre>
     */
    private void showTryAgainDialog(boolean connectOnly, boolean dismissOnly) {
        // The spinner is closed first so a failed search never leaves it up, even when the
        // fragment has meanwhile been detached.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (!isAdded() || isDetached()) return;

        if (getActivity() == null) {
            return;
        }

        // The SafeClick box is unchecked on every path past the attach checks, including
        // dismissOnly, so the row shows that no device is connected.
        final CheckBoxPreference pref = findPreference(getString(R.string.key_safe_click));
        pref.setChecked(false); // set it off

        log.debug("Show the dialog Try again. onlyDismiss:" + dismissOnly);

        // dismissOnly callers, such as a NeedReset failure, want only the spinner closed and the
        // box cleared, without a retry prompt.
        if (dismissOnly) {
            return;
        }

        // Only one retry dialog exists at a time: while tryAgainDialog is set, a further report
        // just logs. autoDismiss(false) leaves closing to the button callbacks, which also clear
        // the field.
        if (tryAgainDialog == null) {
            tryAgainDialog = new MaterialDialog.Builder(getActivity())
                    .content(R.string.cannot_find_suitable_safeclick)
                    .positiveText(R.string.try_again)
                    .negativeText(R.string.cancel)
                    .cancelable(false)
                    .autoDismiss(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Retry restarts from a stopped manager: the row is marked not yet
                            // connected, a fresh cancellable spinner appears and the box is
                            // checked again before the manager is asked to connect with the same
                            // connectOnly flag the failure reported.
                            if (safeClickManager != null) {
                                safeClickManager.stop();

                                updateSafeClickConnected(false);

                                progressDialog = new ProgressDialog(getActivity());
                                progressDialog.setMessage(getString(R.string.connectingsafeclick));
                                progressDialog.setCancelable(false);
                                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (di, i) -> onRetryCancelled(pref, di, i));
                                progressDialog.show();

                                pref.setChecked(true);

                                log.debug("SkygdSettingsUI in button onclick, calling initializeSafeClickAndConnect, should I?: ");

                                safeClickManager.initializeSafeClickAndConnect(connectOnly);
                            }
                            super.onPositive(dialog);
                            dialog.dismiss();
                            tryAgainDialog = null;
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            dialog.dismiss();
                            tryAgainDialog = null;
                        }

                        // Cancel on the retry spinner unchecks the box, stops the manager and
                        // forces the row to the not connected look.
                        private void onRetryCancelled(CheckBoxPreference pref, DialogInterface dialogInterface, int i) {
                            pref.setChecked(false);
                            if (safeClickManager != null) {
                                safeClickManager.stop();
                            }

                            updateSafeClickConnected(true);
                            dialogInterface.dismiss();
                        }
                    })
                    .build();
            tryAgainDialog.show();
            return;
        }

        log.debug("The dialog Try again is already shown.");
    }


    /**
     * Turns a press code into a readable label: zeros are dropped, each 1 becomes the short_str
     * text and any other digit the long_str text, joined by commas in parentheses. Example: prefix
     * P with 120 gives P (short, long), and 112 gives P (short, short, long).
     */
    private String buildPatternLabel(String prefixLabel, String pattern) {

        StringBuilder s = new StringBuilder();

        s.append(prefixLabel);
        s.append(" (");

        pattern = pattern.replaceAll("0", "");

        final int length = pattern.length();

        for (int i = 0; i < length; i++) {

            char press = pattern.charAt(i);
            if (press == '1') {
                s.append(getString(R.string.short_str));
            } else {
                s.append(getString(R.string.long_str));
            }

            if (i != length - 1) {
                s.append(", ");
            }
        }

        s.append(")");

        return s.toString();
    }

    /**
     * Binds values and listeners to the preferences.
     */
    private void bindPreferences() {

        // pref is reused for several unrelated checkboxes below; startPreference and
        // locationChecker are final so the listener lambdas can capture them.
        CheckBoxPreference pref;
        final Preference startPreference;
        final LocationChecker locationChecker;

        findPreference(getString(R.string.key_update_profile_photo)).setOnPreferenceClickListener((clicked -> onProfilePhotoClick(clicked)));

        // onSendSmsClick reads the box state at click time and asks for confirmation only while it
        // is checked.
        final CheckBoxPreference prefSendSMS = findPreference(getString(R.string.key_send_sms));
        prefSendSMS.setOnPreferenceClickListener((clicked -> onSendSmsClick(prefSendSMS, clicked)));

        /* Alarm Server Connection */
        pref = findPreference(getString(R.string.key_skygd_service));
        // The server Setting named CONNECT_SERVICE can hide or lock the alarm server connection
        // box.
        if (pref != null) {
            bindCheckBoxSetting("CONNECT_SERVICE", pref, getString(R.string.key_skygd_service), getResources().getBoolean(R.bool.default_skygd_service), true, true);
        }

        if (pref != null) {
            // The change listener can reject the switch: turning it off is never applied here,
            // only through the access code dialog.
            pref.setOnPreferenceChangeListener(((changed, newValue) -> onSkygdServiceChanged(changed, newValue)));
        }

        Preference changeUserPref = findPreference(getString(R.string.key_change_user));
        changeUserPref.setOnPreferenceClickListener((clicked -> onChangeUserClick(clicked)));

        /* SafeClick settings are removed on Android versions lower than 4.3;
        otherwise their listeners are only set when BLE is supported */

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            log.debug("SkygdSettingsUI, Android version is lesser than 4.3: ");
            PreferenceCategory preferenceCategory = findPreference(getString(R.string.key_safe_click_block_label));
            if (preferenceCategory != null) {
                getPreferenceScreen().removePreference(preferenceCategory);
            }
        } else {

            final CheckBoxPreference safeClick = findPreference(getString(R.string.key_safe_click));
            final Preference addNewSafeClick = findPreference(getString(R.string.key_add_new_safe_click));

            // Without BLE support the SafeClick rows stay on screen but get no listeners, so
            // toggling them starts no connection.
            if (BleSupport.isBleSupported(getActivity())) {

                locationChecker = AppComponent.getInstance().getLocationChecker();
                safeClick.setOnPreferenceChangeListener((changed, newValue) -> onSafeClickSwitchChanged(locationChecker, safeClick, changed, newValue));
                addNewSafeClick.setOnPreferenceClickListener((clicked -> onAddNewSafeClickClick(locationChecker, clicked)));
            }

            /* hide or disable the pattern option depending on the stored setting */
            final ListPreferenceWithSummary patternPreference = findPreference(getString(R.string.key_safe_click_pattern));

            // The list offers the patterns stored under BUTTON_CLICKPATTERN as one semicolon
            // separated string, falling back to the bundled default list; the server Setting of
            // the same name can hide or lock it.
            if (patternPreference != null) {

                bindVisibilitySetting("BUTTON_CLICKPATTERN", patternPreference);

                String patterns = prefsStore.getString("BUTTON_CLICKPATTERN", getString(R.string.default_safe_click_patterns_list));
                String[] patternsList = patterns.split(";");
                // At most three patterns get labels, and only those three are passed on as entry
                // values. For example "111;200;120;210" gives three values and three labels.
                final int length = Math.min(3, patternsList.length);

                CharSequence[] labels = new CharSequence[length];
                String value;

                // Matches only strings made of the digits 0, 1 and 2; together with the length
                // check below it accepts three press slots.
                Pattern pressDigits = Pattern.compile("[0-2]+");
                // The bound of three matches length above, so labels and entry values keep the
                // same size.
                for (int i = 0; i < patternsList.length && i < 3; i++) {
                    value = patternsList[i];

                    // 111 and 200 have their own fixed names; other valid codes get a label built
                    // by buildPatternLabel.
                    if (TextUtils.equals(value, "111")) {
                        labels[i] = getString(R.string.triple_press);
                    } else if (TextUtils.equals(value, "200")) {
                        labels[i] = getString(R.string.long_press);
                    } else if (value.length() == 3 && !value.equals("000") && pressDigits.matcher(value).matches()) {

                        // Zeros mark unused slots, so presses holds only the real presses. A label
                        // is built for a single press, a code with no long press, one whose first
                        // long press is the last press, or one without any short press. Example:
                        // 120 gives presses 12 with the long press last and is labelled; 220 has
                        // no short press and is labelled too.
                        String presses = value.replaceAll("0", "");
                        int index = presses.indexOf("2");

                        if (presses.length() <= 1 || index < 0 || index >= presses.length() - 1
                                || presses.indexOf("1") < 0) {

                            labels[i] = buildPatternLabel(getString(R.string.customized_activation), value);
                        }
                    }
                }

                patternPreference.setEntries(labels);
                patternPreference.setEntryValues(Arrays.copyOf(patternsList, length));

                // The stored choice is kept only if it is among the offered values. Example:
                // stored 210 with offered values 111, 200 and 120 is not found, so 111 is
                // selected.
                boolean exist = false;
                String selectedValue = prefsStore.getString(getString(R.string.key_safe_click_pattern), getString(R.string.default_safe_click_pattern));

                for (int j = 0; j < length; j++) {
                    if (patternsList[j].equals(selectedValue)) {
                        exist = true;
                        break;
                    }
                }

                if (exist) {
                    patternPreference.setValue(prefsStore.getString(getString(R.string.key_safe_click_pattern), getString(R.string.default_safe_click_pattern)));
                } else {
                    patternPreference.setValue(patternsList[0]); // fall back to the first available pattern
                }
            }
        }

        /* Power Save */
        final CheckBoxPreference powerSavePref = findPreference(getString(R.string.key_power_save));
        // The server Setting POWERSAVE can hide the checkbox; if the row is missing or has no
        // parent group, the whole power save category is removed as well.
        if (powerSavePref != null) {
            bindCheckBoxSetting("POWERSAVE", powerSavePref, getString(R.string.key_power_save), getResources().getBoolean(R.bool.default_power_save), true, true);
        }

        if (powerSavePref == null || powerSavePref.getParent() == null) {
            final PreferenceCategory category = findPreference(getString(R.string.key_power_save_category));
            if (category != null) {
                getPreferenceScreen().removePreference(category);
            }
        } else {
            startPreference = findPreference(getString(R.string.key_power_save_start));

            final Preference stopPreference = findPreference(getString(R.string.key_power_save_stop));

            // The stored list position is the power save mode: 0 off, 1 on, 2 on within a time
            // window. The start and stop rows only matter for mode 2, hence the > 1 tests.
            int powerSaveMode = prefsStore.getInt(getString(R.string.key_power_save_enabled_list_position), 0);

            // Summaries show the stored time as zero padded hours and minutes, so hour 7 and
            // minute 5 give 07:05; with nothing stored they show 00:00.
            startPreference.setSummary(String.format("%02d:%02d",
                    prefsStore.getInt(getString(R.string.key_power_save_start_hour), 0), prefsStore.getInt(getString(R.string.key_power_save_start_minute), 0)));

            stopPreference.setSummary(String.format("%02d:%02d",
                    prefsStore.getInt(getString(R.string.key_power_save_stop_hour), 0), prefsStore.getInt(getString(R.string.key_power_save_stop_minute), 0)));

            startPreference.setEnabled(powerSaveMode > 1);
            stopPreference.setEnabled(powerSaveMode > 1);

            switch (powerSaveMode) {

                case 0:
                    powerSavePref.setSummary(R.string.off);
                    break;
                case 1:
                    powerSavePref.setSummary(R.string.on);
                    break;
                case 2:
                    powerSavePref.setSummary(R.string.on_with_time_interval);
                    break;
            }

            // Each handler captures the three rows so a mode change can update the summary and the
            // enabled state of the time rows together.
            powerSavePref.setOnPreferenceClickListener(((clicked) -> onPowerSaveClick(powerSavePref, startPreference, stopPreference, clicked)));
            startPreference.setOnPreferenceClickListener((clicked -> onPowerSaveStartClick(startPreference, clicked)));
            stopPreference.setOnPreferenceClickListener((clicked -> onPowerSaveStopClick(stopPreference, clicked)));
        }

        /* Hide Alarm Logos */
        pref = findPreference(getString(R.string.key_hide_alarm_logos));
        // The server Setting HIDE_ALARM_LOGOS controls this box; its fallback default is off.
        if (pref != null) {
            bindCheckBoxSetting("HIDE_ALARM_LOGOS", pref, getString(R.string.key_hide_alarm_logos), false, true, true);
        }

        // Brings the SafeClick summary in line with the manager's live connection state each time
        // preferences are bound.
        if (safeClickManager != null) {
            updateSafeClickConnected(false);
        }
    }

    /**
     * Called by system when user clicks profile preference
     */
    private boolean onProfilePhotoClick(Preference clicked) {
        {
            // Photo picking is left to the host through the listener; without one the click is
            // consumed and nothing happens.
            if (listener != null) {
                listener.onProfilePhotoRequested();
            }
            return true;
        }
    }

    /**
     * Called by system when user clicks send SMS preference
     */
    private boolean onSendSmsClick(CheckBoxPreference prefSendSMS, Preference clicked) {
        {

            // Enabling SMS sending needs confirmation; if the dialog is dismissed instead,
            // onDialogDismissed unchecks the box again. Turning it off shows no dialog.
            if (prefSendSMS.isChecked()) {

                ConfirmDialogFragment dlg = ConfirmDialogFragment.newInstance(
                        "SEND_SMS_WARNING_DIALOG",
                        getString(R.string.send_sms_setting),
                        getString(R.string.send_sms_setting_message),
                        getString(R.string.ok),
                        getString(R.string.no_button_text),
                        true);

                dlg.setListener(this);
                dlg.show(getParentFragmentManager(), "SEND_SMS_WARNING_DIALOG");
            }
            return true;
        }
    }

    /**
     * Called when user sets power save start time
     */
    private void onPowerSaveStartTimeSet(final Preference preference, TimePicker view, int hour, int minute) {

        // TimePickerDialog reports the hour in 0 to 23 form whatever the display mode, so it is
        // stored as is; applySettings makes the power save manager pick up the new window.
        prefsStore.putInt(getString(R.string.key_power_save_start_hour), hour);
        prefsStore.putInt(getString(R.string.key_power_save_start_minute), minute);

        preference.setSummary(String.format("%02d:%02d", hour, minute));

        AppComponent.getInstance().getPowerSaveManager().applySettings();
    }

    /**
     * Called by system when user clicks power save start preference
     */
    private boolean onPowerSaveStartClick(final Preference preference, Preference clicked) {

        // The picker opens at the stored start time, 00:00 if none is stored, and follows the
        // device's 12 or 24 hour setting.
        TimePickerDialog dlg = new TimePickerDialog(getActivity(),
                (view, hour, minute) -> onPowerSaveStartTimeSet(preference, view, hour, minute),
                prefsStore.getInt(getString(R.string.key_power_save_start_hour), 0),
                prefsStore.getInt(getString(R.string.key_power_save_start_minute), 0),
                DateFormat.is24HourFormat(getActivity()));

        dlg.setTitle(R.string.power_save_start_time);
        dlg.show();
        return true;
    }

    /**
     * Called when user sets power save stop time
     */
    private void onPowerSaveStopTimeSet(final Preference preference, TimePicker view, int hour, int minute) {

        // Mirrors the start time handler under the stop keys; the power save manager reapplies
        // after each change.
        prefsStore.putInt(getString(R.string.key_power_save_stop_hour), hour);
        prefsStore.putInt(getString(R.string.key_power_save_stop_minute), minute);

        preference.setSummary(String.format("%02d:%02d", hour, minute));

        AppComponent.getInstance().getPowerSaveManager().applySettings();
    }

    /**
     * Called by system when user clicks power save stop preference
     */
    private boolean onPowerSaveStopClick(final Preference preference, Preference clicked) {

        // Opens at the stored stop time, 00:00 if none is stored, with the same 12 or 24 hour
        // choice as the start picker.
        TimePickerDialog dlg = new TimePickerDialog(getActivity(),
                (view, hour, minute) -> onPowerSaveStopTimeSet(preference, view, hour, minute),
                prefsStore.getInt(getString(R.string.key_power_save_stop_hour), 0),
                prefsStore.getInt(getString(R.string.key_power_save_stop_minute), 0),
                DateFormat.is24HourFormat(getActivity()));

        dlg.setTitle(R.string.power_save_end_time);
        dlg.show();
        return true;
    }

    /**
     * Called by system when user goes on/off with alarm server connection preference
     */
    private boolean onSkygdServiceChanged(Preference changed, Object newValue) {

        // Returning false leaves the checkbox unchanged; a value that is not a Boolean is rejected
        // outright.
        if (newValue instanceof Boolean) {

            final boolean newVal = (Boolean) newValue;

            // Switching off is never accepted directly. SafetyTimerHelper.refresh runs before the
            // SAFETY_TIMER_SET_ON_SERVER flag is read; with a running timer the user sees a
            // warning whose action leads to the safety timer screen, otherwise the access code
            // dialog decides whether the service stops.
            if (!newVal) {

                SafetyTimerHelper.refresh();

                boolean safetyTimerStarted = prefsStore.getBoolean(SAFETY_TIMER_SET_ON_SERVER, false);
                if (safetyTimerStarted) {
                    ConfirmDialogFragment dlg = ConfirmDialogFragment.newMessageInstance(
                            SAFETY_TIMER_WARNING_DIALOG,
                            getString(R.string.app_name),
                            getString(R.string.safety_timer_warning_before_off),
                            false);
                    dlg.setListener(this);
                    dlg.show(getParentFragmentManager(), SAFETY_TIMER_WARNING_DIALOG);
                } else {
                    showAccessCodeDialog();
                }
                return false;
            }

            // Switching on starts the foreground service right away and lets the box become
            // checked.
            startSafetyTimer();
            return true;
        }
        return false;
    }

    /**
     * Called by system when user clicks change user preference
     */
    private boolean onChangeUserClick(Preference clicked) {
        // Same gate as turning the service off: a running server side safety timer shows the
        // warning instead of opening the login screen, and the click is reported as not handled.
        SafetyTimerHelper.refresh();

        boolean safetyTimerStarted = prefsStore.getBoolean(SAFETY_TIMER_SET_ON_SERVER, false);
        if (safetyTimerStarted) {
            ConfirmDialogFragment dlg = ConfirmDialogFragment.newMessageInstance(
                    SAFETY_TIMER_WARNING_DIALOG,
                    getString(R.string.app_name),
                    getString(R.string.safety_timer_warning_before_off),
                    false);
            dlg.setListener(this);
            dlg.show(getParentFragmentManager(), SAFETY_TIMER_WARNING_DIALOG);
            return false;
        }
        openLogin();
        return true;
    }

    /**
     * Cancel on the spinner shown when the SafeClick box was switched on: stops the manager,
     * unchecks the box and forces the row to the not connected look.
     */
    private void onSafeClickConnectCancelled(CheckBoxPreference safeClick, DialogInterface dialogInterface, int i) {
        if (safeClickManager != null) {
            safeClickManager.stop();
        }

        safeClick.setChecked(false);

        updateSafeClickConnected(true);
        dialogInterface.dismiss();
    }

    /**
     * Runs from the handler after onSafeClickSwitchChanged has returned; it passes false where the
     * new SafeClick flow in onDialogAction passes true.
     */
    private void connectSafeClick() {
        log.debug("calling initializeSafeClickAndConnect");
        if (safeClickManager != null) {
            safeClickManager.initializeSafeClickAndConnect(false);
        }
    }

    /**
     * Called by system when user switch on/off SafeClick
     */
    private boolean onSafeClickSwitchChanged(LocationChecker locationChecker, final CheckBoxPreference safeClick, Preference changed, Object newValue) {
        // Switching off is always accepted: the manager stops and the row is forced to show not
        // connected.
        if (!(Boolean) newValue) {

            if (safeClickManager != null) {
                safeClickManager.stop();
            }

            updateSafeClickConnected(true);
            return true;
        } else {

            // From Android 6 on, BLE scanning depends on location, so when both location checks
            // fail the switch is refused and a warning offers the location settings.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!locationChecker.isLocationEnabled() && !locationChecker.isLocationProviderEnabled()) {
                    log.debug("show enable warning dialog");
                    ConfirmDialogFragment d = ConfirmDialogFragment.newMessageInstance(LOCATION_WARNING_DIALOG, getString(R.string.safeclick_need_location_enable_warning), null, true);
                    d.setListener(this);
                    d.show(getParentFragmentManager(), LOCATION_WARNING_DIALOG);
                    return false;
                }
            }

            log.debug("toggleButtonBleOn: ON");

            // The spinner ignores back presses; only its Cancel button stops the attempt, through
            // onSafeClickConnectCancelled.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.connectingsafeclick));
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (di, i) -> onSafeClickConnectCancelled(safeClick, di, i));
            progressDialog.show();

            // Posting lets this callback return true and the box become checked before the connect
            // starts.
            handler.post(() -> connectSafeClick());
            return true;
        }
    }

    /**
     * Called by system when user clicks add new safe click preference
     */
    private boolean onAddNewSafeClickClick(LocationChecker locationChecker, Preference clicked) {
        {
            // Location counts as enabled on releases before Android 6, and from 6 on when either
            // the location setting or a provider is on.
            final boolean locationEnable;

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!locationChecker.isLocationEnabled() && !locationChecker.isLocationProviderEnabled()) {
                    locationEnable = false;
                } else {
                    locationEnable = true;
                }
            } else {
                locationEnable = true;
            }

            if (!locationEnable) {
                log.debug("addNewSafeClick show enable warning dialog");
                ConfirmDialogFragment d = ConfirmDialogFragment.newMessageInstance(LOCATION_WARNING_DIALOG, getString(R.string.safeclick_need_location_enable_warning), null, true);
                d.setListener(this);
                d.show(getParentFragmentManager(), LOCATION_WARNING_DIALOG);
                return false;
            } else {
                log.debug("show connect to new safeclick warning dialog");
                ConfirmDialogFragment d = ConfirmDialogFragment.newQuestionInstance(
                        CONNECT_TO_NEW_SAFECLICK_WARNING_DIALOG,
                        getString(R.string.warning_message_connect_to_new_safeclick),
                        getString(R.string.yes), getString(R.string.cancel),
                        true);

                d.setListener(this);
                d.show(getParentFragmentManager(), CONNECT_TO_NEW_SAFECLICK_WARNING_DIALOG);
                return false;
            }
        }
    }

    /**
     * Called when user selects power save mode from choice dialog
     */
    private boolean onPowerSaveModeSelected(final CheckBoxPreference pref, final Preference startPref, final Preference stopPref, MaterialDialog dialog, View itemView, int which, CharSequence text) {

        // which is the chosen row of R.array.psavearray and is stored as the mode position that
        // bindPreferences reads back on the next resume.
        pref.setChecked(which > 0);

        // Mode 0 turns power save off and leaves the stored start and stop times untouched.
        if (which == 0) {
            prefsStore.putBoolean(getString(R.string.key_power_save), false);
            prefsStore.putInt(getString(R.string.key_power_save_enabled_list_position), which);
            prefsStore.putBoolean(getString(R.string.key_power_save), false);
            pref.setSummary(R.string.off);
        } else if (which == 1) {
            prefsStore.putBoolean(getString(R.string.key_power_save), true);
            pref.setSummary(R.string.on);
            prefsStore.putInt(getString(R.string.key_power_save_start_hour), 0);
            prefsStore.putInt(getString(R.string.key_power_save_start_minute), 0);
            prefsStore.putInt(getString(R.string.key_power_save_stop_hour), 0);
            prefsStore.putInt(getString(R.string.key_power_save_stop_minute), 0);
            prefsStore.putInt(getString(R.string.key_power_save_enabled_list_position), which);
        } else {
            prefsStore.putBoolean(getString(R.string.key_power_save), true);
            pref.setSummary(R.string.on_with_time_interval);
            prefsStore.putBoolean(getString(R.string.key_power_save), true);
            prefsStore.putInt(getString(R.string.key_power_save_enabled_list_position), which);
        }

        startPref.setEnabled(which > 1);
        stopPref.setEnabled(which > 1);

        // applySettings runs after every choice so the power save manager uses the new mode
        // without waiting for a restart of the screen.
        AppComponent.getInstance().getPowerSaveManager().applySettings();

        return true;
    }


    /**
     * Called by system when user clicks the power save mode preference which launches list choice dialog
     */
    private boolean onPowerSaveClick(final CheckBoxPreference pref, final Preference startPref, final Preference stopPref,
                                     Preference preference) {
        // The choice dialog opens with the stored mode preselected and hands the selection to
        // onPowerSaveModeSelected.
        int storedPosition = prefsStore.getInt(getString(R.string.key_power_save_enabled_list_position), 0);

        new MaterialDialog.Builder(getActivity()).title(R.string.powersavemode)
                .items(R.array.psavearray)
                .itemsCallbackSingleChoice(storedPosition, (dialog, itemView, which, text) -> onPowerSaveModeSelected(pref, startPref, stopPref, dialog, itemView, which, text))
                .positiveText(R.string.ok)
                .show();
        return true;
    }

    /**
     * Cancel on the spinner of a new SafeClick connection started from onDialogAction; same
     * cleanup as the other cancel handlers.
     */
    private void onConnectingCancelled(CheckBoxPreference safeClick, DialogInterface dialogInterface, int i) {
        log.debug("user pressed Cancel in connecting safeclick dialog");
        safeClick.setChecked(false);
        if (safeClickManager != null) {
            safeClickManager.stop();
        }
        updateSafeClickConnected(true);
        dialogInterface.dismiss();
    }

    /**
     * Fragments need a public no argument constructor; this factory passes no arguments.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Displays the access code dialog
     */
    private void showAccessCodeDialog() {
        // Entry is numeric and masked, and cancelable(false) leaves the two buttons as the only
        // ways out.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.enter_access_code)
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .input(null, null, (dialog, charSequence) -> onAccessCodeInput(dialog, charSequence))
                .widgetColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.accent))
                .contentColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.accent))
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // if user cancels the access code dialog, then toggle the "connect alarm server" checkbox back on again
                        ((CheckBoxPreference) findPreference(getString(R.string.key_skygd_service))).setChecked(true);
                        super.onNegative(dialog);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The typed text must equal the value stored under accesscode exactly.
                        String correctCode = prefsStore.getStringValue("accesscode");

                        if (TextUtils.equals(dialog.getInputEditText().getText().toString(), correctCode)) {

                            // On a match the entered code goes along with the service stop
                            // request, then both the checkbox and its stored value are set off; on
                            // a mismatch the box stays checked because the change was rejected
                            // earlier.
                            stopSafetyTimer(dialog.getInputEditText().getText().toString());

                            // set the checkbox to off
                            ((CheckBoxPreference) findPreference(getString(R.string.key_skygd_service))).setChecked(false);
                            prefsStore.putBoolean(getString(R.string.key_skygd_service), false);
                        } else {
                            //show a toast indicating wrong pin
                            Toast.makeText(getActivity(), R.string.WrongPin, Toast.LENGTH_SHORT).show();
                        }

                        super.onPositive(dialog);
                    }

                })
                .show();
    }

    /**
     * Input callback of the access code dialog; the code is checked when the dialog is confirmed.
     */
    private static void onAccessCodeInput(MaterialDialog dialog, CharSequence charSequence) {
    }

    /**
     * Open user login activity
     */
    private void openLogin() {
        // Callers check for a running safety timer before this opens the login screen.
        LoginActivity.start(getActivity());
    }

    /**
     * refresh the state of SafeClick setting
     */
    private void refreshSafeClickSetting() {

        // Skipped when detached because getString and findPreference need an attached context and
        // preference screen.
        if (!isAdded() || isDetached() || getActivity() == null) {
            log.debug("refreshSafeClickSetting activity is not added or is detached or is null");
            return;
        }

        // Reads the default shared preferences directly rather than prefsStore, so the box matches
        // the persisted value whose change triggered onSharedPreferenceChanged.
        SharedPreferences sharedPref =
                androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());

        boolean active = sharedPref.getBoolean(getString(R.string.key_safe_click), false);

        log.debug("refreshSafeClickSetting:" + active);

        CheckBoxPreference pref = findPreference(getString(R.string.key_safe_click));
        if (pref != null) {
            pref.setChecked(active);
        }
    }

    /**
     * Start the alarm service
     */
    private void startSafetyTimer() {
        // Called when the alarm server connection box is switched on; the service starts itself
        // from the given activity.
        SkygdForegroundService.startSelf(getActivity());
    }

    /**
     * Stop the alarm service with the access code entered by the user
     */
    private void stopSafetyTimer(String userEnteredPin) {
        // The entered access code travels with the stop request to the service.
        SkygdForegroundService.stopSelf(getActivity(), userEnteredPin);
    }

    /**
     * Updates the SafeClick preference from the connection state.
     * If forceDisable is true, it is shown as not connected.
     */
    private void updateSafeClickConnected(boolean forceDisable) {

        // Stays false when forceDisable is set or there is no manager, which also keeps the
        // spinner open further down.
        boolean safeClickConnected = false;

        log.debug("updateSafeClickConnected forceDisable:" + forceDisable);

        // The list view and its adapter must exist because the method ends by refreshing them;
        // before the view is created or after it is destroyed the update is skipped.
        if (!isAdded() || isDetached() || getActivity() == null || getListView() == null || getListView().getAdapter() == null) {
            log.debug("updateSafeClickConnected  activity is not added or is detached or is null");
            return;
        }

        final CheckBoxPreference pref = findPreference(getString(R.string.key_safe_click));

        if (forceDisable) {
            // Update UI as disconnected
            pref.setSummary(R.string.safeclickIsNotConnectedLabel);

            // The change listener is read and set back unchanged while the click listener is
            // cleared, so the row keeps its switch handling.
            Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
            pref.setOnPreferenceClickListener(null);
            pref.setOnPreferenceChangeListener(listener);
        } else {

            if (safeClickManager != null) {
                safeClickConnected = safeClickManager.isSafeClickConnected();
            }

            log.debug("updateSafeClickConnected safeClickConnected:" + safeClickConnected);

            if (safeClickConnected) {
                // Update UI as connected
                pref.setSummary(R.string.safeclickIsConnectedLabel);

                Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
                pref.setOnPreferenceClickListener(null);
                // In the connected case the box is also forced checked, since manager callbacks
                // reach this path without the user touching the row.
                pref.setChecked(true);
                pref.setOnPreferenceChangeListener(listener);
                ListPreferenceWithSummary list = findPreference(getString(R.string.key_safe_click_pattern));

                // enable or disable the pattern list depending on the SafeClick manager
                if (list != null && !safeClickManager.isProfileNotInAlarm()) {
                    list.setEnabled(false);
                } else if (list != null) {
                    list.setEnabled(true);
                }
            } else {
                // Update UI as disconnected
                pref.setSummary(R.string.safeclickIsNotConnectedLabel);

                Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
                pref.setOnPreferenceClickListener(null);
                pref.setOnPreferenceChangeListener(listener);
            }
        }

        // Refreshes the list so summary and checked changes show at once.
        getListView().getAdapter().notifyDataSetChanged();

        // Only a live connection closes the spinner here; failure paths close it in their own
        // callbacks.
        if (safeClickConnected) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        // The host hears about every completed update, whatever the connection state.
        if (listener != null) {
            listener.onSettingsUpdated();
        }
    }

    @Override
    public void onDestroyView() {
        log.debug("onDestroyView");
        // Dialogs shown from this view go with it, since later manager events are ignored.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (tryAgainDialog != null) {
            tryAgainDialog.dismiss();
            tryAgainDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Undoes what onAttach registered, so preference changes and SafeClick events stop
        // reaching this fragment.
        super.onDetach();
        log.debug("onDetach");
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);

        if (safeClickManager != null) {
            safeClickManager.removeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        log.debug("onResume");

        // A location warning restored by the fragment manager is linked to this fragment again so
        // its action still reaches onDialogAction; bindPreferences then rebinds all rows on every
        // resume, picking up stored or server changes.
        Fragment frag = getParentFragmentManager().findFragmentByTag(LOCATION_WARNING_DIALOG);
        if (frag != null) {
            ((ConfirmDialogFragment) frag).setListener(this);
        }

        bindPreferences();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        log.debug("onCreatePreferences");
        // prefsStore is assigned before the XML is inflated and before onResume calls
        // bindPreferences, which depends on it.
        prefsStore = AppComponent.getInstance().getPreferences();
        addPreferencesFromResource(R.xml.settings);
    }

    /**
     * Listener to receive events and callbacks from the settings fragment
     */
    public interface SettingsListener {
        void onProfilePhotoRequested();

        void onSettingsUpdated();

        /**
         * Receives a view id; this fragment passes R.id.drawer_safety_timer after the safety timer
         * warning.
         */
        void navigateTo(int viewId);
    }

    /**
     * Set the settings listener
     */
    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDialogAction(String tag) {
        // Location warning: opens the system location settings so the user can turn location on
        // and try again.
        if (TextUtils.equals(tag, LOCATION_WARNING_DIALOG)) {
            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (TextUtils.equals(tag, CONNECT_TO_NEW_SAFECLICK_WARNING_DIALOG)) {
            final CheckBoxPreference safeClick = findPreference(getString(R.string.key_safe_click));

            if (safeClickManager != null) {
                log.debug("SkygdSettingsUI, toggleButtonBleOn: OFF");

                // Checks the box with its change listener temporarily removed and restored, then
                // stops the manager and starts a fresh connect with true, behind its own
                // cancellable spinner.
                Preference.OnPreferenceChangeListener listener = safeClick.getOnPreferenceChangeListener();
                safeClick.setOnPreferenceChangeListener(null);
                safeClick.setChecked(true);
                safeClick.setOnPreferenceChangeListener(listener);
                safeClickManager.stop();
                updateSafeClickConnected(false);

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.connectingsafeclick));
                progressDialog.setCancelable(false);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (di, i) -> onConnectingCancelled(safeClick, di, i));
                progressDialog.show();

                log.debug("SkygdSettingsUI in button onclick, calling initializeSafeClickAndConnect, should I?: ");
                safeClickManager.initializeSafeClickAndConnect(true);
            }
        } else if (TextUtils.equals(tag, SAFETY_TIMER_WARNING_DIALOG)) {
            // Safety timer warning: the host switches to the safety timer screen.
            if (listener != null) {
                listener.navigateTo(R.id.drawer_safety_timer);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        log.debug("onSharedPreferenceChanged, key:" + key);
        // The store's cached value is reloaded before the attach check, so it stays current even
        // when the UI part below is skipped.
        prefsStore.reload(key);

        if (!isAdded() || isDetached() || getActivity() == null) {
            log.debug("onSharedPreferenceChanged activity is not added or is detached or is null");
            return;
        }

        // Only the SafeClick key updates this screen; the test alarm key is forwarded to the alarm
        // controller.
        if (TextUtils.equals(key, getString(R.string.key_safe_click))) {
            refreshSafeClickSetting();
        } else if (TextUtils.equals(key, getString(R.string.key_test_alarm))) {
            AppComponent.getInstance().getAlarmController().onTestAlarmChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("onCreate");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        log.debug("onAttach");

        // Registers for preference changes and SafeClick events for the attached lifetime;
        // onDetach removes both.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(this);


        safeClickManager = AppComponent.getInstance().getSafeClickManager();
        if (safeClickManager != null) {
            safeClickManager.addListener(this);
        }
    }

    @Override
    public void onDialogDismissed(String tag) {
        if (TextUtils.equals(tag, SEND_SMS_WARNING_DIALOG)) {
            // the send sms dialog was not confirmed, turn the send sms option off
            ((CheckBoxPreference) findPreference(getString(R.string.key_send_sms))).setChecked(false);
        }
    }

    @Override
    public void safeClickDismissBeep() {
    }

    @Override
    public void safeClickCanNotFindAny(boolean onlyDismiss) {
        // Manager callbacks can arrive while the fragment is not added; those are dropped here and
        // in the other guarded callbacks below.
        if (!isAdded()) {
            // we will ignore some specific event in this method
        } else {
            // No device found: the retry dialog is offered, with onlyDismiss passed on as the
            // connectOnly flag for the retry.
            showTryAgainDialog(onlyDismiss, false);
        }
    }

    @Override
    public void safeClickConnected(boolean isSafeClickConnected) {
        if (!isAdded()) {
            // we will ignore some specific event in this method
        } else {
            // A connection closes both the spinner and any retry prompt before the row is
            // refreshed from the manager's own state.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (tryAgainDialog != null && tryAgainDialog.isShowing()) {
                tryAgainDialog.dismiss();
                tryAgainDialog = null;
            }

            updateSafeClickConnected(false);
        }
    }

    @Override
    public void safeClickUpdateUI() {
        if (!isAdded()) {
            // we will ignore some specific event in this method
        } else {
            updateSafeClickConnected(false);
        }
    }

    @Override
    public void safeClickConnectionFailed(boolean isOnlyDismiss, SafeClickManager.ConnectionFailReason reason) {
        if (!isAdded()) {
            // we will ignore some specific event in this method
        } else {
            // NoNeedReset and CanNotFoundToConnect failures that are not dismiss-only just close
            // the spinner. Every other case goes to showTryAgainDialog, which for NeedReset only
            // clears the box and otherwise offers a retry.
            if (!isOnlyDismiss && (reason == SafeClickManager.ConnectionFailReason.NoNeedReset
                    || reason == SafeClickManager.ConnectionFailReason.CanNotFoundToConnect)) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else {
                showTryAgainDialog(isOnlyDismiss, reason == SafeClickManager.ConnectionFailReason.NeedReset);
            }

            // Each failure ends by refreshing the row from the manager's reported connection
            // state.
            updateSafeClickConnected(false);
        }
    }

    @Override
    public void safeClickNotConnection(boolean isOnlyOwned) {
        if (!isAdded()) {
            // we will ignore some specific event in this method
        } else {
            // isOnlyOwned leads to the retry prompt with connectOnly set; otherwise the spinner is
            // just closed.
            if (isOnlyOwned) {
                showTryAgainDialog(isOnlyOwned, false);
            } else {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            updateSafeClickConnected(false);
        }
    }
}

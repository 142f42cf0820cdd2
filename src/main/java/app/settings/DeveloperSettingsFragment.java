/*
 * Manages the developer server and logging settings: it lets a developer pick the backend URL from
 * the fixed ServerUrls list or type a custom http/https URL, switch extended logs on or off, and
 * reset both to their defaults. The URL stored in AppPreferences sets both the button label and
 * the entry preselected in the dialog, through selectedServerIndex. Confirming a different server,
 * or a valid custom URL, goes through applyServerUrl, which may log out, opens LoginActivity,
 * saves the URL and finishes the host activity. onCreate must run before onCreateView, because it
 * loads prefs and the logout flag from the arguments that newInstance builds.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.avarnsecurity.personalarm.R;
import com.skygd.alarmnew.api.SkygdApiClient;
import com.skygd.alarmnew.ui.activity.LoginActivity;

import activities.ToolbarActivity;

import config.ServerUrls;

import core.AppComponent;

import dialogs.InputDialogFragment;

import preferences.AppPreferences;

public class DeveloperSettingsFragment extends BaseFragment
    implements InputDialogFragment.InputDialogListener {

    private Button selectServerButton;
    private SwitchCompat extendedLogsSwitch;

    /**
     * Loaded in onCreate and read or written by every handler below, so it must be set before the
     * view is created.
     */
    private AppPreferences prefs;
    /**
     * The URL that applyServerUrl will save; each caller assigns it just before calling
     * applyServerUrl.
     */
    private String serverUrl;
    /**
     * Comes from the fragment arguments and decides whether applyServerUrl logs the account out
     * before restarting at login.
     */
    private boolean needLogoutAfterChange;
    /**
     * Index of the stored URL in ServerUrls.urls, or ServerUrls.urls.length when the URL is
     * custom. That last value is also the position of the custom row that showServerDialog
     * appends.
     */
    private int selectedServerIndex;

    /**
     * Returns true as soon as one element is null or empty; isValidServerUrl uses it to reject
     * hosts that have an empty dot-separated label.
     */
    private boolean anyEmpty(String[] parts)
    {
        for (String s : parts) {
            if (TextUtils.isEmpty(s)) {
                return true;
            }
        }
        return false;
    }

    private boolean isValidServerUrl(String serverUrl)
    {
        final String[] parts = serverUrl.split("\\s+");
        // whitespace-only input yields no parts
        if (parts.length == 0) {
            return false;
        }
        final String lastPart = parts[parts.length - 1];
        final String[] hostParts = lastPart.split("\\.");

        // The length check stops substring from throwing on tokens shorter than the scheme prefix.
        boolean isHttp = lastPart.length() > 6 && lastPart.substring(0, 7).equalsIgnoreCase("http://");

        if (isHttp && hostParts.length >= 2 && !anyEmpty(hostParts)) {
            return true;
        } else {
            boolean isHttps = lastPart.length() > 7 && lastPart.substring(0, 8).equalsIgnoreCase("https://");

            return isHttps && hostParts.length >= 2 && !anyEmpty(hostParts);
        }
    }

    /**
     * Saves the new logging choice and asks SkygdApiClient to be rebuilt, so a client built later
     * uses that choice.
     */
    private void onExtendedLogsChanged(CompoundButton compoundButton, boolean isChecked)
    {
        prefs.putBoolean("key_extended_logs_enabled", isChecked);
        SkygdApiClient.needRebuildApiClient();
    }

    /**
     * setChecked fires onExtendedLogsChanged only when the switch actually changes, so the logs
     * preference is rewritten only in that case. The default URL is then applied, which restarts
     * at login.
     */
    private void onResetClick(View view)
    {
        extendedLogsSwitch.setChecked(true);
        serverUrl = getString(R.string.server_uri);
        prefs.putBoolean("key_developer_mode_enabled", false);
        applyServerUrl();
    }

    /**
     * Left empty because the choice is read from the list only when OK is pressed, in
     * onServerChoiceConfirmed.
     */
    private static void onServerSelected(DialogInterface dialog, int which)
    {

    }

    private void onServerChoiceConfirmed(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        // The position checked in the single-choice list; the last position
        // (ServerUrls.names.length) is the custom entry.
        int newServerIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

        if (newServerIndex == ServerUrls.names.length) {
            String initialText = "https://";
            // The input is prefilled with the stored URL only when the current server is already
            // custom; otherwise it starts with just the scheme.
            if (selectedServerIndex == ServerUrls.names.length) {
                initialText = prefs.getString("key_server_url", getString(R.string.server_uri));
            }
            InputDialogFragment inputDialog = InputDialogFragment.newInstance(
                getString(R.string.input_custom_server_url_title),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                initialText, "INPUT_DIALOG_CUSTOM_SERVER_URL", R.style.AppTheme_AlertDialogTheme);
            inputDialog.setListener(this);
            inputDialog.show(getParentFragmentManager(), "INPUT_DIALOG_CUSTOM_SERVER_URL");
        } else if (newServerIndex != selectedServerIndex) {
            serverUrl = ServerUrls.urls[newServerIndex];
            applyServerUrl();
        }
    }

    private static void onDialogDismissed(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    /**
     * Builds the list as all ServerUrls.names plus a final custom entry, with the current
     * selectedServerIndex checked.
     */
    private void showServerDialog(View view)
    {
        final String[] serverNames = new String[ServerUrls.names.length + 1];

        int index = 0;
        for (String s : ServerUrls.names) {
            serverNames[index++] = s;
        }
        serverNames[ServerUrls.names.length] = getString(R.string.custom_server_url);

        // Because the dialog is not cancelable, it closes only through OK or Cancel.
        new AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialogTheme)
        .setTitle(R.string.select_server_url)
        .setSingleChoiceItems(serverNames, selectedServerIndex, DeveloperSettingsFragment::onServerSelected)
        .setPositiveButton(android.R.string.ok, this::onServerChoiceConfirmed)
        .setNegativeButton(android.R.string.cancel, DeveloperSettingsFragment::onDialogDismissed)
        .setCancelable(false)
        .show();
    }

    private void applyServerUrl()
    {
        // Returns without saving if the fragment is no longer attached, because requireContext and
        // finish both need the activity.
        if (getActivity() == null)
            return;
        // logout app
        if (needLogoutAfterChange) {
            AppComponent.getInstance().getAccountManager().logout();
        }
        // Starts LoginActivity, stores the new URL and flags the API client for rebuilding before
        // finishing this activity.
        LoginActivity.start(requireContext());
        prefs.putString("key_server_url", serverUrl);
        SkygdApiClient.needRebuildApiClient();
        getActivity().finish();
    }

    private void updateServerLabel()
    {
        // Works out the label and selectedServerIndex from the stored URL, falling back to the
        // default server_uri resource.
        String serverUrl = prefs.getString("key_server_url", getString(R.string.server_uri));

        final StringBuilder sb = new StringBuilder(getString(R.string.select_server_url));
        sb.append('\n');
        // default value is User Defined
        String urlType = getString(R.string.custom_server_url);
        // selected url index is last
        selectedServerIndex = ServerUrls.urls.length;
        int i = 0;
        // Compares each known URL exactly; a stored URL with a different trailing slash or case
        // counts as custom.
        for (String s : ServerUrls.urls) {
            if (TextUtils.equals(serverUrl, s)) {
                urlType = ServerUrls.names[i];
                selectedServerIndex = i;
            }
            i++;
        }
        sb.append(urlType);
        selectServerButton.setText(sb.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_developer, container, false);

        selectServerButton = view.findViewById(R.id.buttonSelectServerUrl);
        extendedLogsSwitch = view.findViewById(R.id.switchExtendedLogs);
        // The saved value is set before the listener is attached, so the first display does not
        // write the preference or trigger a rebuild.
        extendedLogsSwitch.setChecked(prefs.getBoolean("key_extended_logs_enabled", true));
        extendedLogsSwitch.setOnCheckedChangeListener(this::onExtendedLogsChanged);
        final Button resetSettingsButton = view.findViewById(R.id.buttonResetSettings);
        resetSettingsButton.setOnClickListener(this::onResetClick);
        updateServerLabel();
        selectServerButton.setOnClickListener(this::showServerDialog);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        ((ToolbarActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.title_developer));
    }

    /**
     * Nothing happens when the input dialog is dismissed; the current server stays as it is.
     */
    @Override
    public void onInputDismissed(String newText)
    {

    }

    /**
     * Handles the text from the custom URL dialog. Empty input shows one message and invalid input
     * shows another; only a valid URL is applied.
     */
    @Override
    public void onCustomUrlEntered(String customUrl, String contentType)
    {
        if (TextUtils.isEmpty(customUrl)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.url_is_empty), Toast.LENGTH_LONG).show();
        } else {
            // Surrounding whitespace is dropped before the URL is checked and stored.
            customUrl = customUrl.trim();
            if (customUrl.endsWith("/")) {
                customUrl = customUrl.substring(0, customUrl.length() - 1);
            }
            if (isValidServerUrl(customUrl)) {
                serverUrl = customUrl;
                applyServerUrl();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.url_is_not_valid), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        prefs = AppComponent.getInstance().getPreferences();
        // getArguments must be non-null, as newInstance ensures; a missing flag means logging out.
        needLogoutAfterChange = getArguments().getBoolean("NEED_LOGOUT_AFTER_CHANGING_SERVER_URL", true);
    }

    /**
     * Creates the fragment with the logout flag in its arguments, so the setting survives when the
     * system recreates the fragment.
     */
    public static DeveloperSettingsFragment newInstance(boolean needLogout)
    {
        DeveloperSettingsFragment fragment = new DeveloperSettingsFragment();
        Bundle args = new Bundle();
        // This is the same key that onCreate reads.
        args.putBoolean("NEED_LOGOUT_AFTER_CHANGING_SERVER_URL", needLogout);
        fragment.setArguments(args);
        return fragment;
    }
}

/*
 * Collects a username, password, server and payload, remembers them in the "pref"
 * SharedPreferences file, and toggles the tunnel from a single button. To connect,
 * configureAndStartVpn maps the chosen names to hosts through ServerConfig and fills AppConfig's
 * tunnel and OpenVPN templates. It writes the results to ssl.conf and openvpn.conf in the files
 * directory, turns the OpenVPN text into a VpnProfile stored by ProfileManager, and launches
 * VPNProcess with that profile's UUID. To disconnect, it clears ProfileManager status and stops
 * the tunnel through MainActivity's bound service. The button's tag records which of the two
 * actions the next click performs.
 */
package io.github.norvedor.openvpnssl.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import io.github.norvedor.openvpnssl.config.ServerConfig;
import io.github.norvedor.openvpnssl.core.ConfigParser;
import io.github.norvedor.openvpnssl.core.ErrorReporter;
import io.github.norvedor.openvpnssl.core.IOpenVPNService;
import io.github.norvedor.openvpnssl.core.ProfileManager;
import io.github.norvedor.openvpnssl.process.VPNProcess;
import io.github.norvedor.openvpnssl.ui.MainActivity;
import io.github.norvedor.openvpnssl.util.AppConfig;
import io.github.norvedor.openvpnssl.util.AppUtils;
import io.github.norvedor.openvpnssl.util.VpnProfile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import reapervpn.tk.R;

public class AuthFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "AuthFragment";
    private EditText usernameInput;
    private EditText passwordInput;
    private Spinner serverSpinner;
    private Spinner payloadSpinner;
    private Button connectButton;
    private ArrayAdapter<String> serverAdapter;
    private ArrayAdapter<String> payloadAdapter;

    private ServerConfig serverConfig;

    private String PREFS_NAME = "pref";
    private String KEY_USERNAME = "username";
    private String KEY_PASSWORD = "password";

    private String KEY_CUSTOM_PAYLOAD_HOST = "custom_payload_host";
    private String KEY_SERVER = "server";
    private String KEY_PAYLOAD = "payload";




    /**
     * Parses OpenVPN config text into a profile labelled with the selected server name, then adds,
     * saves and persists it through ProfileManager. Any exception, from parsing or from storing,
     * returns null, and the caller then skips starting the VPN.
     */
    private VpnProfile parseProfile(byte[] profile) {
        VpnProfile vpnProfile = null;
        ConfigParser cp = new ConfigParser();
        try {
            cp.parse(new InputStreamReader(new ByteArrayInputStream(profile)));
            vpnProfile = cp.getProfile();
            ProfileManager profileManager = ProfileManager.getInstance(getActivity().getApplicationContext());
            // Kept in AppConfig as well, because startDefaultProfile later looks the profile up by
            // this name.
            AppConfig.profileName = serverSpinner.getSelectedItem().toString();
            vpnProfile.label = AppConfig.profileName;
            profileManager.addProfile(vpnProfile);
            profileManager.saveProfile(getContext(), vpnProfile);
            profileManager.persist(getContext());
            return vpnProfile;
        } catch (Exception e) {
            return null;
        }
    }

    private void startVpn(VpnProfile selectedProfile) {
        Log.d(TAG, "startVPN: Starting VPNService");
        Intent intent = new Intent(getActivity().getApplicationContext(), VPNProcess.class);
        // Only the profile's UUID string travels in the intent; VPNProcess is launched as an
        // activity.
        intent.putExtra("io.github.norvedor.openvpnssl.shortcutProfileUUID", selectedProfile.getUuid().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    private void disableInputs() {
        usernameInput.setEnabled(false);
        passwordInput.setEnabled(false);
        serverSpinner.setEnabled(false);
        payloadSpinner.setEnabled(false);
    }

    private void enableInputs() {
        usernameInput.setEnabled(true);
        passwordInput.setEnabled(true);
        serverSpinner.setEnabled(true);
        payloadSpinner.setEnabled(true);
    }

    private void configureAndStartVpn() {
        try {
            // Spinner entries are the keys of serverHosts, so this maps the shown name back to its
            // host.
            String serverHost = serverConfig.serverHosts.get(serverSpinner.getSelectedItem().toString());

            String payloadHost;
            // This label is the entry appended after the sorted payload names. It pulls the host
            // from preferences and falls back to an empty string when none was saved.
            if (payloadSpinner.getSelectedItem().toString().equals("Use Custom Payload")) {
                payloadHost = getActivity().getApplicationContext()
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .getString(KEY_CUSTOM_PAYLOAD_HOST, "");
            } else {
                payloadHost = serverConfig.payloads.get(payloadSpinner.getSelectedItem().toString());
            }

            // The payload host fills the template's first placeholder and the server host the
            // second; the result is written to ssl.conf.
            String tunnelConfig = String.format(Locale.getDefault(), AppConfig.tunnelTemplate, payloadHost, serverHost);
            PrintWriter printWriter = AppUtils.printToFile(
                new File(getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/ssl.conf")
            );
            // Java assertions are off by default at runtime, so a null writer surfaces as a
            // NullPointerException that the outer catch only prints.
            assert printWriter != null;
            printWriter.println(tunnelConfig);
            printWriter.close();

            Log.d(TAG, String.format(Locale.getDefault(), "configureAndStartVpn: server and payload host: %s %s", serverHost, payloadHost));
            // Locale.ENGLISH keeps the formatted config independent of the device locale. The
            // arguments are the server host twice, then the username, password and key file, in
            // template order.
            String openVpnConfig = String.format(Locale.ENGLISH, AppConfig.openVpnTemplate,
                    serverHost, serverHost, usernameInput.getText(), passwordInput.getText(), AppConfig.keyFile);
            Log.d(TAG, String.format(Locale.getDefault(), "configureAndStartVpn: username: %s", usernameInput.getText()));
            PrintWriter out = AppUtils.printToFile(
                new File(getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/openvpn.conf")
            );
            assert out != null;
            out.println(openVpnConfig);
            out.close();
            // Non-empty text is parsed and started, and a null result from parseProfile starts
            // nothing. Empty text falls back to the profile last named in AppConfig.profileName.
            if (openVpnConfig.trim().length() > 0) {
                VpnProfile profile = parseProfile(openVpnConfig.getBytes());
                if (profile != null) {
                    Log.d(TAG, "configureAndStartVpn: starting with profile");
                    startVpn(profile);
                }
            } else {
                Log.d(TAG, "configureAndStartVpn: no config");
                startDefaultProfile();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Finds the profile by AppConfig.profileName and launches VPNProcess the same way startVpn
     * does; a lookup that returns null throws at getUuid.
     */
    private void startDefaultProfile() {
        ProfileManager profileManager = ProfileManager.getInstance(getActivity().getApplicationContext());
        VpnProfile selectedProfile = profileManager.getProfile(AppConfig.profileName);
        Intent intent = new Intent(getActivity().getApplicationContext(), VPNProcess.class);
        intent.putExtra("io.github.norvedor.openvpnssl.shortcutProfileUUID", selectedProfile.getUuid().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Spinner choices are stored by their display text, which restoreCredentials maps back to
     * positions.
     */
    private void saveCredentials() {
        SharedPreferences.Editor editor =
            getActivity().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_USERNAME, usernameInput.getText().toString());
        editor.putString(KEY_PASSWORD, passwordInput.getText().toString());
        editor.putString(KEY_SERVER, serverSpinner.getSelectedItem().toString());
        editor.putString(KEY_PAYLOAD, payloadSpinner.getSelectedItem().toString()); 
        editor.apply();
    }

    private void restoreCredentials() {
        SharedPreferences prefs =
           getActivity().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        usernameInput.setText(prefs.getString(KEY_USERNAME, ""));
        passwordInput.setText(prefs.getString(KEY_PASSWORD, ""));
        // getPosition gives -1 for a name that is not in the adapter, for example the empty
        // default on first run.
        serverSpinner.setSelection(serverAdapter.getPosition(prefs.getString(KEY_SERVER, "")));
        payloadSpinner.setSelection(payloadAdapter.getPosition(prefs.getString(KEY_PAYLOAD, "")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be loaded before the server and payload adapters below are built from its maps.
        serverConfig = new ServerConfig();
        serverConfig.load(getContext());
        View view = inflater.inflate(R.layout.activity_fragment_auth, container, false);
        usernameInput = view.findViewById(R.id.username);
        passwordInput = view.findViewById(R.id.password);

        serverSpinner = view.findViewById(R.id.server);
        payloadSpinner = view.findViewById(R.id.payload);

        connectButton = view.findViewById(R.id.connect);

        connectButton.setOnClickListener(this);

        List<String> serverList = new ArrayList<>(serverConfig.serverHosts.keySet());
        // Names that differ only in their digits are ordered by numeric value
        Collections.sort(serverList, new Comparator<String>() {
            // Strips every non-digit and parses the rest, so "a1-2" gives 12 and text without
            // digits gives 0. More than ten digits overflow int and throw NumberFormatException.
            private int extractNumber(String text) {
                String num = text.replaceAll("\\D", "");
                return num.isEmpty() ? 0 : Integer.parseInt(num);
            }

            private int compareServers(String s1, String s2) {
                // Example: "SG10" and "SG2" both reduce to "SG", so 10 - 2 is positive and SG2
                // sorts first. "SG2" and "US1" differ, so plain case-sensitive string order
                // decides, even though this check ignores case.
                if (s1.replaceAll("\\d", "").equalsIgnoreCase(s2.replaceAll("\\d", ""))) {
                    return extractNumber(s1) - extractNumber(s2);
                }
                return s1.compareTo(s2);
            }

            @Override
            public int compare(String s1, String s2) {
                return compareServers(s1, s2);
            }
        });

        serverAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, serverList);
        serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serverSpinner.setAdapter(serverAdapter);

        List<String> payloadList = new ArrayList<>(serverConfig.payloads.keySet());
        Collections.sort(payloadList);
        // Appended after sorting so the custom option always stays last, which
        // configureAndStartVpn relies on by matching its exact text.
        payloadList.add("Use Custom Payload");

        payloadAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, payloadList);
        payloadAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        payloadSpinner.setAdapter(payloadAdapter);

        restoreCredentials();

        // Button tag: 1 = connect on click, 0 = disconnect on click
        if (AppConfig.isEnabled || AppConfig.initialized) {
              connectButton.setTag(0);
              connectButton.setText(R.string.state_disconnected);
              disableInputs();
        } else {
              connectButton.setTag(1);
              connectButton.setText(R.string.text_connect);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // onCreateView always sets the tag before any click can happen, so unboxing finds an
        // Integer.
        int btnStatus = (int) v.getTag();
        if (btnStatus == 1) {
            if (usernameInput.getText().toString().trim().length() > 0 &&
                passwordInput.getText().toString().trim().length() > 0) {
                saveCredentials();
                configureAndStartVpn();
                // Moves to the second tab (index 1) after a connect attempt.
                TabLayout tabs = getActivity().findViewById(R.id.tabs);
                TabLayout.Tab tab = tabs.getTabAt(1);
                tab.select();
                // The button flips to disconnect mode whether or not a VPN actually started,
                // because configureAndStartVpn catches its own errors.
                btnStatus = 0;
                Log.d(TAG, "onClick: changed button state");
                disableInputs();
                connectButton.setText(R.string.state_disconnected);
            } else {
                Snackbar.make(getActivity().findViewById(android.R.id.content),
                        "Please input your username and password", Snackbar.LENGTH_LONG).show();
                // Blank or whitespace-only credentials leave the button in connect mode.
                btnStatus = 1;
                connectButton.setText(R.string.text_connect);
            }
        } else {
            Log.d(TAG, "onClick: disconnect");
            btnStatus = 1;
            // Status is cleared first. The stop call is skipped when the service is not bound yet,
            // and the inputs are re-enabled either way.
            ProfileManager.clearStatus(getActivity().getApplicationContext());
            IOpenVPNService iOpenVPNService = MainActivity.vpnService;
            if (iOpenVPNService != null) {
                try {
                    iOpenVPNService.stopVpn(false);
                } catch (RemoteException e) {
                    ErrorReporter.report(e);
                }
            }
            enableInputs();
            Log.d(TAG, "onClick: changed button state");
            connectButton.setText(R.string.text_connect);
        }
        // Writes the chosen next action back to the tag: 1 means connect on the next click, 0
        // means disconnect.
        v.setTag(btnStatus);
    }

}

/*
 * Displays the shared VPN log. When its view is created, it registers as the service's only log
 * listener, shows the backlog, and then appends each later line through a main-thread handler.
 */
package io.github.norvedor.openvpnssl.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.github.norvedor.openvpnssl.core.OpenVPNService;

import reapervpn.tk.R;

/**
 * Shows the VPN log: the lines kept so far, then each new line as it arrives.
 */
public class LogFragment extends Fragment implements OpenVPNService.LogListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView logView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_fragment_log, container, false);
        logView = view.findViewById(R.id.log);
        // Registering and fetching the backlog happen under the same lock that log() takes, so no
        // line is missed or shown twice between the two steps.
        for (String line : OpenVPNService.setLogListener(this)) {
            logView.append(line + "\n");
        }
        return view;
    }

    @Override
    public void onLog(final String line) {
        // Lines come from the service's threads; the view is changed on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // logView refers to the view from the most recent onCreateView.
                logView.append(line + "\n");
            }
        });
    }
}

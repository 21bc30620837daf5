/*
 * Shows the version from AppConfig and renders the bundled full_licenses.html asset as styled text
 * in the license view. If the asset cannot be read, that view shows a fixed error message instead.
 */
package io.github.norvedor.openvpnssl.ui.fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.github.norvedor.openvpnssl.util.AppConfig;

import java.io.IOException;
import java.io.InputStream;

import reapervpn.tk.R;

public class AboutFragment extends Fragment {

    private static final String TAG = "AboutFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_fragment_about, container, false);
        TextView tv = view.findViewById(R.id.license);
        TextView tvVname = view.findViewById(R.id.version_name);
        tvVname.setText(String.format("Version %s", AppConfig.version));
        try {
            InputStream is = getActivity().getAssets().open("full_licenses.html");
            // available() is taken as the whole file size, so the buffer and the single read
            // assume the asset arrives in one piece.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Decoded with the platform's default charset.
            String fullLicensesText = new String(buffer);
            Log.d(TAG, "onCreateView: " + fullLicensesText);
            // FROM_HTML_MODE_COMPACT exists only from API 24 (N); older devices fall back to the
            // single-argument fromHtml.
            tv.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(fullLicensesText, Html.FROM_HTML_MODE_COMPACT) :
                Html.fromHtml(fullLicensesText));
        } catch (IOException e) {
            tv.setText("Failed loading html.");
        }
        return view;
    }
}

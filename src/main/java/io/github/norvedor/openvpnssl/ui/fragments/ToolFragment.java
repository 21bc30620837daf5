/*
 * Backs the tools page, which offers two update paths and a payload editor. A picked file and a
 * download from AppConfig.updateUrl both end in UpdateChecker.isNewerVersion, which keeps the raw
 * text as update.json only when its Version beats the loaded one. In that case a changelog dialog
 * appears, and its button finishes the activity and relaunches the app so ServerConfig reads the
 * new file. The payload editor reads and writes custom_payload_host and custom_payload_port in the
 * "pref" preferences. Download callbacks run on OkHttp threads, so their UI work is posted to the
 * main looper.
 */
package io.github.norvedor.openvpnssl.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;

import io.github.norvedor.openvpnssl.core.UpdateChecker;
import io.github.norvedor.openvpnssl.util.AppConfig;
import io.github.norvedor.openvpnssl.util.AppUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import reapervpn.tk.R;

/**
 * Fragment with four buttons: import a JSON update file, check status (disabled), edit the custom
 * payload, and check for an update online.
 */
public class ToolFragment extends Fragment {

    private static final String TAG = "ToolFragment";
    /**
     * One client per fragment instance. When the pager destroys and rebuilds this page, the new
     * page makes its own client.
     */
    private OkHttpClient httpClient;

    /**
     * The framework recreates fragments through a public no-argument constructor, so the client is
     * built here.
     */
    public ToolFragment() {
        httpClient = new OkHttpClient();
    }

    /**
     * Queues the GET on OkHttp's worker threads, so the callback runs off the main thread; the
     * returned Call is what could cancel it.
     */
    private Call fetch(String url, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(callback);
        return call;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The listeners below use inflater and container from inside anonymous classes, which the
        // language requires to be final. container serves as the layout parent for the payload
        // dialog.
        final View v = inflater.inflate(R.layout.activity_fragment_tool, container, false);

        // Opens a file picker; the chosen file comes back to the result handler below under
        // request code 42.
        Button importJsonBtn = v.findViewById(R.id.import_json);
        importJsonBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });

        // Despite the button's id, this only shows a fixed message and checks nothing.
        Button checkStatusBtn = v.findViewById(R.id.check_duration);
        checkStatusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View contentView = getActivity().findViewById(android.R.id.content);
                Snackbar.make(contentView, "This feature is disabled", Snackbar.LENGTH_LONG).show();
            }
        });

        Button editPayloadBtn = v.findViewById(R.id.edit_payload);
        editPayloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inflated anew on every click, so the fields are empty until filled from
                // preferences below.
                final View dialogView = inflater.inflate(R.layout.dialog_edit_payload, container, false);
                // The builder is only configured here. show() comes at the end of this handler,
                // after the fields are filled, so the user never sees them empty.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Edit Custom Payload")
                        .setView(dialogView)
                        .setPositiveButton("Update Payload", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Looked up in dialogView, the same instance the prefill below
                                // writes into, so the values saved are the ones the user sees and
                                // edits.
                                EditText payloadHost = dialogView.findViewById(R.id.payloadSni);
                                EditText payloadPort = dialogView.findViewById(R.id.payloadPort);
                                // Same "pref" file and keys as the prefill below; both places must
                                // keep the same names.
                                SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // Both values are stored as plain text: an empty field saves "",
                                // and the port is not checked to be a number.
                                editor.putString("custom_payload_host", payloadHost.getText().toString());
                                editor.putString("custom_payload_port", payloadPort.getText().toString());
                                // apply() writes to disk in the background, but the new values can
                                // be read at once.
                                editor.apply();

                                View contentView = getActivity().findViewById(android.R.id.content);
                                Snackbar.make(contentView, "Custom Payload Updated", Snackbar.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            // Does nothing; the dialog dismisses itself and nothing is saved.
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        });

                // Prefill with the saved values; keys that were never saved show as empty fields.
                SharedPreferences savedPreferences = getActivity().getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
                EditText editPayloadHost = dialogView.findViewById(R.id.payloadSni);
                EditText editPayloadPort = dialogView.findViewById(R.id.payloadPort);
                editPayloadHost.setText(savedPreferences.getString("custom_payload_host", ""));
                editPayloadPort.setText(savedPreferences.getString("custom_payload_port", ""));

                dialog.show();
            }
        });

        Button update = v.findViewById(R.id.online_update);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // LENGTH_INDEFINITE keeps this message up until another snackbar replaces it. The
                // error and latest-version paths post one, but when the changelog dialog appears,
                // this message stays behind it.
                Snackbar.make(getActivity().findViewById(android.R.id.content), "Updating Please Wait", Snackbar.LENGTH_INDEFINITE).show();
                fetch(AppConfig.updateUrl, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Called for transport failures such as no connection or a timeout. HTTP
                        // error codes arrive in onResponse instead.
                        postSnackbar("Network Error");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // True only for HTTP codes 200 to 299, so a 404 or 500 takes the else
                        // branch.
                        if ( response.isSuccessful()) {
                            assert response.body() != null;
                            // string() consumes the body, so this one text is both parsed here and
                            // passed raw to UpdateChecker.
                            String jsonData = response.body().string();
                            try {
                                // Parsing here first makes malformed text show "Error reading json
                                // file". Without this step, UpdateChecker would swallow the
                                // JSONException and the user would see the latest-version message
                                // instead.
                                JSONObject mainObject = new JSONObject(jsonData);
                                // The changelog dialog appears only when UpdateChecker reports a
                                // newer version.
                                if ( UpdateChecker.isNewerVersion(view.getContext(), jsonData)) {
                                    // postChangeLogs builds the dialog on the main thread, since
                                    // this callback runs on an OkHttp thread.
                                    postChangeLogs(getActivity(), mainObject);
                                } else {
                                    // Reached for an equal or lower Version. Also reached when
                                    // UpdateChecker cannot write update.json, because it returns
                                    // false on IOException too.
                                    postSnackbar("You are using the latest version");
                                }
                            } catch (JSONException e) {
                                postSnackbar("Error reading json file");
                            }
                        } else {
                            // Closing releases the connection. On the success path, string() reads
                            // the body to its end and closes it.
                            response.close();
                            postSnackbar("Network Error");
                        }
                    }
                });
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 42 must match the code used in openFilePicker; other codes and cancelled picks fall
        // through to the superclass.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            Uri jsonURI = data.getData();
            // If reading throws, this initial value is what reaches UpdateChecker.
            String fileContent = "";
            try {
                Log.d(TAG, "onActivityResult: jsonURI -> " + jsonURI);
                fileContent = AppUtils.readUriContent(getActivity().getApplicationContext(), jsonURI);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Here the version check runs before parsing; if the check passes and parsing then
            // fails, the error is only logged.
            if (UpdateChecker.isNewerVersion(getActivity().getApplicationContext(), fileContent) ) {
                try {
                    JSONObject mainObject = new JSONObject(fileContent);
                    postChangeLogs(getActivity(), mainObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Also reached for a file that could not be read or parsed. A failed read leaves
                // "", whose parse throws inside UpdateChecker, which then returns false, so the
                // user sees the latest-version message rather than an error.
                View v = getActivity().findViewById(android.R.id.content);
                Snackbar.make(v, "You are using the latest version", Snackbar.LENGTH_LONG).show();
            }

        }
        // Always forwarded, whether or not this fragment handled the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void openFilePicker() {
        // GET_CONTENT with CATEGORY_OPENABLE asks for content that can be opened as a stream,
        // which the result handler then reads by its URI.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Only files the provider reports with one of these MIME types are offered.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"application/json", "application/octet-stream"});
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            // The chooser asks the user each time which app to use. The chosen file still comes
            // back to this fragment under code 42.
            startActivityForResult(Intent.createChooser(intent, "Select the JSON update file"), 42);
        } catch (android.content.ActivityNotFoundException ex) {
            // Thrown when no installed app can handle GET_CONTENT for openable files.
            Toast.makeText(getContext(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the snackbar on the main thread; dropped when the page has left its activity by then.
     */
    private void postSnackbar(final String text) {
        // A new Handler on each call is enough, since every one of them posts to the same main
        // looper, and posts run in order.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * A null context or object is dropped silently; posting to the main looper means callers on
     * any thread can use this.
     */
    private void postChangeLogs(final Context context, final JSONObject jsonObject) {
        if ( context == null ||  jsonObject == null ) { return; }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showChangeLogs(context, jsonObject);
            }
        });
    }

    /**
     * Needs a numeric "Version" and an HTML string "Changelogs"; if either is missing, the
     * JSONException is logged and no dialog is shown.
     */
    private void showChangeLogs(Context context, JSONObject jsonObject) {
        try {
            Log.d(TAG, "showChangeLogs: showing ChangeLogs Dialog");
            // getDouble turns an integer Version into a double, so "Version": 2 is titled "Version
            // 2.0". Changelogs is rendered as HTML, so tags such as <br> or <b> format the
            // message. The dialog is not cancelable, so back or an outside tap does not close it,
            // and the restart button is the only way out.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("Version " + jsonObject.getDouble("Version"))
                    .setMessage(Html.fromHtml(jsonObject.getString("Changelogs")))
                    .setCancelable(false)
                    .setPositiveButton(
                            "Restart App",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((Activity) context).finish();
                                    // The activity is finished first (context must be an
                                    // Activity), then the app is relaunched from its launch intent
                                    // with CLEAR_TOP.
                                    Intent intent = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                                    // With CLEAR_TOP, if the launch activity is still in the task,
                                    // the activities above it are closed instead of a second copy
                                    // being stacked.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            }
                    );
            builder.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

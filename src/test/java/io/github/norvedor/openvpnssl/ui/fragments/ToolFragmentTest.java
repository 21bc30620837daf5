/*
 * Drives the tool and about pages of MainActivity, using AuthFragmentTest's start, snackbar and
 * items helpers. page selects a tab. pick answers the import button's file chooser with the given
 * JSON through a registered content URI. update points AppConfig.updateUrl at a MockWebServer,
 * clicks online update and waits for the answer. Both pick and update return the resulting
 * snackbar text. UPDATE is a version 2.0 list whose one server and one payload replace the listed
 * ones after the restart that accepting its changelog starts.
 */
package io.github.norvedor.openvpnssl.ui.fragments;

import static io.github.norvedor.openvpnssl.ui.fragments.AuthFragmentTest.items;
import static io.github.norvedor.openvpnssl.ui.fragments.AuthFragmentTest.snackbar;
import static io.github.norvedor.openvpnssl.ui.fragments.AuthFragmentTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import io.github.norvedor.openvpnssl.ui.MainActivity;
import io.github.norvedor.openvpnssl.util.AppConfig;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import reapervpn.tk.R;

@RunWith(RobolectricTestRunner.class)
public class ToolFragmentTest {

    private static final String UPDATE = "{\"Version\": 2.0, \"Changelogs\": \"<b>New servers</b>\","
            + " \"Servers\": {\"Japan 1\": \"jp1.example.com\"}, \"Payloads\": {\"Zoom\": \"zoom.example.com\"}}";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Selecting the tab switches the pager, and idling lets the chosen page's views be created
     * before they are looked up.
     */
    private static MainActivity page(MainActivity activity, int tab) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the most recent dialog shown in this test. That can be an older dialog if the
        // last action showed none, or null if no dialog has been shown yet.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String pick(MainActivity activity, String json) {
        activity.findViewById(R.id.import_json).performClick();
        // The import button starts a chooser for a result, and the chooser's EXTRA_INTENT carries
        // the ACTION_GET_CONTENT request checked below.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent get = picker.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertTrue(Arrays.asList(get.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("application/json"));
        Uri file = Uri.parse("content://files/update.json");
        // The shadow content resolver serves the JSON bytes from memory, so the page reads exactly
        // this text when it opens the returned URI.
        shadowOf(activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(json.getBytes()));
        // Answering the chooser with RESULT_OK and the URI as data runs the page's import
        // handling, whose snackbar is then returned.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        return snackbar(activity);
    }

    private static String update(MainActivity activity, MockWebServer server) throws Exception {
        // updateUrl is static, so every later update request in this run also goes to this server.
        AppConfig.updateUrl = server.url("/update.json").toString();
        activity.findViewById(R.id.online_update).performClick();
        // snackbar idles the main looper on each check, which lets the background answer reach the
        // UI. The loop ends early once the snackbar leaves Updating Please Wait or a dialog
        // exists, and otherwise gives up after about five seconds.
        for (int i = 0; i < 100 && ("Updating Please Wait".equals(snackbar(activity)) && ShadowDialog.getLatestDialog() == null); i++) {
            Thread.sleep(50);
        }
        return snackbar(activity);
    }

    @Test
    public void importWithoutFileManagerShowsToast() {
        MainActivity activity = page(start(), 2);
        // With checkActivities on, startActivity throws when no activity resolves the intent, and
        // the page is expected to answer that with a toast.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.import_json).performClick();
        assertEquals("Please install a File Manager.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importedNewerListShowsChangelogAndRestartAppliesIt() {
        MainActivity activity = page(start(), 2);
        // Version 1.0 is not newer than the running version, so only a snackbar appears and no
        // dialog is shown.
        assertEquals("You are using the latest version", pick(activity, "{\"Version\": 1.0}"));
        pick(activity, UPDATE);
        AlertDialog dialog = dialog();
        assertEquals("Version 2.0", title(dialog));
        // The changelog is shown with its <b> markup removed from the message text.
        assertEquals("New servers", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Accepting the changelog finishes the activity and starts a new MainActivity, which is
        // checked next.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // The restarted activity lists only the imported server. Use Custom Payload still follows
        // the imported payload, just as it followed the earlier ones.
        assertEquals("Japan 1;", items((Spinner) again.findViewById(R.id.server)));
        assertEquals("Zoom;Use Custom Payload;", items((Spinner) again.findViewById(R.id.payload)));
        assertEquals("Version 2.0", ((TextView) page(again, 3).findViewById(R.id.version_name)).getText().toString());
    }

    @Test
    public void checkStatusIsDisabled() {
        MainActivity activity = page(start(), 2);
        activity.findViewById(R.id.check_duration).performClick();
        assertEquals("This feature is disabled", snackbar(activity));
    }

    @Test
    public void customPayloadIsSavedAndUsedByConnect() {
        MainActivity activity = page(start(), 2);
        activity.findViewById(R.id.edit_payload).performClick();
        AlertDialog dialog = dialog();
        EditText host = dialog.findViewById(R.id.payloadSni);
        // The dialog opens empty because no custom payload has been saved yet in this test.
        assertEquals("", host.getText().toString());
        host.setText("my.example.org");
        ((EditText) dialog.findViewById(R.id.payloadPort)).setText("443");
        // Cancelling must not save the input, so the stored host stays empty.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("", app.getSharedPreferences("pref", 0).getString("custom_payload_host", ""));

        activity.findViewById(R.id.edit_payload).performClick();
        dialog = dialog();
        ((EditText) dialog.findViewById(R.id.payloadSni)).setText("my.example.org");
        ((EditText) dialog.findViewById(R.id.payloadPort)).setText("443");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Custom Payload Updated", snackbar(activity));
        assertEquals("443", app.getSharedPreferences("pref", 0).getString("custom_payload_port", ""));
        activity.findViewById(R.id.edit_payload).performClick();
        // Reopening the dialog fills it from the values saved by the positive button.
        assertEquals("my.example.org", ((EditText) dialog().findViewById(R.id.payloadSni)).getText().toString());

        page(activity, 0);
        Spinner payload = activity.findViewById(R.id.payload);
        // The last payload entry is Use Custom Payload, so connect must take its host from the
        // saved custom payload.
        payload.setSelection(payload.getCount() - 1);
        ((EditText) activity.findViewById(R.id.username)).setText("ann");
        ((EditText) activity.findViewById(R.id.password)).setText("pw");
        activity.findViewById(R.id.connect).performClick();
        // Connect logs the chosen server host and the payload host under the AuthFragment tag.
        // Seeing my.example.org there proves that the custom host was used.
        assertTrue(ShadowLog.getLogsForTag("AuthFragment").stream()
                .anyMatch(item -> item.msg.equals("configureAndStartVpn: server and payload host: sg1.example.com my.example.org")));
    }

    @Test
    public void onlineUpdateReportsEachAnswer() throws Exception {
        MainActivity activity = page(start(), 2);
        MockWebServer server = new MockWebServer();
        // The three answers are served in order, one for each update call: an older version, a
        // body that is not JSON, and the full newer list.
        server.enqueue(new MockResponse().setBody("{\"Version\": 1.0}"));
        server.enqueue(new MockResponse().setBody("<html>"));
        server.enqueue(new MockResponse().setBody(UPDATE));
        assertEquals("You are using the latest version", update(activity, server));
        assertEquals("Error reading json file", update(activity, server));
        // The newer list opens the changelog dialog instead of ending with a final snackbar, so
        // only the dialog title is checked.
        update(activity, server);
        assertEquals("Version 2.0", title(dialog()));
        // Once the server is shut down the request cannot connect, and the page reports Network
        // Error.
        server.shutdown();
        assertEquals("Network Error", update(activity, server));
    }

    @Test
    public void aboutShowsVersionAndLicenses() {
        // The about page shows the running version and the license text.
        MainActivity activity = page(start(), 3);
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.version_name)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.license)).getText().toString().contains("Apache License"));
    }
}

/*
 * Drives the login page of MainActivity under Robolectric. Saved preferences refill the fields,
 * and a missing password stops connect. A full connect runs through VPNProcess and OpenVPNService
 * to real tunnel child processes until Disconnect ends them, and an unknown profile id makes the
 * service log and stop. Before each test the saved ProfileManager status is cleared and its static
 * instance is set to null, so no test sees profiles held in memory by an earlier one. The static
 * helpers are also used by ToolFragmentTest.
 */
package io.github.norvedor.openvpnssl.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import io.github.norvedor.openvpnssl.core.OpenVPNService;
import io.github.norvedor.openvpnssl.core.ProfileManager;
import io.github.norvedor.openvpnssl.process.VPNProcess;
import io.github.norvedor.openvpnssl.ui.MainActivity;
import io.github.norvedor.openvpnssl.util.AppConfig;
import io.table.ShortTable;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import reapervpn.tk.R;

@RunWith(RobolectricTestRunner.class)
public class AuthFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newUser() throws Exception {
        ProfileManager.clearStatus(app);
        // The private field is found by name through reflection, so renaming it in ProfileManager
        // makes setup fail with NoSuchFieldException in every test here.
        Field instance = ProfileManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Builds and fully sets up a new MainActivity, then idles the main looper so the work posted
     * during creation has run before the caller looks at views.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Idles the main looper first so that a Snackbar shown by the preceding click is in the view
     * tree. Returns its text, or null when no Snackbar view is present.
     */
    static String snackbar(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Joins each adapter item's string form with a trailing semicolon, so a whole list and its
     * order compare as one string; an empty spinner gives "".
     */
    static String items(Spinner spinner) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.append(spinner.getItemAtPosition(i)).append(';');
        }
        return items.toString();
    }

    /**
     * Polls up to 100 times 50 ms and idles the main looper each round so that text posted from
     * other threads reaches the view. If the line never appears, the whole log becomes the
     * assertion message.
     */
    static void waitForLog(TextView log, String line) throws InterruptedException {
        for (int i = 0; i < 100 && !log.getText().toString().contains(line); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(log.getText().toString(), log.getText().toString().contains(line));
    }

    @Test
    public void loginPageListsServersByNumberAndRestoresSavedInput() {
        app.getSharedPreferences("pref", 0).edit().putString("username", "ann").putString("password", "pw")
                .putString("server", "Server 10").putString("payload", "Default").commit();
        MainActivity activity = start();
        Spinner server = activity.findViewById(R.id.server);
        Spinner payload = activity.findViewById(R.id.payload);
        // Server 10 is expected after Server 2, an order a plain text sort would reverse.
        assertEquals("Server 1;Server 2;Server 10;", items(server));
        assertEquals("Bypass;Default;Use Custom Payload;", items(payload));
        assertEquals("ann", ((EditText) activity.findViewById(R.id.username)).getText().toString());
        assertEquals("pw", ((EditText) activity.findViewById(R.id.password)).getText().toString());
        // The saved strings select the matching entries: Server 10 at index 2 and Default at index
        // 1.
        assertEquals("Server 10", server.getSelectedItem());
        assertEquals("Default", payload.getSelectedItem());
    }

    @Test
    public void connectWithoutPasswordAsksForItAndStartsNothing() {
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.username)).setText("ann");
        activity.findViewById(R.id.connect).performClick();
        assertEquals("Please input your username and password", snackbar(activity));
        // No started activity means VPNProcess was never launched, and the button keeps its
        // Connect label.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Connect", ((Button) activity.findViewById(R.id.connect)).getText().toString());
    }

    @Test
    public void connectRunsTheTunnelAndDisconnectStopsIt() throws Exception {
        Intent bind = new Intent(app, OpenVPNService.class).setAction(ShortTable.decode(4));
        // The controller is kept, not just the service, so the start intent captured later can be
        // delivered with withIntent.
        ServiceController<OpenVPNService> service = Robolectric.buildService(OpenVPNService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class), service.get().onBind(bind));
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.username)).setText("ann");
        ((EditText) activity.findViewById(R.id.password)).setText("pw");
        Button connect = activity.findViewById(R.id.connect);
        connect.performClick();

        // Connect writes both config files into the app's files directory before launching
        // VPNProcess.
        assertTrue(new File(app.getFilesDir(), "ssl.conf").exists());
        assertTrue(new File(app.getFilesDir(), "openvpn.conf").exists());
        Intent process = shadowOf(app).getNextStartedActivity();
        assertEquals(VPNProcess.class.getName(), process.getComponent().getClassName());
        String uuid = process.getStringExtra(OpenVPNService.EXTRA_UUID);
        // Running the @Before step again drops the in-memory ProfileManager, so this lookup proves
        // the profile for Server 1, the default first entry, was stored and not only cached.
        newUser();
        assertEquals("Server 1", ProfileManager.get(app, uuid).label);

        // Earlier started services are cleared so that getNextStartedService below returns the one
        // VPNProcess starts.
        shadowOf(app).clearStartedServices();
        VPNProcess vpnProcess = Robolectric.buildActivity(VPNProcess.class, process).setup().get();
        // VPNProcess starts an activity for a result during setup. Answering with RESULT_OK makes
        // it start the service with the same profile id and finish.
        shadowOf(vpnProcess).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(vpnProcess.isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(uuid, start.getStringExtra(OpenVPNService.EXTRA_UUID));
        // Robolectric does not run onStartCommand for a started service by itself, so the captured
        // intent is delivered to the controller's service by hand.
        service.withIntent(start).startCommand(0, 1);
        TextView log = activity.findViewById(R.id.log);
        // Waits until the log view shows #108, so that the state checks below run only after the
        // started service has written to the log.
        waitForLog(log, "#108");
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertFalse(activity.findViewById(R.id.username).isEnabled());
        assertEquals("Disconnect", connect.getText().toString());
        // A second activity built now also shows the running state, so that state is read when a
        // page is built and not held by the first activity.
        MainActivity again = start();
        assertFalse(again.findViewById(R.id.server).isEnabled());
        assertEquals("Disconnect", ((Button) again.findViewById(R.id.connect)).getText().toString());

        // The children of the test JVM are the programs the tunnel launched. They are collected
        // before Disconnect so that each one can be awaited afterwards.
        List<ProcessHandle> tunnel = ProcessHandle.current().children().collect(Collectors.toList());
        assertFalse(tunnel.isEmpty());
        connect.performClick();
        for (ProcessHandle program : tunnel) {
            // Each child must exit within five seconds; otherwise get throws TimeoutException and
            // the test fails.
            program.onExit().get(5, TimeUnit.SECONDS);
        }
        // After Disconnect both AppConfig flags are false, the service has stopped itself, and the
        // login fields are editable again.
        assertFalse(AppConfig.isEnabled || AppConfig.initialized);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(activity.findViewById(R.id.password).isEnabled());
        assertEquals("Connect", connect.getText().toString());
    }

    @Test
    public void unknownProfileIsReportedInTheLogAndTheServiceStops() throws Exception {
        MainActivity activity = start();
        // The @Before step cleared the saved status, so no profile has the id gone, and
        // startCommand alone shows the service stopping and logging that id.
        Intent intent = new Intent(app, OpenVPNService.class).putExtra(OpenVPNService.EXTRA_UUID, "gone");
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class, intent).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(AppConfig.isEnabled);
        waitForLog((TextView) activity.findViewById(R.id.log), "Unknown profile gone");
    }
}

/*
 * Runs the tunnel as a separate native process. onStartCommand looks up the profile by the UUID
 * extra and writes its config text to <uuid>.conf in the files directory. It then starts the ssl
 * program from AppConfig.baseDir with ssl.conf and that file as arguments, and marks
 * AppConfig.isEnabled. A background thread copies the process's merged output into a static log
 * shared by the whole app, and LogFragment receives that log through the single listener. A client
 * bound with the matching action gets a binder whose stopVpn destroys the process and stops the
 * service.
 */
package io.github.norvedor.openvpnssl.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import io.github.norvedor.openvpnssl.util.AppConfig;
import io.github.norvedor.openvpnssl.util.VpnProfile;
import io.table.ShortTable;

/**
 * Runs the tunnel program for a profile and keeps the VPN log: the service's states, the
 * program's output and reported errors.
 */
public class OpenVPNService extends VpnService {

    public static final String EXTRA_UUID = "io.github.norvedor.openvpnssl.shortcutProfileUUID";

    /**
     * The log is static, so it outlives each service instance and keeps lines across connections.
     * It is read and written only inside the two synchronized methods below.
     */
    private static final List<String> LOG = new ArrayList<>();
    private static LogListener logListener;

    private Process process;

    public interface LogListener {
        void onLog(String line);
    }

    private final IOpenVPNService.Stub binder = new IOpenVPNService.Stub() {
        @Override
        public boolean stopVpn(boolean replaceConnection) {
            return OpenVPNService.this.stopVpn();
        }
    };

    /** Sets the one listener for new lines and returns the lines logged so far. */
    public static synchronized List<String> setLogListener(LogListener listener) {
        // Replaces any earlier listener rather than adding another. The copy lets the caller walk
        // the backlog while other threads keep appending.
        logListener = listener;
        return new ArrayList<>(LOG);
    }

    public static synchronized void log(String line) {
        LOG.add(line);
        // The listener is called on the logging thread while the class lock is held, so a slow
        // listener delays every other log call.
        if (logListener != null) {
            logListener.onLog(line);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only an intent whose action equals the string returned by ShortTable.decode(4) receives
        // the stop binder. Any other binding gets VpnService's default result.
        if (ShortTable.decode(4).equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves uuid null. The lookup then finds nothing, because keys are always
        // UUID strings, and the service reports the error and stops itself.
        String uuid = intent == null ? null : intent.getStringExtra(EXTRA_UUID);
        try {
            VpnProfile profile = ProfileManager.get(this, uuid);
            if (profile == null) {
                throw new IOException("Unknown profile " + uuid);
            }
            log("Connecting: " + profile.label);
            File config = new File(getFilesDir(), uuid + ".conf");
            try (FileWriter out = new FileWriter(config)) {
                out.write(profile.getConfig());
            }
            process = new ProcessBuilder(new File(AppConfig.baseDir + "ssl").getAbsolutePath(),
                    new File(getFilesDir(), "ssl.conf").getAbsolutePath(), config.getAbsolutePath())
                    .redirectErrorStream(true).start();
            // Set only after start() returns. Any failure above skips this line and goes to
            // stopSelf instead.
            AppConfig.isEnabled = true;
            readOutput(process);
        } catch (IOException e) {
            ErrorReporter.report(e);
            stopSelf();
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Reading runs on its own thread because readLine blocks until the process writes or exits.
     * The loop ends when the stream reaches its end.
     */
    private static void readOutput(final Process process) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        log(line);
                    }
                } catch (IOException e) {
                    // The stream closes when the process is stopped.
                }
            }
        }).start();
    }

    private boolean stopVpn() {
        // Clearing the field means a second stop does not destroy the process again. Disconnected
        // is logged and true is returned every time, even when no process was running.
        if (process != null) {
            process.destroy();
            process = null;
        }
        AppConfig.isEnabled = false;
        log("Disconnected");
        stopSelf();
        return true;
    }
}

/*
 * Loads the server and payload lists from one JSON document. It prefers update.json in the app's
 * files directory, which UpdateChecker writes, and otherwise reads the copy bundled in assets. The
 * document's Version goes into AppConfig.version, the value UpdateChecker compares against. The
 * entries of its Servers and Payloads objects are copied into the two public maps. A read or parse
 * failure is reported, and the maps keep whatever was copied before the failure.
 */
package io.github.norvedor.openvpnssl.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import io.github.norvedor.openvpnssl.core.ErrorReporter;
import io.github.norvedor.openvpnssl.util.AppConfig;

/**
 * The server list: update.json in the files dir when an update was accepted, else the bundled one.
 */
public class ServerConfig {

    public Map<String, String> serverHosts = new HashMap<>();
    public Map<String, String> payloads = new HashMap<>();

    public void load(Context context) {
        File update = new File(context.getFilesDir(), "update.json");
        try (InputStream in = update.exists() ? new FileInputStream(update) : context.getAssets().open("update.json")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
            JSONObject json = new JSONObject(text.toString());
            // Version is read first, so a document without Version leaves both maps unchanged. A
            // document that has Version but lacks Servers still updates the version.
            AppConfig.version = json.getDouble("Version");
            put(json.getJSONObject("Servers"), serverHosts);
            put(json.getJSONObject("Payloads"), payloads);
        } catch (IOException | JSONException e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Copies every key of the JSON object, with its string value, into the map. A name already in
     * the map is overwritten, so loading twice still leaves one entry per name.
     */
    private static void put(JSONObject names, Map<String, String> hosts) throws JSONException {
        for (Iterator<String> it = names.keys(); it.hasNext(); ) {
            String name = it.next();
            hosts.put(name, names.getString(name));
        }
    }
}

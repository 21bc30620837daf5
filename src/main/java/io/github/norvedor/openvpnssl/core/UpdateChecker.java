/*
 * Judges whether downloaded or imported update text is newer than the server list that is loaded,
 * and stores it for ServerConfig when it is. Text that is not JSON, lacks Version, or cannot be
 * written all count as not newer.
 */
package io.github.norvedor.openvpnssl.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import io.github.norvedor.openvpnssl.util.AppConfig;

public class UpdateChecker {

    /**
     * True when the text is JSON whose Version is above the loaded one; the text is then kept as
     * update.json in the files dir, which the server list loads on the next start.
     */
    public static boolean isNewerVersion(Context context, String json) {
        try {
            // Equal counts as not newer: text with Version 1.2 against a loaded 1.2 returns false
            // and writes nothing.
            if (new JSONObject(json).getDouble("Version") <= AppConfig.version) {
                return false;
            }
            try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "update.json"))) {
                out.write(json);
            }
            return true;
        } catch (JSONException | IOException e) {
            return false;
        }
    }
}

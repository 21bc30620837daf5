/*
 * Holds the VPN profiles in memory, keyed by UUID string, and loads them once per process. Each
 * profile lives in its own serialized file, <uuid>.vp, and the list of UUIDs lives in the
 * "profiles" preferences. Saving takes two separate steps: saveProfile writes one profile's file,
 * and persist records the UUIDs currently in memory. A profile comes back after a restart only if
 * it was added with addProfile, saved, and persisted.
 */
package io.github.norvedor.openvpnssl.core;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import io.github.norvedor.openvpnssl.util.AppConfig;
import io.github.norvedor.openvpnssl.util.VpnProfile;

/**
 * Keeps the VPN profiles: each in a file of its own in the files dir, their UUIDs in preferences.
 */
public class ProfileManager {

    private static final String PREFS_NAME = "profiles";
    private static final String KEY_UUIDS = "uuids";
    private static ProfileManager instance;

    /**
     * Insertion order is kept, so getProfile returns the earliest-added profile when two profiles
     * share a label.
     */
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.load(context);
        }
        return instance;
    }

    private void load(Context context) {
        for (String uuid : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getStringSet(KEY_UUIDS, Collections.<String>emptySet())) {
            // A file that is missing or fails to deserialize is reported and skipped, and the
            // remaining profiles still load. Load order follows the stored set, which has no
            // defined order.
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                addProfile((VpnProfile) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                ErrorReporter.report(e);
            }
        }
    }

    public void addProfile(VpnProfile profile) {
        // Keyed by UUID, so adding the same profile again replaces the earlier entry instead of
        // duplicating it.
        profiles.put(profile.getUuid().toString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(profile.getUuid() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        }
    }

    public void persist(Context context) {
        // A copy of the keys is stored. apply() writes to disk in the background.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putStringSet(KEY_UUIDS, new HashSet<>(profiles.keySet())).apply();
    }

    public VpnProfile getProfile(String name) {
        // The match is on label, not UUID. Profiles with a null label never match, and null is
        // returned when no label matches.
        for (VpnProfile profile : profiles.values()) {
            if (profile.label != null && profile.label.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    public static void clearStatus(Context context) {
        // Resets the flags that OpenVPNService and VPNProcess set when a connection starts.
        AppConfig.isEnabled = false;
        AppConfig.initialized = false;
    }
}

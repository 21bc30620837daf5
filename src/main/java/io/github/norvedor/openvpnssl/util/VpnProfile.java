/*
 * A serializable profile that holds parsed OpenVPN options and turns them back into config text.
 * ProfileManager stores it with Java serialization, and OpenVPNService writes getConfig's output
 * to a file. The UUID is drawn once at construction. Being an ordinary serialized field, it stays
 * the same when the profile is read back.
 */
package io.github.norvedor.openvpnssl.util;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A VPN profile: its label, its UUID and the OpenVPN options it was parsed from.
 */
public class VpnProfile implements Serializable {

    public String label;
    private final UUID uuid = UUID.randomUUID();
    /**
     * Declared as ArrayList so the field's type is serializable. The inner lists made by
     * Arrays.asList are serializable as well.
     */
    private final ArrayList<List<String>> options;

    public VpnProfile(List<List<String>> options) {
        // Copies the outer list, so later changes to the parser's list leave the profile alone.
        // The inner lists are shared.
        this.options = new ArrayList<>(options);
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * The OpenVPN config text of the options. An inline block's text is empty or ends with a line
     * break; a plain argument never is or does.
     */
    public String getConfig() {
        StringBuilder config = new StringBuilder();
        for (List<String> option : options) {
            String name = option.get(0);
            if (option.size() == 2 && (option.get(1).isEmpty() || option.get(1).endsWith("\n"))) {
                config.append('<').append(name).append(">\n").append(option.get(1))
                        .append("</").append(name).append(">\n");
            } else {
                config.append(TextUtils.join(" ", option)).append('\n');
            }
        }
        return config.toString();
    }
}

/*
 * Holds one fixed lookup from the short name "RSA" to its full Java cipher transformation string.
 */
package io.github.norvedor.openvpnssl.core;

import java.util.Collections;
import java.util.Map;

public class CipherNames {

    /**
     * The singleton map is immutable, so put or remove throws UnsupportedOperationException.
     */
    public static final Map<String, String> names = Collections.singletonMap("RSA", "RSA/ECB/PKCS1Padding");
}

/*
 * Holds process-wide settings as static fields: names and paths built from ShortTable.decode
 * values, a version number, mutable flags and an update address. The static initializer asks
 * NativeUtility for a chain and decrypts its second entry into updateUrl, so first use of this
 * class loads the native library and runs an RSA decryption. Field initializers and that block run
 * in source order at class load, and dataPath and baseDir are joined from folderName then.
 */
package io.github.norvedor.openvpnssl.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import io.table.ShortTable;

public class AppConfig {

    public static final String keyName = ShortTable.decode(101);
    public static Double version = 1.0D;
    public static String updateUrl;

    // Decrypts the update address provided by the native library
    static {
        try {
            // An exception outside the catch list, such as a chain with fewer than two entries, is
            // not caught and fails class initialization.
            final String[] chain = NativeUtility.getChain(ShortTable.decode(102));
            // Index 1 of this chain is used here. On any listed exception updateUrl stays null.
            updateUrl = NativeUtility.decryptRsa(chain[1]);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException |
                InvalidKeyException | IllegalBlockSizeException |
                BadPaddingException | UnsupportedEncodingException
                | InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

    public static String profileName;
    public static String folderName = ShortTable.decode(103);
    public static boolean isEnabled;
    public static boolean initialized;
    /**
     * Joined once at class load, so reassigning folderName later leaves dataPath unchanged.
     */
    public static String dataPath = ShortTable.decode(104) + folderName;
    /**
     * AppUtils.copySslAsset both creates this path as a directory and appends "ssl" to it
     * directly.
     */
    public static final String baseDir = ShortTable.decode(105) + folderName + ShortTable.decode(106);
    public static String openVpnTemplate = ShortTable.decode(107);
    public static String tunnelTemplate = ShortTable.decode(108);
    public static String keyFile = ShortTable.decode(109);
}

/*
 * Binds to the native library "sys", loaded when the class is first used, and decrypts Base64
 * strings with an RSA public key. getChain returns string arrays looked up by name; getParams
 * supplies the key, element 0 the Base64 modulus and element 1 the exponent. decryptRsa builds
 * that key on every call and decrypts with the transformation CipherNames.names maps "RSA" to.
 */
package io.github.norvedor.openvpnssl.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import io.github.norvedor.openvpnssl.core.CipherNames;

public class NativeUtility {

    static {
        // If the library cannot be loaded, an UnsatisfiedLinkError fails initialization of this
        // class and of AppConfig, which uses it in its own initializer.
        System.loadLibrary("sys");
    }

    public static native String[] getChain(String name);
    public static native String[] getParams();

    /**
     * Builds an RSA public key from its modulus and exponent.
     */
    private static Key createPublicKey( BigInteger mod,
                                        BigInteger exp) throws NoSuchAlgorithmException, InvalidKeySpecException {

        // new BigInteger(byte[]) reads big-endian two's complement, so a modulus whose first byte
        // has the high bit set turns negative unless its encoding starts with a zero byte.
        RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(mod, exp);
        KeyFactory fact = KeyFactory.getInstance("RSA");
        return fact.generatePublic(rsaPublicKeySpec);
    }

    public static String decryptRsa(String cipherText) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // A new Cipher is created per call, and getParams is called twice, once for each key
        // component.
        Cipher decryptCipher = Cipher.getInstance(CipherNames.names.get("RSA"));
        decryptCipher.init(Cipher.DECRYPT_MODE, createPublicKey(
                new BigInteger(Base64.decode(getParams()[0].getBytes(), Base64.DEFAULT)),
                new BigInteger(Base64.decode(getParams()[1].getBytes(), Base64.DEFAULT))
        ));

        // Padding or block-size mismatches surface as BadPaddingException or
        // IllegalBlockSizeException, and the decrypted bytes are read as UTF-8.
        byte[] bytes = decryptCipher.doFinal(Base64.decode(cipherText.getBytes(), Base64.DEFAULT));

        return new String(bytes, "UTF8");
    }
}

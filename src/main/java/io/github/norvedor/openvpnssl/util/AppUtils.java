/*
 * Static helpers for writing files, reading content URIs, checking the installed app against a
 * value held by the native library, and unpacking a bundled asset. checkPackageName compares a
 * decrypted entry of the native "system" chain with the app_name resource. copySslAsset copies the
 * "ssl" asset into AppConfig.baseDir once and restricts its permissions. No state is kept between
 * calls.
 */
package io.github.norvedor.openvpnssl.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import reapervpn.tk.R;

public class AppUtils {

    private static final String LOG_TAG = "AppUtils";

    /**
     * Returns null instead of throwing when the file cannot be opened, so callers must check the
     * result; an existing file is truncated.
     */
    public static PrintWriter printToFile(File file) {
        PrintWriter out = null;
        Log.d(LOG_TAG, "printToFile: " + file.getName());
        try {
            out = new PrintWriter(file);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        return out;
    }

    /**
     * readLine strips line terminators and nothing is added between lines, so "a\nb" comes back as
     * "ab"; bytes are decoded with the platform default charset.
     */
    public static String readUriContent(Context context, Uri uri) throws IOException {
        ContentResolver contentResolver = context.getContentResolver();
        InputStream is = contentResolver.openInputStream(uri);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder builder = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            // Closing the reader already closes the wrapped stream, so the second close has no
            // further effect.
            reader.close();
            is.close();
        }
        return builder.toString();
    }

    /**
     *  Finishes the activity if the application name does not match
     *  the one stored in the native library
     */
    public static void checkPackageName(Context context) {
        // Index 0 of the "system" chain holds the expected name.
        String fileChain[] =  NativeUtility.getChain("system");
        try {
            String pkgName = NativeUtility.decryptRsa(fileChain[0]);
            // Compared with the app_name string resource; on mismatch the cast below needs the
            // context to be an Activity, or a ClassCastException is thrown.
            if (!pkgName.equals(context.getString(R.string.app_name))) {
                Log.e(LOG_TAG, "packageCheck: Error Package Name");
                ((Activity) context).finish();
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException |
                InvalidKeyException | IllegalBlockSizeException |
                BadPaddingException | UnsupportedEncodingException
                | InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

    public static void copySslAsset(Context context) {
        File ssl = new File(AppConfig.baseDir + "ssl");
        // Presence alone counts as done: an existing file is never checked or replaced.
        if (ssl.exists()) {
            return;
        }
        // mkdir creates only the last path component and its result is ignored; if the parent is
        // missing, the FileOutputStream below fails and the catch runs.
        new File(AppConfig.baseDir).mkdir();
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = assetManager.open("ssl");
            out = new FileOutputStream(AppConfig.baseDir + "ssl");
            byte buffer[] = new byte[512];
            int read;
            // read returns -1 at end of stream; a zero-byte read writes nothing and the loop
            // continues.
            while ((read = in.read(buffer)) > -1)
            {
                out.write(buffer, 0, read);
            }

            in.close();
            out.flush();
            out.close();

            // Runs after the streams are closed; exec starts the process and does not wait for it.
            // Only the app's own user may write or run it.
            String[] cmd = {"chmod", "700", AppConfig.baseDir + "ssl"};
            Runtime.getRuntime().exec(cmd);
        }
        catch (Exception e) {
            e.printStackTrace();
            // A partial copy is removed, so the next start copies the asset again.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) { }
            // This also runs if exec throws, which removes a copy that was already complete.
            ssl.delete();
        }
    }
}

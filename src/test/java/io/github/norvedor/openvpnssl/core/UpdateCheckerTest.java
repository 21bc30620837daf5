/*
 * Checks UpdateChecker.isNewerVersion while AppConfig.version is 1.5. A lower version, an equal
 * version, text that is not JSON and empty text all give false and leave no update.json in the
 * app's files directory. Version 1.51 gives true, and only that call leaves the file in place.
 */
package io.github.norvedor.openvpnssl.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.github.norvedor.openvpnssl.util.AppConfig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Test
    public void onlyAHigherVersionIsNewerAndKept() {
        Application app = RuntimeEnvironment.getApplication();
        File kept = new File(app.getFilesDir(), "update.json");
        AppConfig.version = 1.5;
        assertFalse(UpdateChecker.isNewerVersion(app, "{\"Version\": 1.4}"));
        assertFalse(UpdateChecker.isNewerVersion(app, "{\"Version\": 1.5}"));
        // Text without a parsable Version field must return false rather than throw out of the
        // test.
        assertFalse(UpdateChecker.isNewerVersion(app, "Version 2.0"));
        assertFalse(UpdateChecker.isNewerVersion(app, ""));
        // The file is checked only after all four rejected cases, so none of them may have written
        // it.
        assertFalse(kept.exists());
        assertTrue(UpdateChecker.isNewerVersion(app, "{\"Version\": 1.51}"));
        assertTrue(kept.exists());
    }
}

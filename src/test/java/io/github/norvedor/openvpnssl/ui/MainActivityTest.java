/*
 * Starts MainActivity under Robolectric with OpenVPNService registered for binding. It then checks
 * that the tab strip and the pager follow each other in both directions, and that the activity
 * writes an ssl file under AppConfig.baseDir that is executable by its owner only. It also checks
 * that the bound service ends up in the static MainActivity.vpnService.
 */
package io.github.norvedor.openvpnssl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.github.norvedor.openvpnssl.core.OpenVPNService;
import io.github.norvedor.openvpnssl.util.AppConfig;
import io.table.ShortTable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reapervpn.tk.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsFourTabsOverFourPagesAndBindsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created first and its binder is registered for this intent, so a
        // bindService call with a matching intent reaches this instance's binder.
        Intent bind = new Intent(app, OpenVPNService.class).setAction(ShortTable.decode(4));
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class), service.onBind(bind));
        // The field is static and could still hold a service from an earlier test, which would let
        // the final assertNotNull pass without any binding.
        MainActivity.vpnService = null;
        File ssl = new File(AppConfig.baseDir + "ssl");
        // The file is deleted so that the exists and permission checks below prove it was written
        // during this start.
        ssl.delete();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work the activity posted during setup before any view or field is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(4, tabs.getTabCount());
        assertEquals(4, pager.getAdapter().getCount());
        tabs.getTabAt(3).select();
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals(2, tabs.getSelectedTabPosition());
        assertFalse(activity.isFinishing());
        assertTrue(ssl.exists());
        // The execute bit can appear after the file does, so this polls up to 100 times 50 ms,
        // about five seconds, before comparing the exact permissions.
        for (int i = 0; i < 100 && !ssl.canExecute(); i++) {
            Thread.sleep(50);
        }
        // rwx------ is read, write and execute for the owner and nothing for group or others.
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(ssl.toPath())));
        assertNotNull(MainActivity.vpnService);
    }
}

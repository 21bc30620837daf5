/*
 * Runs the app's main screen. It copies an SSL asset and checks the package through AppUtils, then
 * adds four tabs whose titles come from ShortTable and ties them to a ViewPager backed by
 * PagerAdapter, so taps and swipes stay in step. For the activity's whole lifetime it stays bound
 * to OpenVPNService. It publishes the resulting IOpenVPNService proxy in a static field that
 * fragments such as AuthFragment read to stop the tunnel. That field is null until the connection
 * callback runs and again after a disconnect.
 */
package io.github.norvedor.openvpnssl.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.github.norvedor.openvpnssl.adapter.PagerAdapter;
import io.github.norvedor.openvpnssl.core.IOpenVPNService;
import io.github.norvedor.openvpnssl.core.OpenVPNService;
import io.github.norvedor.openvpnssl.util.AppUtils;
import io.table.ShortTable;

import reapervpn.tk.R;

public class MainActivity extends AppCompatActivity {
    String tag = MainActivity.class.getSimpleName();
    /**
     * Static so fragments can reach the bound service without holding this activity; binding is
     * asynchronous, so readers must null-check it.
     */
    public static IOpenVPNService vpnService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppUtils.copySslAsset(this);
        AppUtils.checkPackageName(this);

        final TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(ShortTable.decode(0)));
        tabLayout.addTab(tabLayout.newTab().setText(ShortTable.decode(1)));
        tabLayout.addTab(tabLayout.newTab().setText(ShortTable.decode(2)));
        tabLayout.addTab(tabLayout.newTab().setText(ShortTable.decode(3)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager pager = findViewById(R.id.pager);

        // The page count is taken from the tab count, so the pager always has exactly one page per
        // tab added above.
        final PagerAdapter adapter = new PagerAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount());
        pager.setAdapter(adapter);
        // This listener moves the tab indicator on swipes, while the tab listener below moves the
        // pager on taps; both are needed for two-way sync.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        Intent i = new Intent(this, OpenVPNService.class);
        i.setAction(ShortTable.decode(4));
        // BIND_AUTO_CREATE creates the service if it is not running; vpnService is filled in later
        // by onServiceConnected, not by this call.
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Balances the bindService call made in onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // asInterface turns the raw binder into the AIDL proxy that other screens call into.
            vpnService = IOpenVPNService.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            vpnService = null;
        }
    };

}

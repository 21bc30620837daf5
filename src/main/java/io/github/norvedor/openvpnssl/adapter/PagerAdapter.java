/*
 * Supplies the main screen's pages to a ViewPager: getItem builds a page for a position, and
 * getCount reports whatever count the caller passed in. FragmentStatePagerAdapter can destroy
 * pages that leave the screen and call getItem for them again, so every call must return a new
 * fragment instance.
 */
package io.github.norvedor.openvpnssl.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import io.github.norvedor.openvpnssl.ui.fragments.AboutFragment;
import io.github.norvedor.openvpnssl.ui.fragments.AuthFragment;
import io.github.norvedor.openvpnssl.ui.fragments.LogFragment;
import io.github.norvedor.openvpnssl.ui.fragments.ToolFragment;

/**
 * The four pages of the main screen, in tab order: login, log, tools, about.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {

    private final int count;

    public PagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new AuthFragment();
            case 1:
                return new LogFragment();
            case 2:
                return new ToolFragment();
            default:
                // Every position above 2 lands here, so a count above 4 would show the about page
                // more than once.
                return new AboutFragment();
        }
    }

    @Override
    public int getCount() {
        return count;
    }
}

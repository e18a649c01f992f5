/*
 * Supplies the main screen's pager with two fragments; getCount keeps its positions to 0 and 1.
 */
package be.zalvitra.android.energica.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import be.zalvitra.android.energica.fragments.DashboardFragment;
import be.zalvitra.android.energica.fragments.DataFragment;

/**
 * The two pages of the main screen: the Dashboard first, the Data page second.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {

    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when its manager holds no fragment for the position
        // yet; any position but 0 gives the Data page.
        return position == 0 ? new DashboardFragment() : new DataFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}

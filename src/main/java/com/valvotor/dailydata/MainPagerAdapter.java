/*
 * Supplies the three pages of a fragment pager, making a new history, data usage or settings host
 * fragment for each position asked for.
 */
package com.valvotor.dailydata;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Positions 0 to 2 match getCount's 3; any other position returns null.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment frag = null;
        switch (position) {
            case 0:
                frag = new HistoryFragment();
                break;
            case 1:
                frag = new DataUsageFragment();
                break;
            case 2:
                frag = new SettingsHostFragment();
                break;
        }
        return frag;
    }

    @Override
    public int getCount() {
        return 3;
    }

}

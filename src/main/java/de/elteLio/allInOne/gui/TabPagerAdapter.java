/*
 * Supplies the tab pager with its fragments and titles: positions 0 to 4 give the general, look,
 * weather, calendar and music fragments, and position 5 a debug fragment. Titles come from string
 * resources, except the literal "Debug".
 */
package de.elteLio.allInOne.gui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.support.v13.app.FragmentPagerAdapter;

import de.elteLio.allInOne.R;

class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Fixed to true, so getCount returns 6 and the debug tab at position 5 is shown; with false
     * the count of 5 leaves position 5 unreachable.
     */
    private final boolean debug = true;
    private final Resources res;

    public TabPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        res = context.getResources();
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment = null;
        switch (i) {
            case 0:
                fragment = new GeneralFragment();
                break;
            case 1:
                fragment = new LookFragment();
                break;
            case 2:
                fragment = new WeatherFragment();
                break;
            case 3:
                fragment = new CalendarFragment();
                break;
            case 4:
                fragment = new MusicFragment();
                break;
            case 5:
                fragment = new DebugFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        if (debug) {
            return 6;
        } else {
            return 5;
        }
    }

    @Override
    public CharSequence getPageTitle(int i) {
        // Positions outside 0 to 5 keep the empty title.
        String title = "";
        switch (i) {
            case 0:
                title = res.getString(R.string.general_tab);
                break;
            case 1:
                title = res.getString(R.string.look_tab);
                break;
            case 2:
                title = res.getString(R.string.weather_tab);
                break;
            case 3:
                title = res.getString(R.string.calendar_tab);
                break;
            case 4:
                title = res.getString(R.string.music_tab);
                break;
            case 5:
                title = "Debug";
                break;
        }
        return title;
    }
}

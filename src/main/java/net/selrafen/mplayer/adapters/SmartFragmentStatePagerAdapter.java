/*
 * Only passes the fragment manager up to FragmentStatePagerAdapter, which keeps saved state for
 * pages it removes.
 */
package net.selrafen.mplayer.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * The base of LauncherActivity's pager adapter. Subclasses supply getItem and getCount.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}

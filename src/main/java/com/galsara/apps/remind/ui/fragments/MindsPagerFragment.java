/*
 * Hosts four MindsListFragment pages in a ViewPager with a tab strip, and sends list operations to
 * every page created so far. Removal and undo act on the current page first, with animation and a
 * snackbar. The other created pages are then forced to reload from the database, so they see the
 * change the current page has already written. While resumed, the fragment listens for
 * Mind.INTENT_ACTION_AFTER_UPDATE broadcasts and reloads every page. Pages not yet created are
 * skipped and load their own data when their views are built.
 */
package com.galsara.apps.remind.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.mindobjects.Mind;

public class MindsPagerFragment extends Fragment {

    private ViewPager mViewPager;
    /**
     * Registered in onResume and unregistered in onPause; each broadcast reloads all created
     * pages.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadAllLists();
        }
    };

    public MindsPagerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_minds_pager, container, false);
    }

    /**
     * Pages the adapter has not created yet come back null and are skipped.
     */
    public void reloadAllLists() {
        if(mViewPager != null && mViewPager.getAdapter() != null) {
            PagerAdapter adapter = (PagerAdapter) mViewPager.getAdapter();
            for(int i = 0; i < adapter.getCount(); i++) {
                MindsListFragment fr = (MindsListFragment) adapter.getItemCreated(i);
                if(fr != null) {
                    fr.reloadList();
                }
            }
        }
    }

    /**
     * Only rebinds rows; no database query.
     */
    public void refreshAllLists() {
        if(mViewPager != null && mViewPager.getAdapter() != null) {
            PagerAdapter adapter = (PagerAdapter) mViewPager.getAdapter();
            for(int i = 0; i < adapter.getCount(); i++) {
                MindsListFragment fr = (MindsListFragment) adapter.getItemCreated(i);
                if(fr != null) {
                    fr.refreshList();
                }
            }
        }
    }

    /**
     * The current page restores first, so the mind is saved before the forced reloads read the
     * table. If the current page has no fragment, nothing is restored anywhere.
     */
    public void restoreMind() {
        if(mViewPager == null || getActivity() == null || mViewPager.getAdapter() == null) {
            return;
        }

        PagerAdapter adapter = (PagerAdapter) mViewPager.getAdapter();
        SQLiteDatabase database = DatabaseHelper.getInstance(getActivity().getApplicationContext()).getWritableDatabase();
        MindsListFragment fr = (MindsListFragment) adapter.getItemCreated(mViewPager.getCurrentItem());
        if (fr == null) {
            return;
        }

        fr.restoreRemovedMind(database, false);
        for (int i = 0; i < adapter.getCount(); i++) {
            if(i != mViewPager.getCurrentItem()) {
                MindsListFragment secondaryFr = (MindsListFragment) adapter.getItemCreated(i);
                if(secondaryFr != null) {
                    secondaryFr.restoreRemovedMind(database, true);
                }
            }
        }
    }

    /**
     * The current page deletes the row and shows the undo, and the others reload afterwards so
     * they no longer list it. Reloading them first would still find the row.
     */
    public void removeMind(Mind mind) {
        if(mViewPager == null || getActivity() == null || mViewPager.getAdapter() == null) {
            return;
        }

        PagerAdapter adapter = (PagerAdapter) mViewPager.getAdapter();
        SQLiteDatabase database = DatabaseHelper.getInstance(getActivity().getApplicationContext()).getWritableDatabase();
        MindsListFragment fr = (MindsListFragment) adapter.getItemCreated(mViewPager.getCurrentItem());
        if (fr == null) {
            return;
        }

        fr.removeMind(database, mind, false);
        for (int i = 0; i < adapter.getCount(); i++) {
            if(i != mViewPager.getCurrentItem()) {
                MindsListFragment secondaryFr = (MindsListFragment) adapter.getItemCreated(i);
                if(secondaryFr != null) {
                    secondaryFr.removeMind(database, mind, true);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getActivity() != null && getView() != null) {
            mViewPager = (ViewPager) getView().findViewById(R.id.pager);
            PagerAdapter adapter = new PagerAdapter(getChildFragmentManager(), mViewPager);
            mViewPager.setAdapter(adapter);
            // Opens on the second page, titled tab_active, without a scroll animation.
            mViewPager.setCurrentItem(1, false);
            PagerSlidingTabStrip titleIndicator = (PagerSlidingTabStrip) getView().findViewById(R.id.iPages);
            titleIndicator.setViewPager(mViewPager);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here catches changes made while paused, when the receiver was not registered.
        reloadAllLists();
        if(getActivity() != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Mind.INTENT_ACTION_AFTER_UPDATE);
            getActivity().registerReceiver(mReceiver, intentFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getActivity() != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
    }

    /**
     * Looks up page fragments by the tag the base adapter gives them, so existing pages are reused
     * rather than created twice.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        private int mPagerId;

        public PagerAdapter(FragmentManager fm, ViewPager pager) {
            super(fm);
            // The pager's view id is part of each fragment tag, so the pager must have its id
            // before this adapter is built.
            mPagerId = pager.getId();
        }

        // Same tag format FragmentPagerAdapter uses for the fragments it adds
        private String makeAdapterFragmentName(int viewId, long index) {
            return "android:switcher:" + viewId + ":" + index;
        }

        public Fragment getItemCreated(int position) {
            // getItemId defaults to the position, so page 2 of a pager with id P is tagged
            // android:switcher:P:2. Returns null if that page was never added.
            return getChildFragmentManager().findFragmentByTag(makeAdapterFragmentName(mPagerId, getItemId(position)));
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the existing fragment when present; otherwise it creates one, passing the
            // position as its list type.
            return getItemCreated(position) != null ? getItemCreated(position) : MindsListFragment.create(position);
        }

        @Override
        public int getCount() {
            // Fixed page count; it matches the four titles in getPageTitle.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position outside 0..3 gets an empty title.
            String title = "";

            switch (position) {
                case 0:
                    title = getString(R.string.tab_all);
                    break;
                case 1:
                    title = getString(R.string.tab_active);
                    break;
                case 2:
                    title = getString(R.string.tab_disabled);
                    break;
                case 3:
                    title = getString(R.string.tab_expired);
                    break;
            }

            return title;
        }
    }
}

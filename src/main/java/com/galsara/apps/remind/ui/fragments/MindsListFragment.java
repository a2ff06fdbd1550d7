/*
 * Shows one page of minds in a RecyclerView, loading them from the minds table, and keeps a
 * one-step undo for deletion. onActivityCreated builds the adapter and does the first load. After
 * that, a removal either deletes the mind, drops it from the in-memory list and offers an undo
 * snackbar, or simply reloads. The removed mind and its index are held so restoreRemovedMind can
 * save it again at the same position, and each new removal clears the previous one. The empty view
 * is shown or hidden after each change to match the list.
 */
package com.galsara.apps.remind.ui.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.mindobjects.Minds;
import com.galsara.apps.remind.ui.activities.MindsActivity;
import com.galsara.apps.remind.ui.activities.base.BaseFragmentActivity;
import com.galsara.apps.remind.ui.activities.base.BaseListActivity;
import com.galsara.apps.remind.ui.adapters.MindsAdapter;

public class MindsListFragment extends Fragment {
    /**
     * Bundle key for the page index given to create; onActivityCreated passes it to the adapter as
     * the list type.
     */
    private static final String ARG_LIST_TYPE = "list_type";

    /**
     * In-memory list, null until reloadList first runs; while null, removals and restores fall
     * back to reloadList.
     */
    private Minds mMinds;

    /**
     * Last removed mind, kept for undo; removeMind clears it (and sets the position to -1) before
     * each new removal.
     */
    private Mind mRemovedMind;
    private int mRemovedMindPosition;
    private MindsAdapter mAdapter;

    public MindsListFragment() {
    }

    /**
     * When forceReload is true, or there is nothing to undo, the list is reloaded from the
     * database instead of re-inserting one item.
     */
    public void restoreRemovedMind(SQLiteDatabase database, boolean forceReload) {
        if (mRemovedMind != null && !forceReload) {
            if (getView() == null || getActivity() == null) {
                return;
            }

            // The row was deleted in removeMind, so the id is reset to -1 before the object is
            // saved back.
            mRemovedMind.setId(-1L);
            mRemovedMind.save(getActivity(), database, false);
            if (mMinds != null) {
                mMinds.add(mRemovedMindPosition, mRemovedMind);
            }
            // Clearing the held mind makes a second undo fall through to reloadList.
            mRemovedMind = null;
            mAdapter.notifyItemInserted(mRemovedMindPosition);
            getView().findViewById(android.R.id.empty).setVisibility(View.GONE);
        } else {
            reloadList();
        }
    }

    public void removeMind(SQLiteDatabase dataBase, Mind mind, boolean forceReload) {
        if (getActivity() == null) {
            return;
        }

        mRemovedMind = null;
        mRemovedMindPosition = -1;

        // A page whose list has not been loaded yet only reloads.
        if (mMinds != null && mMinds.contains(mind) && !forceReload) {
            mRemovedMind = mind;
            mind.removeFromDatabase(getActivity(), dataBase);
            // The index is read before the removal, so notifyItemRemoved and a later restore use
            // the slot the mind held; removing the third item stores 2.
            mRemovedMindPosition = mMinds.indexOf(mind);
            mMinds.remove(mind);
            if (getView() != null) {
                getView()
                        .findViewById(android.R.id.empty)
                        .setVisibility(mMinds.isEmpty()
                                ? View.VISIBLE
                                : View.GONE);
                // Shows an undo action for five seconds (5000 ms) that goes through the activity's
                // restoreMind.
                Snackbar.make(getActivity().findViewById(R.id.data_holder), R.string.mind_delete_snack, 5000)
                        .setAction(R.string.pattern_delete_snack_button, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() != null) {
                                    ((MindsActivity) MindsListFragment.this.getActivity()).restoreMind();
                                }
                            }
                        })
                        .setActionTextColor(((BaseFragmentActivity) getActivity()).getPrimaryColor())
                        .show();
            }
            if (mAdapter != null) {
                mAdapter.notifyItemRemoved(mRemovedMindPosition);
            }
        } else {
            reloadList();
        }
    }

    public static MindsListFragment create(int listType) {
        MindsListFragment fr = new MindsListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LIST_TYPE, listType);
        fr.setArguments(args);
        return fr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_minds_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getView() == null) {
            return;
        }

        RecyclerView listView = (RecyclerView) getView().findViewById(android.R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Change animations are turned off; refreshList notifies every row as changed.
        RecyclerView.ItemAnimator itemAnimator = listView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // Removal requests from list items are forwarded to the hosting activity's removeMind, not
        // handled here.
        mAdapter = new MindsAdapter((BaseListActivity) getActivity(), getArguments().getInt(ARG_LIST_TYPE), new MindsAdapter.OnRemoveMindListener() {
            @Override
            public void onRemoveMind(Mind mind) {
                if (getActivity() != null) {
                    ((MindsActivity) getActivity()).removeMind(mind);
                }
            }
        });
        listView.setAdapter(mAdapter);

        reloadList();
    }

    /**
     * The query is the same for every list type; the list type only reaches the adapter.
     */
    private String getQueryForList() {
        return "select * from minds";
    }

    /**
     * Rebinds all rows without querying the database; reloadList is the call that picks up stored
     * changes.
     */
    public void refreshList() {
        if(mAdapter != null) {
            mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount());
        }
    }

    public void reloadList() {
        // Does nothing before onActivityCreated has built the adapter, or once the view or
        // activity is gone.
        if(getView() == null || getActivity() == null || mAdapter == null) {
            return;
        }

        SQLiteDatabase database = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();
        Cursor cursor = database.rawQuery(getQueryForList(), null);
        // A fresh list replaces the previous one and goes to the adapter; the cursor is closed
        // once it is read.
        mMinds = new Minds();
        mMinds.loadFromCursor(cursor);
        cursor.close();
        mAdapter.updateData(mMinds);

        if(getView() != null) {
            getView()
                    .findViewById(android.R.id.empty)
                    .setVisibility(mMinds.isEmpty()
                            ? View.VISIBLE
                            : View.GONE);
        }
    }
}

/*
 * Shows the minds whose triggers fired, each with its trigger times, built by fillData from a join
 * of the triggers and minds tables. fillData runs on every resume and again when a broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, hears an update or a single-mind
 * reset; a reset with no id closes the screen. Creating the activity or delivering a new intent to
 * it stops the trigger service. The dismiss button calls Minds.dismissAll and closes, and the back
 * arrow returns to MindsActivity with CLEAR_TOP.
 */
package com.galsara.apps.remind.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.StartEndSpacingItemDecoration;
import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.mindobjects.Minds;
import com.galsara.apps.remind.ui.activities.base.BaseFragmentActivity;
import com.galsara.apps.remind.ui.adapters.TriggeredMindAdapter;
import com.galsara.common.DateUtils;
import com.galsara.common.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TriggeredStatsActivity extends BaseFragmentActivity {

    /**
     * Held in a field so onDestroy can unregister the same instance.
     */
    BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Mind.INTENT_ACTION_AFTER_UPDATE.equals(intent.getAction())) {
                fillData();
            } else if (Mind.INTENT_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // Only reset broadcasts whose flag is true matter; other Mind.INTENT_ACTION
                // broadcasts are ignored.
                if (extras != null && extras.containsKey(Mind.INTENT_RESET_FIELD) && extras.getBoolean(Mind.INTENT_RESET_FIELD)) {
                    // A reset carrying a mind id refreshes the list; one without an id closes this
                    // screen.
                    if (extras.containsKey(Mind.INTENT_ID_FIELD)) {
                        fillData();
                    } else {
                        finish();
                    }
                }
            }
        }
    };

    private void fillData() {
        SQLiteDatabase db = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
        // Without a database there is nothing to show, so the screen closes.
        if (db == null) {
            finish();
            return;
        }

        TriggeredMindAdapter.TriggeredMind tm = null;

        List<TriggeredMindAdapter.TriggeredMind> data = new ArrayList<>();
        // Ordering by mindId keeps each mind's rows together, and t._id desc puts its highest
        // trigger id first; the grouping below depends on this order.
        Cursor c = db.rawQuery("select m._id, m.name, t.trigger_time from triggers t inner join minds m on m._id = t.mindId order by t.mindId, t._id desc", null);
        try {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Starts a new entry when the mind id changes and otherwise appends the time to
                // the current one. For example, rows (3,a,t1), (3,a,t2), (5,b,t3) give two
                // entries: mind 3 with t1 and t2, and mind 5 with t3. A null name stays null.
                if (tm == null || tm.getMindId() != c.getLong(0)) {
                    tm = new TriggeredMindAdapter.TriggeredMind(c.getLong(0), c.isNull(1)? null:c.getString(1), DateUtils.databaseFormatToDate(c.getString(2)).getTime());
                    data.add(tm);
                } else {
                    tm.addDate(DateUtils.databaseFormatToDate(c.getString(2)).getTime());
                }
                c.moveToNext();
            }
        } catch (Exception e) {
            // Any failure logs and closes the screen, and finally still closes the cursor before
            // the return.
            L.e(e.getMessage());
            finish();
            return;
        } finally {
            c.close();
        }

        Collections.sort(data, new Comparator<TriggeredMindAdapter.TriggeredMind>() {
            @Override
            public int compare(TriggeredMindAdapter.TriggeredMind o1, TriggeredMindAdapter.TriggeredMind o2) {
                // The arguments are swapped, so the list ends up in the reverse of TriggeredMind's
                // natural order.
                return o2.compareTo(o1);
            }
        });

        RecyclerView rv = (RecyclerView)findViewById(android.R.id.list);
        // A new adapter is set on each call, replacing the previous list.
        rv.setAdapter(new TriggeredMindAdapter(this, data));

        // The empty view shows only when the query returned no rows.
        findViewById(android.R.id.empty).setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A newly delivered intent stops the trigger service again, as onCreate does.
        Mind.stopTriggerService(getApplicationContext());
    }

    @Override
    public int getPrimaryColor() {
        return getResources().getColor(R.color.prefs_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_triggered_stats);

        Toolbar tb = (Toolbar) findViewById(R.id.tbMain);
        tb.setTitle(R.string.action_bar_missed);
        tb.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TriggeredStatsActivity.this, MindsActivity.class);
                // CLEAR_TOP removes the activities above an existing MindsActivity in the task
                // instead of stacking a new one above this screen.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });

        Mind.stopTriggerService(getApplicationContext());
        findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Minds.dismissAll(TriggeredStatsActivity.this);
                finish();
            }
        });

        RecyclerView rv = (RecyclerView)findViewById(android.R.id.list);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv.addItemDecoration(new StartEndSpacingItemDecoration(10, this));

        IntentFilter filter = new IntentFilter();
        filter.addAction(Mind.INTENT_ACTION);
        filter.addAction(Mind.INTENT_ACTION_AFTER_UPDATE);
        // Registered once per creation and paired with unregisterReceiver in onDestroy.
        registerReceiver(mCancelReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refilling on each resume picks up triggers recorded while the screen was hidden.
        fillData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mCancelReceiver);
    }
}

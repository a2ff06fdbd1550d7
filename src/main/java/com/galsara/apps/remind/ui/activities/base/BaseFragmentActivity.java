package com.galsara.apps.remind.ui.activities.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.galsara.apps.remind.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * Base activity that tints the status bar and the toolbar with the primary color.
 */
public abstract class BaseFragmentActivity extends AppCompatActivity {

    /**
     * Returns the application or layout specific primary color to use
     * @return color value
     */
    public abstract int getPrimaryColor();

    /**
     * Returns the toolbar of the view to allow dynamic modification from
     * any subclass, fragment or whatsoever.
     * Expectation: One view with the ID @id/tbMain
     * @return The toolbar or null if the toolbar view was not found.
     */
    protected Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.tbMain);
    }


    /**
     * The status bar is tinted in onCreate, so getPrimaryColor must already return a usable value
     * before any subclass state is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setTintColor(getPrimaryColor());
    }


    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        final Toolbar tb = (Toolbar) findViewById(R.id.tbMain);
        if (tb != null) {
            tb.setBackgroundColor(getPrimaryColor());
            tb.setTitleTextColor(getResources().getColor(R.color.main_font));
        }
        // Clears the activity title; the toolbar shows whatever title a subclass sets later.
        setTitle("");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            // The home button closes the activity rather than navigating up.
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    /**
     * Does nothing when the layout has no toolbar; the back arrow behaves like the system back
     * key.
     */
    protected void setupBackButton() {
        final Toolbar tb = (Toolbar) findViewById(R.id.tbMain);
        if (tb != null) {
            tb.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            tb.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseFragmentActivity.this.onBackPressed();
                }
            });
        }
    }
}

/*
 * Hosts an editor fragment over the list in the data_holder container and keeps the toolbar in
 * step with whether that editor is showing. setContentView opens an editor straight away when the
 * launching intent carries an editor type, which is how intents from getActivityIntentForEdit land
 * on it. It then builds the menu and runs updateToolbar, which is also run on every back-stack
 * change. updateToolbar sets the title from the editor or from getCaption, slides the back button
 * in or out, and shows or hides the cancel item and floating button. While that slide runs,
 * toolbar changes requested through changeToolbarWhenIdle are held back until it ends.
 */
package com.galsara.apps.remind.ui.activities.base;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.Fade;
import android.transition.TransitionSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.galsara.apps.remind.R;
import com.galsara.apps.remind.ui.activities.MindsActivity;
import com.galsara.apps.remind.ui.activities.PatternsActivity;
import com.galsara.apps.remind.ui.fragments.EditorFragment;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public abstract class BaseListActivity extends BaseFragmentActivity {

    /**
     * Intent extra keys, written by getActivityIntentForEdit and read back in setContentView.
     */
    private static final String INTENT_EXTRA_EDITOR_TYPE = "com.galsara.apps.remind.ui.activities.base.BaseListActivity.INTENT_EXTRA_EDITOR_TYPE";
    private static final String INTENT_EXTRA_ITEM_ID = "com.galsara.apps.remind.ui.activities.base.BaseListActivity.INTENT_EXTRA_ITEM_ID";
    /**
     * Set when a back-button slide starts and cleared by changeToolbarBackButtonVisibility when a
     * slide animation ends; while set, toolbar changes are deferred.
     */
    private boolean mAnimationRunning;
    private MenuItem mMiCancel;
    /**
     * Whether the back button counts as shown; updateBackButton compares it with needBackButton to
     * decide whether to slide in, slide out or do nothing.
     */
    private boolean mBackButtonVisible;
    /**
     * Holds only the latest deferred change, so a second request made during the slide replaces
     * the first.
     */
    private ToolbarChangeCallback mToolbarChangeCallback;

    public interface ToolbarChangeCallback {
        void changeToolbar(Toolbar toolbar);
    }

    /**
     * Returns the caption of the main view in case no details view is visible.
     * I.e.: "Patterns" for the patterns list; "Minds" for the minds list.
     * @return a human readable caption
     */
    protected abstract String getCaption();

    /**
     * Returns if a back button is required even when no editor is open.
     * @return true if a back button can close the activity
     */
    protected abstract boolean needsBackToClose();

    /**
     * Falls back to the decor view when nothing has focus, so there is always a window token to
     * hide the soft keyboard with.
     */
    protected void cancelKeyboard() {
        View v = getCurrentFocus();
        if (v == null) {
            v = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * A navigation click pops one back-stack entry, normally the editor, or finishes the activity
     * when the stack is empty, as with an editor opened from the launching intent.
     */
    private void setBackButton() {
        Toolbar tb = getToolbar();
        tb.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The editor from the intent is not put on the back stack, so closing it finishes the
        // activity. Executing the pending transaction right away makes the fragment findable by
        // EDITOR_TAG before needBackButton and updateToolbar look for it.
        if (getIntent().hasExtra(INTENT_EXTRA_EDITOR_TYPE)) {
            Bundle b = getIntent().getExtras();
            openEditor(b.getInt(INTENT_EXTRA_EDITOR_TYPE), b.getLong(INTENT_EXTRA_ITEM_ID), null, false);
            getSupportFragmentManager().executePendingTransactions();
        }
        // At first layout the back button is installed directly, with no slide, and marked visible
        // so updateBackButton will not animate it in again.
        if (needBackButton()) {
            setBackButton();
            mBackButtonVisible = true;
        }
        Toolbar tb = getToolbar();
        // The menu must exist before updateToolbar, because onDetailsChanged uses mMiCancel;
        // subclasses overriding onCreateMenu have to call through for that field to be set.
        onCreateMenu(tb.getMenu());
        updateToolbar();
    }

    protected EditorFragment getEditorFragment() {
        return (EditorFragment) getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
    }

    /**
     * Does nothing when no editor is showing. Otherwise the editor is told not to save, then
     * either popped at once, which fires the back-stack listener and so updateToolbar, or the
     * activity finishes when the editor was never on the back stack.
     */
    public void cancelEditor() {
        cancelKeyboard();
        EditorFragment f = getEditorFragment();
        if (f != null) {
            f.cancelSaveOnFinish();
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStackImmediate();
            } else {
                finish();
            }
        }
    }

    /**
     * Tag under which the single editor fragment is added and later looked up.
     */
    private static final String EDITOR_TAG = "editor_tag";

    private void openEditor(int objectType, long id, Bundle extras, boolean addToBackStack, View... sharedViews) {
        cancelKeyboard();

        // Transition names are collected in the same order as sharedViews, so the editor can give
        // its own views matching names for the shared-element transition.
        String[] transitionViewsNames = new String[sharedViews.length];
        for (int i = 0; i < transitionViewsNames.length; i++) {
            transitionViewsNames[i] = ViewCompat.getTransitionName(sharedViews[i]);
        }

        Fragment f = EditorFragment.newInstance(objectType, id, extras, transitionViewsNames);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();

        // From Lollipop the editor fades in over 200 ms and shared views move and resize between
        // list and editor; older devices only get a plain fade between fragments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Fade fade = new Fade();
            fade.setDuration(200);
            f.setEnterTransition(fade);

            TransitionSet set = new TransitionSet();
            set.addTransition(new ChangeTransform());
            set.addTransition(new ChangeBounds());

            f.setSharedElementEnterTransition(set);
            f.setSharedElementReturnTransition(set);
        } else {
            t.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        // replace swaps out whatever fragment is in data_holder, so at most one editor is present
        // under EDITOR_TAG.
        t.replace(R.id.data_holder, f, EDITOR_TAG);

        for (View v : sharedViews) {
            t.addSharedElement(v, ViewCompat.getTransitionName(v));
        }

        if (addToBackStack) {
            t.addToBackStack(null);
        }

        // Unlike commit, commitAllowingStateLoss does not throw when called after the activity
        // state was saved.
        t.commitAllowingStateLoss();
    }

    /**
     * Editors opened from the list always go on the back stack, so back or cancel returns to the
     * list instead of closing the activity.
     */
    public void openEditor(int objectType, long id, Bundle extras, View... sharedViews) {
        openEditor(objectType, id, extras, true, sharedViews);
    }

    /**
     * Shows the cancel item while an editor is open. Below API 11 the floating button is simply
     * hidden; otherwise it is disabled and slid down by fab_offscreen_offset over 200 ms, and slid
     * back to 0 when the editor closes.
     */
    protected void onDetailsChanged(boolean show) {
        mMiCancel.setVisible(show);
        if (Build.VERSION.SDK_INT < 11) {
            findViewById(R.id.floating_button).setVisibility(show ? View.GONE : View.VISIBLE);
        } else {
            findViewById(R.id.floating_button).setEnabled(!show);
            com.nineoldandroids.view.ViewPropertyAnimator.animate(findViewById(R.id.floating_button)).setDuration(200).
                    translationY(show ? getResources().getDimension(R.dimen.fab_offscreen_offset) : 0).start();
        }
    }


    public abstract void reloadList();


    /**
     * updateBackButton(false) only animates when the need for a back button changed, e.g. the
     * editor was opened or closed. The empty callback runs at once when idle; during a slide it
     * takes the pending slot and replaces any earlier deferred change.
     */
    private void updateToolbar() {
        boolean isDetailsShowing = false;
        updateBackButton(false);
        changeToolbarWhenIdle(new ToolbarChangeCallback() {
            @Override
            public void changeToolbar(Toolbar toolbar) {
            }
        });

        EditorFragment f = getEditorFragment();
        if (f != null) {
            getToolbar().setTitle(f.getCaption(this));
            isDetailsShowing = true;
        } else {
            getToolbar().setTitle(getCaption());
        }

        onDetailsChanged(isDetailsShowing);
    }



    /**
     * Runs the change immediately unless there is no toolbar or a slide is running; in those cases
     * it is stored and run by changeToolbarBackButtonVisibility.
     */
    public void changeToolbarWhenIdle(ToolbarChangeCallback callback) {
        Toolbar tb = getToolbar();
        if (tb == null || mAnimationRunning) {
            mToolbarChangeCallback = callback;
        } else {
            callback.changeToolbar(tb);
        }
    }

    /**
     * A back button is needed when the subclass wants one to close the activity, or whenever an
     * editor is showing.
     */
    private boolean needBackButton() {
        return needsBackToClose() || getEditorFragment() != null;
    }

    /**
     * Called from the slide's end listener: clears the running flag, runs the deferred change once
     * and drops it, then finishes a slide-out.
     */
    private void changeToolbarBackButtonVisibility() {
        Toolbar tb = getToolbar();
        mAnimationRunning = false;
        if (mToolbarChangeCallback != null) {
            mToolbarChangeCallback.changeToolbar(tb);
            mToolbarChangeCallback = null;
        }

        // The icon is only removed after sliding out so it stays visible while it moves off;
        // resetting the children to 0 then puts the title back where the icon used to be.
        if (!mBackButtonVisible) {
            tb.setNavigationOnClickListener(null);
            tb.setNavigationIcon(null);
        }
        for (int i = 0; i < tb.getChildCount(); i++) {
            if (!(tb.getChildAt(i) instanceof ActionMenuView)) {
                ViewHelper.setTranslationX(tb.getChildAt(i), 0);
            }
        }
    }

    /**
     * The cancel item starts hidden and is always shown as an action; onDetailsChanged toggles it
     * with the editor.
     */
    protected void onCreateMenu(Menu menu) {
        mMiCancel = menu.add(R.string.action_cancel_edit);
        MenuItemCompat.setShowAsAction(mMiCancel, MenuItem.SHOW_AS_ACTION_ALWAYS);
        mMiCancel.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                cancelEditor();
                return true;
            }
        });
        mMiCancel.setVisible(false);
    }

    /**
     * Slide-out moves the non-menu toolbar children left by 44 dp and removes the icon afterwards.
     * Slide-in installs the icon, jumps the children to -44 dp and slides them to 0. forceUpdate
     * repeats the slide even when visibility already matches the need.
     */
    protected void updateBackButton(boolean forceUpdate) {
        Toolbar tb = getToolbar();
        if (tb != null) {
            // 44 dp converted to pixels and negated, e.g. -88 px on a density 2.0 screen.
            int targetX = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
            boolean animate = false;

            // Case: Animate Out
            if (!needBackButton() && (forceUpdate || mBackButtonVisible)) {
                animate = true;
                mBackButtonVisible = false;
            }

            // Case: Animate In
            if (needBackButton() && (forceUpdate || !mBackButtonVisible)) {
                animate = true;
                setBackButton();
                for (int i = 0; i < tb.getChildCount(); i++) {
                    if (!(tb.getChildAt(i) instanceof ActionMenuView)) {
                        ViewHelper.setTranslationX(tb.getChildAt(i), targetX);
                    }
                }
                targetX = 0;
                mBackButtonVisible = true;
            }

            // Animate the toolbar children to their target position
            if (animate) {
                tb.clearAnimation();
                mAnimationRunning = true;
                // Menu views are never translated, so the cancel item stays put while the title
                // and navigation icon slide.
                for (int i = 0; i < tb.getChildCount(); i++) {
                    boolean listenerAttached = false;
                    if (!(tb.getChildAt(i) instanceof ActionMenuView)) {
                        tb.getChildAt(i).clearAnimation();
                        ViewPropertyAnimator a = ViewPropertyAnimator.animate(tb.getChildAt(i)).
                                setDuration(200).
                                translationX(targetX);
                        if (!listenerAttached) {
                            listenerAttached = true;
                            a.setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    changeToolbarBackButtonVisibility();
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });
                        }
                    }
                }
            }
        }
    }


    /** Creates an intent that opens the matching list activity with the editor
     * for the given object.
     * @param context Application context
     * @param editorType the editor type ID
     * @param objectId ID if the object to edit
     * @return the intent for the list activity
     */
    public static Intent getActivityIntentForEdit(Context context, int editorType, long objectId) {
        // Editor type EDITOR_TYPE_MIND opens MindsActivity and any other type opens
        // PatternsActivity; both extras are read back in setContentView to reopen the editor.
        Intent ret;
        if (editorType == EditorFragment.EDITOR_TYPE_MIND) {
            ret = new Intent(context, MindsActivity.class);
        } else {
            ret = new Intent(context, PatternsActivity.class);
        }
        ret.putExtra(INTENT_EXTRA_EDITOR_TYPE, editorType);
        ret.putExtra(INTENT_EXTRA_ITEM_ID, objectId);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is added, so this precedes
        // super.onCreate; content transitions are what the shared-element fragment transitions in
        // openEditor rely on.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        // Every push or pop of the editor, including popBackStack from the back button, refreshes
        // title, back button and floating button.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateToolbar();
            }
        });
    }
}

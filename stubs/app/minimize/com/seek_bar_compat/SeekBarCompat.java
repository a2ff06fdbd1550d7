/*
 * A small working replacement, written for this project, of the class
 * app.minimize.com.seek_bar_compat.SeekBarCompat from the SeekBarCompat library, which no
 * package registry here serves. It holds only what this app uses, written from its callers.
 */
package app.minimize.com.seek_bar_compat;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

/**
 * SeekBar whose progress, progress background and thumb can be tinted with plain colours, and
 * which is its own touch listener so subclasses can filter touches in onTouch.
 */
public class SeekBarCompat extends SeekBar implements View.OnTouchListener {
    /**
     * The current thumb, recorded in setThumb because getThumb() needs API 16. Deliberately left
     * without an initializer: AbsSeekBar's constructor calls setThumb before this class's field
     * initializers would run, and an initializer would wipe that value.
     */
    private Drawable mThumb;

    public SeekBarCompat(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public SeekBarCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    @Override
    public void setThumb(Drawable thumb) {
        mThumb = thumb;
        super.setThumb(thumb);
    }

    public void setProgressColor(int color) {
        tintProgressLayer(android.R.id.progress, color);
    }

    public void setProgressBackgroundColor(int color) {
        tintProgressLayer(android.R.id.background, color);
    }

    public void setThumbColor(int color) {
        if (mThumb != null) {
            // mutate so the tint does not reach other bars sharing the same drawable state
            mThumb.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            invalidate();
        }
    }

    /**
     * Tints one layer of the progress drawable; does nothing if the drawable is not a layer list
     * or has no layer with that id.
     */
    private void tintProgressLayer(int layerId, int color) {
        Drawable progress = getProgressDrawable();
        if (progress instanceof LayerDrawable) {
            progress.mutate();
            Drawable layer = ((LayerDrawable) progress).findDrawableByLayerId(layerId);
            if (layer != null) {
                layer.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                invalidate();
            }
        }
    }

    /**
     * Does not consume the touch: returning false lets the normal SeekBar touch handling run.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}

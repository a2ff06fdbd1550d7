/*
 * Builds ColorStateList objects that map pressed, focused and selected view states to colours,
 * with a default colour as the fallback. It also recolours the text of the standard buttons of a
 * support AlertDialog.
 */
package com.galsara.apps.remind.utils;

import android.content.res.ColorStateList;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

public class GraphicsUtils {


    private static final int[] PRESSED_STATE_SET = {
            android.R.attr.state_pressed
    };
    private static final int[] SELECTED_STATE_SET = {
            android.R.attr.state_selected,
    };
    private static final int[] FOCUSED_STATE_SET = {
            android.R.attr.state_focused,
    };
    /**
     * An empty state set matches any state, so it is placed last in each list to act as the
     * fallback colour.
     */
    private static final int[] EMPTY_STATE = new int[0];

    /**
     * ColorStateList picks the first matching entry, so a view that is both pressed and selected
     * shows pressedColor.
     */
    public static ColorStateList createColorStates(int normalColor, int pressedColor, int selectedColor) {
        return new ColorStateList(
                new int[][]{PRESSED_STATE_SET,
                        SELECTED_STATE_SET,
                        EMPTY_STATE},
                new int[]{
                        pressedColor,
                        selectedColor,
                        normalColor}
        );
    }

    /**
     * Focused ranks between pressed and selected. A focused, selected view that is not pressed
     * gets focusedColor.
     */
    public static ColorStateList createColorStates(int normalColor, int pressedColor, int selectedColor, int focusedColor) {
        return new ColorStateList(
                new int[][]{PRESSED_STATE_SET,
                        FOCUSED_STATE_SET,
                        SELECTED_STATE_SET,
                        EMPTY_STATE},
                new int[]{
                        pressedColor,
                        focusedColor,
                        selectedColor,
                        normalColor}
        );
    }

    /**
     * button1, button2 and button3 are the positive, negative and neutral buttons. A button that
     * is not found returns null and is skipped by the instanceof check, so this only has effect
     * once the dialog's views exist.
     */
    public static void styleMaterialDialogButtons(AlertDialog dialog, int color) {
        final int[] resourceIds = new int[]{android.R.id.button1, android.R.id.button2, android.R.id.button3};
        for (final int id : resourceIds) {
            final View v = dialog.findViewById(id);
            if (v instanceof TextView) {
                ((TextView) v).setTextColor(color);
            }
        }
    }


}

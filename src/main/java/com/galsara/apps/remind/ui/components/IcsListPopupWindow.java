package com.galsara.apps.remind.ui.components;

import android.content.Context;
import android.widget.ListPopupWindow;

/**
 * List popup window shown below an anchor view. The framework ListPopupWindow (API 11) already
 * provides adapter, anchor, content width, modality and show/dismiss, so nothing is added here.
 */
public class IcsListPopupWindow extends ListPopupWindow {
	/**
	 * Only passes the context to the framework constructor, so every framework default stays as it
	 * is.
	 */
	public IcsListPopupWindow(Context context) {
		super(context);
	}
}

/*
 * Shows the single-occurrence schedule layout; unlike the repeat fragment it binds no controls and
 * leaves the held Mind unchanged.
 */
package com.galsara.apps.remind.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsara.apps.remind.R;

public class MindEditorSingleFragment extends MindEditorScheduleFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fr_mind_editor_single, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
}

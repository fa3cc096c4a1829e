/*
 * Builds a system overlay from two layers: a bare view with touch-catching layout params, and a
 * solid black view with touchless layout params.
 */
package com.zalmetix.school.student.util;

import android.content.Context;
import android.view.View;

import com.zalmetix.library.common.util.SystemOverlay;

public class BlankOverlay extends SystemOverlay
{

	public BlankOverlay(Context context, boolean showText)
	{
		super(context);

		addLayer(new View(context), getTouchCatchingLayoutParams());
		addLayer(getView(context, showText), getTouchlessLayoutParams());
	}

	private View getView(Context context, boolean showText)
	{
		View overlay = new View(context);
		overlay.setBackgroundResource(android.R.color.black);
		return overlay;
	}
}

/*
 * Builds a lock overlay from a bare view with touch-catching layout params and the inflated
 * page_lock layout with touchless params. showText decides whether that layout's text view is
 * shown.
 */
package com.zalmetix.school.student.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalmetix.library.common.util.SystemOverlay;
import com.zalmetix.school.student.R;

public class LockOverlay extends SystemOverlay
{
	public LockOverlay(Context context, boolean showText)
	{
		super(context);

		addLayer(new View(context), getTouchCatchingLayoutParams());
		addLayer(getLockView(context, showText), getTouchlessLayoutParams());
	}

	private View getLockView(Context context, boolean showText)
	{
		View overlay = LayoutInflater.from(context).inflate(R.layout.page_lock, null);
		TextView text = (TextView) overlay.findViewById(R.id.text);
		// GONE instead of INVISIBLE, so the hidden text takes no space in the layout.
		text.setVisibility(showText ? View.VISIBLE : View.GONE);
		return overlay;
	}
}

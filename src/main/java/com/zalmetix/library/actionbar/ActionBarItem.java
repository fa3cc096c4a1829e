package com.zalmetix.library.actionbar;

import android.app.Activity;
import android.view.View;

/**
 * An item held by an {@link ActionBar}. A subclass builds its view once in getView(Activity) and
 * tags that view with the item itself, because ActionBar reads the tag back to place separators.
 * Separators stay hidden until showSeperatorRight is called.
 */
public abstract class ActionBarItem {

	protected View mSeperatorLeft;
	protected View mSeperatorRight;

	public abstract View getView(Activity activity);

	/**
	 * Shows the separator on the right of this item. Needs the view from getView(Activity).
	 */
	public void showSeperatorRight() {
		mSeperatorRight.setVisibility(View.VISIBLE);
	}
}

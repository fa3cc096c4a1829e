package com.zalmetix.library.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform's sliding drawer, under the library's name. A layout gives it its handle and
 * content children with android:handle and android:content. The open and close listener types
 * are the platform's, inherited as SlidingDrawer.OnDrawerOpenListener and
 * SlidingDrawer.OnDrawerCloseListener.
 */
@SuppressWarnings("deprecation")
public class SlidingDrawer extends android.widget.SlidingDrawer {

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

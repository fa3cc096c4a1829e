package com.zalmetix.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A label with a TextView as its value.
 */
public class LabeledTextView extends LabeledView {

    public LabeledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called from the LabeledView constructor; the widget is kept only in mValueView.
     */
    @Override
    public View getValueView(AttributeSet attrs, int style) {
        TextView toReturn = new TextView(getContext());
        if (style != -1) {
            toReturn.setTextAppearance(getContext(), style);
        }
        return toReturn;
    }

    public void setText(CharSequence text) {
        ((TextView) mValueView).setText(text);
    }
}

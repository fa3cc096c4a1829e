package com.zalmetix.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * A label with a Spinner as its value.
 */
public class LabeledSpinner extends LabeledView {

    public LabeledSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called from the LabeledView constructor; the widget is kept only in mValueView. A spinner has
     * no text of its own, so the value style is not used.
     */
    @Override
    public View getValueView(AttributeSet attrs, int style) {
        return new Spinner(getContext());
    }

    public void setAdapter(SpinnerAdapter adapter) {
        ((Spinner) mValueView).setAdapter(adapter);
    }

    public Object getSelectedItem() {
        return ((Spinner) mValueView).getSelectedItem();
    }
}

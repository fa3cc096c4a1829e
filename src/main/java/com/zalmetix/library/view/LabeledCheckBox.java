/*
 * Builds a CheckBox as the value widget during construction, then hands the checked state and its
 * change listener to it through mValueView, cast back to CheckBox.
 */
package com.zalmetix.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * A label with a CheckBox as its value.
 */
public class LabeledCheckBox extends LabeledView {

    public LabeledCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called from the LabeledView constructor; the widget is kept only in mValueView.
     */
    @Override
    public View getValueView(AttributeSet attrs, int style) {
        CheckBox toReturn = new CheckBox(getContext());
        // With a style of -1 the CheckBox keeps its default text appearance.
        if (style != -1) {
            toReturn.setTextAppearance(getContext(), style);
        }
        return toReturn;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        ((CheckBox) mValueView).setOnCheckedChangeListener(listener);
    }

    public void setChecked(boolean checked) {
        ((CheckBox) mValueView).setChecked(checked);
    }

    /**
     * Reads the widget's own state, so it follows user taps as well as setChecked.
     */
    public boolean isChecked() {
        return ((CheckBox) mValueView).isChecked();
    }
}

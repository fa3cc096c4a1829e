/*
 * Builds an EditText as the value widget during construction, then hands text, watchers and the
 * transformation method to it through mValueView, cast back to EditText.
 */
package com.zalmetix.library.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * A label with an EditText as its value.
 */
public class LabeledEditText extends LabeledView {

    public LabeledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called from the LabeledView constructor; the widget is kept only in mValueView.
     */
    @Override
    public View getValueView(AttributeSet attrs, int style) {
        EditText toReturn = new EditText(getContext());
        // With a style of -1 the EditText keeps its default text appearance.
        if (style != -1) {
            toReturn.setTextAppearance(getContext(), style);
        }
        return toReturn;
    }

    /**
     * Returns the widget's live Editable, so changing it edits the field.
     */
    public Editable getText() {
        return ((EditText) mValueView).getText();
    }

    public void setText(CharSequence text) {
        ((EditText) mValueView).setText(text);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        ((EditText) mValueView).addTextChangedListener(watcher);
    }

    /**
     * Changes only how the text is shown; getText still returns the typed text.
     */
    public void setTransformationMethod(TransformationMethod method) {
        ((EditText) mValueView).setTransformationMethod(method);
    }
}

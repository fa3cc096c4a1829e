package com.zalmetix.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmetix.library.R;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An abstract base class for labeled views.
 */
@SuppressWarnings("ResourceType")
public abstract class LabeledView extends FrameLayout {

    protected TextView mLabelTextView;
    protected LinearLayout mContainer;
    protected View mValueView;
    protected View mSpacer;
    protected boolean mSwithOrientation = false;
    private boolean mUsingWeights = false;

    /**
     * Public constructor.
     *
     */
    public LabeledView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContainer = new LinearLayout(context);
        addView(mContainer);
        initViews(attrs);
        addViewsToContainer();
    }

    /**
     * Public constructor.
     *
     */
    public LabeledView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContainer = new LinearLayout(context);
        addView(mContainer);
        initViews(attrs);
        addViewsToContainer();
    }

    /**
     * Get the value View.
     *
     * @return The view for displaying the value.
     */
    public abstract View getValueView(AttributeSet attrs, int style);

    /**
     * Initialise the views for this view.
     */
    private void initViews(AttributeSet attrs) {
        // Without attributes both child views take their defaults.
        if (attrs == null) {
            mLabelTextView = new TextView(getContext(), null);
            mValueView = getValueView(null, -1);
        } else {
            TypedArray array = getContext().obtainStyledAttributes(attrs,
                    R.styleable.LabeledView, 0, 0);
            // -1 means "not set" for the style, spacing and id attributes below.
            int labelStyle = array.getResourceId(R.styleable.LabeledView_labelStyle, -1);
            int valueStyle = array.getResourceId(R.styleable.LabeledView_valueStyle, -1);
            // -3 is the weighted-width sentinel handled in getLayoutParamsFromWidthWeight.
            // getDimension returns pixels as a float, so the cast truncates.
            int labelWidth = (int) array.getDimension(R.styleable.LabeledView_labelWidth, -3);
            int valueWidth = (int) array.getDimension(R.styleable.LabeledView_valueWidth, -3);
            int labelWeight = array.getInt(R.styleable.LabeledView_labelWeight, 1);
            int valueWeight = array.getInt(R.styleable.LabeledView_valueWeight, 1);
            int labelValueSpacing = (int) array.getDimension(R.styleable.LabeledView_labelValueSpace, -1);
            int labelId = array.getResourceId(R.styleable.LabeledView_labelId, -1);
            int valueId = array.getResourceId(R.styleable.LabeledView_valueId, -1);
            mSwithOrientation = array.getBoolean(R.styleable.LabeledView_switchOrientation, false);

            if (valueId == -1) {
                valueId = generateViewId();
            }
            //Make views
            mLabelTextView = new TextView(getContext(), null);
            // This is called from the base constructor, before any subclass field initialisers
            // have run.
            mValueView = getValueView(attrs, valueStyle);
            mValueView.setId(valueId);

            //Set things
            if (labelId != -1) {
                mLabelTextView.setId(labelId);
            }
            if (labelStyle != -1) {
                mLabelTextView.setTextAppearance(getContext(), labelStyle);
            }
            if (labelValueSpacing != -1) {
                // Spacing goes on the value's side that faces the label. That is the right padding
                // when the value sits left of the label, otherwise the left padding.
                if (isRightToLeft()) {
                    mValueView.setPadding(mValueView.getPaddingLeft(), mValueView.getPaddingTop(),
                            mValueView.getPaddingRight() + labelValueSpacing, mValueView.getPaddingBottom());
                } else {
                    mValueView.setPadding(mValueView.getPaddingLeft() + labelValueSpacing, mValueView.getPaddingTop(),
                            mValueView.getPaddingRight(), mValueView.getPaddingBottom());
                }
            }

            //Set layout params
            mLabelTextView.setLayoutParams(getLayoutParamsFromWidthWeight(labelWidth, labelWeight));
            // These calls must run before addViewsToContainer, because they set mUsingWeights,
            // which decides whether a spacer is added.
            mValueView.setLayoutParams(getLayoutParamsFromWidthWeight(valueWidth, valueWeight));

            //Deal with generic attributes
            int label;
            if ((label = array.getResourceId(R.styleable.LabeledView_label, -1)) != -1) {
                mLabelTextView.setText(getResources().getString(label));
            }

            //Clean up
            array.recycle();
        }
    }

    /**
     * Call after setting all parameters to put all the Views into the
     * container in the correct order.
     */
    private void addViewsToContainer() {
        // Right-to-left order is spacer, value, label. Left-to-right order is label, value,
        // spacer. The spacer only appears when no weights are used, and it pushes the pair toward
        // the start side.
        if (isRightToLeft()) {
            if (!mUsingWeights) {
                mContainer.addView(getSpacer(getContext()));
            }
            mContainer.addView(mValueView);
            mContainer.addView(mLabelTextView);
        } else {
            mContainer.addView(mLabelTextView);
            mContainer.addView(mValueView);
            if (!mUsingWeights) {
                mContainer.addView(getSpacer(getContext()));
            }
        }
    }

    /**
     * @return true if the language is right-to-left and the orientation is
     * not switched, or the language is left-to-right and the orientation is switched
     */
    public boolean isRightToLeft() {
        if (isRightToLeftLanguage()) {
            return !mSwithOrientation;
        } else {
            // false != x is just x, so the result is "right-to-left language" XOR "orientation
            // switched".
            return false != mSwithOrientation;
        }
    }

    /**
     * @return <code>true</code> if the user is using a right-to-left
     * language.
     */
    public static boolean isRightToLeftLanguage() {
        // Arabic, Hebrew, Persian and Urdu
        return Arrays.asList("ara", "heb", "fas", "urd").contains(Locale.getDefault().getISO3Language());
    }

    ///// For id generation /////

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in {@link #setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        // The compare-and-set loop retries when another thread took the same value first, so each
        // call returns a distinct id within one cycle.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            // Ids stay in 1..0x00FFFFFF. For example, 0x00FFFFFF is returned once, then the
            // counter wraps to 1.
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Does the hard work, by calculating layout parameters from the supplied values.
     *
     * @param width  a positive integer value for the width, -1 for MATCH_PARENT, -2 for
     *               WRAP_CONTENT or -3 for weighted width.
     * @param weight An integer weight for weighted width.
     * @return layout parameters calculated from width and weight.
     */
    private LinearLayout.LayoutParams getLayoutParamsFromWidthWeight(int width, int weight) {
        LinearLayout.LayoutParams toReturn;
        if (width == LinearLayout.LayoutParams.MATCH_PARENT) {
            toReturn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else if (width == LinearLayout.LayoutParams.WRAP_CONTENT) {
            toReturn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else if (width == -3) {
            // Any weighted child turns off the spacer for the whole row.
            mUsingWeights = true;
            toReturn = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            toReturn.weight = weight;
        } else {
            // Any other value is taken as a width in pixels.
            toReturn = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        toReturn.gravity = Gravity.CENTER_VERTICAL;
        return toReturn;
    }

    /**
     * Get a spacer View that takes up the remaining space.
     */
    private View getSpacer(Context context) {
        View toReturn = new View(context);
        // Zero width with weight 1 makes the spacer absorb all leftover space.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        params.weight = 1;
        toReturn.setLayoutParams(params);
        return toReturn;
    }

    /**
     * Returns the label TextView.
     *
     */
    public TextView getLabel() {
        return mLabelTextView;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the value view changes. The enabled state of this layout itself is untouched.
        mValueView.setEnabled(enabled);
    }
}

package com.valrinia.android.potagerconnecte.veritable.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Generic view
 * <p>
 * RelativeLayout whose height follows its width
 */
public class SquareRelativeLayout extends RelativeLayout {

    /**
     * Default constructor
     * @param context
     */
    public SquareRelativeLayout(Context context) {
        super(context);
    }

    /**
     * Constructor with layout rules
     * @param context
     * @param attrs
     */
    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Generic constructor
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Generic constructor
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     * @param defStyleRes
     */
    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The width spec is passed in place of the height spec, so height is measured under the
        // width constraint. Example: an exact 300 px width gives a 300 px height, and children are
        // measured against that height.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

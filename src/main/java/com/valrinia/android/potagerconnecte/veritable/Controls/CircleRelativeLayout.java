package com.valrinia.android.potagerconnecte.veritable.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.valrinia.android.potagerconnecte.veritable.R;

/**
 * Custom RelativeLayout
 * <p>
 * It will display a rounded RelativeLayout
 *
 */
public class CircleRelativeLayout extends SquareRelativeLayout {

    /**
     * A color int of 0 is fully transparent, so the circle stays invisible until mColor is set.
     */
    Paint      paint   = null;
    int        mColor  = Color.TRANSPARENT;

    /**
     * Default initializer
     * @param context
     */
    public CircleRelativeLayout(Context context) {
        super(context);

        paint = new Paint();
    }

    /**
     * Initializer with rule
     * @param context
     * @param attrs
     */
    public CircleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        setup(attrs);
    }

    /**
     * Generic initializer
     * @param context
     * @param attrs
     * @param defStyle
     */
    public CircleRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint = new Paint();
        setup(attrs);
    }

    /**
     * Draw circle inside layout
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The circle is centred and its radius is half the width. Because SquareRelativeLayout
        // makes height follow width, the circle fills the view. Example: 200 px wide gives centre
        // (100,100) and radius 100.
        int halfWidth = this.getWidth() / 2;
        int halfHeight = this.getHeight() / 2;

        // Clears the layout background so only the circle shows.
        this.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(mColor);

        canvas.drawCircle(halfWidth, halfHeight, this.getWidth()/2, paint);
    }


    /**
     * Read the fill color from the layout attributes
     * @param attrs
     */
    private void setup(AttributeSet attrs)
    {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleRelativeLayout);
        int count = a.getIndexCount();

        for (int i = 0; i < count; i++)
        {
            int attr = a.getIndex(i);
            switch (attr)
            {
                // fill color
                case R.styleable.CircleRelativeLayout_circleFillColor:
                    mColor = a.getColor(attr, Color.BLUE);
                    break;
            }
        }

        // The TypedArray must be recycled once its values are read.
        a.recycle();
    }
}
